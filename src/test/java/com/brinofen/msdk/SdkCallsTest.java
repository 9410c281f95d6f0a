/*
 * Drives the SDK's model calls end to end after a guest login from the pre-login window, covering
 * UserModel, SqesModel, BindValidationModel, GameModel, LocalConfig and the crypto helpers.
 * Results come back in two ways. Listener callbacks pass through got() into m_got, and result()
 * reads them from there. The server's log lines are counted by answers(), and answer() and
 * fromLog() parse them. Each test calls guestLogin first, because it launches the app, registers
 * m_listener and waits for the login state. Codes the server issues, such as image and mail codes,
 * are read from its log before the next call sends them back.
 */
package com.brinofen.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brinofen.msdk.model.BindValidationModel;
import com.brinofen.msdk.model.GameModel;
import com.brinofen.msdk.model.ImageCodeModel;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.model.NumberCodeModel;
import com.brinofen.msdk.model.SqesModel;
import com.brinofen.msdk.model.UserModel;
import com.brinofen.msdk.plugin.LocalConfig;
import com.brinofen.msdk.utils.CryptoUtils;
import com.brinofen.msdk.utils.EncryptUtils;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import proj.unions.game.AppTestBase;

/** The SDK's other public calls, made after a guest login in the app, against the stand-in server. */
public class SdkCallsTest extends AppTestBase
{
	/**
	 * Latest "result data" string per callback name; result() removes the key before each call so
	 * an older entry cannot end its wait.
	 */
	private final Map<String, String> m_got = new HashMap<String, String>();

	/**
	 * Each callback reports under a fixed name; maps are copied into a TreeMap so their printed
	 * form is ordered by key, e.g. "1 [4, 5]".
	 */
	private final ISDKResult m_listener = new ISDKResult()
	{
		@Override
		public boolean onLogin(int result, String msg, SDKUser user)
		{
			// A null user is recorded as the text "null", giving e.g. "1 null".
			return got("login", result, user == null ? null : user.getUsername());
		}

		@Override
		public boolean onRecentServer(int result, String msg, Map<Integer, SDKServer> list)
		{
			// The keySet of a TreeMap prints ascending server ids, so assertions do not depend on
			// the order of the map the SDK passed.
			return got("recent", result, new TreeMap<Integer, SDKServer>(list).keySet());
		}

		@Override
		public boolean onRecommendServer(int result, String msg, Map<Integer, SDKServer> list)
		{
			return got("recommend", result, new TreeMap<Integer, SDKServer>(list).keySet());
		}

		@Override
		public boolean onServerGroupList(int result, String msg, Map<Integer, String> groups)
		{
			return got("groups", result, new TreeMap<Integer, String>(groups));
		}

		@Override
		public boolean onServerList(int result, String msg, Map<Integer, SDKServer> list)
		{
			return got("servers", result, new TreeMap<Integer, SDKServer>(list).keySet());
		}

		@Override
		public boolean onEnterGame(int result, String msg, SDKPlayUser user)
		{
			// Records the sid and the server host, e.g. "1 4 <baseUrl>/game/4", as gameServers
			// expects.
			return got("enter", result, user == null ? null : user.getSid() + " " + user.getServerHost());
		}
	};

	@Test
	public void userCalls()
	{
		guestLogin();
		// Each step's retCode is read from the server's answer log; the password moves from
		// secret1 to secret2, so the later login only succeeds with secret2.
		assertEquals(1, answer("user_bind_account", () -> UserModel.bindAccount("player01", "secret1")));
		assertEquals(1, answer("user_check_user", () -> UserModel.checkUser("player01", null, null)));
		assertEquals(1, answer("user_update_password", () -> UserModel.pwdSetPwd("secret2", "secret1", null)));
		assertEquals("1 player01", result("login", () -> LoginModel.pwdLogin("player01", "secret2", false)));

		// The image code request's answer is not checked; its code is read from the log line
		// tagged EmailBind and then sent with the number-code request.
		answer("user_image_code", () -> ImageCodeModel.getImageCode("EmailBind"));
		String image = fromLog("image code (\\d+) for \\S+ \\(EmailBind\\)");
		assertEquals(1, answer("user_bind_number_code", () -> NumberCodeModel.getBindNumberCode("EmailBind", "p1@example.com", image)));
		// The mail code the server logged for this address is what bindNewEmail must send.
		String mail = fromLog("mail code (\\d+) to p1@example.com \\(EmailBind\\)");
		assertEquals(1, answer("user_bind_mail", () -> UserModel.bindNewEmail("p1@example.com", mail)));

		// The id card binding needs its own image code, tagged IdCardBind, separate from the email
		// one.
		answer("user_image_code", () -> ImageCodeModel.getImageCode("IdCardBind"));
		String code = fromLog("image code (\\d+) for \\S+ \\(IdCardBind\\)");
		assertEquals(1, answer("user_bind_id_card", () -> UserModel.bindIdCard("张三", "110105199003071239", code)));
	}

