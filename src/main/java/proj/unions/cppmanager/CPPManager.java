/*
 * Bridges a Cocos2d-x game's C++ side and the Android Java side through string-named events.
 * Outgoing messages go through send to Cocos2dxHelper.sendMsgToCPlusPlus. Incoming events reach
 * recv, which picks a branch by comparing eventType with the constant names. Synchronous queries
 * from C++ reach returnResultToCPP, which answers with a string. The shared instance from
 * getInstance keeps the player uuid and name taken from one event, and the static loginCount
 * tracks how often the login UI was opened; the C++ handshake event triggers the acknowledgement,
 * then the login address, then the phone info, in that order.
 */
package proj.unions.cppmanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrevex.SubmitApi;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import proj.unions.game.MainActivity;
import proj.unions.game.ThirdLogin;
import proj.unions.game.ThirdPay;
import proj.unions.general.L;
import proj.unions.general.PropertiesData;
import proj.unions.general.SuperTools;

public class CPPManager
{
	/**
	 * Static and shared by every instance: the first OpenLoginUI request sees 0 and passes true to
	 * ThirdLogin, later ones see 1 or more and pass false.
	 */
	private static int loginCount = 0;
	private static CPPManager mTPM = null;
	public CPPManager()
	{
	}
	
	/**
	 * Creates the shared instance on the first call; later calls return the same object, which
	 * holds the player fields read through getUuid and getName.
	 */
	public static CPPManager getInstance()
	{
		if ( mTPM == null )
			mTPM = new CPPManager();
		return mTPM;
	}
	
	/**
	 * Both start empty and change only when a Third_RoleInfo_Sound_C2J event carries JSON with
	 * those keys.
	 */
	private String playerUuid = "";
	private String playerName = "";
	
	/**
	 * Dispatch uses String.equals, so each name must match the string the C++ side sends or
	 * expects character for character.
	 */
	public final String Third_Install_Apk_Zip_Dir_C2J = "Third_Install_Apk_Zip_Dir_C2J";	//安装插件目录
	public final String Third_Install_Apk_Zip_Filter_C2J = "Third_Install_Apk_Zip_Filter_C2J";	//安装插件过滤
	public final String Third_Test = "Third_Test";		//测试
	public final String Third_ThirdPlatformManager_Has_Created_C2J = "Third_ThirdPlatformManager_Has_Created_C2J";	//创建3平台
	public final String Third_Log_Debug_C2J = "Third_Log_Debug_C2J";
	public final String Third_RoleInfo_Has_Finished_C2J = "Third_RoleInfo_Has_Finished_C2J";	//进入C++成功
	public final String Third_Login_UserName_C2J = "Third_Login_UserName_C2J";
	public final String Third_Login_UserPassword_C2J = "Third_Login_UserPassword_C2J";
	public final String Third_Login_IP_C2J = "Third_Login_IP_C2J";
	public final String Third_Login_Port_C2J = "Third_Login_Port_C2J";
	public final String Third_Login_UniondId_C2J = "Third_Login_UniondId_C2J";
	public final String Third_GameRes_Path_C2J = "Third_GameRes_Path_C2J";
	public final String Third_Show_Login_C2J = "Third_Show_Login_C2J";
	public final String Third_Show_Payment_C2J = "Third_Show_Payment_C2J";
	public final String Third_Mobile_Model_C2J = "Third_Mobile_Model_C2J";
	public final String Third_Local_Service_C2J = "Third_Local_Service_C2J";
	
