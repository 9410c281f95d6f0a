/*
 * A singleton entry frame that offers the login choices. These are: back to fast login when cached
 * users exist, anonymous login, phone login, account login, and WeChat or QQ when their APIs are
 * registered. onCreate inflates one of two sub-layouts into the include group, depending on
 * whether either third-party API is registered, then binds every click handler. The anonymous,
 * WeChat and QQ buttons register one reusable ISDKResult with SDKAPIListener before starting a
 * request. Its callback feeds onLoginResult, which on state 1 hides this frame and routes through
 * SDKFrameLogin.onLogin, and otherwise shows a toast.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKPlatType;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.qqapi.QQEntry;
import com.brinofen.msdk.utils.StringUtils;
import com.brinofen.msdk.wxapi.WXEntry;

public class SDKFramePreLogin extends SDKFrameBasic {
	private static SDKFramePreLogin m_instance = null;
	public static SDKFramePreLogin getInstance() { return m_instance; }

	public static void instantiate(final Activity activity) {
		// 必须先使用
		if (m_instance == null) { m_instance = new SDKFramePreLogin(); }
		m_instance.initialize(activity);
	}

	public static void uninstantiate() {
		if (m_instance != null) { m_instance.setHide(); }
		m_instance = null;
	}

	public static void show() {
		if (m_instance != null) { m_instance.setShow(); }
	}

	public static void hide() {
		if (m_instance != null) { m_instance.setHide(); }
	}

	@Override
	protected boolean onCreate() {
		View _view = setLayout(R.layout.ui_sdk_frame_pre_login);
		if (_view == null) {
			return false;
		}
		//设置logo
		ImageView logoImage = (ImageView) _view.findViewById(R.id.imageView_logo);
		SDKPlatType.setImageLogo(logoImage, 1);

		m_includeGroup = (ViewGroup) m_layout.findViewById(R.id.include_group);
		if (m_includeGroup != null) {
			View _subView = null;
			// The _st layout is used when at least one of WeChat or QQ is registered, and the _si
			// layout when neither is. The buttons that bindListener looks up must therefore exist
			// in whichever layout is inflated.
			if (WXEntry.isRegisterApi() || QQEntry.isRegisterApi()) {//有需要第三方登录的
				_subView = ScreenUtil.inflate(m_activity, R.layout.ui_sdk_frame_pre_login_st, null, false);
			} else {
				_subView = ScreenUtil.inflate(m_activity, R.layout.ui_sdk_frame_pre_login_si, null, false);
			}
			if (_subView != null) {
				m_includeGroup.addView(_subView);
			}
		}
		bindListener();
		return true;
	}

	@Override
	protected void onShow() {

	}

	@Override
	protected void onHide() {
		m_includeGroup = null;
	}

	private ISDKResult m_listener; // 监听回调
	private ViewGroup m_includeGroup = null;

	private void bindListener() {
		View backoff = m_layout.findViewById(R.id.imageView_backOff);
		// The back button is shown only when at least one user is cached; with a count of 0 it is
		// GONE, and there is nothing to go back to.
		backoff.setVisibility(SDK.getUserCacheCount() > 0 ? View.VISIBLE : View.GONE);
		backoff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				SDKFrameFastLogin.show();
			}
		});
		View alogin = m_layout.findViewById(R.id.imageView_alogin);
		// Anonymous login is offered only while no anonymous user exists yet.
		alogin.setVisibility(SDK.hasAnonymityUser() ? View.GONE : View.VISIBLE);
		alogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// While SDKAPIListener still reports m_listener, which bindIlistener put there,
				// further taps are ignored, so repeated taps start only one request.
				if (!SDKAPIListener.listening(m_listener)) {
					bindIlistener();
					LoginModel.anonymityLogin(); // 直接请求匿名登录
				}
			}
		});
		View plogin = m_layout.findViewById(R.id.imageView_plogin);
		plogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				SDKFrameLogin.show(); // 手机号登录
				// This is called after show because _showInclude does nothing while the login
				// frame's sub-layout list or include group is null, as it is after onHide.
				SDKFrameLogin.showInclude(SDKFrameLogin.UI_PhoneLogin);
			}
		});
		ImageView ulogin = (ImageView) m_layout.findViewById(R.id.imageView_ulogin);
		ulogin.setImageResource(SDKPlatType.getUserLoginImage());
		ulogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				SDKFrameLogin.show();
			}
		});
		View imageButton_weixin = m_layout.findViewById(R.id.imageView_weixin);
		if (imageButton_weixin != null) {
			imageButton_weixin.setVisibility(WXEntry.isRegisterApi() ? View.VISIBLE : View.GONE);
			imageButton_weixin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!SDKAPIListener.listening(m_listener)) {
						bindIlistener();
						// When WXEntry.login returns false, the listener is removed at once so the
						// guard lets the next tap try again.
						if (!WXEntry.login()) { SDKAPIListener.del(m_listener); }
					}
				}
			});
		}
		View imageButton_qq = m_layout.findViewById(R.id.imageView_qq);
		if (imageButton_qq != null) {
			imageButton_qq.setVisibility(QQEntry.isRegisterApi() ? View.VISIBLE : View.GONE);
			imageButton_qq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!SDKAPIListener.listening(m_listener)) {
						bindIlistener();
						// Same rollback as WeChat: a QQ login that fails to start removes the
						// listener.
						if (!QQEntry.login()) { SDKAPIListener.del(m_listener); }
					}
				}
			});
		}
	}

	private void bindIlistener() {
		// The listener object is created only once and reused; each request puts it into
		// SDKAPIListener again.
		if (m_listener == null) {
			m_listener = new ISDKResult() {
				@Override
				public boolean onLogin(int state, String data, SDKUser user) { // 登录回调
					onLoginResult(state, data, user);
					return true;
				}

				@Override
				public boolean onImageCode(String act, int state, String data, byte[] img) { return true; }
			};
		}
		SDKAPIListener.put(m_listener);
	}

	/**
	 * Only state 1 moves on, by hiding this frame and routing the user. Every other state picks a
	 * message for the toast.
	 */
	public void onLoginResult(int state, String data, SDKUser user) {//登录返回结果
		String message = null;
		switch (state) {
			case 0:
			case SDKCode.PwdWrong: // 103:登录失败！
				message = m_activity.getString(R.string.frame_bind_login_fail);
				break;
			case 1:
				hide();
				SDKFrameLogin.onLogin(user);
				break;
			case SDKCode.Param_Error: // 参数错误
				message = m_activity.getString(R.string.frame_bind_param_error);
				break;
			case SDKCode.EmailNeedActive: // 505:email 未激活
				message = m_activity.getString(R.string.frame_bind_email_unactivation);
				break;
			case SDKCode.Cancel: // 用户取消
				message = m_activity.getString(R.string.frame_login_user_cancel);
				break;
			case SDKCode.QQLoginEexception: // 903:QQ授权失败
				// A non-blank text from the failed QQ authorization is shown in place of the
				// generic QQ failure text.
				if (StringUtils.isNotBlanks(data)) { message = data; }
				else { message = m_activity.getString(R.string.frame_login_qq_fail); }
				break;
			case SDKCode.WeixinLoginEexception: // 902:微信授权失败
				if (StringUtils.isNotBlanks(data)) { message = data; }
				else { message = m_activity.getString(R.string.frame_login_weixin_fail); }
				break;
			case SDKCode.UserNameExsited:
				message = m_activity.getString(R.string.frame_bind_username_exist);
				break;
			case SDKCode.ValidateCodeError:
				message = "登录失败！验证码错误！";
				break;
			default:
				// An unmapped state puts its number after the system-error text, so state 777
				// yields that text followed by "777".
				message = m_activity.getString(R.string.frame_systemerror) + state;
				break;
		}
		if (StringUtils.isNotBlank(message)) {
			// 消息本身即为返回内容时不再重复追加
			SDKShowToast.showToast(m_activity, message.equals(data) ? message : message + StringUtils.nullToEmpty(data));
		}
	}
}
