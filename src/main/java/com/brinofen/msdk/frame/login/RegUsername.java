/*
 * Runs a username-and-password form whose submit validates the input and calls
 * LoginModel.pwdLogin. Its replies return through a single lazily built ISDKResult. That listener
 * is re-registered with SDKAPIListener before each request. A successful login is handed to
 * SDKFrameLogin. If the server asks for an image captcha, the entered text is sent with
 * LoginModel.recoveryLogin through the same listener. A toggle switches the password field between
 * masked and plain text.
 */
package com.brinofen.msdk.frame.login;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.SDKFrameCode;
import com.brinofen.msdk.frame.SDKFrameLogin;
import com.brinofen.msdk.frame.SDKShowToast;
import com.brinofen.msdk.frame.SDKWebActivity;
import com.brinofen.msdk.frame.plugin.SubLayout;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.utils.StringUtils;

/**
 *  用户注册界面
 */
public class RegUsername extends SubLayout {

    private ISDKResult m_listener;
    /**
     * m_button_ShowPwd switches password visibility; m_button_agree must be checked before
     * regUsername sends anything.
     */
    private ToggleButton m_button_ShowPwd, m_button_agree;//开关按钮
    private EditText m_editText_uname, m_editText_pwd;

    @Override
    public boolean onCreate() {
        View layout = setLayout(R.layout.ui_sdk_frame_reg_uname);
        // A missing layout makes onCreate fail before any field lookup or listener setup.
        if (null == layout) {
            return false;
        }

        m_editText_uname = (EditText) layout.findViewById(R.id.editText_uname);
        m_editText_pwd = (EditText) layout.findViewById(R.id.editText_pwd);
        m_button_agree = (ToggleButton) layout.findViewById(R.id.toggleButton_agree);
        m_button_ShowPwd = (ToggleButton) layout.findViewById(R.id.toggleButton_pwd);

        bindListener();
        initData();
        return true;
    }

    @Override
    public void onDestroy() {
        m_editText_uname = null;
        m_editText_pwd = null;
        m_button_ShowPwd = null;
        m_button_agree = null;
    }

    private void bindListener() {
        // Without a layout nothing is bound, not even the register button.
        if(m_layout == null){
            return;
        }

        // Only the password field gets focus-loss keyboard hiding and Done handling; the username
        // field has neither.
        ScreenUtil.offFocusHideSoftInputWindow(m_editText_pwd);
        //增加按键监听
        m_editText_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning true consumes every editor action; only Done triggers a submit.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    regUsername();
                }
                return true;
            }
        });

        View view = m_layout.findViewById(R.id.imageView_readingProtocol);
        if(null != view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the agreement page with SDK.getUrl, using "protocol_hide" when
                    // SDK.isHideLogo is true.
                    if (SDK.isHideLogo()) {
                        //隐藏游戏运营商LOGO off
                        SDKWebActivity.startUrl(m_activity, SDK.getUrl("Static", "protocol_hide"));
                    } else {
                        //显示游戏运营商LOGO on
                        SDKWebActivity.startUrl(m_activity, SDK.getUrl("Static", "protocol"));
                    }
                }
            });
        }

        //开关用于显示密码
        m_button_ShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                // Only the password variation bit changes and the other flags are kept. For
                // TYPE_CLASS_TEXT (0x01) plus TYPE_TEXT_VARIATION_PASSWORD (0x80), the type is
                // 0x81. Checking clears it to 0x01 for plain text, and unchecking restores 0x81.
                int curInputType = m_editText_pwd.getInputType();
                if (isCheck) {//checked - Show Password  
                    curInputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else {//not check - Hide Password  
                    curInputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                m_editText_pwd.setInputType(curInputType);
            }
        });

        View button_reg = m_layout.findViewById(R.id.button_reg);
        button_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regUsername();
            }
        });
    }

    private void initData() {
        // bindListener has already attached the toggle listener, so if the toggle had been
        // checked, setChecked(false) below runs it and masks the password.
        TextViewUtil.setText(m_editText_uname, null);
        TextViewUtil.setText(m_editText_pwd, null);
        //开关用于显示密码，默认不显示
        m_button_ShowPwd.setChecked(false);
    }

    private void bindIlistener() {
        // Created once and re-registered on every call; login replies go to SDKFrameCode.onResult
        // before onRegResult.
        if(null == m_listener){
            m_listener = new ISDKResult() {
                @Override
                public boolean onLogin(int iCode, String sMsg, SDKUser result) {
                    SDKFrameCode.onResult(iCode);
                    onRegResult(iCode, sMsg, result);
                    return true;
                }

                @Override
                public boolean onImageCode(String imageType, int iCode, String sMsg, byte[] retImage) {
                    onImageCodeResult(imageType, iCode, sMsg, retImage);
                    return true;
                }
            };
        }
        //绑定监听
        SDKAPIListener.put(m_listener);
    }
    /**
     * 注册用户名密码
     */
    private void regUsername() {
        if (!m_button_agree.isChecked()) {
            SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_login_need_agree));
            return;
        }

        // 已有请求在等待结果时不重复提交
        if (SDKAPIListener.listening(m_listener)) {
            return;
        }

        String username = m_editText_uname.getText().toString();
        String password = m_editText_pwd.getText().toString();
        // Format rules belong to StringUtils.isUsername and isPassword; either failing shows one
        // shared format message.
        if (!StringUtils.isUsername(username) || !StringUtils.isPassword(password)) {
            SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_login_user_formaterror));
            return;
        }

        // Registers the listener before the request so the pwdLogin reply reaches onRegResult.
        bindIlistener();
        //传递参数
        LoginModel.pwdLogin(username, password, true);
    }

    public void onImageCodeResult(String imageType, int iCode, String sMsg, byte[] retImage) {
        // On success the captcha dialog opens. On failure the reply goes to onRegResult with a
        // null user, so it reuses the same messages.
        if (iCode == 1) {
            SDKFrameCode.showImage(imageType, retImage, new SDKFrameCode.OnConfirm() {
                @Override
                public void OnConfirm(String code) {
                    // Re-registers the listener before recoveryLogin so the retried login's reply
                    // is received.
                    bindIlistener();
                    LoginModel.recoveryLogin(code);
                }
            });
        } else {
            onRegResult(iCode, sMsg, null);
        }
    }

    public void onRegResult(int iCode, String sMsg, SDKUser result) {
        String msg = null;
        // Only 1 completes the login. 0 and PwdWrong share the login-failure text,
        // ValidateCodeError shows nothing, and Param_Error appends server text with null treated
        // as empty. Any other code shows the system-error text plus the number.
        switch (iCode) {
            case 1:
                //正常登陆成功
                SDKFrameLogin.onLogin(result);
                break;
            case 0:
            case SDKCode.PwdWrong:
                msg = m_activity.getString(R.string.frame_bind_login_fail);
                break;
            case SDKCode.ValidateCodeError:
                break;
            case SDKCode.UserNameExsited: /*username exist*/
                msg = m_activity.getString(R.string.frame_bind_username_exist);
                break;
            case SDKCode.EmailNeedActive:/*without activation*/
                msg = m_activity.getString(R.string.frame_bind_email_unactivation);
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
