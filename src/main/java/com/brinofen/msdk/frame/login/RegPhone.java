/*
 * Runs a form where the user enters a phone number, gets an SMS code and submits both to
 * LoginModel.phoneLogin. The get-code button first fetches an image captcha. Its result returns
 * through onImageCode and opens a captcha dialog. Confirming the dialog sends the SMS request
 * through getPhoneCodeSend. That reply comes back via onNumberCode. The submit then reports
 * through onLogin. All three replies share the single lazily built m_listener, and each request
 * re-registers it with SDKAPIListener before calling its model. The agreement toggle must be
 * checked before any request is made.
 */
package com.brinofen.msdk.frame.login;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.SDKValidateType;
import com.brinofen.msdk.frame.SDKFrameCode;
import com.brinofen.msdk.frame.SDKFrameLogin;
import com.brinofen.msdk.frame.SDKShowToast;
import com.brinofen.msdk.frame.SDKWebActivity;
import com.brinofen.msdk.frame.plugin.CountDownView;
import com.brinofen.msdk.frame.plugin.SubLayout;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.ImageCodeModel;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.model.NumberCodeModel;
import com.brinofen.msdk.utils.StringUtils;

/**
 *  用户注册界面
 */
public class RegPhone extends SubLayout {

    /**
     * Duration handed to CountDownView.time each time an image captcha is requested; the same
     * constant is used for every request.
     */
    private final int mGetCodeCallTick = 60000;
    /**
     * Wraps the get-code button; created in setListener only when that button is found, and
     * cancelled before being dropped in onDestroy.
     */
    private CountDownView m_GetCodeCountDown;

    /**
     * Built once by bindIlistener and reused for image-code, SMS-code and login replies, so every
     * response of this screen arrives through the same instance.
     */
    private ISDKResult m_listener;

    private EditText m_editText_phone;

    private EditText m_editText_code;

    private ToggleButton m_toggleButton_agree;

    @Override
    public boolean onCreate() {
        // If setLayout yields no view, onCreate reports failure and no field or listener is set
        // up.
        View layout = setLayout(R.layout.ui_sdk_frame_reg_phone);
        if(null == layout){
            return false;
        }

        m_editText_phone = (EditText)layout.findViewById(R.id.editText_phone);
        m_editText_code = (EditText) layout.findViewById(R.id.editText_code);
        m_toggleButton_agree = (ToggleButton)layout.findViewById(R.id.toggleButton_agree);

        // Must follow the field lookups, since setListener attaches listeners directly to the
        // phone and code fields; initData then fills them.
        setListener();
        initData();
        return true;
    }

