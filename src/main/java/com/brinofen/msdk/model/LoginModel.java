/*
 * Validates login input, builds signed request parameters and sends account, QQ, WeChat, anonymous
 * and session-check requests to the server. Every outcome goes to SDKAPIListener. Each public
 * method calls a private worker that returns 1 once a request is under way. Any other code is
 * reported to the listener at once, while a request's callback reports the server's result later.
 * Account logins share the static urlLoginParams: userLogin fills it and recoveryLogin signs and
 * posts it, so a password login waits for recoveryLogin after an image code is fetched. Successful
 * responses become SDKUser objects stored through SDK.addUser.
 */
package com.brinofen.msdk.model;

import android.util.Log;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.SDKValidateType;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.StringUtils;

import java.util.Map;

import org.json.JSONObject;

public class LoginModel {

    /**
     * Parameters of the latest account login, written by userLogin and read by recoveryLogin. It
     * stays null until the first account login passes validation, and each newer login replaces
     * it.
     */
    private static Map<String, String> urlLoginParams = null;

    /**
     * 检测登录信息
     */
    public static void checkLogin(SDKUser user) {
        // Only a worker result other than 1 is reported here, with an empty message. On 1 the
        // check_login callback reports instead.
        int ret = _checkLogin(user);
        if (ret != 1) {
            SDKAPIListener.onCheckLogin(ret, "", null);
        }
    }

    /**
     * 匿名登录
     */
    public static void anonymityLogin() {
        // A result of 1 means the request was sent and its callback will call onLogin. Otherwise
        // the failure code, such as NeedLogin when common parameters are missing, goes to the
        // listener now.
        int ret = _anonymityLogin();
        if (ret != 1) {
            SDKAPIListener.onLogin(ret, "", null);
        }
    }

    /**
     * 账号密码登录
     *
     * @param account 用户名 / 手机号 / 邮箱
     * @param pwd     密码
     */
    public static void pwdLogin(String account, String pwd, boolean isReg) {
        // For a password login, a result of 1 can also mean the login is waiting for recoveryLogin
        // after an image code request.
        int ret = _pwdLogin(account, pwd, isReg);
        if (ret != 1) {
            SDKAPIListener.onLogin(ret, "", null);
        }
    }

    /**
     * 手机验证码登录
     *
     * @param phone    手机号
     * @param validate 短信验证码
     */
    public static void phoneLogin(String phone, String validate, boolean isReg) {
        int ret = _phoneLogin(phone, validate, isReg);
        if (ret != 1) {
            SDKAPIListener.onLogin(ret, "", null);
        }
    }

    /**
     * 邮箱验证码登录
     *
     * @param email    邮箱
     * @param validate 验证码
     */
    public static void emailLogin(String email, String validate, boolean isReg) {
        int ret = _emailLogin(email, validate, isReg);
        if (ret != 1) {
            SDKAPIListener.onLogin(ret, "", null);
        }
    }

    /**
     * QQ登录
     *
     * @param open_id     第三方标识
     * @param access_token 第三方标识
     * @param expires_in     第三方标识
     */
    public static void qqLogin(String open_id, String access_token, String expires_in) {

        // Each value is trimmed before checking, so surrounding spaces never reach the request.
        int ret = _qqLogin(StringUtils.trim(open_id), StringUtils.trim(access_token), StringUtils.trim(expires_in));
        if (ret != 1) {
            SDKAPIListener.onLogin(ret, "", null);
        }
    }

    /**
     * 微信登录
     *
     * @param code 第三方标识
     */
    public static void wxLogin(String code) {

        // The trimmed code is what goes out as wx_code, and a code that is blank after trimming
        // gives Param_Error.
        int ret = _wxLogin(StringUtils.trim(code));
        if (ret != 1) {
            SDKAPIListener.onLogin(ret, "", null);
        }
    }

    /**
     * 通过账号密码登陆
     *
     * @param account 用户名 / 手机号 / 邮箱
     * @param pwd     密码
     * @return 是否符合要求
     */
    protected static int _pwdLogin(String account, String pwd, boolean isReg) {
        // Starts as Param_Error and becomes userLogin's result only when the password and account
        // pass the checks below.
        int ret = SDKCode.Param_Error;
        String _account = repairAccount(account);
        String _pwd = StringUtils.trim(pwd);
        // The trimmed password must be 6 to 40 characters. For example, " abc12 " trims to five
        // characters and is rejected before any request.
        if (_pwd == null || _pwd.length() < 6 || _pwd.length() > 40) {
            return ret;
        }
        // A type of zero or less means Param_Error is returned. Phone and email types fill their
        // own field, and any other positive type is sent as a username.
        int type = SDKUser.checkAccountType(_account);
        if (type > 0) {
            String _username = null;
            String _phone = null;
            String _email = null;
            if (type == SDKUser.Account_Phone) {
                _phone = _account;
            } else if (type == SDKUser.Account_Email) {
                _email = _account;
            } else {
                _username = _account;
            }
            ret = userLogin(_username, _phone, _email, _pwd, null, isReg);
        }

        return ret;
    }

