/*
 * Drives the phone-binding screen. It checks the typed phone number and code, then passes them to
 * UserModel.bindNewPhone. Separately, it runs a two-stage code request: an image code is fetched
 * first, and once the user confirms it in SDKFrameCode's dialog, an SMS code is requested with
 * NumberCodeModel. All three requests share one lazily built ISDKResult, registered with
 * SDKAPIListener before each request. Its callbacks route results to the on...Result methods,
 * which turn result codes into toasts or a relogin dialog. Each request path first checks
 * SDKAPIListener.listening on that listener and sends nothing while it reports true.
 */
package com.brinofen.msdk.frame.bind;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.SDKValidateType;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameCode;
import com.brinofen.msdk.frame.SDKReloginDialog;
import com.brinofen.msdk.frame.SDKShowToast;
import com.brinofen.msdk.frame.plugin.CountDownView;
import com.brinofen.msdk.frame.plugin.SubLayout;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.ImageCodeModel;
import com.brinofen.msdk.model.NumberCodeModel;
import com.brinofen.msdk.model.UserModel;
import com.brinofen.msdk.utils.StringUtils;

public class BindPhone extends SubLayout {

	private CountDownView m_GetCodeCountDown;
	/**
	 * Cooldown length in milliseconds: 60 * 1000 = 60000, passed to the countdown on every
	 * accepted code request.
	 */
	private final int mGetCodeCallTick = 60 * 1000;  //60s
	private EditText m_editText_phone;
	private EditText m_editText_code;
	private View m_button_to_name_bind;
	/**
	 * Single callback object shared by the binding, image-code and SMS-code requests; it stays
	 * null until bindIlistener first builds it.
	 */
	private ISDKResult m_listener;

	@Override
	public boolean onCreate() {
		// A null layout makes onCreate return false before any view lookup, so the fields stay
		// null and no listeners are attached.
		View layout = setLayout(R.layout.ui_sdk_frame_bind_phone);
		if (layout == null) {
			return false;
		}
		
		m_editText_phone = (EditText) layout.findViewById(R.id.editText_phone);
		m_editText_code = (EditText) layout.findViewById(R.id.editText_code);
		m_button_to_name_bind = layout.findViewById(R.id.button_to_name_bind);
		
		bindListener();//监听响应的事件
		initData();//初始化数据
		
		return true;
	}

	@Override
	public void onDestroy() {
		m_editText_phone = null;
		m_editText_code = null;
		m_button_to_name_bind = null;
		
		// Cancels a running countdown before the reference is dropped, so it no longer acts on the
		// code button after teardown.
		if(null != m_GetCodeCountDown){
			m_GetCodeCountDown.cancel();
		}
		m_GetCodeCountDown = null;
	}
	
	private void bindListener() {
		/****** 注册输入框点击外部自动隐藏软键盘的监听事件 ******/
		ScreenUtil.offFocusHideSoftInputWindow(m_editText_phone);
		ScreenUtil.offFocusHideSoftInputWindow(m_editText_code);

		//验证码点击输入完毕键盘去绑定
		m_editText_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's Done action submits, but every action is reported as handled
				// by returning true.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					bindPhone();
				}
				
