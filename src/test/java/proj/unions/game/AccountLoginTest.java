/*
 * Drives the registration and password-login windows through their views. Registration checks
 * agreement and format locally, sends no /api/user_ request for bad input, then registers, shows
 * the bind window and refuses a name already taken. The login test goes through a wrong password,
 * then the image code the server then requires, then answers that arrive after the code window is
 * closed. It also checks that a wrong code keeps the window open with an error, and that the
 * refreshed picture's code, read from the server log, logs in. @Before clears saved users so
 * launch shows the pre-login window.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameCode;
import com.brinofen.msdk.frame.SDKFrameFastLogin;
import com.brinofen.msdk.frame.SDKFrameLogin;
import com.brinofen.msdk.utils.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Username registration, then password login with the image code it may need. */
public class AccountLoginTest extends AppTestBase
{
	/**
	 * The toast expected for every bad name or password in the registration test.
	 */
	private static final String FORMAT = "用户名或密码格式错误！用户名为字母开头的6-80位字母、数字或下划线，密码为6-40位字符。";

	@Before
	public void noSavedUsers()
	{
		SDK.getUserList().clear();
	}

	@Test
	public void usernameRegistrationChecksAgreeAndFormatThenSaves()
	{
		launch();
		click(R.id.imageView_ulogin);
		click(R.id.imageButton_reg);
		// The log size is noted so logSince covers only this test's registration attempts.
		int before = server.log().size();
		assertEquals("请先阅读并同意用户协议！", register("u_2345", "123456", false));

		// In order: a 5-character name, a name starting with a digit, a 5-character password, and
		// a password containing a space.
		String[][] bad = { { "u_234", "123456" }, { "1_2345", "123456" }, { "u_2345", "12345" }, { "u_2345", "123 56" } };
		for (String[] b : bad)
		{
			assertEquals(b[0] + "/" + b[1], FORMAT, register(b[0], b[1], true));
		}
		assertFalse(logSince(before).contains("/api/user_"));

		register("u_2345", "123456", true);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		SDKUser user = SDK.getCurrUser();
		assertEquals("u_2345", user.getUsername());
		// A new username account has is_phone -1; the bind window shows and the login window is
		// gone.
		assertEquals(-1, (int) user.getIs_phone());
		assertFalse(SDKFrameLogin.getInstance().isShowing());

		SDK.userLogout();
		// After logout the fast-login window shows, so backing off is needed to reach the username
		// login button.
		click(R.id.imageView_backOff);
		click(R.id.imageView_ulogin);
		click(R.id.imageButton_reg);
		register("u_2345", "654321", true);
		waitFor(() -> "用户名已存在！".equals(toast()));
		// The refused duplicate leaves the current user's uid unchanged.
		assertEquals(user.getUid(), SDK.getCurrUser().getUid());
	}

	@Test
	public void wrongPasswordThenImageCodeBeforeLogin()
	{
		launch();
		click(R.id.imageView_ulogin);
		click(R.id.imageButton_reg);
		register("player01", "secret1", true);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		String uid = SDK.getCurrUser().getUid();
		SDK.userLogout();
		assertTrue(SDKFrameFastLogin.getInstance().isShowing());
		click(R.id.imageView_backOff);
		click(R.id.imageView_ulogin);

		type(R.id.editText_username, "player01");
		type(R.id.editText_pwd, "secret2");
		// Toasts are reset so the wait sees only this login's failure toast.
		ShadowToast.reset();
		click(R.id.button_login);
		waitFor(() -> toast() != null);
		assertEquals("登录失败！wrong password", toast());
		assertFalse(SDK.isLoginState());

		type(R.id.editText_pwd, "secret1");
		click(R.id.button_login);
		// The correct password now opens the image code window instead of logging in.
		waitFor(() -> SDKFrameCode.getInstance().isShowing());

		// answers that arrive after the code window closed: a new picture, then a wrong code's 107
		int[] answered = { 0 };
		// Counts each HTTP request that finishes from here, so the waits for 1 and 3 let requests
		// sent while the code window was open finish after SDKFrameCode.hide.
		HttpUtils.addListener(new HttpUtils.IEvent()
		{
			@Override
			public void onFinish()
			{
				answered[0]++;
			}
		});
		view(R.id.imageView_Code).performClick();
		SDKFrameCode.hide();
		waitFor(() -> answered[0] == 1);
		click(R.id.button_login);
		waitFor(() -> SDKFrameCode.getInstance().isShowing());
		type(R.id.editText_Code, wrongCode());
		view(R.id.button_Ok).performClick();
		SDKFrameCode.hide();
		waitFor(() -> answered[0] == 3);
		// The newest log line shows the wrong code refused with 107, and the user is still logged
		// out.
		assertEquals("answer user_login retCode=107 wrong image code", server.log().get(server.log().size() - 1));
		assertFalse(SDK.isLoginState());

		click(R.id.button_login);
		waitFor(() -> SDKFrameCode.getInstance().isShowing());
		type(R.id.editText_Code, wrongCode());
		click(R.id.button_Ok);
		// With the window still open, a wrong code shows textView_Error and keeps the window.
		waitFor(() -> view(R.id.textView_Error).getVisibility() == View.VISIBLE);
		assertTrue(SDKFrameCode.getInstance().isShowing());
		assertTrue(server.log().contains("answer user_login retCode=107 wrong image code"));

		// Tapping the picture fetches a new one; once the drawable changes, the newest
		// LoginUsername log line holds its code.
		Drawable old = ((ImageView) view(R.id.imageView_Code)).getDrawable();
		click(R.id.imageView_Code);
		waitFor(() -> ((ImageView) view(R.id.imageView_Code)).getDrawable() != old);
		type(R.id.editText_Code, fromLog("image code (\\d{4}) for .* \\(LoginUsername\\)"));
		click(R.id.button_Ok);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		assertFalse(SDKFrameCode.getInstance().isShowing());
		assertTrue(SDK.isLoginState());
		// Logging in with the password gives back the registered account's uid.
		assertEquals(uid, SDK.getCurrUser().getUid());
		// passwords go in the request body, never in an address
		assertFalse(String.join("\n", server.log()).contains("secret"));
	}

	/** Not the image code the server last made for this login. */
	private static String wrongCode()
	{
		String code = fromLog("image code (\\d{4}) for .* \\(LoginUsername\\)");
		// Adds one modulo 10000 and pads to four digits, e.g. "0041" becomes "0042" and "9999"
		// becomes "0000", so the result always differs from the latest code.
		return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
	}

	private static String logSince(int n)
	{
		// Joins the log lines from index n to the end.
		return String.join("\n", server.log().subList(n, server.log().size()));
	}

	/** Fills the registration page and taps its button; returns the toast it shows at once. */
	private String register(String name, String pwd, boolean agree)
	{
		type(R.id.editText_uname, name);
		type(R.id.editText_pwd, pwd);
		((ToggleButton) view(R.id.toggleButton_agree)).setChecked(agree);
		ShadowToast.reset();
		click(R.id.button_reg);
		return toast();
	}
}