    /**
     * 通过短信验证码登陆
     *
     * @param phone    手机号
     * @param validate 短信验证码
     * @return 是否符合要求
     */
    protected static int _phoneLogin(String phone, String validate, boolean isReg) {
        int ret = SDKCode.Param_Error;
        // The phone must be non-blank and numeric, and a code must be present. No password is
        // passed, so userLogin takes the code branch.
        if (StringUtils.isBlank(phone) || !StringUtils.isNumeric(phone) || StringUtils.isBlank(validate)) {
            return ret;
        }
        ret = userLogin(null, phone, null, null, validate, isReg);
        return ret;
    }

    /**
     * 通过邮箱验证码登陆
     *
     * @param email    邮箱
     * @param validate 验证码
     * @return 是否符合要求
     */
    protected static int _emailLogin(String email, String validate, boolean isReg) {
        int ret = SDKCode.Param_Error;
        // Same checks as the phone form, except the address must pass the email format check.
        if (StringUtils.isBlank(email) || !StringUtils.isEmail(email) || StringUtils.isBlank(validate)) {
            return ret;
        }
        ret = userLogin(null, null, email, null, validate, isReg);
        return ret;
    }


    /**
     * 用户登陆
     *
     * @param username  用户名
     * @param phone     手机号
     * @param email    邮箱
     * @param password 密码
     * @param validateCode 短信验证码 / 邮件验证码
     * @return 是否符合要求
     */
    private static int userLogin(String username, String phone, String email, String password, String validateCode, boolean isReg) {
        int ret = SDKCode.Param_Error;
        // At least one of the three identifiers is required here, and at least one of password or
        // code below.
        if (StringUtils.isBlank(username) && StringUtils.isBlank(email) && StringUtils.isBlank(phone)) {
            return ret;
        }
        password = StringUtils.trim(password);
        validateCode = StringUtils.trim(validateCode);
        if (StringUtils.isBlank(password) && StringUtils.isBlank(validateCode)) {
            return ret;
        }
        // Each field that is present must pass its format check and absent fields are skipped, so
        // a code login never runs the password rule.
        if (StringUtils.isNotBlank(password) && !StringUtils.isPassword(password)) {
            return ret;
        }
        if (StringUtils.isNotBlank(username) && !StringUtils.isUsername(username)) {
            return ret;
        }
        if (StringUtils.isNotBlank(phone) && !StringUtils.isNumeric(phone)) {
            return ret;
        }
        if (StringUtils.isNotBlank(email) && !StringUtils.isEmail(email)) {
            return ret;
        }

        // Replaces any earlier pending login's map, so recoveryLogin can only send the most recent
        // account login.
        urlLoginParams = SDK.getUrlCommonParams(false);

        // Every key is put even when its value is null, and isRegister is sent as 1 or 0.
        urlLoginParams.put("username", username);
        urlLoginParams.put("phone", phone);
        urlLoginParams.put("email", email);
        urlLoginParams.put("password", password);
        urlLoginParams.put("validateCode", validateCode);
        urlLoginParams.put("isRegister", String.valueOf(isReg ? 1 : 0));

        // With a password, nothing is sent here. An image code of the type matching the identifier
        // is fetched first, with phone taking precedence over email and email over username. A
        // failed fetch code is returned, and otherwise the map waits for recoveryLogin. Without a
        // password, the code already stored in validateCode is used and the post goes out at once.
        if (StringUtils.isNotBlank(password)) {
            String codeType = SDKValidateType.LoginUsername.getTypes();
            if (StringUtils.isNotBlank(phone))
                codeType = SDKValidateType.LoginPhone.getTypes();
            else if (StringUtils.isNotBlank(email))
                codeType = SDKValidateType.LoginEmail.getTypes();

            ret =
                    ImageCodeModel._getImageCode(codeType, false);
            if (ret != 1) {
                return ret;
            }
        } else {
            recoveryLogin(null);
        }

        // 1 means the login was either posted or is waiting for recoveryLogin, and the response
        // arrives through onLogin.
        ret = 1;
        return ret;
    }

