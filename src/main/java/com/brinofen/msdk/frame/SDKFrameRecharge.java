/*
 * Runs a single recharge panel that offers the payment channels the server allows and starts the
 * chosen payment. instantiate creates the panel and fills the channel-to-icon map. openRecharge
 * checks and stores the order data, then updatePaySwitch asks PayModel which channels are usable.
 * onPaySwitchResult fills the static channel set and shows the panel. The panel either shows the
 * default view, with up to two channels, or the full list under "more". The recharge button calls
 * beginRecharge, which registers m_listener and sends the order to the PayModel call for the
 * selected channel; that listener turns each result code into a toast or opens a payment page.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.aliapi.AlipayWapDirectActivity;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.PayModel;
import com.brinofen.msdk.utils.StringUtils;
import com.brinofen.msdk.wxapi.WXPayMWEBActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * MSDK充值框架
 */
public class SDKFrameRecharge extends SDKFrameBasic
{
	// 支付类别
	public static final int Pay_wechat = 0;
	public static final int Pay_wechat_h5 = 1;
	public static final int Pay_alipay = 2;
	public static final int Pay_bank = 3;
	public static final int Pay_mobile = 4;
	
	/**
	 * m_currUI holds one of these two values. showList uses it to limit the default view to two
	 * rows, and the back button uses it to choose between leaving the panel and returning to the
	 * default view.
	 */
	public static final int UI_Default = 0;
	public static final int UI_More = 1;
	
	private static SDKFrameRecharge m_instance = null;
	/**
	 * Maps each pay-type constant to its icon. As a TreeMap its keys iterate in ascending order,
	 * so Pay_wechat (0) through Pay_mobile (4) is also the order in which channels are listed.
	 */
	private static final Map<Integer, Integer> m_PayType = new TreeMap<Integer, Integer>();
	/**
	 * Channels the server reported as usable, written by onPaySwitchResult and read by showList;
	 * being static, it outlives uninstantiate.
	 */
	private static final Set<Integer> m_setSwitch = new HashSet<Integer>();
	
	/* 当前界面 */
	private int m_currUI = UI_Default;
	
	/* 支付结果回调 */
	private ISDKResult m_listener;

	/* 充值列表 */
	private ListView m_typeList = null;
	private ViewGroup m_includeGroup = null;
	/* 充值列表显示 */
	private ArrayAdapter<Integer> m_typeAdapter = null;
	/**
	 * Selected channel: showList sets it to the first row it lists, a row click changes it, and
	 * beginRecharge reads it to pick the payment call.
	 */
	private int m_currPayType = Pay_wechat;
	/* 显示金额 */
	private int m_moneyAmount;
	private String m_moneyAmounts;
	/* 游戏信息 */
	private long m_serverId;
	private long m_playerId;
	private String m_player_name;
	private String m_guildID;
	private String m_guildName;
	private String m_ext;
	
	public static SDKFrameRecharge getInstance()
	{
		return m_instance;
	}
	
	/**
	 * 显示充值界面
	 */
	public static void show()
	{
		if(m_instance != null)
		{
			m_instance.setShow();
		}
	}

	/**
	 * 隐藏充值界面
	 */
	public static void hide()
	{
		if(m_instance != null)
		{
			m_instance.setHide();
		}
	}
	
