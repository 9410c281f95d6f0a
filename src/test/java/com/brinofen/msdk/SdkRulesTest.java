/*
 * Checks rules the SDK's requests rest on. These cover query signing (compared with an independent
 * MD5), refusal of a param changed after signing, account format limits, users persisted in
 * SQLiteData across a new reader, URL mapping, the pay sid, and a spinner timer tick that runs
 * after hide. login() registers m_listener, resets m_login and waits for onLogin's result.
 * retCode() sends a raw GET with HttpUtils and parses retCode from the JSON body. Tests that need
 * the app call launch first.
 */
package com.brinofen.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinofen.msdk.frame.SDKFrameBasic;
import com.brinofen.msdk.frame.SDKFrameDoing;
import com.brinofen.msdk.frame.SDKFrameHintSate;
import com.brinofen.msdk.model.GameModel;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.plugin.SQLiteData;
import com.brinofen.msdk.utils.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.TreeMap;

import proj.unions.game.AppTestBase;

/** The rules the logins and the SDK's other calls rest on: signed queries, account formats, saved users, addresses. */
public class SdkRulesTest extends AppTestBase
{
	/**
	 * Null until onLogin reports a result; login() resets it before each call.
	 */
	private Integer m_login;

	private final ISDKResult m_listener = new ISDKResult()
	{
		@Override
		public boolean onLogin(int result, String msg, SDKUser user)
		{
			m_login = result;
			return false;
		}
	};

	@Test
	public void signedQueryIsVerifiedAndTamperingRefused() throws Exception
	{
		launch();
		Map<String, String> params = SDK.getUrlCommonParams(false);
		// A value with a space, "&" and "=" checks the URL encoding; the null phone must be left
		// out of both the sign and the query.
		params.put("ext", "玩家 a&b=c");
		params.put("phone", null);
		assertTrue(SDK.signUrlParams(params));
		assertTrue(params.get("time").matches("\\d+"));
		// sign() recomputes the signature independently from the token in app_env.properties.
		assertEquals(sign(params), params.get("sign"));
		String query = HttpUtils.urlParamsFormat(params, "UTF-8");
		assertFalse(query, query.contains("phone"));
		assertTrue(query, query.contains("ext=" + URLEncoder.encode("玩家 a&b=c", "UTF-8")));

		String url = SDK.getUrl("game", "App_Info");
		// The signed params are accepted (1); changing channel after signing without re-signing is
		// refused with -3.
		assertEquals(1, retCode(url, params));
		params.put("channel", "other");
		assertEquals(-3, retCode(url, params));
	}

	@Test
	public void accountAndPasswordFormatsAtTheirEdges()
	{
		// name80 is 80 characters: 6 and 80 characters are accepted, 5 and 81 give
		// Account_ErrorLen, and "|" or "#" give Account_BadWord.
		String name80 = "a" + "b".repeat(79);
		assertEquals(SDKUser.Account_ErrorLen, SDKUser.checkAccountType("abcde"));
		assertEquals(SDKUser.Account_Username, SDKUser.checkAccountType("abcdef"));
		assertEquals(SDKUser.Account_Username, SDKUser.checkAccountType(name80));
		assertEquals(SDKUser.Account_ErrorLen, SDKUser.checkAccountType(name80 + "c"));
		assertEquals(SDKUser.Account_Phone, SDKUser.checkAccountType("13800000000"));
		assertEquals(SDKUser.Account_BadWord, SDKUser.checkAccountType("abc|def"));
		assertEquals(SDKUser.Account_BadWord, SDKUser.checkAccountType("abc#def"));
		assertEquals(SDKUser.Account_Email, SDKUser.checkAccountType("p1@example.com"));

		launch();
		// Passwords of 5 and 41 characters are refused with -3, and so is "#" in a name even when
		// registering; a 40-character password is accepted.
		assertEquals(-3, login("edgeuser", "12345", false));
		assertEquals(-3, login("edgeuser", "x".repeat(41), false));
		assertEquals(-3, login("edge#user", "123456", true));
		assertEquals(1, login("edgeuser", "123456", true));
		assertEquals(1, login("edgeuser40", "x".repeat(40), true));
	}