	public final String Third_CPPPlarformManager_Has_Created_J2C = "Third_CPPPlarformManager_Has_Created_J2C";	//java通知cpp初始化完毕
	public final String Third_Enter_Second_J2C = "Third_Enter_Second_J2C";
	public final String Third_Exit_Game_J2C = "Third_Exit_Game_J2C";
	public final String Third_Sound_StartRecord = "Third_Sound_StartRecord";
	public final String Third_Sound_StopRecord = "Third_Sound_StopRecord";
	public final String Third_Sound_PlayRecord = "Third_Sound_PlayRecord";
	public final String Third_Sound_URL_TEXT = "Third_Sound_URL_TEXT";
	public final String Third_RoleInfo_Sound_C2J = "Third_RoleInfo_Sound_C2J";	//进入C++成功:语音
	public final String Third_Set_BackSound_C2J = "Third_Set_BackSound_C2J";
	public final String Third_Recharge_C2J = "Third_Recharge_C2J"; //充值
	public final String Third_Recharge_J2C = "Third_Recharge_J2C";	//充值返回
	public final String Third_SetLoginServiceAddress_J2C="Third_SetLoginServiceAddress_J2C";
	public final String Third_SavePhoneInfo_J2C="Third_SavePhoneInfo_J2C";
	public final String Third_GetPhoneNetworkType_C2J="Third_GetPhoneNetworkType_C2J";
	public final String Third_GetPhoneNetworkIsConn_C2J="Third_GetPhoneNetworkIsConn_C2J";
	public final String Third_UnionId_J2C="Third_UnionId_J2C";
	public final String Third_PopAd_C2J="Third_PopAd_C2J";
	public final String Third_NoticeBackBtnEvent_C2J="Third_NoticeBackBtnEvent_C2J";
	public final String Third_APK_Account_C2J="Third_APK_Account_C2J";
	public final String Third_APK_Password_C2J="Third_APK_Password_C2J";
	public final String Third_NoticeReLogin_C2J="Third_NoticeReLogin_C2J";
	public final String Third_NoticeReLogin_J2C="Third_NoticeReLogin_J2C";
	public final String Third_NoticeLogin_J2C="Third_NoticeLogin_J2C";
	public final String Third_OperateLoginBtn_J2C="Third_OperateLoginBtn_J2C";
	public final String Third_NoticeGameStatus_C2J="Third_NoticeGameStatus_C2J";
	public final String Third_PlayerStatus_C2J="Third_PlayerStatus_C2J";
	public final String Third_UseAndroidHttp_C2J="Third_UseAndroidHttp_C2J";
	public final String Third_InputWhiteList_C2J="Third_InputWhiteList_C2J";
	public final String Third_GetGiftComplete_C2J="Third_GetGiftComplete_C2J";
	
	
	/**
	 * Set to true when C++ reports its platform manager was created.
	 */
	private boolean isInitCPPManager = false;		//是否初始化了CPP管理类
	/**
	 * 
	 * @param eventType:事件名:
	 * @param eventParam:附加参数
	 * @param eventJson:json包
	 */
	public void send( String eventType, String eventParam, String eventJson )
	{
		Cocos2dxHelper.sendMsgToCPlusPlus( eventType, eventParam, eventJson );
	}
	
