package proj.unions.game;

import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameFastLogin;
import com.brinofen.msdk.frame.SDKFrameLogin;
import com.brinofen.msdk.frame.SDKFramePreLogin;
import com.brinofen.msdk.frame.SDKFrameRecharge;
import com.brinofen.msdk.frame.SDKFrameServer;

import org.junit.Test;

/**
 * The start command (README): the app with its stand-ins. The name keeps it out of `mvn test`:
 * it starts the stand-in server, launches MainActivity under Robolectric, waits for the SDK
 * login window and prints what happened.
 */
public class AppRun extends AppTestBase
{
	@Test
	public void run()
	{
		launch();
		System.out.println("== SDK windows shown:"
				+ (SDKFramePreLogin.getInstance().isShowing() ? " pre-login" : "")
				+ (SDKFrameFastLogin.getInstance().isShowing() ? " fast-login" : "")
				+ (SDKFrameLogin.getInstance().isShowing() ? " login" : "")
				+ (SDKFrameBind.getInstance().isShowing() ? " bind" : "")
				+ (SDKFrameServer.getInstance().isShowing() ? " server" : "")
				+ (SDKFrameRecharge.getInstance().isShowing() ? " recharge" : ""));
		System.out.println("== sent to C++:\n" + sentToCpp());
		System.out.println("== stand-in server log:\n" + String.join("\n", server.log()));
	}
}
