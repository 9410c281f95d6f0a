/*
 * Covers WeChat and QQ login from the pre-login window. Each app is played by the test: for
 * WeChat, the test installs a package with WeChat's certificate and sends a signed response intent
 * to the app's WXEntryActivity. For QQ, the test answers the login activity's result. Both test
 * methods check the cancel toast, the failure path and a successful login that opens the bind
 * window.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFramePreLogin;
import com.brinofen.msdk.wxapi.WXEntry;
import com.dordaria.lzzcy01.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** WeChat and QQ login from the pre-login window, up to and back from their apps. */
public class ThirdPartyLoginTest extends AppTestBase
{
	/** WeChat's signing certificate: the Open SDK (WXApiImplComm) sends nothing to an app signed otherwise. */
	private static final String WX_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a686"
			+ "56e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d34313031313131343339"
			+ "33325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b1331546"
			+ "56e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc6"
			+ "7c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2"
			+ "f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

	@Test
	public void weChatLogin() throws Exception
	{
		SDK.getUserList().clear();
		launch();
		// The WeChat API is registered during launch.
		assertTrue(WXEntry.isRegisterApi());
		assertEquals(View.VISIBLE, view(R.id.imageView_weixin).getVisibility());

		// No WeChat app: the tap sends nothing and leaves the window free for the next tap (below).
		click(R.id.imageView_weixin);
		// Nothing was started, because no WeChat app was installed yet.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The device gets the WeChat app (its package and certificate); the test plays its part.
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.signatures = new Signature[] { new Signature(WX_CERT) };
		// With this package installed, the Open SDK sends the login request to it.
		shadowOf(activity.getPackageManager()).installPackage(wx);

		weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
		// A cancel shows two strings joined and leaves the pre-login window open.
		assertEquals(activity.getString(R.string.frame_login_user_cancel) + activity.getString(R.string.wx_login_cancel), toast());
		assertTrue(SDKFramePreLogin.getInstance().isShowing());

		weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1");
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		assertTrue(SDK.isLoginState());
		// A successful WeChat login gives a nickname that starts with "微信用户".
		assertTrue(SDK.getCurrUser().getNickname().startsWith("微信用户"));
	}

	/**
	 * Taps the WeChat button; WeChat gets the login request, and its answer comes back as WeChat sends it:
	 * the response bundle, WeChat's token and the message checksum the Open SDK verifies, to the app's
	 * WXEntryActivity.
	 */
	private void weChatAnswers(int errCode, String code)
	{
		click(R.id.imageView_weixin);
		// Consumes the intent the tap sent to WeChat's entry activity.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.getComponent().getClassName());
		SendAuth.Req req = new SendAuth.Req(sent.getExtras());
		// The request's state is the app's package name.
		assertEquals(activity.getPackageName(), req.state);

		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		// The state and transaction are copied from the request so that the response matches it.
		resp.state = req.state;
		resp.transaction = req.transaction;
		Bundle b = new Bundle();
		resp.toBundle(b);
		// The message content names the app's WeChat id in the sendresp form.
		String content = "weixin://sendresp?appid=" + SDK.getWxLoginID();
		int version = 638058496; // the sender's SDK version, part of the checksum
		Intent answer = new Intent().putExtras(b)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", version)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, "com.tencent.mm"));
		// The target class is the app's package plus ".wxapi.WXEntryActivity". The assert after it
		// checks that the manifest declares that class.
		answer.setClassName(activity, activity.getPackageName() + ".wxapi.WXEntryActivity");
		assertNotNull(activity.getPackageManager().resolveActivity(answer, 0));
		// The entry activity finishes as soon as it has handled the response.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
		// Idling the main looper lets the work posted by the response run before the caller's
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void qqLogin() throws Exception
	{
		SDK.getUserList().clear();
		launch();
		assertEquals(View.VISIBLE, view(R.id.imageView_qq).getVisibility());

		qqAnswers(Activity.RESULT_CANCELED, new Intent());
		assertEquals(activity.getString(R.string.frame_login_user_cancel), toast());

		// An "error" extra on RESULT_OK gives the failure toast with ">>" and the error text.
		qqAnswers(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertEquals(activity.getString(R.string.frame_login_qq_fail) + ">>denied", toast());

		// An openid, an access token and an expiry in seconds complete the QQ login.
		qqAnswers(Activity.RESULT_OK, new Intent().putExtra("openid", "qq-open-1")
				.putExtra("access_token", "token-1").putExtra("expires_in", "7776000"));
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		assertFalse(SDKFramePreLogin.getInstance().isShowing());
		assertTrue(SDK.isLoginState());
		assertTrue(SDK.getCurrUser().getNickname().startsWith("QQ用户"));
	}

	/** Taps the QQ button; the QQ app's login starts for result and its answer comes back. */
	private void qqAnswers(int resultCode, Intent data)
	{
		click(R.id.imageView_qq);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Tencent.ACTION_LOGIN, started.intent.getAction());
		// QQ login is started for result with Tencent's login action and request code.
		assertEquals(Tencent.REQUEST_LOGIN, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		// Idling the main looper lets the result's callbacks run before the caller checks the
		// toast or the window.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
