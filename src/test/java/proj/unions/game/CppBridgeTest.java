/*
 * Drives the game's C++ bridge through the CPPManager singleton: messages from C++ enter through
 * recv, or through returnResultToCPP when C++ waits for a string answer. Java's replies are read
 * from Cocos2dxHelper.SENT_TO_CPP through sentToCpp. Each reply is one line shaped
 * "name|argument|json". Event reports are counted from the test server's log. That log keeps
 * growing across this class's methods, so a count is only meaningful against a baseline taken
 * earlier in the same method. The tests cover first-run reporting, settings that C++ pushes into
 * static view fields and the layout, and the synchronous answers and sender calls.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import proj.unions.cppmanager.CPPManager;

/** The C++ bridge with the event reports. */
public class CppBridgeTest extends AppTestBase
{
	/**
	 * One bridge instance serves every test here, so state it keeps can carry over between
	 * methods.
	 */
	private static final CPPManager CPP = CPPManager.getInstance();
	/**
	 * The role JSON sent with player and game status messages; its uuid 7001 is the same one the
	 * gift message uses below.
	 */
	private static final String ROLE = "{\"serverId\":1,\"serverName\":\"s1\",\"loginId\":\"100001\",\"uuid\":\"7001\","
			+ "\"roleName\":\"Hero\",\"roleLv\":1,\"roleVipLv\":0}";

	/**
	 * Counts the server log lines whose report carries this event type.
	 */
	private static long reports(String type)
	{
		// The trailing space stops a short type from matching a longer one: "report Event_Type=1 "
		// does not match a line for type 10.
		return server.log().stream().filter(l -> l.startsWith("report Event_Type=" + type + " ")).count();
	}

	@Test
	public void createdThenReports() throws Exception
	{
		long installs = reports("0"); // the server is shared by this class's methods
		launch();
		// Launch may already have sent messages, so the buffer is emptied and only the replies to
		// the next recv are counted.
		Cocos2dxHelper.SENT_TO_CPP.clear();
		CPP.recv("Third_ThirdPlatformManager_Has_Created_C2J", "", new JSONObject());
		String[] sent = sentToCpp().split("\n");
		// Exactly three replies, in this order: created, login service address, phone info.
		assertEquals(3, sent.length);
		assertEquals("Third_CPPPlarformManager_Has_Created_J2C|2|{}", sent[0]);
		assertEquals("Third_SetLoginServiceAddress_J2C||{\"IP\":\"127.0.0.1\",\"Port\":\"9000\"}", sent[1]);
		assertTrue(sent[2], sent[2].startsWith("Third_SavePhoneInfo_J2C||"));
		// substring(25) drops the 25-character prefix "Third_SavePhoneInfo_J2C||", which leaves
		// only the JSON body.
		assertEquals(10001, new JSONObject(sent[2].substring(25)).getInt("UnionId"));

		// Install on the first run only: a second launch in the same app data reports no install.
		waitFor(() -> reports("0") == installs + 1);
		// The first activity is torn down, so the next launch is a second run over the same app
		// data.
		controller.pause().stop().destroy();
		launch();
		CPP.recv("Third_PlayerStatus_C2J", "createName", new JSONObject(ROLE));
		// Type 1 is reported for the createName status; the report reaches the server
		// asynchronously, so the test waits for it.
		waitFor(() -> reports("1") > 0);
		CPP.recv("Third_GetGiftComplete_C2J", "", new JSONObject("{\"uuid\":\"7001\",\"payGiftID\":\"g60\",\"price\":\"6\","
				+ "\"payType\":\"1\",\"orderId\":\"o1\"}"));
		// The completed gift purchase produces a type 2 report.
		waitFor(() -> reports("2") > 0);
		// The install count is still baseline plus one, so the second launch sent no install
		// report.
		assertEquals(installs + 1, reports("0"));
	}