	/**
	 * 打开充值界面
	 * @param sid 区服ID
	 * @param moneyAmount 充值金额(RMB)
	 * @param playerId 玩家的ID
	 * @param player_name 玩家的昵称
	 * @param guildID 仙盟的ID
	 * @param guildName 仙盟的名字
	 * @param ext 额外的信息
	 */
	public static boolean openRecharge(long sid, int moneyAmount, long playerId, String player_name, String guildID, String guildName, String ext)
	{
		Log.i("SDKFrameRecharge", "openRecharge start");
		
		player_name = StringUtils.trimToNull(player_name);
		boolean success = true;
		// trimToNull turns a whitespace-only name into null, so a blank name fails as well; for
		// example moneyAmount 0 or playerId 0 returns false and stores nothing.
		if(m_instance == null || moneyAmount < 1 || playerId <= 0 || StringUtils.isEmpty(player_name))
		{
			Log.e("SDKFrameRecharge", "openRecharge error");
			success = false;
		}
		else
		{
			// The order data is stored before the channel request so that beginRecharge later
			// sends these values; the panel is shown from onPaySwitchResult, not here.
			m_instance.m_moneyAmount = moneyAmount;
			m_instance.m_serverId = sid;
			m_instance.m_playerId = playerId;
			m_instance.m_player_name = player_name;
			m_instance.m_guildID = guildID;
			m_instance.m_guildName = guildName;
			m_instance.m_ext = ext;
			
			updatePaySwitch(moneyAmount);
			
			Log.i("SDKFrameRecharge", "openRecharge end");
		}
		
		return success;
	}
	
	public static void instantiate(Activity activity)
	{
		if(m_instance == null)
		{
			// An existing instance is reused; each call binds it to the given activity and re-puts
			// the icon entries.
			m_instance = new SDKFrameRecharge();
		}

		m_instance.initialize(activity);
		initPayType();
	}
	
	public static void uninstantiate()
	{
		if(m_instance != null)
		{
			// The panel is hidden before the reference is dropped; the static channel set and icon
			// map are kept.
			m_instance.setHide();
		}
		m_instance = null;
	}
	
	public static void updatePaySwitch(int rmb)
	{
		// A fresh listener that overrides only onPaySwitch; it is registered before the request so
		// that the reply to PayModel.paySwitch reaches onPaySwitchResult.
		ISDKResult listener = new ISDKResult()
		{
			@Override
			public boolean onPaySwitch(int code, String msg, Set<String> setSwitch)
			{
				onPaySwitchResult(code, msg, setSwitch);
				return true;
			}
		};

		SDKAPIListener.put(listener);
		PayModel.paySwitch(rmb);
	}
	
	/**
	 * 显示信息
	 * @param resId
	 */
	public static void showToast(int resId)
	{
		if(m_instance != null)
		{
			m_instance._showToast(resId);
		}
	}
	
	/********************* 内部函数 *******************/
	
	@Override
	protected boolean onCreate()
	{
		// If the layout cannot be set, the adapter and view bindings are skipped and false is
		// returned.
		View view = setLayout(R.layout.ui_sdk_frame_recharge);
		if(view == null)
		{
			return false;
		}
	
		initTypeAdapter();

		bindView();
		return true;
	}
	
	@Override
	protected void onShow()
	{
		showDefault();
	}

	@Override
	protected void onHide()
	{
		// While these references are null, showDefault and showMore return early; bindView is what
		// sets m_includeGroup again.
		m_typeList = null;
		
		m_includeGroup = null;
	}
	
	protected void _showToast(int resId)
	{
		if(m_activity != null)
		{
			String showMsg = m_activity.getString(resId);
			// The toast is shown only when the resolved string is not blank.
			if(StringUtils.isNotBlank(showMsg))
			{
				SDKShowToast.showToast(m_activity, showMsg);
			}
		}
	}
	
