/*
 * Caches security-question ids and texts, and submits security-question changes to the server.
 * loadSecurityQuestion fills the cache asynchronously. updateSqes accepts q1 and q2 only when they
 * are ids in that cache, so the load must finish before questions can be set; the SMS reset path
 * skips this check. Three public entry points cover first-time setup, change with a code from
 * BindValidationModel, and SMS reset, and all pass through updateSqes.
 */
package com.brinofen.msdk.model;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SqesModel {

  /**
   * Filled only from the Sqes_list response and never cleared. Keys are normalized through
   * Integer.valueOf, so " 007 " is stored as "7".
   */
  private static Map<String, String> securityQuestion = new HashMap<>();

  /** 功能：加载安全问题列表
   *  接口：Sqes_list
   *  参数：
   *  结果：{ id : "问题" .., }
   */
  public static int loadSecurityQuestion() {
	  // A request goes out only while the cache is empty, so calls made before the first response
	  // arrives each send one. The return value is always 1.
	  if (securityQuestion == null || securityQuestion.isEmpty()) {
		  HttpUtils.httpGet(SDK.getUrl("Static", "Sqes_list"), null, new HttpUtils.Callback() {
			  @Override
			  public void onResponse(int code, String response) {
				  JSONObject json = null;
				  try {
					  if (StringUtils.isBlank(response)) {
						  json = null;
					  } else {
						  json = new JSONObject(response);
					  }
					  if (json != null) {
						  for (Iterator<String> it = json.keys(); it.hasNext();) {
							  String name = it.next();
							  String key = StringUtils.trim(name);
							  String value = StringUtils.trim(json.getString(name));
							  if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
								  // A non-numeric key makes Integer.valueOf throw. That ends the
								  // loop in the catch, and entries already stored are kept.
								  securityQuestion.put(Integer.valueOf(key).toString(), value);
							  }
						  }
					  }
				  } catch (Exception e) {
					  e.printStackTrace();
				  }
			  }
		  });
	  }
	  return 1;
  }

  /** 功能：未设置x安全问题时新设置sqes
   *  接口：Sqes_check
   *  参数：// $q1 / $a1 / $q2 / $a2
   *  结果：{ retCode,retMsg }
   */
  public static int setNewSqes(String q1, String a1, String q2, String a2) {
    // With no sqesCode, updateSqes accepts this only while BindValidationModel.getBindSqes()
    // returns null.
    return updateSqes(q1, a1, q2, a2, null, null);
  }

  /** 功能：设置x安全问题
   *  接口：Sqes_check
   *  参数：// $q1 / $a1 / $q2 / $a2 / $sqesCode
   *  结果：{ retCode,retMsg }
   */
  public static int sqesSetSqes(String q1, String a1, String q2, String a2) {
    int code = SDKCode.Param_Error;
    // A blank code for "updateSqes" returns Param_Error without a request.
    String sqesCode = BindValidationModel.getSqesCode("updateSqes");
    if (StringUtils.isNotBlank(sqesCode)) {
      code = updateSqes(q1, a1, q2, a2, null, sqesCode);
    }
    return code;
  }

  /** 功能：通过短信验证码重置安全问题
   *  接口：Sqes_check
   *  参数：// $q1 / $a1 / $q2 / $a2 / $smsCode
   *  结果：{ retCode,retMsg }
   */
  public static int smsResetSqes(String smsCode) {
    int code = SDKCode.Param_Error;
    if (StringUtils.isNotBlank(smsCode)) {
      // With an smsCode, the question and answer checks are skipped, and q1, a1, q2 and a2 are
      // sent as empty strings.
      code = updateSqes(null, null, null, null, smsCode, null);
    }
    return code;
  }

  /** 功能：更新安全问题
   *  接口：Sqes_check
   *  参数：// $q1 / $a1 / $q2 / $a2 / $smsCode / $sqesCode
   *  结果：{ retCode,retMsg }
   */
  private static int updateSqes(
          String q1,
          String a1,
          String q2,
          String a2,
          String smsCode,
          String sqesCode
  ) {
    int code = SDKCode.Param_Error;
    // Passes either with a non-blank smsCode, or with four non-blank values, both question ids
    // cached, and a sqesCode or no existing bound questions.
    if (StringUtils.isNotBlank(smsCode)
            || (!StringUtils.isBlank(q1) && !StringUtils.isBlank(a1)
            && !StringUtils.isBlank(q2) && !StringUtils.isBlank(a2)
            && securityQuestion.containsKey(q1) && securityQuestion.containsKey(q2)
            && (!StringUtils.isBlank(sqesCode) || BindValidationModel.getBindSqes() == null))) {
      // Unlike paySwitch this asks for logged-in params (true). A null result is reported as
      // NeedLogin.
      Map<String, String> params = SDK.getUrlCommonParams(true);
      if (params == null) {
        code = SDKCode.NeedLogin;
      } else {
        params.put("q1", StringUtils.nullToEmpty(q1));
        params.put("a1", StringUtils.nullToEmpty(a1));
        params.put("q2", StringUtils.nullToEmpty(q2));
        params.put("a2", StringUtils.nullToEmpty(a2));
        if (StringUtils.isNotBlank(smsCode)) {
          params.put("smsCode", smsCode);
        }
        if (StringUtils.isNotBlank(sqesCode)) {
          params.put("sqesCode", sqesCode);
        }
        SDK.signUrlParams(params);
        HttpUtils.httpGet(SDK.getUrl("user", "Sqes_check"), params, new HttpUtils.Callback() {
          @Override
          public void onResponse(int code, String response) {
            JSONObject json = null;
            try {
              if (StringUtils.isBlank(response)) {
                json = null;
              } else {
                json = new JSONObject(response);
              }
              if (json != null && json.has("retCode")) {
                json.getInt("retCode");
                if (json.has("retMsg")) {
                  json.getString("retMsg");
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
        // 1 only means the request was sent. The server's retCode is read in the callback and not
        // passed back.
        code = 1;
      }
    }
    return code;
  }
}
