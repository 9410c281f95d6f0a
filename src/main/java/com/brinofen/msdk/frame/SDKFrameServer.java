package com.brinofen.msdk.frame;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKPlayUser;
import com.brinofen.msdk.SDKServer;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.GameModel;
import com.brinofen.msdk.utils.StringUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Server choice after login: recent and recommended servers, a tap enters one. With
 * SDK.isDoNotServerWindow the game is entered at once and nothing is shown.
 */
public class SDKFrameServer extends SDKFrameBasic
{
	private LinearLayout		m_recentList;
	private LinearLayout		m_recommendList;

	private ISDKResult			m_recentListener;
	private ISDKResult			m_recommendListener;
	private ISDKResult			m_enterListener;

	private static SDKFrameServer	m_instance = null;

	public static SDKFrameServer getInstance()
	{
		return m_instance;
	}

	public static void show()
	{
		if (m_instance != null)
		{
			m_instance.setShow();
		}
	}

	public static void hide()
	{
		if (m_instance != null)
		{
			m_instance.setHide();
		}
	}

	/**
	 * Next step after login or binding: the server frame, or straight into the game when the game
	 * asked for no server windows.
	 */
	public static void showServer()
	{
		if (SDK.isDoNotServerWindow())
		{
			GameModel.installGame();
		}
		else
		{
			show();
		}
	}

	/**
	 * Enters the server; on success the server frames hide and SDK.enterGame tells the game.
	 */
	public static void enterServer(int sid)
	{
		if (m_instance != null)
		{
			m_instance._enterServer(sid);
		}
	}

	public static void instantiate(Activity activity)
	{
		if (m_instance == null)
		{
			m_instance = new SDKFrameServer();
		}

		m_instance.initialize(activity);
	}

	public static void uninstantiate()
	{
		if (m_instance != null)
		{
			m_instance.setHide();
		}

		m_instance = null;
	}

	@Override
	protected boolean onCreate()
	{
		View layout = setLayout(R.layout.ui_sdk_frame_server);
		if (layout == null)
		{
			return false;
		}

		m_recentList = (LinearLayout) layout.findViewById(R.id.layout_recent_server);
		m_recommendList = (LinearLayout) layout.findViewById(R.id.layout_recommend_server);

		View button_server_list = layout.findViewById(R.id.button_server_list);
		button_server_list.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setHide();
				SDKFrameServerList.show();
			}
		});

		loadServers();

		return true;
	}

	@Override
	protected void onHide()
	{
		m_recentList = null;
		m_recommendList = null;
	}

	private void loadServers()
	{
		if (m_recentListener == null)
		{
			m_recentListener = new ISDKResult()
			{
				@Override
				public boolean onRecentServer(int result, String msg, Map<Integer, SDKServer> resultList)
				{
					fillServers(m_activity, m_recentList, result, resultList);
					return true;
				}
			};
		}
		SDKAPIListener.put(m_recentListener);
		GameModel.getRecentServer();

		if (m_recommendListener == null)
		{
			m_recommendListener = new ISDKResult()
			{
				@Override
				public boolean onRecommendServer(int result, String msg, Map<Integer, SDKServer> serverList)
				{
					fillServers(m_activity, m_recommendList, result, serverList);
					return true;
				}
			};
		}
		SDKAPIListener.put(m_recommendListener);
		GameModel.getRecommendServer();
	}

	/**
	 * Replaces the rows of list with one row per server, highest sid first, each tagged with its
	 * sid. A failed result shows the system error with its code. A list already dropped by onHide
	 * is left alone.
	 */
	static void fillServers(Activity activity, LinearLayout list, int result, Map<Integer, SDKServer> servers)
	{
		if (result != 1)
		{
			SDKShowToast.showToast(activity, activity.getString(R.string.frame_systemerror) + result);
		}

		if (list == null)
		{
			return;
		}

		list.removeAllViews();

		if (servers == null)
		{
			return;
		}

		for (SDKServer server : new TreeMap<Integer, SDKServer>(servers).descendingMap().values())
		{
			View row = ScreenUtil.inflate(activity, R.layout.ui_sdk_item_server, list, false);
			if (row == null)
			{
				continue;
			}

			TextViewUtil.setText((TextView) row.findViewById(R.id.textView_server_name), server.getSname());
			TextViewUtil.setText((TextView) row.findViewById(R.id.textView_server_state),
					activity.getString(R.string.frame_server_state, server.getState()));

			row.setTag(server.getSid());
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					enterServer((Integer) view.getTag());
				}
			});

			list.addView(row);
		}
	}

	private void _enterServer(int sid)
	{
		// One enter request at a time; taps while it is pending are ignored.
		if (SDKAPIListener.listening(m_enterListener))
		{
			return;
		}

		if (m_enterListener == null)
		{
			m_enterListener = new ISDKResult()
			{
				@Override
				public boolean onEnterGame(int result, String msg, SDKPlayUser playUser)
				{
					onEnterGameResult(result);
					return true;
				}
			};
		}
		SDKAPIListener.put(m_enterListener);

		GameModel.enterGame(sid);
	}

	private void onEnterGameResult(int result)
	{
		// 102 only opens the relogin dialog.
		if (result == SDKCode.NeedLogin)
		{
			SDKReloginDialog.openDialog(m_activity);
			return;
		}

		String alert = null;

		switch (result)
		{
		case 1:
			SDKFrameServerList.hide();
			setHide();
			break;
		case SDKCode.Server_Not_Exist:
			alert = m_activity.getString(R.string.frame_server_missing);
			break;
		case SDKCode.NONE_OPEN:
			alert = m_activity.getString(R.string.frame_server_not_open);
			break;
		case SDKCode.MAINTENANCE:
			alert = m_activity.getString(R.string.frame_server_maintain);
			break;
		default:
			alert = m_activity.getString(R.string.frame_systemerror) + result;
			break;
		}

		if (StringUtils.isNotBlank(alert))
		{
			SDKShowToast.showToast(m_activity, alert);
		}
	}
}
