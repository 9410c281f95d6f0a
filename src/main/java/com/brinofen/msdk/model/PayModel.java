/*
 * Sends payment requests to the game server as signed HTTP GETs and reports each outcome through
 * SDKAPIListener. Each public entry point calls its underscore worker, which checks the input,
 * builds parameters from SDK, signs them and starts the request. The worker returns 1 once the
 * request is under way; the entry point reports any other code at once with empty data. The
 * asynchronous handler reads retCode, retMsg and data. It reports SystemError when the body is
 * blank or has no retCode, and -1 when parsing throws.
 */
package com.brinofen.msdk.model;

import android.util.Base64;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.StringUtils;
import com.brinofen.msdk.wxapi.WXEntry;
import com.brinofen.msdk.wxapi.WXPayReq;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PayModel {

  /** 功能：查询支付开关
   *  接口：Pay_Switch
   *  参数：// $rmb
   *  结果：{ "switch": { "rmb" : "value", "rmb" : "value" .. }, }
   */
  public static void paySwitch(int rmb) {
	  // A result of 1 means the callback will call onPaySwitch. Any other code is Param_Error (rmb
	  // not positive, or no common params), which is reported here with an empty message and a
	  // null set, so every call yields one onPaySwitch.
	  int code = _paySwitch(rmb);
	  if (code != 1) {
		  SDKAPIListener.onPaySwitch(code, "", null);
	  }
  }

  /** 功能：微信支付
   *  接口：wechat
   *  参数：// $sid / $player_id / $player_name / $rmb / $guild_id / $guild_name / $ext(base64)
   *  结果：{retCode, retMsg, "appid", "package", "sign", "partnerid", "prepayid","noncestr","timestamp" }
   */
  public static void wechatPay(
          long sid,
          long playerId,
          String player_name,
          int iRmb,
          String guildID,
          String guildName,
          String ext
  ) {
    // When the server answers 1 and WXEntry.payReq accepts the request, this file calls
    // onWechatPay neither here nor in the callback.
    int code = _wechatPay(sid, playerId, player_name, iRmb, guildID, guildName, ext);
    if (code != 1) {
      SDKAPIListener.onWechatPay(code, "", null);
    }
  }

  /** 功能：微信h5支付
   *  接口：wechat_mweb
   *  参数：// $sid / $player_id / $player_name / $rmb / $guild_id / $guild_name / $ext(base64)
   *  结果：{retCode, retMsg, "mweb_url", "referer" }
   */
  public static void wechatH5Pay(
          long sid,
          long playerId,
          String player_name,
          int iRmb,
          String guildID,
          String guildName,
          String ext
  ) {
    // After a 1 from the worker, the callback calls onWechatH5Pay exactly once, so the two paths
    // never both report.
    int code = _wechatH5Pay(sid, playerId, player_name, iRmb, guildID, guildName, ext);
    if (code != 1) {
      SDKAPIListener.onWechatH5Pay(code, "", null, null);
    }
  }

  /** 功能：支付宝支付
   *  接口：ali
   *  参数：// $app_pay / $sid / $player_id / $player_name / $rmb / $guild_id / $guild_name / $ext(base64)
   *  结果：{retCode, retMsg, data }
   */
  public static void alipayWapDirect(
          long sid,
          long playerId,
          String player_name,
          int iRmb,
          String guildID,
          String guildName,
          String ext
  ) {
    // Same contract as wechatH5Pay: either this line reports the Param_Error or the callback
    // reports the server result, never both.
    int code = _alipayWapDirect(sid, playerId, player_name, iRmb, guildID, guildName, ext);
    if (code != 1) {
      SDKAPIListener.onAlipayWapDirect(code, "", null);
    }
  }

  /** 功能：查询支付开关
   *  接口：Pay_Switch
   *  参数：// $rmb
   *  结果：{ "switch": { "rmb" : "value", "rmb" : "value" .. }, }
   */
  private static int _paySwitch(int rmb) {
    // Param_Error stays when rmb is zero or negative, or when getUrlCommonParams(false) returns
    // null; no request is sent then.
    int code = SDKCode.Param_Error;
    if (rmb > 0) {
      Map<String, String> params = SDK.getUrlCommonParams(false);
      if (params != null) {
        params.put("rmb", String.valueOf(rmb));
        // Signing comes after the last put, so the map signUrlParams sees already holds rmb.
        SDK.signUrlParams(params);
        // The callback may run after this method has returned 1. Its own code parameter shadows
        // the local and is not read.
        HttpUtils.httpGet(SDK.getUrl("game", "Pay_Switch"), params, new HttpUtils.Callback() {
          @Override
          public void onResponse(int code, String response) {
            JSONObject json = null, jData = null, jSwitch = null;
            // Starting at SystemError means a blank body, or JSON without retCode, is reported as
            // SystemError with a null set.
            int retCode = SDKCode.SystemError;
            String retMsg = null;
            Set<String> setSwitch = null;
            try {
              if (StringUtils.isBlank(response)) {
                json = null;
              } else {
                json = new JSONObject(response);
              }
              if (json != null && json.has("retCode")) {
                retCode = json.getInt("retCode");
                if (json.has("retMsg")) {
                  retMsg = json.getString("retMsg");
                }
                if (retCode == 1) {
                  // getJSONObject throws when data or switch is missing or not an object. That
                  // lands in the catch and reports -1.
                  jData = json.getJSONObject("data");
                  if (jData != null) {
                    jSwitch = jData.getJSONObject("switch");
                  }
                  if (jSwitch != null) {
                    setSwitch = new HashSet<>();
                    // Only keys whose value is 1 are kept. For example, {"6":1,"30":0} gives the
                    // set {"6"}. A non-numeric value throws, and the listener then gets -1 along
                    // with the set as filled so far.
                    for (Iterator<String> sIterator=jSwitch.keys(); sIterator.hasNext();) {
                      String key = sIterator.next(); //rmb
                      int value = jSwitch.getInt(key); //value
                      if (value == 1) {
                        setSwitch.add(key);
                      }
                    }
                  }
                }
              }
            } catch (Exception e) {
              retCode = -1;
              e.printStackTrace();
            }
            SDKAPIListener.onPaySwitch(retCode, retMsg, setSwitch);
          }
        });
        code = 1;
      }
    }
    return code;
  }

  /** 功能：微信支付
   *  接口：wechat
   *  参数：// $sid / $player_id / $player_name / $rmb / $guild_id / $guild_name / $ext(base64)
   *  结果：{retCode, retMsg, "appid", "package", "sign", "partnerid", "prepayid","noncestr","timestamp" }
   */
  public static int _wechatPay(
          long sid,
          long playerId,
          String player_name,
          int iRmb,
          String guildID,
          String guildName,
          String ext
  ) {
    int code = SDKCode.Param_Error;
    // Both checks must hold (playerId > 0, iRmb >= 1), otherwise Param_Error is returned without a
    // request.
    if (playerId > 0 && iRmb >= 1) {
      // A null from getUrlPayParams(sid) also leaves Param_Error.
      Map<String, String> params = SDK.getUrlPayParams(sid);
      if (params != null) {
        params.put("player_id", String.valueOf(playerId));
        // player_name, guild_id and guild_name are put exactly as given, including null.
        params.put("player_name", player_name);
        params.put("rmb", String.valueOf(iRmb));
        params.put("guild_id", guildID);
        params.put("guild_name", guildName);
        if (StringUtils.isNotEmpty(ext)) {
          // ext is Base64 of its default-charset bytes with NO_WRAP, so the value has no line
          // breaks. A null or empty ext leaves the key out.
          params.put("ext", Base64.encodeToString(ext.getBytes(), Base64.NO_WRAP));
        }
        SDK.signUrlParams(params);
        HttpUtils.httpGet(SDK.getUrl("pay", "wechat"), params, new HttpUtils.Callback() {
          @Override
          public void onResponse(int code, String response) {
            JSONObject json = null, jData = null;
            int retCode = SDKCode.SystemError;
            String retMsg = null;
            WXPayReq payReq = null;
            try {
              if (StringUtils.isBlank(response)) {
                json = null;
              } else {
                json = new JSONObject(response);
              }
              if (json != null && json.has("retCode")) {
                retCode = json.getInt("retCode");
                if (json.has("retMsg")) {
                  retMsg = json.getString("retMsg");
                }
                if (retCode == 1 && json.has("data")) {
                  // data may come as a nested object or as a JSON string. A non-object is parsed
                  // again from its toString.
                  Object oData = json.get("data");
                  if (oData instanceof JSONObject) {
                    jData = (JSONObject) oData;
                  } else {
                    jData = new JSONObject(oData.toString());
                  }
                  if (jData != null) {
                    // All seven fields are required. A missing one throws, which turns retCode
                    // into -1.
                    payReq = new WXPayReq();
                    payReq.appid = jData.getString("appid");
                    payReq.packageValue = jData.getString("package");
                    payReq.sign = jData.getString("sign");
                    payReq.partnerid = jData.getString("partnerid");
                    payReq.prepayid = jData.getString("prepayid");
                    payReq.noncestr = jData.getString("noncestr");
                    payReq.timestamp = jData.getString("timestamp");
                  }
                }
              }
            } catch (Exception e) {
              retCode = -1;
              e.printStackTrace();
            }
            // Only a server retCode of 1 reaches WXEntry.payReq. If that returns false, the result
            // becomes -1 with the localized frame_weipay_call_fail message.
            if (retCode == 1) {
              if (!WXEntry.payReq(payReq)) {
                retCode = -1;
                retMsg = SDK.getString(R.string.frame_weipay_call_fail);
              }
            }
            if (retCode != 1) {
              // The listener gets the prepayid when a request object was built, and null when
              // parsing never got that far.
              SDKAPIListener.onWechatPay(retCode, retMsg, payReq != null ? payReq.prepayid : null);
            }
          }
        });
        code = 1;
      }
    }
    return code;
  }

  /** 功能：微信h5支付
   *  接口：wechat_mweb
   *  参数：// $sid / $player_id / $player_name / $rmb / $guild_id / $guild_name / $ext(base64)
   *  结果：{retCode, retMsg, "mweb_url", "referer" }
   */
  public static int _wechatH5Pay(
          long sid,
          long playerId,
          String player_name,
          int iRmb,
          String guildID,
          String guildName,
          String ext
  ) {
    int code = SDKCode.Param_Error;
    // Same input rules as _wechatPay: positive playerId and iRmb of at least 1.
    if (playerId > 0 && iRmb >= 1) {
      Map<String, String> params = SDK.getUrlPayParams(sid);
      if (params != null) {
        params.put("player_id", String.valueOf(playerId));
        params.put("player_name", player_name);
        params.put("rmb", String.valueOf(iRmb));
        params.put("guild_id", guildID);
        params.put("guild_name", guildName);
        if (StringUtils.isNotEmpty(ext)) {
          params.put("ext", Base64.encodeToString(ext.getBytes(), Base64.NO_WRAP));
        }
        SDK.signUrlParams(params);
        HttpUtils.httpGet(SDK.getUrl("pay", "wechat_mweb"), params, new HttpUtils.Callback() {
          @Override
          public void onResponse(int code, String response) {
            JSONObject json = null, jData = null;
            int retCode = SDKCode.SystemError;
            String retMsg = null, mweb_url = null, referer = null;
            try {
              if (StringUtils.isBlank(response)) {
                json = null;
              } else {
                json = new JSONObject(response);
              }
              if (json != null && json.has("retCode")) {
                retCode = json.getInt("retCode");
                if (json.has("retMsg")) {
                  retMsg = json.getString("retMsg");
                }
                if (retCode == 1 && json.has("data")) {
                  Object oData = json.get("data");
                  if (oData instanceof JSONObject) {
                    jData = (JSONObject) oData;
                  } else {
                    jData = new JSONObject(oData.toString());
                  }
                  if (jData != null) {
                    // mweb_url and referer are optional. Each is null when absent, even with
                    // retCode 1.
                    mweb_url = jData.has("mweb_url") ? jData.getString("mweb_url") : null;
                    referer = jData.has("referer") ? jData.getString("referer") : null;
                  }
                }
              }
            } catch (Exception e) {
              retCode = -1;
              e.printStackTrace();
            }
            // Called once per response, whether it succeeded, failed or threw.
            SDKAPIListener.onWechatH5Pay(retCode, retMsg, mweb_url, referer);
          }
        });
        code = 1;
      }
    }
    return code;
  }

  /** 功能：支付宝支付
   *  接口：ali
   *  参数：// $app_pay / $sid / $player_id / $player_name / $rmb / $guild_id / $guild_name / $ext(base64)
   *  结果：{retCode, retMsg, data }
   */
  public static int _alipayWapDirect(
          long sid,
          long playerId,
          String player_name,
          int iRmb,
          String guildID,
          String guildName,
          String ext
  ) {
    int code = SDKCode.Param_Error;
    if (playerId > 0 && iRmb >= 1) {
      Map<String, String> params = SDK.getUrlPayParams(sid);
      if (params != null) {
        // app_pay is sent as the string "true"; only the ali request carries it.
        params.put("app_pay", String.valueOf(true));
        params.put("player_id", String.valueOf(playerId));
        params.put("player_name", player_name);
        params.put("rmb", String.valueOf(iRmb));
        params.put("guild_id", guildID);
        params.put("guild_name", guildName);
        if (StringUtils.isNotEmpty(ext)) {
          params.put("ext", Base64.encodeToString(ext.getBytes(), Base64.NO_WRAP));
        }
        SDK.signUrlParams(params);
        HttpUtils.httpGet(SDK.getUrl("pay", "ali"), params, new HttpUtils.Callback() {
          @Override
          public void onResponse(int code, String response) {
            JSONObject json = null;
            int retCode = SDKCode.SystemError;
            String retMsg = null, fmtdata = null;
            try {
              if (StringUtils.isBlank(response)) {
                json = null;
              } else {
                json = new JSONObject(response);
              }
              if (json != null && json.has("retCode")) {
                retCode = json.getInt("retCode");
                if (json.has("retMsg")) {
                  retMsg = json.getString("retMsg");
                }
                // data is read whatever retCode is, so a failure response can still pass its data
                // string to the listener.
                if (json.has("data")) {
                  fmtdata = json.getString("data");
                }
              }
            } catch (Exception e) {
              retCode = -1;
              e.printStackTrace();
            }
            // As with the other handlers, retCode is -1 after a parse exception, and retMsg and
            // fmtdata keep whatever was read before it.
            SDKAPIListener.onAlipayWapDirect(retCode, retMsg, fmtdata);
          }
        });
        code = 1;
      }
    }
    return code;
  }
}
