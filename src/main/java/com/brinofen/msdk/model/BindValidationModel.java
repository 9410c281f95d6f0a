/*
 * Caches a logged-in user's bound phone, email and security-question list, then checks answers to
 * the first two questions and keeps the string the server returns for each operation type.
 * loadBindInfo has to run first: it clears the cached phone and email, starts a new question list
 * and sends a signed request whose callback fills these static fields. checkSqes reads the first
 * two cached questions and sends them with the user's answers. Its callback stores the returned
 * string in sqesCode under doType, where getSqesCode reads it later. Both entry points return 1
 * once a request is sent, or an error code straight away.
 */
package com.brinofen.msdk.model;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKValidateType;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BindValidationModel {
	private static String bindPhone;
	private static String bindEmail;
	/**
	 * Question texts from the last bind-info reply, in the key order of the JSON object. The list
	 * is empty until that reply is parsed, and null before loadBindInfo is first called.
	 */
	private static List<String> bindSqes;
	/**
	 * Maps each operation type to the data string from its last successful check. Entries are
	 * overwritten but never removed.
	 */
	private static Map<String, String> sqesCode = new HashMap<String, String>();

	public static String getBindPhone() {
		return bindPhone;
	}

	public static String getBindEmail() {
		return bindEmail;
	}

	public static List<String> getBindSqes() {
		// Fewer than two questions counts as none, because checkSqes needs both the first and the
		// second.
		if (bindSqes != null && bindSqes.size() >= 2) {
			return bindSqes;
		} else {
			return null;
		}
	}

	public static String getSqesCode(String doType) {
		return sqesCode.get(doType);
	}

	public static int loadBindInfo() {
		// The result reaches callers only through the cached fields; the callback sends no
		// notification.
		int retCode = 1;
		Map<String, String> mapUrlParams = SDK.getUrlCommonParams(true);
		if (mapUrlParams == null) {
			retCode = SDKCode.NeedLogin;
		} else {
			// Clearing first means readers see no phone, email or questions until the new reply
			// has been parsed.
			bindPhone = null;
			bindEmail = null;
			bindSqes = new ArrayList<String>();
			SDK.signUrlParams(mapUrlParams);
			HttpUtils.httpGet(SDK.getUrl("User", "Bind_info"), mapUrlParams,
					new HttpUtils.Callback() {
						@Override
						public void onResponse(int code, String data) {
							onLoadBindInfo(code, data);
						}
					});
		}
		return retCode;
	}

	public static int checkSqes(String sqes1, String sqes2,
			final String doType) {
		int retCode = 1;

		// doType must also be a known validation type, so an unknown type is rejected before any
		// parameters are built.
		if (bindSqes == null || bindSqes.size() < 2
				|| StringUtils.isBlank(sqes1) || StringUtils.isBlank(sqes2)
				|| StringUtils.isBlank(doType)
				|| SDKValidateType.getValidateCodeType(doType) == null) {
			retCode = SDKCode.Param_Error;
		} else {
			Map<String, String> mapUrlParams = SDK.getUrlCommonParams(true);
			if (mapUrlParams == null) {
				retCode = SDKCode.NeedLogin;
			} else {
				// The questions go back exactly as cached, so the answers are paired with q1 and
				// q2 from the last loadBindInfo.
				mapUrlParams.put("q1", bindSqes.get(0));
				mapUrlParams.put("a1", sqes1);
				mapUrlParams.put("q2", bindSqes.get(1));
				mapUrlParams.put("a2", sqes2);
				mapUrlParams.put("type", doType);
				SDK.signUrlParams(mapUrlParams);
				HttpUtils.httpGet(SDK.getUrl("User", "Sqes_check"), 
						mapUrlParams, new HttpUtils.Callback() {
							@Override
							public void onResponse(int code, String data) {
								onCheckSqes(code, data, doType);
							}
						});
			}
		}
		return retCode;
	}
	
	private static void onLoadBindInfo(int code, String data) {
		try {
			JSONObject obj = null;
			if (StringUtils.isBlank(data)) {
				obj = null;
			} else {
				obj = new JSONObject(data);
			}
			if (obj != null) {
				if (obj.has("retCode")) {
					int retCode = obj.getInt("retCode");
					String retMsg = null;
					if (obj.has("retMsg")) {
						retMsg = obj.getString("retMsg");
					} else {
						retMsg = null;
					}
					// Any retCode other than 1 leaves the fields as loadBindInfo cleared them.
					if (retCode == 1) {
						if (obj.has("data")) {
							JSONObject _data = obj.getJSONObject("data");
							bindPhone = _data.getString("phone");
							bindEmail = _data.getString("email");
							// Only the keys of the sqes object are kept as question texts. Keys
							// that are blank after trimming are dropped.
							if (obj.has("sqes") && (!obj.isNull("sqes"))) {
								JSONObject _sqes = obj.getJSONObject("sqes");
								Iterator<String> keys = _sqes.keys();
								while (keys.hasNext()) {
									String key = keys.next();
									String k = StringUtils.trim(key);
									String v = StringUtils.trim(_sqes.getString(key));
									if (StringUtils.isNotBlank(k)) {
										bindSqes.add(k);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Parse errors are only logged, and any fields set before the failure keep their
			// values.
			e.printStackTrace();
		}
	}
	
	private static void onCheckSqes(int code, String data, String doType) {
		try {
			JSONObject obj = null;
			if (StringUtils.isBlank(data)) {
				obj = null;
			} else {
				obj = new JSONObject(data);
			}
			if (obj != null) {
				if (obj.has("retCode")) {
					int retCode = obj.getInt("retCode");
					String retMsg = null;
					if (obj.has("retMsg")) {
						retMsg = obj.getString("retMsg");
					} else {
						retMsg = null;
					}
					if (retCode == 1) {
						if (obj.has("data")) {
							// A later successful check for the same doType replaces the stored
							// string.
							sqesCode.put(doType, obj.getString("data"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
