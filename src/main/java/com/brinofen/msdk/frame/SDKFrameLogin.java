/*
 * A singleton login frame that swaps three sub-layouts into a single include group: account login,
 * username registration and phone registration, keyed by the UI_* constants. onCreate binds the
 * back and help buttons, finds the group, registers the sub-layouts and shows UI_Login. Other
 * frames call showInclude to switch the sub-layout. After a successful login they call onLogin,
 * which sends the user either to server selection or to the bind frame. instantiate must be called
 * before any of the static calls have an effect.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKPlatType;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.login.LoginAccount;
import com.brinofen.msdk.frame.login.RegPhone;
import com.brinofen.msdk.frame.login.RegUsername;
import com.brinofen.msdk.frame.plugin.SubLayout;
import com.brinofen.msdk.frame.plugin.SubLayoutList;

public class SDKFrameLogin extends SDKFrameBasic {

	/**
	 * These keys index m_Includelist; they are not view IDs.
	 */
	public final static int UI_Login = 0;
	public final static int UI_UnameReg = 1;
	public final static int UI_PhoneLogin = 2;

	private final LoginAccount m_LoginAccount = new LoginAccount();
	private final RegUsername m_RegUsername = new RegUsername();
	private final RegPhone m_RegPhone = new RegPhone();

	private static SDKFrameLogin m_instance = null;

	public static SDKFrameLogin getInstance() {
		return m_instance;
	}

	public static void show() {
		if (m_instance != null) { m_instance.setShow(); }
	}

	public static void hide() {
		if (m_instance != null) { m_instance.setHide(); }
	}

	public static void showInclude(final int name) {
		if (m_instance != null) { m_instance._showInclude(name); }
	}

	/**
	 * A null user does nothing. Otherwise this frame is hidden and exactly one follow-up frame is
	 * shown.
	 */
	public static void onLogin(SDKUser user) {
		if (user != null) {
			// Server selection needs both flags present, with is_adult ≥ 0 and is_phone > 0. For
			// example, is_adult 0 with is_phone 1 goes to the server list, while is_phone 0 or
			// null goes to SDKFrameBind.
			if (user.getIs_adult() != null && user.getIs_adult() >= 0 && user.getIs_phone() != null && user.getIs_phone() > 0) {
				hide();
				SDKFrameServer.showServer();
			} else {
				SDKFrameBind.show();
				hide();
			}
		}
	}

	public static void instantiate(final Activity activity) {
		// 必须先使用
		if (m_instance == null) {
			m_instance = new SDKFrameLogin();
		}
		m_instance.initialize(activity);
	}

	public static void uninstantiate() {
		if (m_instance != null) {
			m_instance.setHide();
		}
		m_instance = null;
	}

	@Override
	protected boolean onCreate() {
		View _view = setLayout(R.layout.ui_sdk_frame_user);
		if (_view == null) {
			return false;
		}

		bindButton();
		initIncludeList();
		return true;
	}

	@Override
	protected void onHide() {
		// Dropping the list and the group makes the next initIncludeList build a fresh list. Until
		// then, _showInclude does nothing because both fields are null.
		if (m_Includelist != null) {
			m_Includelist.clear(true);
		}
		m_Includelist = null;
		m_includeGroup = null;
	}

	private void bindButton() {
		View bt_backoff = m_layout.findViewById(R.id.imageView_back_off);
		if (bt_backoff != null) {
			bt_backoff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View currView = null;
					// The sub-layout currently shown is the group's first child. Back from
					// username registration returns to account login. Back from any other
					// sub-layout leaves this frame for the pre-login frame.
					if (m_includeGroup.getChildCount() > 0) {
						currView = m_includeGroup.getChildAt(0);
					}
					if (m_RegUsername.getLayout() == currView) {
						showInclude(UI_Login);
					} else {
						hide();
						SDKFramePreLogin.show();
					}
				}
			});
		}

		//设置logo
		SDKPlatType.setImageLogo((ImageView) m_layout.findViewById(R.id.imageView_logo));

		View bt_help = m_layout.findViewById(R.id.imageView_help);
		if (bt_help != null) {
			bt_help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SDKWebActivity.startUrl(m_activity, SDK.getWebUrl("Static", "help", false));
				}
			});
		}
		
		// This must be found here, in bindButton, because initIncludeList runs next and its call
		// to _showInclude needs the group to be non-null.
		m_includeGroup = (ViewGroup) m_layout.findViewById(R.id.include_group);
	}

	private SubLayoutList m_Includelist = null;
	private ViewGroup m_includeGroup = null;

	private void initIncludeList() {
		if (m_Includelist == null) {
			m_Includelist = new SubLayoutList();
		}
		m_Includelist.put(UI_UnameReg, m_RegUsername);
		m_Includelist.put(UI_PhoneLogin, m_RegPhone);
		m_Includelist.put(UI_Login, m_LoginAccount);

		// UI_Login is the sub-layout shown by default whenever the frame is created.
		_showInclude(UI_Login);
	}

	/**
	 * Nothing happens for an unknown key, or when the requested layout is already the group's
	 * first child. Otherwise every other sub-layout is destroyed and the requested one is created
	 * into the group, so the group holds a single sub-layout.
	 */
	private void _showInclude(final int name) {
		if (m_Includelist != null && m_includeGroup != null) {
			View currView = null;
			if (m_includeGroup.getChildCount() > 0) {
				currView = m_includeGroup.getChildAt(0);
			}
			SubLayout showLayout = m_Includelist.get(name);
			if (showLayout != null) {
				if (currView != null && showLayout.getLayout() == currView) {
					return; // 正确显示
				}
				m_Includelist.destroyList(showLayout); // 销毁其他的
				showLayout.create(m_activity, m_includeGroup); // 重新创建当前的
			}
		}
	}
}