    /**
     * Signs and posts the pending account login. If no account login has been prepared, it does
     * nothing and reports nothing. A non-null code overwrites validateCode, which is how the image
     * code reaches a password login, while null keeps the code stored by userLogin.
     */
    public static void recoveryLogin(String code) {
        if (urlLoginParams != null) {
            if (code != null) {
                urlLoginParams.put("validateCode", code);
            }
            // Signing follows the last put, so a key added after this point would go out without
            // being covered by the signing step.
            SDK.signUrlParams(urlLoginParams);
            // The password goes in the POST body, not the URL; the callback keeps this login's own
            // params even if another login starts before the answer.
            final Map<String, String> loginParams = urlLoginParams;
            HttpUtils.httpPost(SDK.getUrl("User", "Login"), loginParams, new HttpUtils
                    .Callback() {
                @Override
                public void onResponse(int statusCode, String body) {
                    onLogin(statusCode, body, loginParams);
                }
            });
        }
    }

    private static int _qqLogin(String open_id, String access_token, String expires_in) {
        int ret = SDKCode.Param_Error;
        // Rejected only when all three values are blank, so any one present is enough to send the
        // request.
        if (StringUtils.isBlank(open_id) && StringUtils.isBlank(access_token) && StringUtils.isBlank(expires_in)) {
            return ret;
        }

        // Each third-party request gets its own map, captured by the callback so onLogin sees this
        // call's values.
        final Map<String, String> urlParams = SDK.getUrlCommonParams(false);
        if (urlParams == null) {
            return ret;
        }

        urlParams.put("open_id", open_id);
        urlParams.put("access_token", access_token);
        urlParams.put("expires_in", expires_in);

        SDK.signUrlParams(urlParams);

        HttpUtils.httpGet(SDK.getUrl("User", "Login_qq"), urlParams, new HttpUtils
                .Callback() {
            @Override
            public void onResponse(int statusCode, String body) {
                onLogin(statusCode, body, urlParams);
            }
        });

        ret = 1;
        return ret;
    }

    private static int _wxLogin(String code) {
        int ret = SDKCode.Param_Error;
        if (StringUtils.isBlank(code)) {
            return ret;
        }

        final Map<String, String> urlParams = SDK.getUrlCommonParams(false);
        if (urlParams == null) {
            return ret;
        }

        urlParams.put("wx_code", code);
        SDK.signUrlParams(urlParams);

        HttpUtils.httpGet(SDK.getUrl("User", "Login_wx"), urlParams, new HttpUtils
                .Callback() {
            @Override
            public void onResponse(int statusCode, String body) {
                onLogin(statusCode, body, urlParams);
            }
        });

        ret = 1;
        return ret;
    }

    private static int _anonymityLogin() {
        final Map<String, String> urlParams = SDK.getUrlCommonParams(false);
        if (urlParams == null) {
            // Missing common parameters give NeedLogin here, not Param_Error as in the other login
            // forms.
            return SDKCode.NeedLogin;
        }

        SDK.signUrlParams(urlParams);

        HttpUtils.httpGet(SDK.getUrl("User", "login_anonymity"), urlParams, new HttpUtils
                .Callback() {
            @Override
            public void onResponse(int statusCode, String body) {
                Log.i("LoginModel _checkLogin", "Callback() login_anonymity ");
                onLogin(statusCode, body, urlParams);
            }
        });

        return 1;
    }

    /**
     * Turns a login response into one listener call. The code is SystemError when the body is
     * blank or lacks retCode, and the server's retCode and retMsg otherwise. It becomes -1 when
     * parsing throws, including when data lacks a required field. On retCode 1 a user is built and
     * stored.
     */
    private static void onLogin(int statusCode, String body, Map<String, String> urlParams) {
        int ret = SDKCode.SystemError;
        String msg = null;
        SDKUser user = null;
        try {
            JSONObject json = StringUtils.isBlank(body) ? null : new JSONObject(body);
            if (json != null && json.has("retCode")) {
                ret = json.getInt("retCode");
                msg = json.has("retMsg") ? json.getString("retMsg") : null;
                if (ret == 1) {
                    user = loadUser(json.getJSONObject("data"));
                    if (user != null) {
                        // loadUser reads no identifiers or password, so those sent with the
                        // request are copied onto the user. Third-party and anonymous maps hold
                        // none of these keys, which leaves those fields unset.
                        if (urlParams != null) {
                            String username = getParams(urlParams, "username");
                            String phone = getParams(urlParams, "phone");
                            String email = getParams(urlParams, "email");
                            String password = getParams(urlParams, "password");
                            if (StringUtils.isNotBlank(username))
                                user.setUsername(username);
                            if (StringUtils.isNotBlank(phone))
                                user.setPhone(phone);
                            if (StringUtils.isNotBlank(email))
                                user.setEmail(email);
                            if (StringUtils.isNotBlank(password))
                                user.setPassword(password);
                        }

                        // Stored only when loadUser found a uid. With a blank uid the listener
                        // still gets the server's code, but with a null user.
                        SDK.addUser(user);
                    }
                }
            }
        } catch (Exception e) {
            ret = -1;
            e.printStackTrace();
        }

        SDKAPIListener.onLogin(ret, msg, user);
    }