	private void bindView()
	{
		View view = m_layout.findViewById(R.id.imageView_help);
		if(view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The help page key depends on SDK.isHideLogo.
					if(SDK.isHideLogo())
					{
						String webText = SDK.getWebUrl("Static", "recharge_help_hide", false);
						SDKWebActivity.startUrl(m_activity, webText);
					}
					else
					{
						String webText = SDK.getWebUrl("Static", "recharge_help", false);
						SDKWebActivity.startUrl(m_activity, webText);
					}
				}
			});
		}

		view = m_layout.findViewById(R.id.imageView_backOff);
		if(view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(m_currUI == UI_Default)
					{
						setHide();
					}
					else
					{
						showDefault();
					}
				}
			});
		}
		
		m_includeGroup = (ViewGroup)m_layout.findViewById(R.id.include_group);
		
		// The button label below is built once here, so it shows m_moneyAmount as it was when
		// bindView ran.
		m_moneyAmounts = String.valueOf(m_moneyAmount);
		
		Button button = (Button)m_layout.findViewById(R.id.button_recharge);
		TextViewUtil.setText(button, String.format("去充值%s元并支付",m_moneyAmounts));
		if(button != null)
		{
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					beginRecharge();
				}
			});
		}
	}
	
	/**
	 * 默认界面的显示
	 */
	private void showDefault()
	{
		// 显示内容
		if(m_layout == null || m_includeGroup == null)
		{
			return;
		}
		
		// The view is inflated without attaching it, so it is added only after clearList empties
		// the container; if inflation fails, the current view stays as it is.
		View toInflate = ScreenUtil.inflate(m_activity, R.layout.ui_sdk_item_recharge_default, m_includeGroup, false);
		if(toInflate == null)
		{
			return;
		}
		
		// 清除原来的
		clearList();
		// m_currUI must be set before showList runs, because showList reads it to decide whether
		// to stop at two rows.
		m_currUI = UI_Default;
		// 开启新列表
		m_includeGroup.addView(toInflate);
		
		ImageView imageView = (ImageView) m_layout.findViewById(R.id.imageView_titel);
		if(imageView != null)
		{
			imageView.setImageResource(R.mipmap.sdk_recharge_titel);
		}
		
		TextView textView = (TextView)toInflate.findViewById(R.id.textView_rmb);
		if(textView != null)
		{
			TextViewUtil.setText(textView, m_moneyAmounts);
		}
		
		textView = (TextView)toInflate.findViewById(R.id.textView_gameMoney);
		if(textView != null)
		{
			// Shows the game-currency amount, derived from the recharge ratio times the amount in
			// yuan.
			TextViewUtil.setText(textView, String.valueOf(SDK.getRechargeRatio() * m_moneyAmount * 100 / 100)); 
		}
		
		View view = toInflate.findViewById(R.id.imageView_more);
		if(view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showMore();
				}
			});
		}
		
		// 显示列表
		m_typeList = (ListView)toInflate.findViewById(R.id.listView_type);

		showList();
	}

	/**
	 * 更多充值方式的列表显示
	 */
	private void showMore()
	{
		if(m_layout == null || m_includeGroup == null)
		{
			return;
		}

		View toInflate = ScreenUtil.inflate(m_activity, R.layout.ui_sdk_item_recharge_more, m_includeGroup, false);
		if(toInflate == null)
		{
			return;
		}

		
		// 清除原来的
		clearList();
		m_currUI = UI_More;
		// 开启新列表
		m_includeGroup.addView(toInflate);
		
		ImageView imageView = (ImageView) m_layout.findViewById(R.id.imageView_titel);
		if(imageView != null)
		{
			imageView.setImageResource(R.mipmap.sdk_recharge_titel_more);
		}
		
		// 显示列表
		m_typeList = (ListView)toInflate.findViewById(R.id.listView_type);
		showList();
	}
	
	/**
	 * 清除当前的显示
	 */
	private void clearList()
	{
		if(m_includeGroup != null)
		{
			m_includeGroup.removeAllViews();
		}
		if(m_typeList != null)
		{
			m_typeList.setAdapter(null);
		}
		m_typeList = null;
		
		if(m_typeAdapter != null)
		{
			m_typeAdapter.clear();
		}
	}
	
	/**
	 * 实际显示
	 */
	private void showList()
	{
		if(m_typeList != null)
		{
			m_typeList.setAdapter(m_typeAdapter);
		}
		
		if(m_typeAdapter != null)
		{
			m_typeAdapter.clear();
			boolean bFirst = true;
			// Example: with m_setSwitch holding {0, 1, 2} on the default view, key 0 is added and
			// selected, key 1 is skipped because 0 is present, key 2 is added, and the loop stops
			// at two rows. On the "more" view, rows 0, 1 and 2 are all listed.
			Set<Integer> payTypes = m_PayType.keySet();
			for(Integer key : payTypes)
			{
				// 排除不支持的支付方式
				if(!m_setSwitch.contains(key))
				{
					continue;
				}
				
				// 首页有微信支付时，不再显示Pay_wechat_h5
				if(m_currUI == UI_Default && key == Pay_wechat_h5)
				{
					// The H5 WeChat row is hidden only on the default view and only when native
					// WeChat is also usable; the "more" list shows both.
					if(m_setSwitch.contains(Pay_wechat))
					{
						continue;
					}
				}
				
				if(bFirst)
				{
					bFirst = false;
					// The first row listed becomes the selection, so switching between views
					// resets the user's choice.
					m_currPayType = key;
				}
				m_typeAdapter.add(key);

				// 首页的话，仅显示两种支持的充值类型
				if(m_currUI == UI_Default && m_typeAdapter.getCount() >= 2)
				{
					break;
				}
			}
		}
	}
	
	/**
	 * 充值列表的显示适配器
	 */
	private void initTypeAdapter()
	{
		if(m_typeAdapter == null)
		{
			m_typeAdapter = new ArrayAdapter<Integer>(m_activity, 0)
			{
				LayoutInflater inflate = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				@Override
				public boolean isEnabled(int position)
				{
					// With every row disabled, the ListView does not handle item clicks itself;
					// the row's own click listener does.
					return false;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					if(convertView == null)
					{
						// The click listener is attached once, to each newly inflated row.
						// Recycled rows keep it, and updateViewList re-tags them on every bind, so
						// a click always reads the current type.
						convertView = inflate.inflate(R.layout.ui_sdk_item_recharge_type, parent, false);
						convertView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								selectViewList(v);
							}
						});
					}
					updateViewList(convertView, this.getItem(position));
					return convertView;
				}
			};
		}
	}
	
	/**
	 * 更新列表项
	 */
	private void updateViewList(View view, Integer type)
	{
		if(view == null || type == null)
		{
			return;
		}
		
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView_type);
		if(imageView != null)
		{
			imageView.setImageResource(getPayResID(type));
		}

		view.setTag(type);
		
		// m_currPayType (int) and type (Integer) are compared by value after unboxing.
		setSelectIcon(view, (m_currPayType == type));
	}
	
	/**
	 * 选择充值
	 */
	private void selectViewList(View view)
	{
		int type = Pay_wechat; // 默认微信
		
		Object obj = view.getTag();
		if(obj != null && obj instanceof Integer)
		{
			// The tag comes from updateViewList; a view without an Integer tag falls back to
			// Pay_wechat.
			type = (int)obj;
		}
		
		if(m_currPayType != type)
		{
			m_currPayType = type;
			// Only rows currently attached to the list are redrawn; rows scrolled into view later
			// get the right icon when getView rebinds them. This depends on m_typeList being set,
			// which holds while a list is shown.
			for(int i = 0; i < m_typeList.getChildCount(); i++)
			{
				View childView = m_typeList.getChildAt(i);
				setSelectIcon(childView, (childView == view));
			}
		}
	}
	
	/**
	 * 设置选择框
	 */
	private void setSelectIcon(View view, boolean bSelect)
	{
		if(view != null)
		{
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView_select);
			if(imageView != null)
			{
				int resID = bSelect ? R.mipmap.sdk_button_select_on : R.mipmap.sdk_button_select_off;
				imageView.setImageResource(resID);
			}
		}
	}
	
	/**
	 * 根据支付方式返回图标ID
	 */
	private int getPayResID(Integer payType)
	{
		// Types reach here from m_PayType's own keys through showList, so the lookup finds an
		// entry; a non-positive id falls back to the WeChat icon.
		int resID = m_PayType.get(payType);
		if(resID <= 0)
		{
			resID = m_PayType.get(Pay_wechat);
		}
		return resID;
	}
	
	/**
	 * 开始支付
	 */
	private void beginRecharge()
	{
		// The listener is registered before the PayModel call so that the payment result callbacks
		// reach it.
		bindIListener();
		
		if(m_currPayType == Pay_wechat)
		{
			// 微信支付
			PayModel.wechatPay(m_serverId, m_playerId, m_player_name, m_moneyAmount, m_guildID, m_guildName, m_ext);
		}
		else if(m_currPayType == Pay_wechat_h5)
		{
			PayModel.wechatH5Pay(m_serverId, m_playerId, m_player_name, m_moneyAmount, m_guildID, m_guildName, m_ext);
		}
		else if(m_currPayType == Pay_alipay)
		{
			PayModel.alipayWapDirect(m_serverId, m_playerId, m_player_name, m_moneyAmount, m_guildID, m_guildName, m_ext);			
		}
	}
	
	/**
	 * 利用内部接口实现事件
	 */
	private void bindIListener()
	{
		// The listener is created once and reused, but re-registered on every beginRecharge.
		if(m_listener == null)
		{
			m_listener = new ISDKResult()
			{
				@Override
				public boolean onWechatPay(int code, String msg, String prepayId)
				{
					String showMsg = null;
					switch(code)
					{
						// Code 1 shows the success text and 0 shows the failure text plus the
						// message; any unlisted code shows the error text, then the code, then the
						// message, so code 7 with message "x" ends in "7x".
						case 1: // success
							showMsg = m_activity.getString(R.string.frame_weipay_success);
							break;
						case SDKCode.Cancel: // cancel
							showMsg = m_activity.getString(R.string.frame_weipay_fail_cancel);
							break;
						case 0: // failed
							showMsg = m_activity.getString(R.string.frame_weipay_fail);
							showMsg += StringUtils.nullToEmpty(msg);
							break;
						case SDKCode.Param_Error: // params error
							showMsg = m_activity.getString(R.string.frame_weipay_param_error);
							showMsg += StringUtils.nullToEmpty(msg);
							break;
						default:
							showMsg = m_activity.getString(R.string.frame_weipay_syserror_code) + code + StringUtils.nullToEmpty(msg);
							break;
					}
					
					if(StringUtils.isNotBlank(showMsg))
					{
						SDKShowToast.showToast(m_activity, showMsg);
					}
					return true;
				}

				@Override
				public boolean onWechatH5Pay(int code, String msg, String mweb_url, String referer)
				{
					String showMsg = null;
					switch(code)
					{
						case 1: // success
							// On success the payment page is opened with the returned URL and
							// referer; showMsg stays null, so no toast is shown.
							WXPayMWEBActivity.startPay(m_activity, mweb_url, referer);
							break;
						case SDKCode.Cancel: // cancel
							showMsg = m_activity.getString(R.string.frame_weipay_fail_cancel);
							break;
						case 0: // failed
							showMsg = m_activity.getString(R.string.frame_weipay_fail);
							showMsg += StringUtils.nullToEmpty(msg);
							break;
						case SDKCode.Param_Error: // params error
							showMsg = m_activity.getString(R.string.frame_weipay_param_error);
							showMsg += StringUtils.nullToEmpty(msg);
							break;
						default:
							showMsg = m_activity.getString(R.string.frame_weipay_syserror_code) + code + StringUtils.nullToEmpty(msg);
							break;
					}
					
					if(StringUtils.isNotBlank(showMsg))
					{
						SDKShowToast.showToast(m_activity, showMsg);
					}
					return true;
				}

				@Override
				public boolean onAlipayWapDirect(int code, String msg, String from)
				{
					if(code == 1)
					{
						// When the payment page starts, the method returns false at once with no
						// toast. If it fails to start, code becomes -1 and the failure text is
						// appended to msg, so the switch below reports it like any other error
						// code.
						if(AlipayWapDirectActivity.startPay(m_activity, from))
						{
							return false;
						}
						else
						{
							code = -1;
							msg = StringUtils.nullToEmpty(msg) + m_activity.getString(R.string.frame_alipay_call_fail);
						}
					}

					String showMsg = null;
					switch(code)
					{
						case 1: // success
							showMsg = m_activity.getString(R.string.frame_alipay_success);
							break;
						case SDKCode.Cancel: // cancel
							showMsg = m_activity.getString(R.string.frame_alipay_fail_cancel);
							break;
						case 0: // failed
							showMsg = m_activity.getString(R.string.frame_alipay_fail);
							showMsg += StringUtils.nullToEmpty(msg);
							break;
						case SDKCode.Param_Error: // params error
							showMsg = m_activity.getString(R.string.frame_alipay_param_error);
							showMsg += StringUtils.nullToEmpty(msg);
							break;
						// Code 1005 has its own message only in the Alipay handler.
						case 1005: // complete
							showMsg = m_activity.getString(R.string.frame_alipay_complete);
							break;
						default:
							showMsg = m_activity.getString(R.string.frame_alipay_syserror_code) + code + StringUtils.nullToEmpty(msg);
							break;
					}
					
					if(StringUtils.isNotBlank(showMsg))
					{
						SDKShowToast.showToast(m_activity, showMsg);
					}
					return true;
				}
			};
		}
		
		SDKAPIListener.put(m_listener);
	}
	
	/**
	 * 获取可用的通道
	 */
	private static void onPaySwitchResult(int code, String msg, Set<String> setSwitch)
	{
		// The set is replaced only by a non-empty answer; a null or empty set keeps the previous
		// channels. Names are trimmed and unknown names are ignored, so {" ali ", "wechat"}
		// becomes {Pay_wechat, Pay_alipay}.
		if(setSwitch != null && setSwitch.size() > 0)
		{
			m_setSwitch.clear();
			for(String key : setSwitch)
			{
				key = StringUtils.trim(key);
				if("wechat".equals(key))
				{
					m_setSwitch.add(Pay_wechat);
				}
				if("wechat_mweb".equals(key))
				{
					m_setSwitch.add(Pay_wechat_h5);
				}
				if("ali".equals(key))
				{
					m_setSwitch.add(Pay_alipay);
				}
				if("bank".equals(key))
				{
					m_setSwitch.add(Pay_bank);
				}
				if("mobile".equals(key))
				{
					m_setSwitch.add(Pay_mobile);
				}
			}
		}
		
		Activity activity = null;
		if(m_instance != null)
		{
			activity = m_instance.m_activity;
		}
		
		// 要根据可用的支付方式来判断
		if(m_setSwitch.isEmpty())
		{
			if(activity != null)
			{
				SDKShowToast.showToast(activity, activity.getString(R.string.frame_recharge_not_siwtch));
			}
		}
		else
		{
			// 显示界面 
			if(m_instance != null)
			{
				m_instance.setShow();
			}
		}

		String showMsg = null;
		if(activity != null)
		{
			switch(code)
			{
				// Codes 0 and 1 only report that the channel request ended and produce no toast.
				case 0:
				case 1:
					// paySwitch 请求结果，不用理会，仅仅提供切换显示用
					break;
				case SDKCode.Param_Error:
					showMsg = activity.getString(R.string.frame_recharge_param_error);
					showMsg += StringUtils.nullToEmpty(msg);
					break;
				default:
					showMsg = activity.getString(R.string.frame_recharge_system_error) + code + StringUtils.nullToEmpty(msg);
					break;
			}
		}
		if(activity != null && showMsg != null)
		{
			SDKShowToast.showToast(activity, showMsg);
		}
	}
	
	/**
	 * 初始化支付方式与图标的对应
	 */
	private static void initPayType()
	{
		// put overwrites existing keys, so calling instantiate again leaves five entries.
		m_PayType.put(Pay_wechat, R.mipmap.sdk_recharge_wechat);
		m_PayType.put(Pay_wechat_h5, R.mipmap.sdk_recharge_wechat_web);
		m_PayType.put(Pay_alipay, R.mipmap.sdk_recharge_ali);
		m_PayType.put(Pay_bank, R.mipmap.sdk_recharge_bank);
		m_PayType.put(Pay_mobile, R.mipmap.sdk_recharge_mobile);
	}
}
