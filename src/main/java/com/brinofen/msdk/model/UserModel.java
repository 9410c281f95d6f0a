/*
 * Sends signed account-management requests for the current SDK user: password changes, phone and
 * email binding, account and password checks, account binding and real-name verification. Each
 * public entry point checks its input locally and returns an SDKCode at once if the check fails.
 * Otherwise it builds the common URL parameters, adds its own fields, signs the map and fires an
 * HTTP request through HttpUtils, then returns 1. The server's reply arrives later in a callback.
 * Only the phone and id-card flows forward that reply to SDKAPIListener. Their public wrappers
 * send local failures to the same listener, so a caller sees the result the same way whether it
 * came from the server or from the local checks.
 */
package com.brinofen.msdk.model;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.StringUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 用户模块 : 密码、手机、邮箱、实名信息等
 */
public class UserModel {

    /**
     * 原密码验证修改密码
     * @param newPwd 新密码
     * @param oldPwd 原密码
     * @param validateCode 验证码
     */
    public static int pwdSetPwd(String newPwd, String oldPwd, String validateCode) {
        // Only the old-password proof is filled in. The other proof slots go to updatePassword as
        // null, which still passes its rule that at least one proof must be present.
        return updatePassword(newPwd, oldPwd, null, null, null, validateCode);
    }

    /**
     * 短信验证修改密码
     * @param newPwd 新密码
     * @param smsCode 短信验证码
     * @param validateCode 验证码
     */
    public static int smsSetPwd(String newPwd, String smsCode, String validateCode) {
        return updatePassword(newPwd, null, smsCode, null, null, validateCode);
    }

    /**
     * 邮件验证修改密码
     * @param newPwd 新密码
     * @param mailCode 邮件验证码
     * @param validateCode 验证码
     */
    public static int mailSetPwd(String newPwd, String mailCode, String validateCode) {
        return updatePassword(newPwd, null, null, mailCode, null, validateCode);
    }

    /**
     * 密保问题验证修改密码 (密保答案取自 BindValidationModel)
     * @param newPwd 新密码
     * @param sqesCode 密保问题答案
     * @param validateCode 验证码
     */
    public static int sqesSetPwd(String newPwd, String sqesCode, String validateCode) {
        // The answer that is sent is the one BindValidationModel holds under the key
        // updatePassword, read at the moment of the call.
        return updatePassword(newPwd, null, null, null, BindValidationModel.getSqesCode("updatePassword"), validateCode);
    }

    /**
     * 绑定手机号(新手机)
     * @param phone 手机号
     * @param smsCode 验证码
     */
    public static void bindNewPhone(String phone, String smsCode) {
        // A code other than 1 means no request was sent. The listener is therefore told here, with
        // an empty message and the rebind flag false. On 1, the callback inside bindPhone reports
        // the result instead.
        int retCode = _bindNewPhone(phone, smsCode);
        if (retCode != 1) {
            SDKAPIListener.onBindPhone(retCode, "", false);
        }
    }

    /**
     * Returns 1 once the request has been dispatched, otherwise bindPhone's local validation code.
     * Calling this directly skips the listener call on local failure that bindNewPhone adds.
     */
    public static int _bindNewPhone(String phone, String smsCode) {
        return bindPhone(phone, smsCode, null);
    }

    /**
     * 换绑手机号(新手机)
     * @param phone 手机号
     * @param msmCode 验证码(新手机)
     * @param msmCodeOld 验证码(旧手机)
     */
    public static void rebindNewPhone(String phone, String msmCode, String msmCodeOld) {
        // As with bindNewPhone, only local failures are reported here. This path always reports
        // the rebind flag as true.
        int retCode = _rebindNewPhone(phone, msmCode, msmCodeOld);
        if (retCode != 1) {
            SDKAPIListener.onBindPhone(retCode, "", true);
        }
    }

    private static int _rebindNewPhone(String phone, String msmCode, String msmCodeOld) {
        return bindPhone(phone, msmCode, msmCodeOld);
    }

    /**
     * 绑定邮箱(新邮箱)
     * @param email 邮箱
     * @param mailCode 验证码
     */
    public static int bindNewEmail(String email, String mailCode) {
        // The code from bindEmail is returned directly, and no listener is called when the local
        // checks fail.
        return bindEmail(email, mailCode, null);
    }