	@Test
	public void whiteListBackButtonAndGameStatus() throws Exception
	{
		launch();
		// The argument "a#b" is split on '#' into the whitelist, and the JSON supplies the hide
		// and show times.
		CPP.recv("Third_InputWhiteList_C2J", "a#b", new JSONObject("{\"hideGameUITime\":3,\"showGameUITime\":5}"));
		assertEquals(Arrays.asList("a", "b"), Cocos2dxGLSurfaceView.mLocalWhiteList);
		assertFalse(Cocos2dxGLSurfaceView.isAllUse);
		assertEquals(3, Cocos2dxGLSurfaceView.hideGameUITime);
		assertEquals(5, Cocos2dxGLSurfaceView.showGameUITime);
		// "All" switches on isAllUse and empties the per-name list.
		CPP.recv("Third_InputWhiteList_C2J", "All", new JSONObject());
		assertTrue(Cocos2dxGLSurfaceView.isAllUse);
		assertTrue(Cocos2dxGLSurfaceView.mLocalWhiteList.isEmpty());

		// The layout has children before the status message, so their removal can be observed.
		assertTrue(MainActivity.getCurLayout().getChildCount() > 0);
		CPP.recv("Third_NoticeGameStatus_C2J", "showLoadResBg", new JSONObject(ROLE));
		waitFor(() -> MainActivity.getCurLayout().getChildCount() == 0);

		CPP.recv("Third_NoticeBackBtnEvent_C2J", "", new JSONObject());
		// The back-button message finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void answersAndSenders() throws Exception
	{
		launch();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is reported as type "1" and as connected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("1", CPP.returnResultToCPP("Third_GetPhoneNetworkType_C2J", "", ""));
		assertEquals("true", CPP.returnResultToCPP("Third_GetPhoneNetworkIsConn_C2J", "", ""));
		// With no active network, the type answer is "-1" and the connected answer is "false".
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("-1", CPP.returnResultToCPP("Third_GetPhoneNetworkType_C2J", "", ""));
		assertEquals("false", CPP.returnResultToCPP("Third_GetPhoneNetworkIsConn_C2J", "", ""));

		assertEquals(activity.getPackageResourcePath(), CPP.returnResultToCPP("Third_GameRes_Path_C2J", "", ""));
		assertEquals(activity.getApplicationInfo().sourceDir, CPP.returnResultToCPP("Third_Install_Apk_Zip_Dir_C2J", "", ""));
		assertEquals("pkm", CPP.returnResultToCPP("Third_Install_Apk_Zip_Filter_C2J", "", ""));
		assertEquals("", CPP.returnResultToCPP("Third_Login_UserName_C2J", "", ""));
		// commit() writes synchronously, so the next answer already reads the stored name and
		// password.
		activity.getSharedPreferences("login_data", Context.MODE_PRIVATE).edit().putString("name", "player1")
				.putString("pw", "secret1").commit();
		assertEquals("player1", CPP.returnResultToCPP("Third_Login_UserName_C2J", "", ""));
		assertEquals("secret1", CPP.returnResultToCPP("Third_Login_UserPassword_C2J", "", ""));
		MainActivity.gAccount = "apk_acc";
		MainActivity.gPassword = "apk_pwd";
		assertEquals("apk_acc", CPP.returnResultToCPP("Third_APK_Account_C2J", "", ""));
		assertEquals("apk_pwd", CPP.returnResultToCPP("Third_APK_Password_C2J", "", ""));
		// An unknown message name gets an empty answer instead of an error.
		assertEquals("", CPP.returnResultToCPP("Third_Unknown_C2J", "", ""));

		// The buffer is emptied so that sent[0] to sent[3] follow the call order of the four
		// senders.
		Cocos2dxHelper.SENT_TO_CPP.clear();
		CPP.sendSoundInfoToCpp("room", "http://v/1.amr", "hi");
		CPP.setPlayBgSound(false);
		CPP.setLoginBtnStatus(true);
		CPP.sendRechargeResult();
		String[] sent = sentToCpp().split("\n");
		assertEquals("Third_Sound_URL_TEXT|http://v/1.amr|", sent[0].substring(0, 36));
		JSONObject sound = new JSONObject(sent[0].substring(36));
		assertEquals("room|http://v/1.amr|hi", sound.getString("RoomExt") + "|" + sound.getString("voiceUrl") + "|"
				+ sound.getString("readText"));
		// The other three senders put their value in the middle field and send an empty JSON part.
		assertEquals(Arrays.asList("Third_Set_BackSound_C2J|false|", "Third_OperateLoginBtn_J2C|true|", "Third_Recharge_J2C||"),
				Arrays.asList(sent).subList(1, 4));
	}
}