    /**
     * Trims and drops one leading plus sign before the account type is checked, so " +12345 "
     * becomes "12345".
     */
    private static String repairAccount(String account) {
        account = StringUtils.trim(account);
        if (account == null) {
            return null;
        }
        if (account.startsWith("+")) {
            account = account.substring(1);
        }
        return account;
    }

    /**
     * Every field except anonymity is required: a missing key makes getString or getInt throw,
     * which onLogin turns into -1. A blank uid makes this return null.
     */
    private static SDKUser loadUser(JSONObject jsonUser) throws Exception {
        if (jsonUser == null) {
            return null;
        }

        SDKUser user = new SDKUser();
        user.setUid(jsonUser.getString("uid"));
        user.setSession(jsonUser.getString("session"));
        user.setNickname(jsonUser.getString("nickname"));
        user.setIs_adult(jsonUser.getInt("is_adult"));
        user.setIs_phone(jsonUser.getInt("is_phone"));
        user.setIs_email(jsonUser.getInt("is_email"));
        user.setPt_vip(jsonUser.getInt("pt_vip"));
        if (jsonUser.has("anonymity"))
            user.setAnonymity(jsonUser.getString("anonymity"));

        return StringUtils.isNotBlank(user.getUid()) ? user : null;
    }

    /**
     * Returns null for a null map, a blank key or an absent key, so onLogin can test each field
     * with isNotBlank alone.
     */
    private static String getParams(Map<String, String> urlParams, String key) {
        if (urlParams == null || StringUtils.isBlank(key))
            return null;
        return urlParams.containsKey(key) ? urlParams.get(key) : null;
    }

    private static int _checkLogin(final SDKUser history) {
        // The stored uid and session are both required and are sent, signed, to check_login.
        if (history == null || StringUtils.isBlank(history.getUid()) || StringUtils.isBlank(history.getSession())) {
            return SDKCode.Param_Error;
        }

        Map<String, String> urlParams = SDK.getUrlCommonParams(false);
        if (urlParams == null) {
            return SDKCode.NeedLogin;
        }

        urlParams.put("uid", history.getUid());
        urlParams.put("session", history.getSession());

        SDK.signUrlParams(urlParams);

        HttpUtils.httpGet(SDK.getUrl("User", "check_login"), urlParams, new HttpUtils
                .Callback() {
            @Override
            public void onResponse(int statusCode, String body) {
                int ret = SDKCode.SystemError;
                String msg = null;
                SDKUser user = null;
                try {
                    JSONObject json = StringUtils.isBlank(body) ? null : new JSONObject(body);
                    if (json != null && json.has("retCode")) {
                        ret = json.getInt("retCode");
                        msg = json.has("retMsg") ? json.getString("retMsg") : null;

                        // A user is rebuilt only when retCode is 1 and data has nickname. The uid
                        // and status flags come from the server, while anonymity, username, phone
                        // and email are carried over from the stored user, and the result goes to
                        // SDK.addUser.
                        if (ret == 1) {
                            JSONObject data = json.getJSONObject("data");
                            Log.i("LoginModel _checkLogin", "Callback() success " + data);
                            if (data != null && data.has("nickname")) {
                                user = new SDKUser();
                                user.setUid(data.getString("uid"));
                                user.setNickname(data.getString("nickname"));
                                user.setIs_adult(data.getInt("is_adult"));
                                user.setIs_phone(data.getInt("is_phone"));
                                user.setIs_email(data.getInt("is_email"));
                                user.setPt_vip(data.getInt("pt_vip"));
                                user.setAnonymity(history.getAnonymity());
                                user.setUsername(history.getUsername());
                                user.setPhone(history.getPhone());
                                user.setEmail(history.getEmail());
                                SDK.addUser(user);
                            }
                        }
                    }
                } catch (Exception e) {
                    // -1 marks a parse failure, including a missing field in data.
                    ret = -1;
                    e.printStackTrace();
                }

                SDKAPIListener.onCheckLogin(ret, msg, user);
            }
        });

        return 1;
    }


}