	/**
	 *
	 * @param eventType:事件名:
	 * @param eventParam:附加参数
	 * @param eventJson:json包
	 */
	public void recv( String eventType, String eventParam, JSONObject eventJson )
	{
		// Branches are tested in order and matched exactly; an unknown eventType falls through and
		// nothing happens. A null eventType throws NullPointerException, and only JSONException is
		// caught inside branches.
		if ( eventType.equals(Third_ThirdPlatformManager_Has_Created_C2J) )
		{
			isInitCPPManager = true;
			// The acknowledgement, with param "2" and an empty JSON object "{}", goes out before
			// the login address and phone info, so C++ receives it first.
			Cocos2dxHelper.sendMsgToCPlusPlus(Third_CPPPlarformManager_Has_Created_J2C, "2", (new JSONObject()).toString());
			sendLoginAddress();
			sendPhoneInfo();
		}
		else if ( eventType.equals(Third_RoleInfo_Has_Finished_C2J ) )
		{
			L.d("role data:"+eventParam);
		}
		else if ( eventType.equals(Third_Log_Debug_C2J) )
		{
			L.d("debug:"+eventParam);
		}
		else if ( eventType.equals(Third_Sound_StartRecord) )
		{
			
		}
		else if ( eventType.equals(Third_Sound_StopRecord) )
		{
			
		}
		else if ( eventType.equals(Third_Sound_PlayRecord) )
		{
			
		}
		else if ( eventType.equals(Third_RoleInfo_Sound_C2J) )
		{
			L.d("debug:"+eventParam);
			try {
				JSONObject tp = new JSONObject( eventParam );
				// uuid is assigned before name is read, so if "name" is missing the uuid updates
				// while playerName keeps its old value and the JSONException is only printed.
				playerUuid = tp.getString("uuid");
				playerName = tp.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if ( eventType.equals(Third_Recharge_C2J) )
		{
			recharge(eventParam, eventJson);
		}
		else if ( eventType.equals(Third_PopAd_C2J) )
		{
		}
		else if ( eventType.equals(Third_NoticeBackBtnEvent_C2J) )
		{
			MainActivity.exitGame();
		}
		else if ( eventType.equals(Third_NoticeReLogin_C2J) )
		{
			L.d("===from login eventParam:"+eventParam);
			// eventParam selects the login UI action; a value matching none of the five strings
			// does nothing, and a null eventParam throws.
			if ( eventParam.equals("OpenLoginUI") )
			{
				// loginCount is incremented after the check, so the first call passes true (count
				// 0 becomes 1) and the second passes false (count 1 becomes 2).
				if ( loginCount <= 0 )
				{
					ThirdLogin.fromOpenLoginUI(true);
				}
				else
				{
					ThirdLogin.fromOpenLoginUI(false);
				}
				loginCount ++;
			}
			else if ( eventParam.equals("CloseLoginUI") )
			{
				ThirdLogin.fromCloseLoginUI();
			}
			else if ( eventParam.equals("ClickLoginBtn") )
			{
				ThirdLogin.fromClickLoginBtn();
			}
			else if ( eventParam.equals("LoginSuccess") )
			{
				ThirdLogin.fromLoginStatus(true);
			}
			else if ( eventParam.equals("LoginFailed") )
			{
				ThirdLogin.fromLoginStatus(false);
			}
		}
		else if ( eventType.equals(Third_NoticeGameStatus_C2J) )
		{
			/**
			 * Third_NoticeGameStatus_C2J
			 * eventJson: serverId, serverName, loginId, uuid, roleName, roleLv, roleVipLv
				
				eventParam 状态
					进入游戏 entryGame
					显示资源表界面 showLoadResBg
			 */
			L.d("==================GameStatus:"+eventParam);
			try {
				// All seven fields are read before eventParam is checked, so a missing field such
				// as roleVipLv throws JSONException and skips closeOverUi even for showLoadResBg.
				// The values are read but only eventParam decides the action.
				int serverId = eventJson.getInt("serverId");
				String serverName = eventJson.getString("serverName");
				String loginId = eventJson.getString("loginId");
				String uuid = eventJson.getString("uuid");
				String roleName = eventJson.getString("roleName");
				int roleLv = eventJson.getInt("roleLv");
				int roleVipLv = eventJson.getInt("roleVipLv");
				if ( eventParam.equals("entryGame") )
				{
					
				}
				else if ( eventParam.equals("showLoadResBg") )
				{
					MainActivity.closeOverUi();
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
		}
		else if ( eventType.equals(Third_PlayerStatus_C2J) )
		{
			/**
			 * Third_PlayerStatus_C2J
			 * eventJson: serverId, serverName, loginId, uuid, roleName, roleLv, roleVipLv
				
				eventParam 状态
					升级玩家等级upgradeRoleLv
					创建角色名createName
			 */
			L.d("==================GPlayerStatus:"+eventParam);
			try {
				// As in the game-status branch, submitNewUserEvent runs only if all seven fields
				// are present and of usable type.
				int serverId = eventJson.getInt("serverId");
				String serverName = eventJson.getString("serverName");
				String loginId = eventJson.getString("loginId");
				String uuid = eventJson.getString("uuid");
				String roleName = eventJson.getString("roleName");
				int roleLv = eventJson.getInt("roleLv");
				int roleVipLv = eventJson.getInt("roleVipLv");
				if ( eventParam.equals("upgradeRoleLv") )
				{
					
				}
				else if ( eventParam.equals("createName") )
				{
					SubmitApi.getInstance().submitNewUserEvent();
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
		}
		else if (eventType.equals(Third_InputWhiteList_C2J))
		{
			// The flag and list are reset first, so each event replaces the previous whitelist
			// rather than adding to it.
			Cocos2dxGLSurfaceView.isAllUse = false;
			Cocos2dxGLSurfaceView.mLocalWhiteList.clear();
			// "All" sets the flag and leaves the list empty.
			if ( eventParam.equals("All") )
			{
				Cocos2dxGLSurfaceView.isAllUse = true;
			}
			else
			{
				// Entries are split on '#': "a#b" gives two entries, and an empty eventParam gives
				// one empty-string entry.
				String[] argList = eventParam.split("#");
				for ( int i = 0; i < argList.length; i ++ )
				{
					Cocos2dxGLSurfaceView.mLocalWhiteList.add(argList[i]);
				}
			}
			try {
				// Each time is updated only when its key is present; otherwise the previous value
				// stays.
				if ( eventJson.has("hideGameUITime") )
					Cocos2dxGLSurfaceView.hideGameUITime = eventJson.getInt("hideGameUITime");
				if ( eventJson.has("showGameUITime") )
					Cocos2dxGLSurfaceView.showGameUITime = eventJson.getInt("showGameUITime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if ( eventType.equals(this.Third_GetGiftComplete_C2J) )
		{
			try {
				// All five keys must be present. If any is missing, JSONException is thrown before
				// submitChargeSuccessEvent, so no success is recorded.
				String uuid = eventJson.getString("uuid");
				String payGiftID = eventJson.getString("payGiftID");
				String price = eventJson.getString("price");
				String payType = eventJson.getString("payType");
				String orderId = eventJson.getString("orderId");
				Log.e("yytag", "uuid="+uuid);
				Log.e("yytag", "payGiftID="+payGiftID);
				Log.e("yytag", "price="+price);
				Log.e("yytag", "payType="+payType);
				// 记录充值成功
				SubmitApi.getInstance().submitChargeSuccessEvent();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 给C++要结果 一般是有返回值得
	 * @param eventType:事件名:
	 * @param eventParam:附加参数
	 * @param eventJson:json包
	 */
	public String getResultFromCPP( String eventType, String eventParam, String eventJson )
	{
		// Synchronous: returns whatever string the C++ side produces for this event.
		return Cocos2dxHelper.getResultFromCPP(eventType, eventParam, eventJson);
	}
	
	/**
	 * 通过C++的请求 返回结果给C++
	 * 单字段数据
	 * @param eventType:
	 * @param eventParam:
	 * @param eventJson:
	 * @return 结果字符串
	 */
	public String returnResultToCPP(String eventType, String eventParam, String eventJson)
	{
		// The default empty string is returned for unmatched event types and for branches that set
		// nothing.
		String data = "";
		if ( eventType.equals(Third_Test) )
		{
			
		}
		else if ( eventType.equals(Third_Login_UserName_C2J) )
		{
			// Reads the "login_data" private preferences of the current activity and returns ""
			// when no name was stored; this branch returns directly instead of using data.
			SharedPreferences pref = SuperTools.getInstance().getCurActivity().getSharedPreferences("login_data", Activity.MODE_PRIVATE);
			return pref.getString("name", "");
		}
		else if ( eventType.equals(Third_Login_UserPassword_C2J) )
		{
			SharedPreferences pref = SuperTools.getInstance().getCurActivity().getSharedPreferences("login_data", Activity.MODE_PRIVATE);
			// Returns "" when no password was stored.
			return pref.getString("pw", "");
		}
		else if ( eventType.equals(Third_Login_UniondId_C2J) )
		{
			
		}
		else if ( eventType.equals(Third_GameRes_Path_C2J) )
		{
			data = SuperTools.getInstance().getAPKPath();
		}
		else if ( eventType.equals(Third_Install_Apk_Zip_Dir_C2J) )	//安装插件目录
		{
			data = SuperTools.getInstance().getCurActivity().getApplicationInfo().sourceDir;
		}
		else if ( eventType.equals(Third_Install_Apk_Zip_Filter_C2J) )	//安装插件过滤
		{
			// A fixed filter string is returned to C++ for plugin installation.
			data = "pkm";
		}
		else if ( eventType.equals(Third_GetPhoneNetworkType_C2J) )
		{
			int type = SuperTools.getInstance().getPhoneNetworkType();
			// The network type code is returned as decimal text, for example 1 becomes "1".
			data = String.valueOf(type);
		}
		else if ( eventType.equals(Third_GetPhoneNetworkIsConn_C2J) )
		{
			boolean flag = SuperTools.getInstance().getPhoneIsConnected();
			// Returned as the text "true" or "false".
			data = String.valueOf(flag);
		}
		else if ( eventType.equals(Third_APK_Account_C2J) )
		{
			data = MainActivity.gAccount;
			L.d("==========_APK_Account_C2J");
		}
		else if ( eventType.equals(Third_APK_Password_C2J) )
		{
			data = MainActivity.gPassword;
		}
		return data;
	}
	
	public void sendSoundInfoToCpp(String tag,String url,String re_text)
	{
		try
		{
			// The url is sent both as eventParam and inside the JSON as voiceUrl.
			JSONObject tp = new JSONObject();
			tp.put("RoomExt", tag);
			tp.put("voiceUrl", url);
			tp.put("readText", re_text);
			send(this.Third_Sound_URL_TEXT, url, tp.toString() );
		}
		catch ( Exception e )
		{
			// Any failure, including a JSON put error, is only logged, using the caller's tag as
			// the log tag.
			Log.d(tag, "send sendSoundInfoToCpp failed");
		}
	}
	
	public String getUuid() {
		return playerUuid;
	}

	public String getName() {
		return playerName;
	}
	
	public void noticeGameReLogin()
	{
		// Carries no data; the event name alone is the signal.
		send(Third_NoticeReLogin_J2C, "", "");
	}
	
	public void noticeLoginGame( String data ) 
	{
		// Sends the given account under "account" with a fixed "psw" value.
		JSONObject eventJson = new JSONObject();
		try {
			eventJson.put("account", data );
			eventJson.put("psw", "888888");
			send( Third_NoticeLogin_J2C, "", eventJson.toString() );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * eventJson: serverId, loginId, uuid, roleName, roleLv,
		itemId, itemName, itemPrice, itemNum, extraMsg, paymentType
	 */
	private void recharge(String eventParam, JSONObject eventJson)
	{
		try
		{
			// Every listed key is required. A missing one throws before ThirdPay runs, so no
			// payment starts and the exception is only printed.
			String serverId = eventJson.getString("serverId");
			String loginId = eventJson.getString("loginId");
			String uuid = eventJson.getString("uuid");
			String roleName = eventJson.getString("roleName");
			int roleLv = eventJson.getInt("roleLv");
			
			String itemId = eventJson.getString("itemId");
			String itemName = eventJson.getString("itemName");
			int itemPrice = eventJson.getInt("itemPrice");
			int itemNum = eventJson.getInt("itemNum");
			
			String extraMsg = eventJson.getString("extraMsg");		//额外信息
			
			String paymentType = eventJson.getString("paymentType");	//支付类型
			// unionId comes from the properties data, not from the C++ JSON.
			String unionId = PropertiesData.getInstance().getString("UNION_ID");
			ThirdPay.create().run(serverId, loginId, uuid, roleName, roleLv, itemId,
					itemName, itemPrice, itemNum, extraMsg, paymentType, unionId);
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}
	// 普通充值
	public void sendRechargeResult()
	{
		// Carries no payload; C++ receives only the event name.
		send( Third_Recharge_J2C, "", "" );
	}
	
	public void setLoginBtnStatus(boolean flag)
	{
		// The flag is sent as the text "true" or "false" in eventParam.
		send( Third_OperateLoginBtn_J2C, String.valueOf(flag), "" );
	}
	
	public void sendLoginAddress()
	{
		// IP and port are forwarded as the strings read from properties, with no parsing.
		String ip = PropertiesData.getInstance().getString("LOGIN_SERVER_IP");
		String port = PropertiesData.getInstance().getString("LOGIN_SERVER_PORT");
		JSONObject eventJson = new JSONObject();
		try {
			eventJson.put("IP", ip);
			eventJson.put("Port", port);
			send( Third_SetLoginServiceAddress_J2C, "", eventJson.toString() );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendPhoneInfo()
	{
		JSONObject eventJson = new JSONObject();
		try {
			eventJson.put("MODEL", SuperTools.getInstance().getModel());
			eventJson.put("IMEI", SuperTools.getInstance().getIMEI());
			// UNION_ID must be numeric text. Integer.valueOf throws NumberFormatException
			// otherwise, which this catch does not handle, so it propagates out of sendPhoneInfo
			// and out of the handshake branch in recv.
			eventJson.put("UnionId", Integer.valueOf(PropertiesData.getInstance().getString("UNION_ID")));
			String temp_lib = SuperTools.getInstance().readLocalFile("clientVersion_lib");
			String temp_res = SuperTools.getInstance().readLocalFile("clientVersion_res");
			eventJson.put("LibVersion", temp_lib);
			eventJson.put("ResVersion", temp_res);
			eventJson.put("APKVersionCode", SuperTools.getInstance().getVersionCode());
			eventJson.put("APKVersionName", SuperTools.getInstance().getVersionName());
			// These two flags are fixed values, not read from settings.
			eventJson.put("isThirdLogin", true);
			eventJson.put("isShowUILoginBtn", false);
			L.d("=====eventJson:"+eventJson.toString());
			send( Third_SavePhoneInfo_J2C, "", eventJson.toString() );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setPlayBgSound(boolean bool)
	{
		String isPlay;
		// Converts the boolean to "true" or "false", which is passed as eventParam.
		if(bool)
		{
			 isPlay = "true";
		}
		else
		{
			isPlay = "false";
		}
		// Sends through the shared instance rather than this; the event name is used here for a
		// message going to C++.
		CPPManager.getInstance().send(this.Third_Set_BackSound_C2J, isPlay, "");
	}
}