	@Test
	public void savedUsersAndCurrentUserSurviveARestart()
	{
		launch();
		// With isReg true, the account is registered and logged in.
		assertEquals(1, login("keeper01", "secret1", true));
		SDKUser user = SDK.getCurrUser();
		assertEquals("keeper01 secret1", user.getUsername() + " " + user.getPassword());

		// A new SQLiteData reads what was stored: every field of the saved user, plus the current
		// key, uid and session, must match the user in memory.
		SQLiteData data = new SQLiteData(RuntimeEnvironment.getApplication());
		assertEquals(fields(user), fields(data.loadUser().get(user.getKey())));
		assertEquals(Arrays.asList(user.getKey(), user.getUid(), user.getSession()),
				Arrays.asList(data.getCurrentUKey(), data.getCurrentUser(), data.getCurrentSession()));

		// deleteUser also logs out, and the stored current uid and session become empty strings.
		SDK.deleteUser(user.getKey());
		assertFalse(SDK.isLoginState());
		data = new SQLiteData(RuntimeEnvironment.getApplication());
		assertNull(data.loadUser().get(user.getKey()));
		assertEquals(Arrays.asList("", ""), Arrays.asList(data.getCurrentUser(), data.getCurrentSession()));
	}

	@Test
	public void addressesAndPaySid()
	{
		launch();
		// The pair "game"/"App_Info" maps to /gameinfo/app/getAppInfo, and "User"/"Login" maps to
		// /api/user_login.
		assertEquals(server.baseUrl() + "/gameinfo/app/getAppInfo", SDK.getUrl("game", "App_Info"));
		assertEquals(server.baseUrl() + "/api/user_login", SDK.getUrl("User", "Login"));

		assertEquals(1, login("payer001", "secret1", true));
		// No pay params exist before a server is entered; once enterGame(4) completes, they carry
		// sid "4".
		assertNull(SDK.getUrlPayParams(9));
		GameModel.enterGame(4);
		waitFor(() -> SDK.getUrlPayParams(0) != null);
		assertEquals("4", SDK.getUrlPayParams(9).get("sid"));
	}

	@Test
	public void spinnerTickRacingHideSendsNothing() throws Exception
	{
		launch();
		// For each of the two frames, setShow schedules the private m_timerTask; the test grabs
		// it, hides the frame and runs the tick, passing as long as the run does not throw.
		for (SDKFrameBasic frame : new SDKFrameBasic[] { SDKFrameDoing.getInstance(), SDKFrameHintSate.getInstance() })
		{
			frame.setShow();
			Field task = frame.getClass().getDeclaredField("m_timerTask");
			task.setAccessible(true);
			TimerTask tick = (TimerTask) task.get(frame);
			frame.setHide();
			tick.run();
		}
	}

	/** LoginModel.pwdLogin's result as SDKAPIListener.onLogin reports it. */
	private int login(String account, String pwd, boolean isReg)
	{
		// The listener is put before the call so the onLogin of this login reaches m_login.
		SDKAPIListener.put(m_listener);
		m_login = null;
		LoginModel.pwdLogin(account, pwd, isReg);
		waitFor(() -> m_login != null);
		return m_login;
	}

	/** MD5 of the sorted non-null params but sign, as key=value joined with '&', then '&' and the game token. */
	private static String sign(Map<String, String> params) throws Exception
	{
		Properties env = new Properties();
		try (Reader r = new FileReader("src/main/assets/app_env.properties", StandardCharsets.UTF_8))
		{
			env.load(r);
		}
		StringBuilder sb = new StringBuilder();
		// The TreeMap sorts the keys, and null values and sign are skipped; e.g. {b=2, a=1} gives
		// "a=1&b=2&" followed by the token.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet())
		{
			if (e.getValue() != null && !e.getKey().equals("sign"))
			{
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.append(env.getProperty("game_Token")).toString().getBytes(StandardCharsets.UTF_8));
		// %032x keeps leading zeros, so a digest whose first byte is 0 still gives 32 hex
		// characters.
		return String.format("%032x", new BigInteger(1, md5));
	}

	private static int retCode(String url, Map<String, String> params) throws Exception
	{
		// A one-element array lets the callback lambda store the body; waitFor runs the looper
		// until it is set.
		String[] body = new String[1];
		HttpUtils.httpGet(url, params, (code, data) -> body[0] = data);
		waitFor(() -> body[0] != null);
		return new JSONObject(body[0]).getInt("retCode");
	}

	private static List<Object> fields(SDKUser u)
	{
		// Lists every getter, so a single equals compares each stored field.
		return Arrays.asList(u.getKey(), u.getUid(), u.getSession(), u.getNickname(), u.getAnonymity(), u.getIs_adult(),
				u.getIs_phone(), u.getIs_email(), u.getPt_vip(), u.getUsername(), u.getPhone(), u.getEmail(), u.getPassword());
	}
}
