/*
 * Shows a one-tap login screen for users already saved in the SDK, run as a single shared instance
 * through static helpers. onCreate inflates the layout, then bindButton, bindListener and
 * initData, in that order, wire the views, build the user drop-down and pick the current user. The
 * login button registers an ISDKResult listener and starts LoginModel.checkLogin. The outcome
 * comes back through onCheckLoginResult, which either hides the frame and passes the user to
 * SDKFrameLogin or shows a toast. onHide drops the view references, cancels the arrow rotation and
 * empties the selectable list.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKPlatType;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.dropDown.DropDownUserHandler;
import com.brinofen.msdk.frame.plugin.DropDown;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SDKFrameFastLogin extends SDKFrameBasic {

    /**
     * getInstance returns null before instantiate and after uninstantiate, and the static show and
     * hide then do nothing.
     */
    private static SDKFrameFastLogin m_instance = null;
    public static SDKFrameFastLogin getInstance() {
        return m_instance;
    }
    /**
     * An existing instance is kept, but initialize runs again with the given activity on every
     * call.
     */
    public static void instantiate(Activity activity) {
        if (m_instance == null) {
            m_instance = new SDKFrameFastLogin();
        }

        m_instance.initialize(activity);
    }
    /**
     * Hides the frame before dropping the reference, so the visible frame is not left on screen
     * without an owner.
     */
    public static void uninstantiate() {
        if (m_instance != null) {
            m_instance.setHide();
        }
        m_instance = null;
    }
    public static void show() {
        if (m_instance != null) {
            m_instance.setShow();
        }
    }
    public static void hide() {
        if (m_instance != null) {
            m_instance.setHide();
        }
    }

    //----------------------------------user_drop_down------------------------------------------------------------------
    private final int userDropDownMaxHeight = 114;
    /**
     * Built lazily in bindButton only when null; onHide sets it back to null, so the next
     * bindButton creates a new popup with fresh callbacks.
     */
    private DropDown<DropDownUserHandler.SelectableUser> m_userDropDown = null;
    private final List<DropDownUserHandler.SelectableUser> m_userSelectable = new ArrayList<>();
    private ImageView m_imageView_user;
    private EditText m_editText_user;
    private View m_viewUserDropDown;
    private DropDownUserHandler m_userDropDownHandler;
    /**
     * The user a login attempt is made for; while it is null the login button does nothing.
     */
    private SDKUser m_currUser;
    /**
     * Created once in bindIlistener and reused for every attempt.
     */
    private ISDKResult m_listener;

    @Override
    protected boolean onCreate() {
        // If the layout can't be set, creation fails before any view is looked up or bound.
        View layout = setLayout(R.layout.ui_sdk_frame_fast_login);
        if (layout == null) {
            return false;
        }

        ImageView imageView_logo = (ImageView) layout.findViewById(R.id.imageView_logo);
        SDKPlatType.setImageLogo(imageView_logo, 1);

        // The order matters: bindButton finds the views and creates m_userDropDown, bindListener
        // clicks on m_viewUserDropDown, and initData uses m_imageView_user and m_userDropDown, so
        // any other order would reach null fields.
        bindButton();
        bindListener();

        initData();

        return true;
    }

    @Override
    protected void onShow() {
    }

    @Override
    protected void onHide() {
        m_currUser = null;
        m_imageView_user = null;
        m_editText_user = null;

        m_viewUserDropDown = null;
        m_userDropDown = null;
        if (m_userDropDownHandler != null) {
            // Stops a running arrow rotation before the handler is dropped.
            m_userDropDownHandler.cancel();
        }
        m_userDropDownHandler = null;
        m_userSelectable.clear();
    }

    protected void bindButton() {
        m_imageView_user = (ImageView) m_layout.findViewById(R.id.imageView_User);
        m_editText_user = (EditText) m_layout.findViewById(R.id.editText_username);

        View bt_backoff = m_layout.findViewById(R.id.imageView_backOff);
        if (bt_backoff != null) {
            bt_backoff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SDKFrameFastLogin.hide();
                    SDKFramePreLogin.show();
                }
            });
        }

        m_viewUserDropDown = m_layout.findViewById(R.id.user_drop_down);

        if (m_userDropDown == null) {
            m_userDropDown = new DropDown<>(m_activity);
            m_userDropDown.setOnSelected(new DropDown.OnSelected() {
                @Override
                public void onSelected(View viewItem, int index, Object item) {
                    if (item != null && item instanceof DropDownUserHandler.SelectableUser) {
                        // Fetches the full user from the SDK by the entry's key instead of using
                        // the drop-down entry itself.
                        setCurrUser(SDK.getUser(((DropDownUserHandler.SelectableUser) item).ukey));
                    }
                }
            });

            m_userDropDown.setOnDismiss(new DropDown.OnDismiss() {
                @Override
                public void onDismiss() {
                    // Runs however the popup closes, turning the arrow back to 0 degrees.
                    rotateMoreUser(true);
                }
            });

            m_userDropDown.setOnUpdateView(new DropDown.OnUpdateView() {
                @Override
                public void onUpdateView(final ArrayAdapter adapter, View view, Object object, final int index) {
                    // Rows without a SelectableUser are left as the adapter drew them.
                    if (view == null || object == null || !(object instanceof DropDownUserHandler.SelectableUser)) {
                        return;
                    }

                    final DropDownUserHandler.SelectableUser user = (DropDownUserHandler.SelectableUser) object;

                    ImageView user_type = (ImageView) view.findViewById(R.id.user_type);
                    if (user_type != null)
                        user_type.setImageResource(user.type);

                    TextView userNameText = (TextView) view.findViewById(R.id.user_name);
                    if (userNameText != null)
                        userNameText.setText(user.name);

                    ImageView deleteUser = (ImageView) view.findViewById(R.id.delete_user);
                    if (deleteUser != null) {
                        deleteUser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DropDownUserHandler.SelectableUser _user =
                                        (DropDownUserHandler.SelectableUser) adapter.getItem(index);

                                // Removes the user from SDK storage first, then from the adapter,
                                // and redraws the list.
                                onDeleteUser(_user.ukey, _user.name);
                                adapter.remove(object);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    private void bindListener() {
        View button_login = m_layout.findViewById(R.id.button_login);
        button_login.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userLogin();
                    }
                });

        m_viewUserDropDown.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is anchored to the parent of the toggle view and takes its
                        // width, so it spans the whole row.
                        ViewParent viewParent = m_viewUserDropDown.getParent();
                        if (viewParent != null && viewParent instanceof View) {
                            // Opens only when closed and at least one saved user exists; a click
                            // while it is open is ignored here.
                            if (!m_userDropDown.isShowing() && m_userSelectable.size() > 0) {
                                m_userDropDown.setWidth(((View) viewParent).getWidth());
                                // The 114 dp height is turned into pixels, e.g. density 2.0 gives
                                // 228 px; equal min and max make the height fixed.
                                m_userDropDown.setMaxHeight((int) (ScreenUtil.getDensity() * userDropDownMaxHeight));
                                m_userDropDown.setMinHeight((int) (ScreenUtil.getDensity() * userDropDownMaxHeight));
                                m_userDropDown.showAsDropDown((View) viewParent, 0, 0);

                                // Passing false turns the arrow to -180 degrees while the list is
                                // open.
                                rotateMoreUser(false);
                            }
                        }
                    }
                });
    }

    private void initData() {
        // Starts from the SDK's current user; if that is null, the first non-null entry met while
        // iterating the map becomes current.
        setCurrUser(SDK.getCurrUser());

        m_userSelectable.clear();
        Map<String, SDKUser> userList = SDK.getUserList();
        if (userList != null && !userList.isEmpty()) {
            SDKUser _user;
            Map.Entry<String, SDKUser> _entry;
            Iterator<Map.Entry<String, SDKUser>> _iter = userList.entrySet().iterator();
            while (_iter.hasNext()) {
                _entry = _iter.next();
                _user = _entry.getValue();
                if (_user != null) {
                    if (m_currUser == null) {
                        setCurrUser(_user);
                    }
                    // Each entry keeps the logo, key and account name; the key is what selection
                    // and deletion use later.
                    m_userSelectable.add(
                            new DropDownUserHandler.SelectableUser(getUserLogo(_user), _user.getKey(),
                            _user.getAccountName()));
                }
            }
        }

        // Rows use ui_sdk_item_user, with user_name as the text view.
        m_userDropDown.setAdapter(R.layout.ui_sdk_item_user, R.id.user_name, m_userSelectable);
    }

    private void setCurrUser(SDKUser user) {
        m_currUser = user;

        // A null user clears the name field.
        TextViewUtil.setText(m_editText_user, m_currUser != null ? m_currUser.getAccountName() : null);
        // getUserLogo returns 0 for a null user, so the icon resource is set to 0.
        m_imageView_user.setImageResource(getUserLogo(m_currUser));
    }

    private void bindIlistener() {
        // The listener is built once; later calls only register it again.
        if (m_listener == null) {
            m_listener = new ISDKResult() {
                @Override
                public boolean onCheckLogin(int result, String tip, SDKUser user) {
                    onCheckLoginResult(result, tip, user);
                    return true;
                }
                @Override
                public boolean onImageCode(String event, int result, String tip, byte[] image) {
                    // Image-code events are accepted and otherwise ignored on this screen.
                    return true;
                }
            };
        }

        // Registered before each checkLogin so that its result reaches onCheckLoginResult.
        SDKAPIListener.put(m_listener);
    }

    private void userLogin() {
        // A tap is ignored while SDKAPIListener reports the listener as listening, and when no
        // user is selected.
        if (!SDKAPIListener.listening(m_listener)) {
            if (m_currUser != null) {
                bindIlistener();
                LoginModel.checkLogin(m_currUser);
            }
        }
    }

    /**
     * Code 1 closes this frame and passes the user on, and 107 shows nothing. Unknown codes show
     * the system error text followed by the code. Any non-blank tip is appended to the message
     * unless the message already is the tip.
     */
    public void onCheckLoginResult(int result, String tip, SDKUser user) {
        // showMsg stays null for success and ValidateCodeError, so no toast is shown for them.
        String showMsg = null;
        switch (result) {
            case SDKCode.Cancel: { //用户取消登录
                showMsg = m_activity.getString(R.string.frame_login_user_cancel);
                break;
            }

            // Code 0 is handled exactly like a wrong password.
            case 0:
            case SDKCode.PwdWrong: { //请求信息异常 / 用户名或密码错误
                showMsg = m_activity.getString(R.string.frame_bind_login_fail);
                break;
            }
            case SDKCode.Param_Error: { //参数验证错误
                showMsg = m_activity.getString(R.string.frame_bind_param_error);
                break;
            }
            case SDKCode.WeixinLoginEexception: { //微信授权失败
                // The server tip is preferred here; the final equals check then keeps it from
                // appearing twice.
                showMsg = StringUtils.isNotBlanks(tip) ? tip :
                        m_activity.getString(R.string.frame_login_weixin_fail);
                break;
            }
            case SDKCode.QQLoginEexception: { //授权QQ登录失败
                showMsg = StringUtils.isNotBlanks(tip) ? tip :
                        m_activity.getString(R.string.frame_login_qq_fail);
                break;
            }
            // Hides this frame before handing the user to the login frame.
            case 1: { //普通登录授权成功
                hide();
                SDKFrameLogin.onLogin(user);
                break;
            }
            case SDKCode.ValidateCodeError: {
                break;
            }
            case SDKCode.EmailNeedActive: { //用户未激活
                showMsg = m_activity.getString(R.string.frame_bind_email_unactivation);
                break;
            }
            case SDKCode.UserNameExsited: { //用户名已经存在
                showMsg = m_activity.getString(R.string.frame_bind_username_exist);
                break;
            }
            default: {
                // For example, an unknown code 503 gives the system error text followed by "503".
                showMsg = m_activity.getString(R.string.frame_systemerror) + result;
                break;
            }
        }
        if (StringUtils.isNotBlank(showMsg)) {
            // The tip is joined without a separator, e.g. message "Login failed" and tip "(x)"
            // give "Login failed(x)"; a null tip adds nothing.
            SDKShowToast.showToast(m_activity, showMsg.equals(tip) ? showMsg : showMsg + StringUtils.nullToEmpty(tip));
        }
    }

    private void onDeleteUser(String ukey, String name) {
        // A blank key deletes nothing and leaves the selection as it is.
        if (StringUtils.isBlank(ukey)) {
            return;
        }

        // Clears the selection when the deleted user is current, so the login button can't use a
        // removed account.
        if (m_currUser != null && ukey.equals(m_currUser.getKey())) {
            setCurrUser(null);
        }

        // Deleting a user who isn't current leaves the name field and icon unchanged.
        SDK.deleteUser(ukey);
    }

    private void rotateMoreUser(boolean restore) {
        if (m_viewUserDropDown == null) {
            return;
        }

        ImageView imageView = (ImageView) m_viewUserDropDown.findViewById(R.id.imageView);
        if (imageView == null) {
            return;
        }

        // One handler is created and reused for every rotation until onHide drops it.
        if (m_userDropDownHandler == null) {
            m_userDropDownHandler = new DropDownUserHandler();
        }

        // Restore turns the arrow to 0 degrees, otherwise to -180, matching the open and closed
        // states of the list.
        m_userDropDownHandler.begin(imageView, restore ? 0 : -180, 0);//rotation.
    }

    private int getUserLogo(SDKUser user) {
        int logo;
        // A phone number wins over anonymity, which wins over the platform logo; a platform that
        // is neither MLYX nor A13YX falls back to the MLYX logo.
        if (user == null) {
            logo = 0;
        } else if (StringUtils.isNotBlank(user.getPhone())) { //手机快速注册
            logo = R.mipmap.sdk_user_logo_p;
        } else if (StringUtils.isNotBlank(user.getAnonymity())) { //匿名
            logo = R.mipmap.sdk_user_logo_a;
        } else {
            int platType = SDKPlatType.getPlat();
            if (platType == SDKPlatType.MLYX) { //渠道-新游
                logo = R.mipmap.sdk_user_logo_mlyx;
            } else if (platType == SDKPlatType.A13YX) { //渠道-13新游
                logo = R.mipmap.sdk_user_logo_13yx;
            } else {
                logo = R.mipmap.sdk_user_logo_mlyx;
            }
        }
        return logo;
    }
}