    /**
     * 重绑邮箱(新邮箱)
     * @param email 新邮箱
     * @param mailCode 验证码(新邮箱)
     * @param mailCodeOld 验证码(旧邮箱)
     */
    public static int rebindNewEmail(String email, String mailCode, String mailCodeOld) {
        return bindEmail(email, mailCode, mailCodeOld);
    }

    /**
     * 检查用户账号/密码是否存在
     * @param account 账号
     * @param password 密码
     * @param validateCode 验证码
     */
    public static int checkUser(String account, String password, String validateCode) {
        // Exactly one of account or password is expected. Giving both is rejected here, and when
        // the password is blank the account branch below handles the request.
        if (StringUtils.isNotBlank(account) && StringUtils.isNotBlank(password)) {
            return SDKCode.Param_Error;
        }
        Map<String, String> urlParams;
        if (StringUtils.isNotBlank(password)) {
            // Example: "  abc12  " trims to "abc12", which has five characters, so the result is
            // Param_Error. The accepted length is 6 to 40.
            password = StringUtils.trim(password);
            if (password == null || password.length() < 6 || password.length() > 40) {
                return SDKCode.Param_Error;
            }
            // Checking a password uses the logged-in session parameters, so missing ones give
            // NeedLogin. The account branch uses the non-session parameters and returns -1 when
            // they are missing.
            urlParams = SDK.getUrlCommonParams(true);
            if (null == urlParams) {
                return SDKCode.NeedLogin;
            }
            urlParams.put("password", password);
        } else {
            // checkAccountType must return a positive kind. The phone and email kinds are sent
            // under their own keys, and every other positive kind is sent as username.
            int aType = SDKUser.checkAccountType(account);
            if (aType <= 0) {
                return SDKCode.Param_Error;
            }
            urlParams = SDK.getUrlCommonParams(false);
            if (null == urlParams) {
                return -1;
            }
            if (aType == SDKUser.Account_Phone) {
                urlParams.put("phone", account);
            } else if (aType == SDKUser.Account_Email) {
                urlParams.put("email", account);
            } else {
                urlParams.put("username", account);
            }
        }
        if (null == urlParams) {
            return -1;
        }
        // validateCode is always sent, as an empty string when it is null.
        urlParams.put("validateCode", StringUtils.nullToEmpty(validateCode));
        SDK.signUrlParams(urlParams);

        HttpUtils.httpPost(SDK.getUrl("User", "check_User"), urlParams, (statusCode, responseString) -> {
            try {
                JSONObject jsonObj = StringUtils.isBlank(responseString)
                        ? null
                        :new JSONObject(responseString);

                if (jsonObj != null) {
                    if (jsonObj.has("retCode")) {
                        // 获取返回状态
                        int retCode = jsonObj.getInt("retCode");
                        String retMsg = null;
                        if (jsonObj.has("retMsg")) {
                            retMsg = jsonObj.getString("retMsg");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // 1 only means the POST was started. The reply is handled asynchronously in the callback
        // above.
        return 1;
    }

    /**
     * SDK 账号常规信息绑定
     * @param username SDK账号
     * @param password 密码
     */
    public static int bindAccount(String username, String password) {
        // Both values are trimmed before the length checks. The password must be 6 to 40
        // characters; the username must be 6 to 80 characters and pass isUsername.
        username = StringUtils.trim(username);
        password = StringUtils.trim(password);
        if (StringUtils.isBlank(password) || password.length() < 6 || password.length() > 40)
            return SDKCode.Param_Error;
        if (StringUtils.isBlank(username) || username.length() < 6 || username.length() > 80
                || !StringUtils.isUsername(username))
            return SDKCode.Param_Error;
        // Binding is allowed only when there is a current user who has no username yet. A null
        // user or an existing username gives Param_Error.
        SDKUser u = SDK.getCurrUser();
        if (null == u || StringUtils.isNotBlank(u.getUsername()))
            return SDKCode.Param_Error;

        // r stays NeedLogin unless the session parameters exist and the POST is dispatched.
        int r = SDKCode.NeedLogin;
        Map<String, String> urlParams = SDK.getUrlCommonParams(true);
        if (null != urlParams) {
            urlParams.put("username", username);
            urlParams.put("password", password);
            SDK.signUrlParams(urlParams);

            HttpUtils.httpPost(SDK.getUrl("User", "bind_Account"), urlParams, (statusCode, responseString) -> {
                try {
                    JSONObject jsonObj = StringUtils.isBlank(responseString)
                            ? null
                            :new JSONObject(responseString);

                    if (jsonObj != null) {
                        if (jsonObj.has("retCode")) {
                            // 获取返回状态
                            int retCode = jsonObj.getInt("retCode");
                            String retMsg = null;
                            if (jsonObj.has("retMsg")) {
                                retMsg = jsonObj.getString("retMsg");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            r = 1;
        }

        return r;
    }

    /**
     * 实名认证
     * @param name 真实姓名
     * @param idCard 身份证号码
     * @param code 验证码
     */
    public static void bindIdCard(String name, String idCard, String code) {
        int retCode = _bindIdCard(name, idCard, code);
        if (retCode != 1) {
            SDKAPIListener.onBindIdCard(retCode, "");
        }
    }

    public static int _bindIdCard(String name, String idCard, String code) {
        // Name, id number and code must all be non-blank, and the id number must be at least 10
        // characters long.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(idCard)
                || idCard.length() < 4 || idCard.length() < 10
                || StringUtils.isBlank(code))
        return SDKCode.Param_Error;

        SDKUser user = SDK.getCurrUser();
        // An is_adult value of 0 or more is treated as already verified, so the method returns
        // Exsit without sending a request.
        if (null != user && user.getIs_adult() >= 0) {
            return SDKCode.Exsit;
        }

        Map<String, String> urlParams = SDK.getUrlCommonParams(true);
        if (null == urlParams) {
            return SDKCode.NeedLogin;
        }
        urlParams.put("name", name);
        urlParams.put("idCard", idCard);
        urlParams.put("code", code);
        SDK.signUrlParams(urlParams);

        HttpUtils.httpGet(SDK.getUrl("User", "bind_Id_Card"), urlParams, (statusCode, responseString) -> {
            // retCode stays SystemError when the body is blank or has no retCode field, and
            // becomes -1 if parsing throws. In every case the callback makes exactly one
            // onBindIdCard call.
            int retCode = SDKCode.SystemError;
            String retMsg = null;
            try {
                JSONObject jsonObj = StringUtils.isBlank(responseString)
                        ? null
                        :new JSONObject(responseString);

                if (jsonObj != null) {
                    if (jsonObj.has("retCode")) {
                        retCode = jsonObj.getInt("retCode");
                        if (jsonObj.has("retMsg")) {
                            retMsg = jsonObj.getString("retMsg");
                        }
                    }
                }
            } catch (Exception e) {
                retCode = -1;
                e.printStackTrace();
            }
            SDKAPIListener.onBindIdCard(retCode, retMsg);
        });

        return 1;
    }

    /**
     * 修改密码
     */
    private static int updatePassword(String newPwd, String oldPwd, String smsCode, String mailCode, String sqesCode, String validateCode) {
        newPwd = StringUtils.trim(newPwd);
        // The new password is trimmed and must be 6 to 40 characters, and at least one of the four
        // proofs must be non-blank. For example, newPwd "secret1" with only smsCode set passes.
        if (newPwd == null || newPwd.length() < 6 || newPwd.length() > 40 ||
                (StringUtils.isBlank(oldPwd) && StringUtils.isBlank(smsCode)
                        && StringUtils.isBlank(mailCode) && StringUtils.isBlank(sqesCode))
        )
            return SDKCode.Param_Error;

        // The result is NeedLogin when there are no session parameters, otherwise 1 once the POST
        // has been dispatched.
        int r = SDKCode.NeedLogin;
        Map<String, String> urlParams = SDK.getUrlCommonParams(true);
        if (null != urlParams) {
            urlParams.put("newPwd", newPwd);
            urlParams.put("oldPwd", oldPwd);
            urlParams.put("smsCode", smsCode);
            urlParams.put("mailCode", mailCode);
            urlParams.put("sqesCode", sqesCode);
            urlParams.put("validateCode", validateCode);
            SDK.signUrlParams(urlParams);

            HttpUtils.httpPost(SDK.getUrl("User", "update_Password"), urlParams,
                    new HttpUtils.Callback() {
                        @Override
                        public void onResponse(int statusCode, String responseString) {
                            try {
                                JSONObject jsonObj = StringUtils.isBlank(responseString)
                                        ? null
                                        : new JSONObject(responseString);

                                if (jsonObj != null) {
                                    if (jsonObj.has("retCode")) {
                                        int retCode = jsonObj.getInt("retCode");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            r = 1;
        }

        return r;
    }

    /**
     * 绑定手机
     * @param phone 手机号
     * @param smsCode 验证码(新手机)
     * @param msmCodeOld 验证码(旧手机)
     */
    private static int bindPhone(String phone, String smsCode, String msmCodeOld) {
        // The phone must be non-blank and all digits, and the code for the new phone is always
        // required.
        if (StringUtils.isBlank(phone) || StringUtils.isBlank(smsCode) || !StringUtils.isNumeric(phone))
            return SDKCode.Param_Error;
        SDKUser user = SDK.getCurrUser();
        // A user who already has a phone (is_phone of 0 or more) can change it only by giving the
        // old phone's code. Without that code the result is Exsit.
        if (null != user && user.getIs_phone() >= 0 && StringUtils.isBlank(msmCodeOld))
            return SDKCode.Exsit;

        int r = SDKCode.NeedLogin;
        Map<String, String> urlParams = SDK.getUrlCommonParams(true);
        if (null != urlParams) {
            urlParams.put("phone", phone);
            urlParams.put("smsCode", smsCode);
            urlParams.put("msmCodeOld", msmCodeOld);
            SDK.signUrlParams(urlParams);

            HttpUtils.httpGet(SDK.getUrl("User", "bind_Phone"), urlParams, (statusCode, responseString) -> {
                // As in _bindIdCard, a blank body or one without retCode reports SystemError, and
                // a parse exception reports -1.
                int retCode = SDKCode.SystemError;
                String retMsg = null;
                try {
                    JSONObject jsonObj = StringUtils.isBlank(responseString)
                            ? null
                            :new JSONObject(responseString);

                    if (jsonObj != null) {
                        if (jsonObj.has("retCode")) {
                            retCode = jsonObj.getInt("retCode");
                            if (jsonObj.has("retMsg")) {
                                retMsg = jsonObj.getString("retMsg");
                            }
                        }
                    }
                } catch (Exception e) {
                    retCode = -1;
                    e.printStackTrace();
                }
                // The rebind flag reported here is true exactly when a non-blank old-phone code
                // was sent.
                SDKAPIListener.onBindPhone(retCode, retMsg, !StringUtils.isBlank(msmCodeOld));
            });

            r = 1;
        }

        return r;
    }

    /**
     * 绑定邮箱
     * @param email 邮箱
     * @param mailCode 验证码(新邮箱)
     * @param mailCodeOld 验证码(旧邮箱)
     */
    private static int bindEmail(String email, String mailCode, String mailCodeOld) {
        // The address must pass isEmail, and at least one of the new or old codes must be
        // non-blank. Unlike bindPhone, no current-user check is made.
        if (StringUtils.isBlank(email) || !StringUtils.isEmail(email)
                || (StringUtils.isBlank(mailCode) && StringUtils.isBlank(mailCodeOld))) {
            return SDKCode.Param_Error;
        }

        int r = SDKCode.NeedLogin;
        Map<String, String> urlParams = SDK.getUrlCommonParams(true);
        if (null != urlParams) {
            urlParams.put("email", email);
            urlParams.put("mailCode", mailCode);
            urlParams.put("mailCodeOld", mailCodeOld);
            SDK.signUrlParams(urlParams);

            // This request is sent by GET, as phone and id-card binding are, while password
            // changes, account checks and account binding use POST.
            HttpUtils.httpGet(SDK.getUrl("User", "bind_Mail"), urlParams,
                    new HttpUtils.Callback() {
                        @Override
                        public void onResponse(int statusCode, String responseString) {
                            try {
                                JSONObject jsonObj = StringUtils.isBlank(responseString)
                                        ? null
                                        : new JSONObject(responseString);

                                if (jsonObj != null) {
                                    if (jsonObj.has("retCode")) {
                                        int retCode = jsonObj.getInt("retCode");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            r = 1;
        }

        return r;
    }
}
