/*
 * Logs a guest into the game with a recharge window open, then logs out from the SDK. The test
 * checks that only the fast login window is left and that C++ is told to log in again. C++'s
 * OpenLoginUI reply behaves differently the first time and the later times: the first hands back
 * the last account, and later ones rebuild the login screen and need a new login before the
 * account is sent again.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameFastLogin;
import com.brinofen.msdk.frame.SDKFrameLogin;
import com.brinofen.msdk.frame.SDKFramePreLogin;
import com.brinofen.msdk.frame.SDKFrameRecharge;
import com.brinofen.msdk.frame.SDKFrameServer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;

import proj.unions.cppmanager.CPPManager;

/** Logout in the game, C++ is told to log in again, OpenLoginUI runs the login again. */
public class LogoutTest extends AppTestBase
{
	@Test
	public void logoutThenLoginAgain() throws Exception
	{
		launch();
		click(R.id.imageView_alogin);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		String uid = SDK.getCurrUser().getUid();
		String enter = "Third_NoticeLogin_J2C||{\"account\":\"" + uid + "\"";
		click(R.id.textView_close);
		waitFor(() -> MainActivity.getCurPageIndex() == 3);
		// A recharge window is opened so the test can check that logout closes it as well.
		rechargeFromCpp(6);
		waitFor(() -> SDKFrameRecharge.getInstance().isShowing());

		SDK.userLogout();
		assertFalse(SDKFrameRecharge.getInstance().isShowing());
		assertFalse(SDKFrameBind.getInstance().isShowing() || SDKFrameServer.getInstance().isShowing()
				|| SDKFrameLogin.getInstance().isShowing() || SDKFramePreLogin.getInstance().isShowing());
		assertTrue(SDKFrameFastLogin.getInstance().isShowing());
		assertFalse(SDK.isLoginState());
		// Logout's last message to C++ is the relogin notice, with an empty argument and an empty
		// JSON part.
		assertTrue(sentToCpp(), sentToCpp().endsWith("Third_NoticeReLogin_J2C||\n"));

		// The first OpenLoginUI of the process hands the last account to C++.
		CPPManager.getInstance().recv("Third_NoticeReLogin_C2J", "OpenLoginUI", new JSONObject());
		// enter holds the uid taken before logout, so this checks that the same account is handed
		// back.
		assertTrue(sentToCpp(), sentToCpp().contains(enter));

		// Later ones rebuild the login screen and run the SDK login (closed here to see it open again).
		Cocos2dxHelper.SENT_TO_CPP.clear();
		// The fast login window is hidden so that the test can see OpenLoginUI open it again.
		SDKFrameFastLogin.hide();
		int views = MainActivity.getCurLayout().getChildCount();
		CPPManager.getInstance().recv("Third_NoticeReLogin_C2J", "OpenLoginUI", new JSONObject());
		// This OpenLoginUI adds two views to the current layout.
		assertEquals(views + 2, MainActivity.getCurLayout().getChildCount());
		assertTrue(SDKFrameFastLogin.getInstance().isShowing());
		// Nothing goes to C++ until the new login finishes.
		assertEquals("", sentToCpp());
		click(R.id.button_login);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		click(R.id.textView_close);
		// The account reaches C++ only after the bind window is closed.
		waitFor(() -> sentToCpp().contains(enter));
		assertTrue(SDK.isLoginState());
	}
}
