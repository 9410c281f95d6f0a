/*
 * Drives the account login screen. It fills the name and password fields from the current user, or
 * else from the first saved non-anonymous user. The saved users are offered in a drop-down, where
 * entries can be picked or deleted, and the fields are submitted to LoginModel.pwdLogin. A lazily
 * built ISDKResult is registered with SDKAPIListener before each request. Its onLogin callback
 * feeds onLoginResult, which passes success to SDKFrameLogin and shows a toast otherwise. An
 * image-code reply opens the code dialog, whose confirm calls LoginModel.recoveryLogin.
 * setCurrUser and initData keep m_currUser, the field contents and m_userSelectable in step.
 */
package com.brinofen.msdk.frame.login;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.brinofen.msdk.frame.dropDown.DropDownUserHandler;
import com.brinofen.msdk.frame.dropDown.DropDownUserHandler.SelectableUser;
import com.brinofen.msdk.frame.plugin.DropDown;
import com.brinofen.msdk.frame.plugin.DropDown.OnDismiss;
import com.brinofen.msdk.frame.plugin.DropDown.OnSelected;
import com.brinofen.msdk.frame.plugin.DropDown.OnUpdateView;
import com.brinofen.msdk.frame.plugin.SubLayout;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoginAccount extends SubLayout {
	
	/**
	 * Drop-down height cap in dp, multiplied by the screen density when the list opens.
	 */
	private final int userDropDownMaxHeight = 100;//DP
	private SDKUser m_currUser;
	private DropDown<SelectableUser> m_userDropDown = null;
	private DropDownUserHandler m_userDropDownHandler;
	/**
	 * Backing list of the drop-down adapter; initData refills it and onDestroy clears it.
	 */
	private final List<SelectableUser> m_userSelectable = new ArrayList<DropDownUserHandler.SelectableUser>();
	
	private EditText m_editText_username;
	private EditText m_editText_pwd;
	private View m_viewUserDropDown;
	private ISDKResult m_listener;
	
	@Override
	public boolean onCreate() {
		View layout = setLayout(R.layout.ui_sdk_frame_login);
		if (layout == null) {
			return false;
		}
		
		m_editText_username = (EditText) layout.findViewById(R.id.editText_username);
		m_editText_pwd = (EditText) layout.findViewById(R.id.editText_pwd);
		m_viewUserDropDown = layout.findViewById(R.id.user_drop_down);
		
	    // The drop-down and its callbacks are built only when none exists; onDestroy sets it to
	    // null, so each create after a destroy builds a new one.
	    if (null == m_userDropDown) {
	    	m_userDropDown = new DropDown<SelectableUser>(m_activity);
			//下拉选择用户
			m_userDropDown.setOnSelected(new OnSelected() {
				@Override
				public void onSelected(View v, int position, Object model) {
					// A picked entry is looked up again by its ukey through SDK.getUser, so the
					// fields are filled from the stored user rather than from the list item.
					if(null != model && model instanceof SelectableUser) {
						setCurrUser(SDK.getUser(((SelectableUser)model).ukey));
					}
				}
			});
			//下拉收起右侧按钮回缩
			m_userDropDown.setOnDismiss(new OnDismiss() {
				@Override
				public void onDismiss() {
					// Dismissing the list turns the arrow back by calling rotateMoreUser with
					// isRecover true.
					rotateMoreUser(true);
				}
			});
			//下拉选项更新显示内容
			m_userDropDown.setOnUpdateView(new OnUpdateView() {
				@Override
				public void onUpdateView(final ArrayAdapter adapter, View v, final Object model, final int index) {
					if(null != v && null != model && model instanceof SelectableUser) {
						final SelectableUser user = (SelectableUser)model;
						
						TextView userName = (TextView) v.findViewById(R.id.user_name);
						if(null != userName) {
							userName.setText(user.name);
						}
						
						ImageView delUser = (ImageView) v.findViewById(R.id.delete_user);
						if(null != delUser) {
							delUser.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The entry is read from the adapter at the bound index at
									// click time, and its key and name go to onDeleteUser before
									// the item is removed from the adapter.
									SelectableUser userModel = (SelectableUser) adapter.getItem(index);
									onDeleteUser(userModel.ukey, userModel.name);
									adapter.remove(model);
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				}
			});
	    }
		
		bindListener();//监听响应的事件
		initData();//初始化数据
		
		return true;
	}

	@Override
	public void onDestroy() {
		m_currUser = null;
		m_editText_username = null;
		m_editText_pwd = null;
		m_viewUserDropDown = null;
		m_userDropDown = null;
		if (null != m_userDropDownHandler) {
			m_userDropDownHandler.cancel();
		}
		m_userDropDownHandler = null;
		m_userSelectable.clear();
	}
	
	private void bindListener() {
		
		/****** 注册输入框点击外部自动隐藏软键盘的监听事件 ******/
		ScreenUtil.offFocusHideSoftInputWindow(m_editText_pwd);
		
		//密码点击输入完毕键盘去登陆
		m_editText_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					userLogin();
				}
				return true;
			}
		});
		
		// 显示密码
		ToggleButton btn_showPwd = (ToggleButton) m_layout.findViewById(R.id.toggleButton_pwd);
		btn_showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int nInputType = m_editText_pwd.getInputType();
				if(isChecked) {
					// Checked clears the password variation of the input type and unchecked sets it.
					// All other input-type bits are kept.
					nInputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}else {
					nInputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				} 
				m_editText_pwd.setInputType(nInputType);
			}
		});

		// 找回密码
		View textView_findPwd = m_layout.findViewById(R.id.button_findPwd);
		textView_findPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String findPwdUrl = SDK.getWebUrl("Static", "find_Pwd", false);
				SDKWebActivity.startUrl(m_activity, findPwdUrl);
			}
		});

		// 注册用户
		View btn_reg = m_layout.findViewById(R.id.imageButton_reg);
		btn_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDKFrameLogin.showInclude(SDKFrameLogin.UI_UnameReg);
			}
		});

		// 登陆
		View button_login = m_layout.findViewById(R.id.button_login);
		button_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userLogin();
			}
		});
		
		// 下拉选择用户列表事件
		m_viewUserDropDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		           ViewParent vp = m_viewUserDropDown.getParent();
		            // The list opens only when the toggle view has a View parent, the list isn't
		            // already showing and at least one saved user exists.
		            if (null == vp || !(vp instanceof View) || m_userDropDown.isShowing() || m_userSelectable.size() <= 0) {
		                return;
		            }
		            
					// The list takes the parent's width and is anchored under the parent, not
					// under the toggle view.
					m_userDropDown.setWidth(((View) vp).getWidth());
					// At a density of 2.0, for example, the 100 dp cap becomes 200 pixels.
					m_userDropDown.setMaxHeight((int)(userDropDownMaxHeight * ScreenUtil.getDensity()));
		            m_userDropDown.showAsDropDown((View) vp, 0, 0);
		            rotateMoreUser(false);
			}
		});
	}
	
	private void initData() {
		// 页面init
		setCurrUser(SDK.getCurrUser());
		
		// 获取用户列表
		m_userSelectable.clear();
		Map<String, SDKUser> users = SDK.getUserList();
		if(null != users && !users.isEmpty()) {
			Iterator<Map.Entry<String, SDKUser>> iter = users.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, SDKUser> entry = iter.next();
				SDKUser item = entry.getValue();
				// Users with a non-blank anonymity value are skipped entirely: they neither fill
				// the fields nor appear in the list.
				if(null != item && StringUtils.isBlank(item.getAnonymity())){
					// When no current user was set, the first qualifying entry in the map's
					// iteration order fills the fields.
					if(null == m_currUser)
						setCurrUser(item);
					m_userSelectable.add(new SelectableUser(item.getKey(), item.getAccountName()));
				}
			}
		}
		// The adapter is set even for an empty list; the click handler then refuses to open it.
		m_userDropDown.setAdapter(R.layout.ui_sdk_item_user, R.id.user_name, m_userSelectable);
	}
	
	private void setCurrUser(SDKUser user) {
		// 匿名用户不填充用户信息
		if (null != user && StringUtils.isNotBlank(user.getAnonymity())) {
			user = null;
		}
		m_currUser = user;
		TextViewUtil.setText(m_editText_username, (null != user ? user.getAccountName() : null));
		// The stored password is placed in the field, so a saved user can log in without retyping
		// it.
		TextViewUtil.setText(m_editText_pwd, (null != user ? user.getPassword() : null));
	}
	
	private void bindIlistener() {
		if (null == m_listener) {
			// Built once; onLogin passes the code to SDKFrameCode.onResult before onLoginResult
			// picks the outcome.
			m_listener = new ISDKResult() {
				@Override
				public boolean onLogin(int resultCode, String resultMsg, SDKUser user) {
					SDKFrameCode.onResult(resultCode);
					onLoginResult(resultCode, resultMsg, user);
					return true;
				}

				@Override
				public boolean onImageCode(String type, int resultCode, String resultMsg, byte[] retImage) {
					onImageCodeResult(type, resultCode, resultMsg, retImage);
					return true;
				}
			};
		}
		SDKAPIListener.put(m_listener);
	}
	
	private void userLogin() {
		/**
		 * 1、提交帐号/密码到服务器登录
		 */
		ScreenUtil.hideSoftInputWindow(m_editText_pwd);
		if (SDKAPIListener.listening(m_listener)) {
			return;
		}
		// 用户名
		String username = m_editText_username.getText().toString();
		String pwd = m_editText_pwd.getText().toString();
		// Both fields must pass StringUtils' username and password rules; a single format-error
		// toast covers a failure of either.
		if(!StringUtils.isUsername(username) || !StringUtils.isPassword(pwd)) {
			String alert = m_activity.getString(R.string.frame_login_user_formaterror);
			SDKShowToast.showToast(m_activity, alert);
			return;
		}
		
		bindIlistener();
		LoginModel.pwdLogin(username, pwd, false);
	}

	private void onDeleteUser(String userKey, String user_name) {
		// A blank key makes the delete a no-op here, though the caller still removes the row from
		// the adapter.
		if (StringUtils.isBlank(userKey)) {
			return;
		}
		String username = m_editText_username.getText().toString();
		// The fields are cleared only when the deleted name equals the typed name, so deleting
		// another entry leaves the form untouched.
		if (user_name.equals(username)) {
			setCurrUser(null);
		}
		SDK.deleteUser(userKey);
	}
	
	/****** 处理回调 ******/
	
	public void onImageCodeResult(String type, int resultCode, String resultMsg, byte[] retImage) {
		// Only 1 shows the image dialog; any other code is handled as a login result and gets the
		// matching toast from onLoginResult.
		if (1 == resultCode) {
			// 回调显示图片
			SDKFrameCode.showImage(type, retImage, new SDKFrameCode.OnConfirm() {
				@Override
				public void OnConfirm(String code) {
					// The listener is registered again before recoveryLogin so that its callbacks
					// reach this screen.
					bindIlistener();
					LoginModel.recoveryLogin(code);//恢复登录
				}
			});
		} else {
			onLoginResult(resultCode, resultMsg, null);
		}
	}
	
	public void onLoginResult(int resultCode, String resultMsg, SDKUser user) {
		String alert = null;
		
		switch (resultCode) {
		case 1:
			// 登录成功
			SDKFrameLogin.onLogin(user);
			break;
		case SDKCode.ValidateCodeError:		
			// A validation-code error shows no toast here.
			break;	
		case SDKCode.Param_Error:		
			alert = m_activity.getString(R.string.frame_bind_param_error);
			break;			
		case SDKCode.UserNameExsited:		
			alert = m_activity.getString(R.string.frame_bind_username_exist);
			break;	
		case 0:
		case SDKCode.PwdWrong:
			alert = m_activity.getString(R.string.frame_bind_login_fail);
			break;
		case SDKCode.Cancel:
			alert = m_activity.getString(R.string.frame_login_user_cancel);
			break;
		case SDKCode.EmailNeedActive:
			alert = m_activity.getString(R.string.frame_login_email_unactivation);
			break;
		case SDKCode.WeixinLoginEexception:
			// The Weixin and QQ cases show resultMsg itself when it isn't blank, and the append
			// below then adds nothing because alert equals it.
			if (StringUtils.isNotBlanks(resultMsg)) {
				alert = resultMsg;
			} else {
				alert = m_activity.getString(R.string.frame_login_weixin_fail);
			}
			break;
		case SDKCode.QQLoginEexception:
			if (StringUtils.isNotBlanks(resultMsg)) {
				alert = resultMsg;
			} else {
				alert = m_activity.getString(R.string.frame_login_qq_fail);
			}
			break;
		default:
			// Unlisted codes show the system-error text plus the number and then the server
			// message; code 9 with message "x", for example, gives that text followed by "9x".
			alert = m_activity.getString(R.string.frame_systemerror) + resultCode;
			break;
		}
		
		if (StringUtils.isNotBlank(alert)) {
			// The server message is appended to every alert that isn't already that message, for
			// example the -3 parameter error followed by the server's text.
			alert += alert.equals(resultMsg) ? "" : StringUtils.nullToEmpty(resultMsg);
			SDKShowToast.showToast(m_activity, alert);		
		}
	}

	/**
	 * 更多用户按钮旋转效果
	 * @param isRecover 是否恢复：否->是 或 是->否
	 */
	private void rotateMoreUser(final boolean isRecover) {
		// Returns quietly after onDestroy, when the toggle view is null.
		if(null == m_viewUserDropDown)
			return;
		ImageView imgView = (ImageView) m_viewUserDropDown.findViewById(R.id.imageView);
		if(null == imgView)
			return;
		if(null == m_userDropDownHandler) {
			m_userDropDownHandler = new DropDownUserHandler();
		}
		// begin receives -180 when the list opens and 0 when it closes, with a final argument of 0
		// either way.
		m_userDropDownHandler.begin(imgView, (isRecover?0:-180), 0);
	}

	
}
