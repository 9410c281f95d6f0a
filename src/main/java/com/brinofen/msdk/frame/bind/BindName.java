/*
 * Real-name binding page. onCreate inflates it, wires the done key, the bind button and the code
 * image, then asks for a first image code. One listener answers both the image-code call and the
 * id-card call. While that listener is registered with SDKAPIListener, further requests are
 * dropped, so only one call runs at a time. Each result becomes a toast, the relogin dialog or
 * SDKFrameBind.bindSuccess.
 */
package com.brinofen.msdk.frame.bind;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKValidateType;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKReloginDialog;
import com.brinofen.msdk.frame.SDKShowToast;
import com.brinofen.msdk.frame.plugin.SubLayout;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.model.ImageCodeModel;
import com.brinofen.msdk.model.UserModel;
import com.brinofen.msdk.utils.StringUtils;

/**
 * Real-name binding sub-page: name, id-card number and an image code shown on the page (tap the
 * image for a new one).
 */
public class BindName extends SubLayout {

	private EditText m_editText_name;
	private EditText m_editText_idcard;
	private EditText m_editText_code;
	private ImageView m_imageView_code;
	/**
	 * Created once in bindIlistener and put again before each request; whether it is registered is
	 * the lock that both request methods check.
	 */
	private ISDKResult m_listener;

	@Override
	public boolean onCreate() {
		View layout = setLayout(R.layout.ui_sdk_frame_bind_name);
		if (layout == null) {
			return false;
		}

		m_editText_name = (EditText) layout.findViewById(R.id.editText_name);
		m_editText_idcard = (EditText) layout.findViewById(R.id.editText_idcard);
		m_editText_code = (EditText) layout.findViewById(R.id.editText_code);
		m_imageView_code = (ImageView) layout.findViewById(R.id.imageView_code);

		bindListener();
		getImageCode();

		return true;
	}

	@Override
	public void onDestroy() {
		// Cleared so an image that arrives after the page is gone is not set on a removed view.
		m_editText_name = null;
		m_editText_idcard = null;
		m_editText_code = null;
		m_imageView_code = null;
	}

	private void bindListener() {
		ScreenUtil.offFocusHideSoftInputWindow(m_editText_name);
		ScreenUtil.offFocusHideSoftInputWindow(m_editText_idcard);
		ScreenUtil.offFocusHideSoftInputWindow(m_editText_code);

		//验证码点击输入完毕键盘去绑定
		m_editText_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					bindName();
				}

				// Returns true for every action, so editor actions other than done are consumed
				// and do nothing.
				return true;
			}
		});

		// 认证
		View button_bind = m_layout.findViewById(R.id.button_bind);
		button_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindName();
			}
		});

		// 换一张验证码
		m_imageView_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getImageCode();
			}
		});
	}

	private void getImageCode() {
		// The image and bind requests share m_listener, so a tap on the image while a bind is
		// pending also does nothing.
		if (SDKAPIListener.listening(m_listener)) {
			return;
		}

		bindIlistener();
		ImageCodeModel.getImageCode(SDKValidateType.IdCardBind.getTypes());
	}

	/**
	 * The fields are sent as typed; UserModel answers -3 for missing ones.
	 */
	private void bindName() {
		if (SDKAPIListener.listening(m_listener)) {
			return;
		}

		String name = m_editText_name.getText().toString();
		String idCard = m_editText_idcard.getText().toString();
		String code = m_editText_code.getText().toString();

		bindIlistener();
		UserModel.bindIdCard(name, idCard, code);
	}

	private void bindIlistener() {
		if (null == m_listener) {
			m_listener = new ISDKResult() {

				@Override
				public boolean onBindIdCard(int resultCode, String resultMsg) {
					onBindIdCardResult(resultCode, resultMsg);
					return true;
				}

				@Override
				public boolean onImageCode(String type, int resultCode, String resultMsg, byte[] retImage) {
					onImageCodeResult(resultCode, resultMsg, retImage);
					return true;
				}
			};
		}
		// Put before each call so the answer reaches this page's handlers.
		SDKAPIListener.put(m_listener);
	}

	/****** 处理回调 ******/

	private void onBindIdCardResult(int resultCode, String resultMsg) {
		String alert = null;

		// 102 only opens the relogin dialog.
		if (resultCode == SDKCode.NeedLogin) {
			SDKReloginDialog.openDialog(m_activity);
			return;
		}

		switch (resultCode) {
		case 1:
			//认证成功
			SDKFrameBind.bindSuccess(false, true);
			break;
		case SDKCode.Param_Error:
			alert = m_activity.getString(R.string.frame_bind_param_error);
			// nullToEmpty keeps a null message from adding the text "null" to the alert.
			alert += StringUtils.nullToEmpty(resultMsg);
			break;
		case SDKCode.ValidateCodeError:
			alert = m_activity.getString(R.string.frame_valicode_error);
			break;
		// Both id-card codes show the same message.
		case SDKCode.IdCard_Invalid:
		case SDKCode.IdCard_NotCorrect:
			alert = m_activity.getString(R.string.frame_bind_name_idcard_error);
			break;
		case SDKCode.Exsit:
			alert = m_activity.getString(R.string.frame_bind_name_done);
			break;
		default:
			// Any other code shows the system error text with the number appended.
			alert = m_activity.getString(R.string.frame_systemerror) + resultCode;
			break;
		}

		// alert stays null only on success, so a successful bind shows no toast.
		if (StringUtils.isNotBlank(alert)) {
			SDKShowToast.showToast(m_activity, alert);
		}
	}

	private void onImageCodeResult(int resultCode, String resultMsg, byte[] retImage) {
		if (1 == resultCode) {
			// The page may be gone by the time the image arrives.
			if (null != m_imageView_code) {
				m_imageView_code.setImageBitmap(ScreenUtil.getPicFromBytes(retImage, null));
			}
		} else {
			// The format string takes the message and then the code; a null message becomes empty.
			String alert = m_activity.getString(R.string.frame_bind_name_image_error, StringUtils.nullToEmpty(resultMsg), resultCode);
			SDKShowToast.showToast(m_activity, alert);
		}
	}
}