    private void setListener() {
        if(null != m_layout) {
            // 查看协议
            View view = m_layout.findViewById(R.id.imageView_readingProtocol);
            if(null != view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the agreement page built by SDK.getWebUrl, choosing
                        // "protocol_hide" or "protocol" by SDK.isHideLogo.
                        if (SDK.isHideLogo()) {
                            //隐藏游戏运营商LOGO off
                            SDKWebActivity.startUrl(m_activity, SDK.getWebUrl("Static", "protocol_hide", false));
                        } else {
                            //显示游戏运营商LOGO on
                            SDKWebActivity.startUrl(m_activity, SDK.getWebUrl("Static", "protocol", false));
                        }
                    }
                });
            }
        }

        ScreenUtil.offFocusHideSoftInputWindow(m_editText_phone);
        ScreenUtil.offFocusHideSoftInputWindow(m_editText_code);

        //增加按键监听
        m_editText_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning true consumes every editor action, so only Done submits and other IME
                // actions get no default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    regPhone();
                }
                return true;
            }
        });

        //获取图形验证码
        View getCodeView = m_layout.findViewById(R.id.button_get_code);
        // A tap starts the SMS flow, which begins with an image captcha rather than the SMS
        // itself.
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPhoneCode();
            }
        });
        if(null != getCodeView) {
            m_GetCodeCountDown = new CountDownView(getCodeView);
        }

        // 注册
        View button_reg = m_layout.findViewById(R.id.button_reg);
        button_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regPhone();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The countdown is cancelled before its reference is cleared, so a running cooldown is
        // stopped rather than left behind with the screen.
        m_editText_phone = null;
        m_editText_code = null;
        m_toggleButton_agree = null;
        if (null != m_GetCodeCountDown) {
            m_GetCodeCountDown.cancel();
        }
        m_GetCodeCountDown = null;
    }

    private void initData() {
        // Prefills the phone from SDK.getPhoneUtil(); the code field is always emptied, so the
        // screen never opens with an old code.
        String phoneNumber = SDK.getPhoneUtil().getPhoneNumber();
        TextViewUtil.setText(m_editText_phone, phoneNumber);
        TextViewUtil.setText(m_editText_code, null);
    }

    private void bindIlistener() {
        // The object is created only once, but SDKAPIListener.put runs on every call, so the same
        // instance is registered again before each model request.
        if (null == m_listener) {
            m_listener = new ISDKResult() {
                @Override
                public boolean onLogin(int iCode, String sMsg, SDKUser result) {
                    onRegPhoneResult(iCode, sMsg, result);
                    return true;
                }

                @Override
                public boolean onImageCode(String sActionName, int iCode, String sMsg, byte[] retImage) {
                    onImageCodeResult(iCode, sMsg, retImage, sActionName);
                    return true;
                }

                @Override
                public boolean onNumberCode(String sActionName, int iCode, String sMsg) {
                    // SMS-code replies are passed to SDKFrameCode.onResult before the toast; login
                    // replies in this class skip that call.
                    SDKFrameCode.onResult(iCode);
                    onNumberCodeResult(iCode, sMsg);
                    return true;
                }
            };
        }
        //绑定监听
        SDKAPIListener.put(m_listener);
    }

    /**
     * 获取手机验证码
     */
    private void getPhoneCode() {
        // Checks run in a fixed order: agreement, pending listener, then phone format. The
        // listening check comes before bindIlistener, so on the first tap m_listener is still
        // null.
        if (!m_toggleButton_agree.isChecked()) {
            SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_login_need_agree));
            return;
        }

        if (SDKAPIListener.listening(m_listener)) {
            return;
        }

        String phoneNum = m_editText_phone.getText().toString();
        // The phone number must be all digits and 8 to 11 characters long. "12345678" passes,
        // while "1234567" and "123456789012" fail. The same rule is repeated in getPhoneCodeSend
        // and regPhone.
        if (!StringUtils.isNumeric(phoneNum) || phoneNum.length() < 8 || phoneNum.length() > 11) {
            SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_bind_phone_error));
            return;
        }

        //冷却时长
        m_GetCodeCountDown.time(mGetCodeCallTick, m_activity.getString(R.string.second_cn), true);

        //获取图形验证码
        bindIlistener();
        // The reply arrives via onImageCode into onImageCodeResult, which opens the captcha dialog
        // on success.
        ImageCodeModel.getImageCode(SDKValidateType.LoginPhone.getTypes(), true);
    }

    /**
     * 获取手机验证码
     */
    private void getPhoneCodeSend(String imageCode) {
        // Reached from the captcha dialog. A blank entry ends the flow with no toast. The
        // agreement and phone checks are repeated because those fields can change while the dialog
        // is open.
        if (StringUtils.isBlank(imageCode)) {
            return;
        }

        if (!m_toggleButton_agree.isChecked()) {
            SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_login_need_agree));
            return;
        }

        if (SDKAPIListener.listening(m_listener)) {
            return;
        }

        String phoneNum = m_editText_phone.getText().toString();
        if (!StringUtils.isNumeric(phoneNum) || phoneNum.length() < 8 || phoneNum.length() > 11) {
            SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_bind_phone_error));
            return;
        }

        bindIlistener();
        // Sends the phone number together with the confirmed captcha text; the reply returns
        // through onNumberCode to onNumberCodeResult.
        NumberCodeModel.getNumberCode(SDKValidateType.LoginPhone.getTypes(), phoneNum, null, imageCode);
    }

    /**
     * 注册手机号码
     */
    public void regPhone() {
        if (!m_toggleButton_agree.isChecked()) {
            SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_login_need_agree));
            return;
        }

        if (SDKAPIListener.listening(m_listener)) {
            return;
        }

        String phoneNum = m_editText_phone.getText().toString();
        String code = m_editText_code.getText().toString();
        // The code must be at least 4 characters, all digits, with no upper limit: "1234" and
        // "123456" pass, while "123" and "12a4" fail. A bad phone number and a bad code show the
        // same combined message.
        if (!StringUtils.isNumeric(phoneNum) || phoneNum.length() < 8 || phoneNum.length() > 11 || code.length() < 4 || !StringUtils.isNumeric(code)) {
            SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_login_phone_validatecode_error));
            return;
        }

        bindIlistener();
        // The reply arrives via onLogin into onRegPhoneResult, which hands a successful SDKUser to
        // SDKFrameLogin.
        LoginModel.phoneLogin(phoneNum, code, true);
    }

    public void onImageCodeResult(int iCode, String sMsg, byte[] retImage, String sActionName) {
        if (iCode == 1) {
            SDKFrameCode.showImage(sActionName, retImage, new SDKFrameCode.OnConfirm() {
                @Override
                public void OnConfirm(String code) {
                    getPhoneCodeSend(code);
                }
            });
        } else {
            // With sMsg null and iCode -2, the toast reads "获取显示图形码失败！[code:-2]"; a null message
            // is replaced by an empty string.
            SDKShowToast.showToast(m_activity, String.format("获取显示图形码失败！%s[code:%d]", sMsg==null? "" : sMsg, iCode));
        }
    }

    public void onNumberCodeResult(int iCode, String sMsg) {
        String msg;
        // Every branch sets msg, so each SMS-code reply shows a toast. Param_Error appends the
        // server text, with null becoming empty. Unlisted codes show the system-error text
        // followed by the numeric code.
        switch (iCode) {
            case 1:
                msg = m_activity.getString(R.string.frame_bind_validatecode_send);
                break;
            case SDKCode.Send_Error:
                msg = m_activity.getString(R.string.frame_login_smsphone_error);
                break;
            case SDKCode.ValidateCodeError:
                msg = m_activity.getString(R.string.frame_bind_validatecode_error);
                break;
            case SDKCode.TOOMANY:
                msg = m_activity.getString(R.string.frame_bind_validatecode_toomany);
                break;
            case 0:
                msg = m_activity.getString(R.string.frame_bind_validatecode_fail);
                break;
            case SDKCode.Param_Error:
                msg = m_activity.getString(R.string.frame_bind_param_error);
                msg += StringUtils.nullToEmpty(sMsg);
                break;
            default:
                msg = m_activity.getString(R.string.frame_systemerror) + iCode;
                break;
        }

        SDKShowToast.showToast(m_activity, msg);
    }

    public void onRegPhoneResult(int iCode, String sMsg, SDKUser result) {
        // msg stays null for code 1 and for 0, PwdWrong and EmailNeedActive, so those show no
        // toast; the isNotBlank check below also drops an empty message.
        String msg = null;
        switch (iCode) {
            case 1:
                //正常登陆成功
                SDKFrameLogin.onLogin(result);
                break;
            case SDKCode.ValidateCodeError:
                // Server text wins over the resource string, which is used only when sMsg is null;
                // an empty, non-null sMsg therefore produces no toast.
                if(null != sMsg){
                    msg = sMsg;
                }else {
                    msg = m_activity.getString(R.string.frame_login_valicode_error);
                }
                break;
            case 0:
            case SDKCode.PwdWrong:
            case SDKCode.EmailNeedActive:
                break;
            case SDKCode.UserNameExsited:
                if(null != sMsg){
                    msg = sMsg;
                }else {
                    msg = m_activity.getString(R.string.frame_bind_username_exist);
                }
                break;
            case SDKCode.Param_Error:
                msg = m_activity.getString(R.string.frame_bind_param_error);
                msg += StringUtils.nullToEmpty(sMsg);
                break;
            default:
                msg = m_activity.getString(R.string.frame_systemerror) + iCode;
                break;
        }

        if (StringUtils.isNotBlank(msg)) {
            SDKShowToast.showToast(m_activity, msg);
        }
    }
}
