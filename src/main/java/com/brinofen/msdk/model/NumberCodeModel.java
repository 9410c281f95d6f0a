/*
 * Asks the server to send numeric verification codes, either to a phone or email or for an object
 * being bound, and reports each result through SDKAPIListener. Each public method runs a private
 * worker that validates input, signs the parameters and sends a GET. A worker result other than 1
 * is reported at once with a null message. Otherwise the request callback reports retCode and
 * retMsg, or SystemError or -1 when the body is unusable.
 */
package com.brinofen.msdk.model;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKValidateType;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.StringUtils;

import java.util.Map;

import org.json.JSONObject;

public class NumberCodeModel {

    /**
     * 获取验证码
     *
     * @param type     验证码类型
     * @param phone    手机号
     * @param email      邮箱
     * @param validate 图片验证码
     */
    public static void getNumberCode(String type, String phone, String email, String validate) {
        int ret = _getNumberCode(type, phone, email, validate);
        if (ret != 1) {
            SDKAPIListener.onNumberCode(type, ret, null);
        }
    }

    private static int _getNumberCode(final String type, String phone, String email, String validate) {
        int ret = SDKCode.Param_Error;
        // The type must resolve through SDKValidateType, and the code in validate must be present;
        // it is sent as validateCode.
        if (StringUtils.isBlank(type) || StringUtils.isBlank(validate) || SDKValidateType.getValidateCodeType(type) == null) {
            return ret;
        }

        // Either phone or email is enough, and both may be sent together.
        if (StringUtils.isBlank(phone) && StringUtils.isBlank(email)) {
            return ret;
        }

        Map<String, String> urlParams = SDK.getUrlCommonParams(false);
        // Missing common parameters are reported as Param_Error here, unlike the bind request.
        if (urlParams == null) {
            return ret;
        }

        urlParams.put("type", type);
        urlParams.put("validateCode", validate);

        // The phone is only checked for being non-blank, while an email must also pass the format
        // check. A bad email returns Param_Error before anything is sent.
        if (StringUtils.isNotBlank(phone)) {
            urlParams.put("phone", phone);
        }

        if (StringUtils.isNotBlank(email)) {
            if (!StringUtils.isEmail(email)) {
                return ret;
            }
            urlParams.put("email", email);
        }

        SDK.signUrlParams(urlParams);

        HttpUtils.httpGet(SDK.getUrl("User", "Number_Code"), urlParams, new HttpUtils
                .Callback() {
            @Override
            public void onResponse(int statusCode, String body) {
                // SystemError stays when the body is blank or lacks retCode, and -1 marks a body
                // that cannot be parsed. The captured type tells the listener which request
                // answered.
                int ret = SDKCode.SystemError;
                String msg = null;
                try {
                    JSONObject json = StringUtils.isBlank(body) ? null : new JSONObject(body);
                    if (json != null && json.has("retCode")) {
                        ret = json.getInt("retCode");
                        msg = json.has("retMsg") ? json.getString("retMsg") : null;
                    }
                } catch (Exception e) {
                    ret = -1;
                    e.printStackTrace();
                }

                SDKAPIListener.onNumberCode(type, ret, msg);
            }
        });

        ret = 1;
        return ret;
    }

    /**
     * 获取验证码
     *
     * @param type     验证码类型
     * @param object    绑定对象
     * @param validate 图片验证码
     */
    public static void getBindNumberCode(String type, String object, String validate) {
        int ret = _getBindNumberCode(type, object, validate);
        if (ret != 1) {
            SDKAPIListener.onBindNumberCode(type, object, ret, null);
        }
    }

    private static int _getBindNumberCode(final String type, final String object, String validate) {
        int ret = SDKCode.Param_Error;
        if (StringUtils.isBlank(type) || StringUtils.isBlank(object) || StringUtils.isBlank(validate) || SDKValidateType.getValidateCodeType(type) == null) {
            return ret;
        }

        // Unlike the login requests, common parameters are fetched with true, and a null result is
        // reported as NeedLogin rather than Param_Error.
        Map<String, String> urlParams = SDK.getUrlCommonParams(true);
        if (urlParams == null) {
            return SDKCode.NeedLogin;
        }

        urlParams.put("type", type);
        // The object is sent without a format check, and type and object are captured so the
        // callback can report which bind request answered.
        urlParams.put("object", object);
        urlParams.put("validateCode", validate);


        SDK.signUrlParams(urlParams);

        HttpUtils.httpGet(SDK.getUrl("User", "Bind_Number_Code"), urlParams, new HttpUtils
                .Callback() {
            @Override
            public void onResponse(int statusCode, String body) {
                int ret = SDKCode.SystemError;
                String msg = null;
                try {
                    JSONObject json = StringUtils.isBlank(body) ? null : new JSONObject(body);
                    if (json != null && json.has("retCode")) {
                        ret = json.getInt("retCode");
                        msg = json.has("retMsg") ? json.getString("retMsg") : null;
                    }
                } catch (Exception e) {
                    ret = -1;
                    e.printStackTrace();
                }

                SDKAPIListener.onBindNumberCode(type, object, ret, msg);
            }
        });

        ret = 1;
        return ret;
    }
}
