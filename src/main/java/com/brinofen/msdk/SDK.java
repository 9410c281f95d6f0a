/*
 * Holds all SDK state in static fields and exposes it through static methods. initSDK reads the
 * app_env.properties config and stores the application contexts. initEntry records the game
 * Activity, creates SDKFrame and starts the permission check. loadData then runs, either at once
 * or when the permission Activity returns through onActivityResult. It reads device data, restores
 * cached users from SQLiteData and asks GameModel for game info, which arrives through an
 * ISDKResult listener that sets m_gameInfo. Login code keeps the user cache and the current key,
 * uid and session in step with the local database, and the URL helpers build, parameterise and
 * sign API requests from that state.
 */
package com.brinofen.msdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.brinofen.msdk.activity.ReqPermissionsActivity;
import com.brinofen.msdk.frame.SDKFrame;
import com.brinofen.msdk.frame.SDKFrameRecharge;
import com.brinofen.msdk.frame.SDKShowToast;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.model.GameModel;
import com.brinofen.msdk.plugin.SQLiteData;
import com.brinofen.msdk.qqapi.QQEntry;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.ParamsUtils;
import com.brinofen.msdk.utils.PhoneUtil;
import com.brinofen.msdk.utils.PropertiesUtils;
import com.brinofen.msdk.utils.SignUtils;
import com.brinofen.msdk.utils.StringUtils;
import com.brinofen.msdk.utils.Util;
import com.brinofen.msdk.wxapi.WXEntry;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SDK {
    /**
     * Shared by checkPermission and onActivityResult: only a result carrying this code starts
     * loadData from onActivityResult.
     */
    private static final int			PERMISSION_REQUEST_CODE = 1001;

    private static final String         m_AppEnvFile 		= "app_env.properties";
    /**
     * In-memory user cache keyed by SDKUser.getKey(). loadHistoryUser fills it from the database,
     * addUser, updateUser and deleteUser change it, and getUserList hands out this same map rather
     * than a copy.
     */
    private static final Map<String, SDKUser> m_userList 	= new HashMap<>();
    private static boolean 				m_hideLogo;
    private static boolean 				m_doNotServerWindow;
    private static OnEnterGame 			m_enterGame;
    private static OnExitGame 			m_exitGame;
    private static Activity 			m_activity;
    private static Context 				m_ApplicationCtx;
    private static ContextWrapper 		m_ApplicationWrapper;
    /**
     * Current-user key, uid and session. isLoginState needs all three non-blank and the key
     * present in m_userList.
     */
    private static String 				m_currUserKey;
    private static String 				m_currUserID;
    private static String 				m_currUserSession;
    /**
     * Set by enterGame and cleared by currUserLogout; getUrlPayParams takes its server ID from
     * here.
     */
    private static SDKPlayUser 			m_playUser;
    private static Integer 				m_gameId;
    private static String 				m_gameToken;
    private static String 				m_gameChannel;
    private static String 				m_deviceID;			// 设备唯一ID，由PhoneUtil的getDeviceId取得
    private static String 				m_gameVer;
    private static SDKGameInfo 			m_gameInfo;
    /**
     * Filled lazily by apiGameInfo, keyed by platform name.
     */
    private static final Map<String, String> m_mapGameInfo = new HashMap<>();
    private static PhoneUtil 			m_phoneUtil = null;
    private static final ParamsUtils 	m_cfgSDK = new ParamsUtils();
    private static final ParamsUtils 	m_deviceInfo = new ParamsUtils();
    private static SQLiteData 			m_userData = null;
    /**
     * Set by showWindow when SDKFrame.checkLogin returns false, so the game-info callback in
     * loadData calls checkLogin again once data has arrived.
     */
    private static boolean              openLogin;

    // 隐藏SDK logo
    public static void hideLogo()
    {
        m_hideLogo = true;
    }

    // 是否隐藏SDK logo
    public static boolean isHideLogo()
    {
        return m_hideLogo;
    }

    // SDK登录成功后，不使用区服等界面转到游戏的功能
    public static void doNotServerWindow()
    {
        m_doNotServerWindow = true;
    }
    
    // SDK登录成功后，不使用区服等界面转到游戏的功能
    public static boolean isDoNotServerWindow()
    {
        return m_doNotServerWindow;
    }
    
    /**
     * 提供给游戏接收进行游戏信息反馈接口
     * @param call 游戏实现的反馈接口方法
     */
    public static void setOnEnterGame(OnEnterGame call)
    {
        m_enterGame = call;
    }
    /**
     * 提供给游戏接收退出当前的帐号接口
     * @param call 游戏实现的反馈接口方法
     */
    public static void setOnExitGame(OnExitGame call)
    {
        m_exitGame = call;
    }


    /**
     * 充值,只需要传递游戏的玩家的基本游戏信息
     * @param fee 价格
     * @param roleID 玩家角色ID
     * @param roleName 玩家角色名称
     * @param unionID 帮会ID
     * @param unionName 帮会名称
     * @param ext 扩展位
     * @return 是否充值接口被执行
     */
    public static boolean Recharge(int fee, long roleID, String roleName, String unionID, String unionName, String ext)
    {
        return Recharge(0L, fee, roleID, roleName, unionID, unionName, ext);
    }

    /**
     * Overloads without ext pass null; the overload without sid passes 0L.
     */
    public static boolean Recharge(int fee, long roleID, String roleName, String unionID, String unionName)
    {
        return Recharge(fee, roleID, roleName, unionID, unionName, null);
    }

    /**
     * 充值接口
     * @param sid 服务器ID
     * @param fee 价格
     * @param roleID 玩家角色ID
     * @param roleName 玩家角色名称
     * @param unionID 帮会ID
     * @param unionName 帮会名称
     * @param ext 扩展位
     * @return 是否充值接口被执行
     */
    public static boolean Recharge(long sid, int fee, long roleID, String roleName, String unionID, String unionName, String ext)
    {
        return SDKFrameRecharge.openRecharge(sid, fee, roleID, roleName, unionID, unionName, ext);
    }

    public static boolean Recharge(long sid, int fee, long roleID, String roleName, String unionID, String unionName)
    {
        return Recharge(sid, fee, roleID, roleName, unionID, unionName, null);
    }

    /**
     * 游戏用户注销登录,其他的操作由SDK完成
     */
    public static void userLogout()
    {
        SDKFrame.Logout();
    }

    /**
     * 初始化设置平台标识
     * @param plat 平台标识
     * @return 是否有修改平台
     */
    public static boolean setPlat(int plat)
    {
        return SDKPlatType.setPlat(plat);
    }

    /**
     * 初始化SDK
     * @param application 最先启动的Application
     * @param ctx ((ContextWrapper) Application).getApplicationContext()
     * @return 是否成功
     */
    public static boolean initSDK(ContextWrapper application, Context ctx)
    {
        boolean result = false;
        // Short-circuit order matters: initCfg runs only when both arguments are non-null. The
        // contexts are stored, and the listeners cleared, only when the config is valid.
        if (application != null && ctx != null && initCfg(ctx))
        {
            SDKAPIListener.clear();
            m_ApplicationCtx = ctx;
            m_ApplicationWrapper = application;
            result = true;
        }
        return result;
    }

    /**
     * 游戏实例开始
     * @param activity 游戏主 Activity
     */
    public static void initEntry(Activity activity)
    {
        // Must be set before loadData can run, because the game-info callback, WXEntry/QQEntry
        // setup and getString all read m_activity.
        m_activity = activity;

        SDKFrame.instantiate(activity);

        // Ends in loadData, either now or later through onActivityResult with
        // PERMISSION_REQUEST_CODE.
        checkPermission(activity);
    }

    public static void onNewIntent(Intent intent)
    {
    }

    public static void onConfigurationChanged(Configuration newConfig) 
    {
        SDKFrame.onConfigurationChanged(newConfig);
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result first goes to SDKFrame and QQEntry. Only PERMISSION_REQUEST_CODE triggers
        // loadData, whatever resultCode is.
        SDKFrame.onActivityResult(requestCode, resultCode, data);

        // QQ登录
        QQEntry.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
        case PERMISSION_REQUEST_CODE:
            SDK.loadData();
            break;
        }
    }
    public static void onRestart()
    {
        SDKFrame.recoveryShow();
    }

    /**
     * 退出 SDK
     */
    public static void onDestroy()
    {
        SDKFrame.uninstantiate();
    }

    /**
     * 微信支付操作
     * @param intent
     */
    public static void handleIntent(Intent intent) {
        WXEntry.handleIntent(intent);
    }
    public static IWXAPI createPayWXAPI(Activity activity) {
        return  WXEntry.createPayWXAPI(activity);
    }

    /**
     * 从SDK配置文件获取该属性
     * @param key key
     * @return 返回属性values 失败返回null
     */
    public static String getCfgPropertie(String key)
    {
        return m_cfgSDK.getString(key);
    }
    /**
     * 设备标识
     * @return 返回deviceID
     */
    public static String getDeviceID() { return m_deviceID; }
    
    /**
     * 从SDK配置文件获取该属性
     * @return 返回SDK配置文件中的GameID
     */
    public static int getGameID()
    {
        // 0 until initCfg has read game_id.
        return m_gameId==null ? 0 : m_gameId;
    }

    /**
     * 从SDK获取充值比率
     * @return 返回从SDK获取的充值比率，注：游戏方自行决定用于显示
     */
    public static int getRechargeRatio()
    {
        // 0 until the game-info callback has stored m_gameInfo.
        return m_gameInfo==null ? 0 : m_gameInfo.getRechargeRatio();
    }

    public static String getQqLoginID()
    {
        return m_gameInfo==null ? null : m_gameInfo.getQqLoginID();
    }

    public static String getWxLoginID()
    {
        return m_gameInfo==null ? null : m_gameInfo.getWxLoginID();
    }

    public static String getWxPayID()
    {
        return m_gameInfo==null ? null : m_gameInfo.getWxPayID();
    }

    /**
     * Builds the lowercase key endpoint_doUrl, so ("Game", "App_Info") gives "game_app_info".
     * apiGameInfo answers only that key. Any other key, or an empty answer, falls back to
     * m_gameInfo.getApiUrl. The result is null when either argument is blank, or when nothing is
     * found and game info is not loaded.
     */
    public static String getUrl(String endpoint, String doUrl)
    {
        String url = null;
        if (!StringUtils.isBlank(endpoint) && !StringUtils.isBlank(doUrl)) {
            String _key = linkApiName(endpoint, doUrl);         // game_app_info

            url = apiGameInfo(_key);
            if (!StringUtils.isNotEmpty(url)) {
                url = m_gameInfo != null ? m_gameInfo.getApiUrl(_key) : null;
            }
        }
        return url;
    }

    public static String getWebUrl(String endpoint, String doUrl, boolean bCurrUser)
    {
        String url = getUrl(endpoint, doUrl);
        if (StringUtils.isBlank(url)) {
            url = null;
        } else {
            try {
                // Appends "?" and the common parameters formatted as UTF-8. nullToEmpty stops the
                // text "null" from being appended. If formatting throws, url keeps the value from
                // getUrl without parameters.
                url = url + "?" + StringUtils.nullToEmpty(HttpUtils.urlParamsFormat(getUrlCommonParams(bCurrUser), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    public static Map<String, String> getUrlCommonParams(boolean bCurrUser)
    {
        Map<String, String> urlParams;
        // Asking for current-user parameters without a logged-in uid and session gives null
        // instead of a partial map.
        if (bCurrUser && (StringUtils.isBlank(m_currUserID) || StringUtils.isBlank(m_currUserSession))) {
            urlParams = null;
        } else {
            urlParams = new HashMap<>();
            urlParams.put("ver", m_gameVer);
            urlParams.put("deviceId", m_deviceID);
            // String.valueOf on a null m_gameId gives "null", so gid reads "null" before initCfg
            // has run.
            urlParams.put("gid", String.valueOf(m_gameId));                 // 游戏ID
            urlParams.put("channel", StringUtils.trimToEmpty(m_gameChannel));
            urlParams.put("at", m_cfgSDK.getString("adv_at_ID"));
            urlParams.put("subtype", m_cfgSDK.getString("adv_atSub_ID"));
            urlParams.put("adgid", m_cfgSDK.getString("adv_ad_id"));
            urlParams.put("ad", m_cfgSDK.getString("adv_adSub_ID"));
            urlParams.put("package_id", Util.getPackageName(m_activity));
            // imei is present only once initDeviceInfo has created m_phoneUtil.
            if (m_phoneUtil != null) {
                urlParams.put("imei", m_phoneUtil.getIMEI());
            }
            if (bCurrUser) {
                urlParams.put("uid", m_currUserID);
                urlParams.put("session", m_currUserSession);
            }
        }

        return urlParams;
    }

    public static Map<String, String> getUrlPayParams(long sid)
    {
        Map<String, String> urlParams;
        // A play user is required, plus a positive server ID from either it or the argument. The
        // play user's sid wins when positive. Example: play sid null and sid 5 gives "5"; play sid
        // 3 and sid 5 gives "3"; both at or below 0 gives null.
        if (m_playUser == null || ((m_playUser.getSid() == null || m_playUser.getSid() <= 0) && sid <= 0)) {
            urlParams = null;
        } else {
            urlParams = getUrlCommonParams(true);
            if (urlParams == null) {
                urlParams = null;
            } else {
                urlParams.put("sid", String.valueOf(m_playUser.getSid() != null && m_playUser.getSid() > 0 ? m_playUser.getSid() : sid));
            }
        }

        return urlParams;
    }

    public static boolean signUrlParams(final Map<String, String> params)
    {
        boolean result;
        // Signing needs a non-empty map and the game token from config. Otherwise the map is left
        // untouched and false is returned.
        if (params == null || params.isEmpty() || StringUtils.isBlank(m_gameToken)) {
            result = false;
        } else {
            // Old time and sign entries are removed first so they do not feed into the new
            // signature. time is milliseconds since the epoch, and the map is changed in place.
            params.remove("time");
            params.remove("sign");
            params.put("time", String.valueOf((new Date()).getTime()));
            params.put("sign", SignUtils.buildSign(params, m_gameToken, "sign"));
            result = true;
        }

        return result;
    }

    /**
     * 登录后获取用户信息，将被缓存于Map，并保存于本地数据库
     * @param user 玩家信息
     */
    public static void addUser(SDKUser user)
    {
        if (user != null) {
            // Merges into the cache before the current key is set, so getCurrUser returns the
            // merged object.
            updateUser(user);
            m_currUserKey = user.getKey();
            m_currUserID = user.getUid();
            m_currUserSession = user.getSession();

            // Persists the current key, uid and session only when the uid is non-blank and
            // loadHistoryUser has opened the database.
            if (StringUtils.isNotBlank(m_currUserID) && m_userData != null) {
                m_userData.updateCurrentUKey(m_currUserKey);
                m_userData.updateCurrentUser(m_currUserID);
                m_userData.updateCurrentSession(m_currUserSession);
            }
        }
    }

    public static void currUserLogout()
    {
        // Only the session is cleared. The key and uid remain and the user stays cached, so
        // isLoginState turns false while the account can still be found.
        m_currUserSession = "";
        m_userData.updateCurrentSession(m_currUserSession);

        m_playUser = null;
        if (m_exitGame != null) {
            m_exitGame.onExitGame();
        }
    }

    /**
     * Stores the play user for pay parameters, then notifies the game's OnEnterGame callback if
     * one is set.
     */
    public static void enterGame(SDKPlayUser user)
    {
        m_playUser = user;
        if (m_enterGame != null) {
            m_enterGame.onEnterGame(user);
        }
    }

    /**
     * 删除对应Key值的用户信息缓存
     *
     * @param ukey 等于登陆用户的登录key
     */
    public static void deleteUser(String ukey)
    {
        if (!StringUtils.isBlank(ukey)) {
            // The current key, uid and session are cleared only when the deleted key is the
            // current one. Other keys just leave the cache and the database.
            if (ukey.equals(m_currUserKey)) {
                m_currUserKey = "";
                m_currUserID = "";
                m_currUserSession = "";

                if (m_userData != null) {
                    m_userData.updateCurrentUser("");
                    m_userData.updateCurrentSession("");
                }
            }
            m_userList.remove(ukey);

            if (m_userData != null)
                m_userData.deleteUser(ukey);
        }
    }

    public static void updateUser(SDKUser user)
    {
        if (user != null) {
            // Blank fields of the incoming user are filled from the cached one, which changes the
            // passed object. Example: new nickname "" with cached "A" gives "A"; the session is
            // merged the same way.
            if (m_userList.containsKey(user.getKey())) {
                SDKUser old = m_userList.get(user.getKey());
                if (old != null) {
                    if (StringUtils.isBlank(user.getNickname()))
                        user.setNickname(old.getNickname());
                    if (StringUtils.isBlank(user.getAnonymity()))
                        user.setAnonymity(old.getAnonymity());
                    if (StringUtils.isBlank(user.getUsername()))
                        user.setUsername(old.getUsername());
                    if (StringUtils.isBlank(user.getPhone()))
                        user.setPhone(old.getPhone());
                    if (StringUtils.isBlank(user.getEmail()))
                        user.setEmail(old.getEmail());
                    if (StringUtils.isBlank(user.getPassword()))
                        user.setPassword(old.getPassword());
                    if (StringUtils.isBlank(user.getSession()))
                        user.setSession(old.getSession());
                }
            }
            // Replaces any cached entry under the same key, then writes the merged user to the
            // database if it is open.
            m_userList.put(user.getKey(), user);

            if (m_userData != null)
                m_userData.updateUser(user);
        }
    }

    public static boolean isLoginState()
    {
        // 要求完成所有数据处理，返回为true后，才可以进入游戏
        return !StringUtils.isBlank(m_currUserKey) && !StringUtils.isBlank(m_currUserID) && !StringUtils.isBlank(m_currUserSession)
                && getCurrUser() != null;
    }

    // 取得当前用户（已登录的用户）
    public static SDKUser getCurrUser()
    {
        // Null when no current key is set or the key is not cached.
        return getUser(m_currUserKey);
    }

    public static int getUserCacheCount()
    {
        return m_userList==null ? 0 : m_userList.size();
    }

    public static SDKUser getUser(String ukey)
    {
        return StringUtils.isBlank(ukey) ? null : m_userList.get(ukey);
    }

    /**
     * Stops at the first cached user with a non-blank anonymity value.
     */
    public static boolean hasAnonymityUser()
    {
        boolean result = false;
        if (m_userList != null) {
            Iterator<Map.Entry<String, SDKUser>> it = m_userList.entrySet().iterator();
            while (!result && it.hasNext()) {
                Map.Entry<String, SDKUser> _entry = it.next();
                SDKUser _user = _entry.getValue();
                if (_user != null && StringUtils.isNotBlank(_user.getAnonymity()))
                    result = true;
            }
        }
        return result;
    }

    /**
     * 获得保存的用户列表信息
     * @return 返回以登陆的用户列表信息，其Key为对应的登陆账户key。
     */
    public static Map<String, SDKUser> getUserList()
    {
        return m_userList;
    }

    public static PhoneUtil getPhoneUtil()
    {
        return m_phoneUtil;
    }

    // 一次性初始化处理 ==========================================

    /**
     * 初始化SDK配置
     * @param ctx 启动的Application(见SDK参数说明)
     * @return 返回设置成功：为true；失败：为false，失败表现为：GameID不大于0、token为空、渠道为空、当前游戏版本号为空
     */
    private static boolean initCfg(Context ctx)
    {
        // Loads asset properties first and then resource properties into the same ParamsUtils.
        m_cfgSDK.setParams(PropertiesUtils.getAssetPropConfig(ctx, m_AppEnvFile));
        m_cfgSDK.setParams(PropertiesUtils.getResourceConfigs(m_AppEnvFile, null, null));
        Log.i("SDK initCfg", "m_cfgSDK init complete");

        // 取得配置文件中的配量赋于相关变量
        m_gameId = m_cfgSDK.getInt("game_id");
        m_gameToken = m_cfgSDK.getString("game_Token");
        m_gameChannel = m_cfgSDK.getString("game_Channel");
        m_gameVer = m_cfgSDK.getString("game_ver");
        // With no game_ver in config, the installed app's version name is used.
        if (m_gameVer == null) {
            m_gameVer = Util.versionName(ctx);
        }
        // 失败返回明细信息
        boolean result = true;
        // Fails when game_id is at or below 0, or when the token, channel or version is blank. The
        // log shows only whether the token is set, never its value.
        if (m_gameId <= 0 || StringUtils.isBlank(m_gameToken) || StringUtils.isBlank(m_gameChannel) || StringUtils.isBlank(m_gameVer)) {
            Log.e("SDK initCfg ", " m_gameId: " + m_gameId + " m_gameToken: " + (StringUtils.isBlank(m_gameToken) ? "blank" : "set") + " m_gameChannel: " + StringUtils.trimToEmpty(m_gameChannel) + " m_gameVer: " + m_gameVer);
            result = false;
        }

        return result;
    }

    // 属性和相关功能都准备齐全，才视为完成了所有数据加载
    public static boolean isLoadDate()
    {
        // True only after loadHistoryUser, initDeviceInfo and a successful game-info callback have
        // all run.
        return (m_userData != null && m_phoneUtil != null && m_gameInfo != null);
    }

    public static void showWindow()
    {
        openLogin = !SDKFrame.checkLogin();
    }

    private static void loadData()
    {
        // Device info and cached users load first. The listener is registered before
        // GameModel.getGameInfo so it is in place when the result arrives.
        initDeviceInfo(m_ApplicationWrapper, m_ApplicationCtx);

        loadHistoryUser(m_ApplicationCtx);

        ISDKResult _listener = new ISDKResult() {
            @Override
            public boolean onGameInfo(int iCode, String sMessage, SDKGameInfo gameInfo)
            {
            	String showMsg = SDK.getString(R.string.sdk_gameinfo_fail);
                // Param_Error and NetworkError append details to the failure text, and code 0
                // replaces it with a config error. Code 1 with game info clears the text, stores
                // the info and sets up the WeChat and QQ entries. Code 1 with null info still
                // shows the generic failure, and other codes append the code and message.
                switch (iCode) {
                    case SDKCode.Param_Error:     showMsg += SDK.getString(R.string.sdk_params_error) + StringUtils.nullToEmpty(sMessage);     break;
                    case SDKCode.NetworkError:     showMsg += SDK.getString(R.string.sdk_network_error);      break;
                    case 0:      showMsg = SDK.getString(R.string.sdk_config_error);        break;
                    case 1:
                        if (gameInfo != null) {
                            showMsg = null;
                            m_gameInfo = gameInfo;

                            // 微信、QQ登录
                            WXEntry.instantiate(m_activity);
                            QQEntry.instantiate(m_activity);
                        }
                        break;
                    default:     showMsg += SDK.getString(R.string.sdk_sys_error) + iCode + StringUtils.nullToEmpty(sMessage);        break;
                }

                if (StringUtils.isNotBlank(showMsg))
                    SDKShowToast.showToast(m_activity, showMsg);

                // The login retry happens after every callback, failed or not.
                if(openLogin){
                    SDKFrame.checkLogin();
                }
                return true;
            }
        };
        SDKAPIListener.put(_listener);

        GameModel.getGameInfo();
    }

    // 启用手机相关功能（如果有权限）
    private static boolean initDeviceInfo(ContextWrapper application, Context ctx)
    {
        boolean result = false;
        // Device info is collected only when a non-blank device ID exists. The returned flag
        // reports whether any info was gathered, and loadData ignores it.
        m_phoneUtil = PhoneUtil.getInstance(application);
        m_deviceID = m_phoneUtil.getDeviceId();
        if (!StringUtils.isBlank(m_deviceID)) {
            // 采集设备信息
            m_deviceInfo.setParams(PhoneUtil.collectDeviceInfo(ctx));
            if (!m_deviceInfo.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    // 初始化SDK普通操作，程序会由此生成历史用户列表
    private static void loadHistoryUser(Context ctx)
    {
        // Each call opens a new SQLiteData and merges its stored users into the existing cache.
        m_userData = new SQLiteData(ctx);       // 加载缓存

        Map<String, SDKUser> loadList = m_userData.loadUser();
        if (m_userList != null)
            m_userList.putAll(loadList);

        m_currUserKey = m_userData.getCurrentUKey();
        m_currUserID = m_userData.getCurrentUser();
        m_currUserSession = m_userData.getCurrentSession();
        // 让用户登录检查到  逻辑校验
        SDKUser user = getUser(m_currUserKey);
        // A stored key with no cached user clears all three fields. Otherwise the uid is taken
        // from the cached user, and the stored session is kept only if it matches. Example: stored
        // "s1" and cached "s2" gives null, so isLoginState is false.
        if (user == null) {
            m_currUserKey = null;
            m_currUserID = null;
            m_currUserSession = null;
        } else {
            // 校验用户的登录信息准确性
            m_currUserID = user.getUid();
            if (m_currUserSession != null && !m_currUserSession.equals(user.getSession())) {
                m_currUserSession = null;    // 不允许直接使用
            }
        }
    }

    private static void checkPermission(Activity activity)
    {
        ArrayList<String> needPermissions = new ArrayList<>();
        needPermissions.add(Manifest.permission.INTERNET);
        needPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        needPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        needPermissions.add(Manifest.permission.READ_PHONE_STATE);
        needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Log.i("SDK initEntry ", "checkPermission");

        // A false return means no permission Activity was started, so data loads at once.
        // Otherwise onActivityResult triggers loadData when that Activity returns.
        if (!ReqPermissionsActivity.startActivityForResult(activity, PERMISSION_REQUEST_CODE, needPermissions.toArray(new String[0]))) {
            SDK.loadData();
        }
    }

    private static String linkApiName(String endpoint, String api)
    {
        // Null if either part is blank; both parts are lowercased and joined with "_".
        return StringUtils.isBlank(endpoint) || StringUtils.isBlank(api) ? null :
                (endpoint.toLowerCase() + "_" + api.toLowerCase());
    }

    private static String apiGameInfo(String apiKey)
    {
        String _key = linkApiName("game", "app_info");
        String url;
        // Only the game_app_info key is resolved here; any other key gives null, and getUrl then
        // falls back.
        if (!_key.equals(apiKey)) {
            url = null;
        } else {
            // The setting of the same key in the SDK config comes first. Otherwise the table is
            // filled once, on first use, for platforms 0 to 2. The entry is then chosen by the
            // current platform name, and an unknown name gives null.
            if (m_mapGameInfo.isEmpty()) {
                m_mapGameInfo.put(SDKPlatType.getPlatName(SDKPlatType.TEST), "https://gameinfo-dev.example/gameinfo/app/getAppInfo");
                m_mapGameInfo.put(SDKPlatType.getPlatName(SDKPlatType.MLYX), "https://gameapi-beta.example/gameinfo/app/getAppInfo");
                m_mapGameInfo.put(SDKPlatType.getPlatName(SDKPlatType.A13YX), "https://gameapi.example/gameinfo/app/getAppInfo");
            }
            url = StringUtils.isNotBlank(m_cfgSDK.getString(apiKey)) ? m_cfgSDK.getString(apiKey) : m_mapGameInfo.get(SDKPlatType.getPlatName());
        }

        return url;
    }

    /**
     * 隐藏标题栏
     *
     * @param activity Activity
     */
    public static void hideBar(Activity activity)
    {
        ScreenUtil.hideBar(activity);
    }
    /**
     * 全屏显示
     *
     * @param activity Activity
     */
    public static void fullScreen(Activity activity)
    {
        ScreenUtil.fullScreen(activity);
    }
    
    /**
     * OnEnterGame is called by enterGame, and OnExitGame by currUserLogout.
     */
    public  interface OnEnterGame {
        void onEnterGame(SDKPlayUser playUser);
    }
    public interface OnExitGame {
        void onExitGame();
    }

    public static String getString(int nResID) {
        // Needs m_activity, so it works only after initEntry.
        return m_activity.getString(nResID);
    }
}
