package com.brinofen.msdk.qqapi;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.utils.StringUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Holds one QQ login instance and its answer listener in static fields, like WXEntry does for
 * WeChat, so all callers share the state of the last Activity passed to instantiate().
 */
public class QQEntry {

	// QQ登录请求的权限
	private static final String LOGIN_SCOPE = "get_user_info";

	// Handle
	private static Tencent m_Tencent = null;
	private static IUiListener m_UiListener = null;

	// Context
	private static Activity m_Activity = null;

	/**
	 * 实例化QQ登录对象
	 * 
	 * @param act
	 */
	public static void instantiate(Activity act) {
		if (act != null) {
			// A different Activity drops the old instance, so a new one is bound to the new
			// Activity; the same Activity keeps the existing instance.
			if (m_Activity != act) {
				m_Tencent = null;
			}
			m_Activity = act;
			String id = SDK.getQqLoginID();
			// Registered only when the game info carries a QQ login id.
			if (!StringUtils.isEmpty(id)) {
				if (m_Tencent == null) {
					m_Tencent = Tencent.createInstance(id, act.getApplicationContext());
				}
				newUiListener();
				Log.d("QQEntry", "QQ login (" + id + ") registered");
			}
		}
	}

	/**
	 * 检测QQ登录对象是否创建成功
	 * 
	 * @return
	 */
	public static boolean isRegisterApi() {
		return m_Tencent != null;
	}

	/**
	 * 发出QQ登录请求 onActivityResult中得到QQ回应
	 * 
	 * @return 是否发出了QQ登录请求
	 */
	public static boolean login() {
		boolean bRet = false;
		if (m_Tencent != null) {
			try {
				bRet = (m_Tencent.login(m_Activity, LOGIN_SCOPE, m_UiListener) == 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bRet;
	}

	/**
	 * QQ登录的回应（由游戏 Activity 的 onActivityResult 转来）
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result passes by here; only the QQ login's request code is handled.
		if (m_Tencent != null && m_UiListener != null) {
			Tencent.onActivityResultData(requestCode, resultCode, data, m_UiListener);
		}
	}

	// ------------------------------------------------------------------
	// QQ回调
	// ------------------------------------------------------------------
	/**
	 * 创建QQ回调处理对象
	 */
	private static void newUiListener() {
		if (m_UiListener == null) {
			m_UiListener = new IUiListener() {
				@Override
				public void onComplete(Object response) {
					onLoginComplete(response);
				}

				@Override
				public void onError(UiError e) {
					// 授权失败: 903, e.g. "failed>>detail"
					String strMsg = m_Activity.getString(R.string.frame_login_qq_fail);
					if (e != null) {
						Log.e("QQEntry", "onError(" + e.errorCode + ") " + e.errorMessage);
						if (StringUtils.isNotBlank(e.errorMessage)) {
							strMsg += (">>" + e.errorMessage);
						}
					}
					SDKAPIListener.onLogin(SDKCode.QQLoginEexception, strMsg, null);
				}

				@Override
				public void onCancel() {
					// 用户取消
					SDKAPIListener.onLogin(SDKCode.Cancel, m_Activity.getString(R.string.frame_login_user_cancel), null);
				}
			};
		}
	}

	/**
	 * QQ登录成功回调
	 * 
	 * @param response
	 */
	private static void onLoginComplete(Object response) {
		JSONObject json = (response instanceof JSONObject) ? (JSONObject) response : null;
		String openId = (json != null ? json.optString("openid") : null);
		String accessToken = (json != null ? json.optString("access_token") : null);
		String expiresIn = (json != null ? json.optString("expires_in") : null);
		if (StringUtils.isNotBlank(openId) && StringUtils.isNotBlank(accessToken)) {
			// 登陆QQ; LoginModel reports the result itself.
			LoginModel.qqLogin(openId, accessToken, expiresIn);
		} else {
			// An answer without open id or token counts as a failed authorization.
			SDKAPIListener.onLogin(SDKCode.QQLoginEexception, m_Activity.getString(R.string.frame_login_qq_fail), null);
		}
	}
}
