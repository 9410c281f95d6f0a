/*
 * Runs phone login from the pre-login window. The get-code button first needs the agreement
 * accepted and a valid phone number. A valid request opens an image-code window, and the image
 * code and the SMS code are both read back from the server log. The test checks the button's
 * 60-second cool-down, rejects a wrong SMS code and logs in with the right one.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Phone login from the pre-login window: image code, SMS code, then phone and code. */
public class PhoneLoginTest extends AppTestBase
{
	/**
	 * An 11-digit number, which the phone format check accepts.
	 */
	private static final String PHONE = "13800000001";

	@Test
	public void phoneLoginWithImageAndSmsCode()
	{
		launch();
		click(R.id.imageView_plogin);
		TextView getCode = (TextView) view(R.id.button_get_code);
		type(R.id.editText_phone, PHONE);
		click(R.id.button_get_code);
		// Until the agreement toggle is on, the tap only shows a toast and leaves the button
		// enabled.
		assertEquals("请先阅读并同意用户协议！", toast());
		assertTrue(getCode.isEnabled());

		((ToggleButton) view(R.id.toggleButton_agree)).setChecked(true);
		// A 7-digit number fails the format check before any request; the log has no LoginPhone
		// entry.
		type(R.id.editText_phone, "1380000");
		click(R.id.button_get_code);
		assertEquals("手机号码格式错误！", toast());
		assertFalse(server.log().toString().contains("(LoginPhone)"));

		type(R.id.editText_phone, PHONE);
		click(R.id.button_get_code);
		// A valid request disables the button at once and starts the countdown at "60秒".
		assertFalse(getCode.isEnabled());
		assertEquals("60秒", getCode.getText().toString());
		waitFor(() -> SDKFrameCode.getInstance().isShowing());
		// The four-digit image code is taken from the server log.
		type(R.id.editText_Code, fromLog("image code (\\d{4}) for .* \\(LoginPhone\\)"));
		click(R.id.button_Ok);
		waitFor(() -> !SDKFrameCode.getInstance().isShowing());
		assertEquals("验证码已发送，请注意查收！", toast());
		// The six-digit SMS code is taken from the server log as well.
		String sms = fromLog("SMS code (\\d{6}) to " + PHONE + " \\(LoginPhone\\)");

		assertFalse(getCode.isEnabled());
		// a 60 s cool-down; each one-second tick runs ~15 ms late here (the redraw moves the clock)
		ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
		assertTrue(getCode.isEnabled());
		assertEquals("获取验证码", getCode.getText().toString());

		// The wrong code is the real one plus one, wrapped and zero-padded: "123456" becomes
		// "123457", and "999999" becomes "000000".
		type(R.id.editText_code, String.format("%06d", (Integer.parseInt(sms) + 1) % 1000000));
		// Earlier toasts are cleared so that the wait sees only the answer to this tap.
		ShadowToast.reset();
		click(R.id.button_reg);
		waitFor(() -> toast() != null);
		assertEquals("wrong code", toast());
		assertFalse(SDK.isLoginState());

		type(R.id.editText_code, sms);
		click(R.id.button_reg);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		SDKUser user = SDK.getCurrUser();
		assertTrue(SDK.isLoginState());
		assertEquals(PHONE, user.getPhone());
		// A phone login marks the user with is_phone 1.
		assertEquals(1, (int) user.getIs_phone());
	}
}
