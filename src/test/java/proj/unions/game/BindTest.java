/*
 * Covers two flows after login. A guest binds a phone with an image code and then an SMS code,
 * then binds a real name and id card, and play starts. A QQ user's session is replaced while
 * binding, and the bind answer leads to a relogin dialog. Codes are read from server log lines
 * tagged with their purpose (PhoneBind, IdCardBind). qqLoginElsewhere sends a signed QQ login
 * directly with another device id, as a second device would.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameCode;
import com.brinofen.msdk.frame.SDKFrameFastLogin;
import com.brinofen.msdk.utils.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Binding a phone and a real name after login, and a session lost while binding. */
public class BindTest extends AppTestBase
{
	@Test
	public void guestBindsPhoneAndRealNameThenPlays()
	{
		// With no saved users, launch shows the pre-login window with its guest button.
		SDK.getUserList().clear();
		launch();
		click(R.id.imageView_alogin);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());

		type(R.id.editText_phone, "13800000009");
		// The phone's SMS code is sent only after the image code is accepted, so the SMS code is
		// read from the log once the code window closes.
		click(R.id.button_getImage);
		waitFor(() -> SDKFrameCode.getInstance().isShowing());
		type(R.id.editText_Code, fromLog("image code (\\d+) for \\S+ \\(PhoneBind\\)"));
		click(R.id.button_Ok);
		waitFor(() -> !SDKFrameCode.getInstance().isShowing());
		String sms = fromLog("SMS code (\\d+) to 13800000009 \\(PhoneBind\\)");

		// A wrong code shows the frame_valicode_error toast, and the page stays.
		type(R.id.editText_code, "0000000");
		click(R.id.button_login);
		waitFor(() -> activity.getString(R.string.frame_valicode_error).equals(toast()));

		type(R.id.editText_code, sms);
		click(R.id.button_login);
		// After the SMS code is accepted, the page switches to the name form and is_phone becomes
		// 1.
		waitFor(() -> view(R.id.editText_name) != null);
		assertEquals(1, (int) SDK.getCurrUser().getIs_phone());

		ImageView image = (ImageView) view(R.id.imageView_code);
		// The IdCardBind picture loads later, so its code is read from the log only after the
		// drawable is set.
		waitFor(() -> image.getDrawable() != null);
		type(R.id.editText_name, "张三");
		type(R.id.editText_idcard, "110105194912310021");
		type(R.id.editText_code, fromLog("image code (\\d+) for \\S+ \\(IdCardBind\\)"));
		click(R.id.button_bind);
		// This id number is refused with frame_bind_name_idcard_error.
		waitFor(() -> activity.getString(R.string.frame_bind_name_idcard_error).equals(toast()));

		// A new picture is fetched, and the test waits for the drawable to change so the newest
		// log line holds the new code.
		Drawable used = image.getDrawable();
		click(R.id.imageView_code);
		waitFor(() -> image.getDrawable() != used);
		type(R.id.editText_idcard, "11010519491231002X");
		type(R.id.editText_code, fromLog("image code (\\d+) for \\S+ \\(IdCardBind\\)"));
		click(R.id.button_bind);
		// A successful bind moves the game to page index 3, closes the bind window and sets
		// is_adult to zero or more.
		waitFor(() -> MainActivity.getCurPageIndex() == 3);
		assertFalse(SDKFrameBind.getInstance().isShowing());
		assertTrue(SDK.getCurrUser().getIs_adult() >= 0);
	}

	@Test
	public void sessionLostWhileBindingAsksToLogInAgain() throws Exception
	{
		SDK.getUserList().clear();
		launch();
		click(R.id.imageView_qq);
		// The QQ button starts an activity for result; the test returns an openid, token and
		// expiry as that result.
		IntentForResult qq = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(qq.intent, Activity.RESULT_OK, new Intent().putExtra("openid", "qq-open-9")
				.putExtra("access_token", "token-9").putExtra("expires_in", "7776000"));
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		click(R.id.button_to_name_bind);
		ImageView image = (ImageView) view(R.id.imageView_code);
		waitFor(() -> image.getDrawable() != null);

		// The same openid logs in from another device while the form is open, so the bind request
		// that follows meets a lost session.
		qqLoginElsewhere("qq-open-9");
		type(R.id.editText_name, "张三");
		type(R.id.editText_idcard, "11010519491231002X");
		type(R.id.editText_code, fromLog("image code (\\d+) for \\S+ \\(IdCardBind\\)"));
		click(R.id.button_bind);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.frame_relogin_message), shadowOf(dialog).getMessage().toString());

		// Confirming the dialog shows the fast-login window, closes the bind window and leaves the
		// app logged out.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SDKFrameFastLogin.getInstance().isShowing());
		assertFalse(SDKFrameBind.getInstance().isShowing());
		assertFalse(SDK.isLoginState());
	}

	/** The same QQ account logs in on another device, as that device's SDK asks: the server gives it a new session. */
	private static void qqLoginElsewhere(String openId) throws Exception
	{
		// Common params get a different deviceId and the QQ fields, are signed like the app's own
		// requests and are sent as a plain GET; retCode 1 is expected.
		Map<String, String> p = SDK.getUrlCommonParams(false);
		p.put("deviceId", "DID_another_device");
		p.put("open_id", openId);
		p.put("access_token", "token-other");
		p.put("expires_in", "7776000");
		SDK.signUrlParams(p);
		URL url = new URL(SDK.getUrl("User", "Login_qq") + "?" + HttpUtils.urlParamsFormat(p, "UTF-8"));
		try (InputStream in = url.openStream())
		{
			assertEquals(1, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("retCode"));
		}
	}
}
