/*
 * Stand-in for the QQ login SDK (package com.tencent.tauth), which no package registry serves.
 * It holds only what QQEntry calls. login asks the QQ app for a login with an activity-for-result
 * intent (ACTION_LOGIN, request code REQUEST_LOGIN); the QQ app's answer comes back to the host
 * activity as that activity result, and onActivityResultData turns it into the listener call:
 *   extra "error" (a message)  -> onError
 *   RESULT_OK                  -> onComplete(JSONObject {openid, access_token, expires_in}), from the
 *                                 string extras "openid", "access_token", "expires_in"
 *   any other result (RESULT_CANCELED) -> onCancel
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** Request code of the QQ login's activity result. */
	public static final int REQUEST_LOGIN = 11101;
	/** Intent action that asks the QQ app for a login. */
	public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";

	private static final String TAG = "Tencent";
	private final String m_appId;

	private Tencent(String appId) {
		m_appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * Starts the QQ app's login for the given activity; its answer arrives in that activity's
	 * onActivityResult with REQUEST_LOGIN.
	 *
	 * @return 0 when the login was started; -1 when no QQ app takes it (listener gets onError)
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putExtra("appid", m_appId);
		intent.putExtra("scope", scope);
		try {
			activity.startActivityForResult(intent, REQUEST_LOGIN);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no QQ app: " + e.getMessage());
			listener.onError(new UiError(-1, "QQ app not installed"));
			return -1;
		}
		return 0;
	}

	/**
	 * Hands a QQ login answer to listener.
	 *
	 * @return true when requestCode is REQUEST_LOGIN (the answer was handled)
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN || listener == null) {
			return false;
		}
		if (data != null && data.hasExtra("error")) {
			listener.onError(new UiError(-1, data.getStringExtra("error")));
		} else if (resultCode == Activity.RESULT_OK) {
			Intent answer = data != null ? data : new Intent();
			JSONObject json = new JSONObject();
			try {
				json.put("openid", answer.getStringExtra("openid"));
				json.put("access_token", answer.getStringExtra("access_token"));
				json.put("expires_in", answer.getStringExtra("expires_in"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onComplete(json);
		} else {
			listener.onCancel();
		}
		return true;
	}
}