				return true;
			}
		});

		// 绑定
		View button_login = m_layout.findViewById(R.id.button_login);
		button_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindPhone();
			}
		});

		// 获取验证码
		View button_getImage = m_layout.findViewById(R.id.button_getImage);
		button_getImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhoneCode();
			}
		});
		// The countdown is built around the code button, and getPhoneCode starts it with the
		// cooldown length.
		if (null != button_getImage) {
			m_GetCodeCountDown = new CountDownView(button_getImage);
		}

		// 转为用户名绑定
		m_button_to_name_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDKFrameBind.showInclude(SDKFrameBind.UI_Name);
			}
		});
	}
	
	private void initData() {
		// 页面init
		TextViewUtil.setText(m_editText_phone, null);
		TextViewUtil.setText(m_editText_code, null);

		// 仅在 is_adult 为负时显示用户名绑定入口
		SDKUser user = SDK.getCurrUser();
		// With no current user, or with an is_adult of zero or more, the entry is hidden;
		// INVISIBLE keeps its space in the layout.
		boolean needNameBind = (null != user && user.getIs_adult() < 0);
		m_button_to_name_bind.setVisibility(needNameBind ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 手机绑定：已有手机时直接按绑定成功处理，否则提交到服务器绑定
	 */
	private void bindPhone() {
		/**
		 * 1、提交手机/验证码到服务器绑定
		 */
		if (SDKAPIListener.listening(m_listener)) {
			return;
		}
		// 手机
		String phoneNum = m_editText_phone.getText().toString();
		// Blank or non-digit input is rejected here; unlike the code request, no length range is
		// checked.
		if(StringUtils.isBlank(phoneNum) || !StringUtils.isNumeric(phoneNum)) {
			String alert = m_activity.getString(R.string.frame_bind_phone_error);
			SDKShowToast.showToast(m_activity, alert);
			return;
		}
		// 验证码
		String code = m_editText_code.getText().toString();
		if(StringUtils.isBlank(code)) {
			String alert = m_activity.getString(R.string.frame_bind_validatecode_error);
			SDKShowToast.showToast(m_activity, alert);
			return;
		}
		
		// 有手机退出
		SDKUser user = SDK.getCurrUser();
		// A positive is_phone is treated as already bound: result code 1 goes straight to
		// onBindPhoneResult, which reports success without contacting the server.
		if (null != user && user.getIs_phone() > 0) {
			onBindPhoneResult(1, null, false);
			return;
		}
		
		// The listener is registered before the request so that the onBindPhone callback reaches
		// onBindPhoneResult.
		bindIlistener();
		UserModel.bindNewPhone(phoneNum, code);
	}

	private void getPhoneCode() {
		if (SDKAPIListener.listening(m_listener)) {
			return;
		}
		
		SDKUser user = SDK.getCurrUser();
		// A user whose is_phone is zero or more gets the username-bind message and no code is
		// requested; only a negative value, or no current user, goes on.
		if (null != user && user.getIs_phone() >= 0) {
			String alert = m_activity.getString(R.string.frame_bind_username_bind);
			SDKShowToast.showToast(m_activity, alert);
			return;
		}
		String phoneNum = m_editText_phone.getText().toString();
		// Accepts 8 to 11 digits: "12345678" passes, while a 7-digit or 12-digit number shows the
		// phone-format error.
		if(!StringUtils.isNumeric(phoneNum) || phoneNum.length() < 8|| phoneNum.length() > 11) {
			String alert = m_activity.getString(R.string.frame_bind_phone_error);
			SDKShowToast.showToast(m_activity, alert);
			return;
		}
		// 限制发送数量(60s)
		m_GetCodeCountDown.time(mGetCodeCallTick, m_activity.getString(R.string.second_cn), true);
		
		bindIlistener();
		// This is only the first stage; the SMS code is requested from getPhoneCodeSend after the
		// image code is confirmed.
		ImageCodeModel.getImageCode(SDKValidateType.PhoneBind.getTypes());
	}
	
	private void getPhoneCodeSend(String code) {
		// Runs from the image-code dialog's confirm callback. A blank image code sends nothing,
		// and the phone field is checked again because it may have changed since the image code
		// was requested.
		if (StringUtils.isBlank(code)) {
			return;
		}
		if (SDKAPIListener.listening(m_listener)) {
			return;
		}
		
		String phoneNum = m_editText_phone.getText().toString();
		if(!StringUtils.isNumeric(phoneNum) || phoneNum.length() < 8|| phoneNum.length() > 11) {
			String alert = m_activity.getString(R.string.frame_bind_phone_error);
			SDKShowToast.showToast(m_activity, alert);
			return;
		}
		
		bindIlistener();
		// The typed image code travels with the phone number; the third argument is passed as
		// null.
		NumberCodeModel.getNumberCode(SDKValidateType.PhoneBind.getTypes(), phoneNum, null, code);
	}

	private void bindIlistener() {
		// The listener is built once and reused, while put runs on every call, including when the
		// listener already exists.
		if (null == m_listener) {
			m_listener = new ISDKResult() {
				
				@Override
				public boolean onBindPhone(int resultCode, String resultMsg, boolean isNewUser) {
					onBindPhoneResult(resultCode, resultMsg, isNewUser);
					return true;
				}

				@Override
				public boolean onImageCode(String type, int resultCode, String resultMsg, byte[] retImage) {
					onImageCodeResult(type, resultCode, resultMsg, retImage);
					return true;
				}

				@Override
				public boolean onNumberCode(String type, int resultCode, String resultMsg) {
					// SDKFrameCode.onResult receives the result code before this screen picks its
					// own toast.
					SDKFrameCode.onResult(resultCode);
					onNumberCodeResult(type, resultCode, resultMsg);
					return true;
				}
			};
		}
		SDKAPIListener.put(m_listener);
	}
	
	/****** 处理回调 ******/

	private void onBindPhoneResult(int resultCode, String resultMsg, boolean isNewUser) {
		String alert = null;
		
		// NeedLogin is checked before the switch and opens the relogin dialog without a toast.
		if (resultCode == SDKCode.NeedLogin) {
			SDKReloginDialog.openDialog(m_activity);
			return;
		}

		switch (resultCode) {
		case 1:
			//绑定成功
			SDKFrameBind.bindSuccess(true, false);
			break;
		case SDKCode.Param_Error:
			alert = m_activity.getString(R.string.frame_bind_param_error);
			// The server message is appended, or nothing when it is null.
			alert += StringUtils.nullToEmpty(resultMsg);
			break;
		case SDKCode.PhoneExsited:
			//已经被绑定
			alert = m_activity.getString(R.string.frame_bind_have_done);	
			break;
		case SDKCode.ValidateCodeError:
			alert = m_activity.getString(R.string.frame_valicode_error);
			break;
		case 0:
		case 103:
			alert = m_activity.getString(R.string.frame_bind_fail);	
			break;
		case SDKCode.EmailNeedActive:
			alert = m_activity.getString(R.string.frame_bind_email_unactivation);
			break;
		default:
			// Unlisted codes show the system-error text with the number appended; code 7, for
			// example, gives that text followed by "7".
			alert = m_activity.getString(R.string.frame_systemerror) + resultCode;
			break;
		}
			
		if (StringUtils.isNotBlank(alert)) {
			SDKShowToast.showToast(m_activity, alert);
		}
	}

	private void onImageCodeResult(String type, int resultCode, String resultMsg, byte[] retImage) {
		// Only 1 counts as success. The image bytes go to the dialog, whose confirm callback
		// starts the SMS stage.
		if (1 == resultCode) {
			// 回调显示图片
			SDKFrameCode.showImage(type, retImage, new SDKFrameCode.OnConfirm() {
				@Override
				public void OnConfirm(String code) {
					getPhoneCodeSend(code);
				}
			});
		} else {
			// The failure toast carries the server message (empty when null) and the code, ending
			// for example in "[code:5]".
			String msg = String.format("获取显示图形码失败！%s[code:%d]", resultMsg == null?"":resultMsg, resultCode);
			SDKShowToast.showToast(m_activity, msg);
		}
	}

	private void onNumberCodeResult(String type, int resultCode, String resultMsg) {
		String alert = null;

		switch (resultCode) {
		case 1://发送验证码
			alert = m_activity.getString(R.string.frame_bind_validatecode_send);
			break;
		case SDKCode.Param_Error:		
			alert = m_activity.getString(R.string.frame_bind_param_error);
			alert += StringUtils.nullToEmpty(resultMsg);												
			break;
		case SDKCode.ValidateCodeError:				
			alert = m_activity.getString(R.string.frame_bind_validatecode_error);		
			break;
		case SDKCode.Send_Error:			
			alert = m_activity.getString(R.string.frame_bind_sms_error);
			break;
		case SDKCode.TOOMANY:				
			alert = m_activity.getString(R.string.frame_bind_validatecode_toomany);
			break;
		case 0:
			alert = m_activity.getString(R.string.frame_bind_validatecode_fail);
			break;
		default:					
			alert = m_activity.getString(R.string.frame_systemerror) + resultCode;
			break;
		}

		// Every branch, including success code 1, sets alert, so the toast is shown without a
		// blank check.
		SDKShowToast.showToast(m_activity, alert);
	}
}