	@Test
	public void securityQuestions()
	{
		guestLogin();
		// Question ids are known only once loadSecurityQuestion's list has arrived.
		assertEquals(-3, SqesModel.setNewSqes("1", "王芳", "3", "实验小学"));
		SqesModel.loadSecurityQuestion();
		// setNewSqes returns -3 until the question list arrives, so it is retried inside answer's
		// call until it returns 1, and then the user_sqes_check answer is awaited.
		assertEquals(1, answer("user_sqes_check", () -> waitFor(() -> SqesModel.setNewSqes("1", "王芳", "3", "实验小学") == 1)));

		// loadBindInfo returns 1 at once, while the bound questions arrive later, hence the wait
		// before comparing them to ids "1" and "3".
		assertEquals(1, BindValidationModel.loadBindInfo());
		waitFor(() -> BindValidationModel.getBindSqes() != null);
		assertEquals(Arrays.asList("1", "3"), BindValidationModel.getBindSqes());
		// checkSqes's answer supplies a code for the updatePassword purpose; sqesSetPwd needs it,
		// so the test waits for getSqesCode first.
		assertEquals(1, BindValidationModel.checkSqes("王芳", "实验小学", "updatePassword"));
		waitFor(() -> BindValidationModel.getSqesCode("updatePassword") != null);
		assertEquals(1, answer("user_update_password", () -> UserModel.sqesSetPwd("secret9", null, null)));
		// checkUser with the new password secret9 confirms that the change took effect.
		assertEquals(1, answer("user_check_user", () -> UserModel.checkUser(null, "secret9", null)));
	}

	@Test
	public void gameServers()
	{
		guestLogin();
		// A new guest has no recent servers ("1 []"); after a successful enterGame(4), the recent
		// list holds [4].
		assertEquals("1 []", result("recent", GameModel::getRecentServer));
		assertEquals("1 [5]", result("recommend", GameModel::getRecommendServer));
		assertEquals("1 {1=一区, 2=二区}", result("groups", GameModel::getServerGroupList));
		assertEquals("1 [4, 5]", result("servers", () -> GameModel.getServerList(2)));
		// Server 3 is refused with 3004, and onEnterGame gets a null user.
		assertEquals("3004 null", result("enter", () -> GameModel.enterGame(3)));
		assertEquals("1 4 " + server.baseUrl() + "/game/4", result("enter", () -> GameModel.enterGame(4)));
		assertEquals("1 [4]", result("recent", GameModel::getRecentServer));
	}

	@Test
	public void localFilesAndCrypto()
	{
		guestLogin();
		// A directory named sdk_local in the files dir makes saveFile fail; once it is deleted,
		// loadFile fails because nothing was saved, then saving and loading both succeed.
		File taken = new File(activity.getFilesDir(), "sdk_local");
		assertTrue(taken.mkdirs());
		assertFalse(LocalConfig.saveFile(activity));
		assertTrue(taken.delete());
		assertFalse(LocalConfig.loadFile(activity));
		assertTrue(LocalConfig.saveFile(activity));
		assertTrue(LocalConfig.loadFile(activity));
		// loadCfg stays false until LocalConfig.save has written the config.
		assertFalse(LocalConfig.loadCfg(activity));
		LocalConfig.save(activity);
		assertTrue(LocalConfig.loadCfg(activity));

		// a key above 127 and non-ASCII text make negative key bytes
		byte[] secret = CryptoUtils.encrypt(0xC8, "张三:secret1");
		assertNotEquals("张三:secret1", new String(secret));
		assertEquals("张三:secret1", CryptoUtils.decrypt(0xC8, secret));
		// The MD5 of "abc" is the standard MD5 test vector.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.md5("abc"));
	}

	/** Starts the app with no saved users and logs in as a guest from the pre-login window. */
	private void guestLogin()
	{
		// With no saved users, launch shows the pre-login window, which has the guest button
		// imageView_alogin.
		SDK.getUserList().clear();
		launch();
		// Registered before the guest click, so the login and every later callback reach got.
		SDKAPIListener.put(m_listener);
		click(R.id.imageView_alogin);
		waitFor(SDK::isLoginState);
	}

	private boolean got(String name, int result, Object data)
	{
		// Result and data are stored as one string, so tests compare text such as "3004 null"
		// directly.
		m_got.put(name, result + " " + data);
		return false;
	}

	/** Runs the call and returns "retCode data" of the listener result it brings. */
	private String result(String name, Runnable call)
	{
		// The old entry is removed first, so the wait ends only on the callback this call brings.
		m_got.remove(name);
		call.run();
		waitFor(() -> m_got.containsKey(name));
		return m_got.get(name);
	}

	/** Runs the call and returns the retCode of the server's next answer for this api key. */
	private static int answer(String key, Runnable call)
	{
		// Counts earlier answers for the key, then waits for the count to grow; fromLog then takes
		// the newest matching line, which is this call's answer, and "-?" lets codes like -3
		// parse.
		long before = answers(key);
		call.run();
		waitFor(() -> answers(key) > before);
		return Integer.parseInt(fromLog("answer " + key + " retCode=(-?\\d+)"));
	}

	private static long answers(String key)
	{
		// The space after the key keeps a key from matching another key that starts with the same
		// text.
		return server.log().stream().filter(l -> l.startsWith("answer " + key + " ")).count();
	}
}
