/*
 * Full server browser: a column of server groups and the servers of the chosen group. onCreate
 * inflates the layout and asks GameModel for the groups. The group callback builds one row per
 * group and loads the first group's servers, which SDKFrameServer.fillServers draws. Each request
 * registers a reusable listener with SDKAPIListener before calling GameModel. onHide nulls the
 * view fields, so later callbacks have nothing to draw into.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKServer;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.GameModel;

import java.util.Map;
import java.util.TreeMap;

/**
 * Full server list by group, opened from SDKFrameServer. The first group is chosen when the
 * groups arrive; a tap on a server enters it through SDKFrameServer.enterServer.
 */
public class SDKFrameServerList extends SDKFrameBasic
{
	private LinearLayout		m_groupList;
	private LinearLayout		m_serverList;

	/**
	 * Each listener is created once and put again for every request, so SDKAPIListener.listening
	 * can tell whether its request is still pending.
	 */
	private ISDKResult			m_groupListener;
	private ISDKResult			m_serverListener;

	private static SDKFrameServerList	m_instance = null;

	public static SDKFrameServerList getInstance()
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

	public static void instantiate(Activity activity)
	{
		if (m_instance == null)
		{
			m_instance = new SDKFrameServerList();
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
		View layout = setLayout(R.layout.ui_sdk_frame_server_list);
		if (layout == null)
		{
			return false;
		}

		m_groupList = (LinearLayout) layout.findViewById(R.id.layout_server_group);
		m_serverList = (LinearLayout) layout.findViewById(R.id.layout_server_list);

		View button_back = layout.findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This frame is hidden first, which removes its layout, and then the
				// recent/recommended frame adds its own layout.
				setHide();
				SDKFrameServer.show();
			}
		});

		loadGroups();

		return true;
	}

	@Override
	protected void onHide()
	{
		// The layout is dropped on hide and rebuilt on the next show. Clearing these fields makes
		// late group or server answers skip drawing.
		m_groupList = null;
		m_serverList = null;
	}

	private void loadGroups()
	{
		if (m_groupListener == null)
		{
			m_groupListener = new ISDKResult()
			{
				@Override
				public boolean onServerGroupList(int result, String msg, Map<Integer, String> groupList)
				{
					onGroupResult(result, groupList);
					return true;
				}
			};
		}
		SDKAPIListener.put(m_groupListener);
		GameModel.getServerGroupList();
	}

	/**
	 * One row per group in id order, tagged with the group id; the first one is loaded.
	 */
	private void onGroupResult(int result, Map<Integer, String> groups)
	{
		if (result != 1)
		{
			SDKShowToast.showToast(m_activity, m_activity.getString(R.string.frame_systemerror) + result);
		}

		// A failed result still goes on here: if the map is non-null, the rows are drawn after the
		// error toast.
		if (m_groupList == null || groups == null)
		{
			return;
		}

		m_groupList.removeAllViews();

		// Copied into a TreeMap, so the rows follow ascending group id whatever order the given
		// map has; ids 3, 1, 2 give rows 1, 2, 3.
		for (Map.Entry<Integer, String> group : new TreeMap<Integer, String>(groups).entrySet())
		{
			View row = ScreenUtil.inflate(m_activity, R.layout.ui_sdk_item_server_group, m_groupList, false);
			if (row == null)
			{
				continue;
			}

			TextViewUtil.setText((TextView) row.findViewById(R.id.textView_group_name), group.getValue());

			row.setTag(group.getKey());
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					loadServers((Integer) view.getTag());
				}
			});

			m_groupList.addView(row);
		}

		if (m_groupList.getChildCount() > 0)
		{
			// Rows whose inflate returned null were never added, so the first row actually shown
			// is the one loaded and marked selected.
			loadServers((Integer) m_groupList.getChildAt(0).getTag());
		}
	}

	private void loadServers(int groupid)
	{
		// One list request at a time; group taps while it is pending are ignored.
		if (m_groupList == null || SDKAPIListener.listening(m_serverListener))
		{
			return;
		}

		// The chosen group row is marked selected.
		for (int i = 0; i < m_groupList.getChildCount(); i++)
		{
			View row = m_groupList.getChildAt(i);
			// equals on boxed Integers compares by value, so ids above the small-integer cache
			// still match their row.
			row.setSelected(Integer.valueOf(groupid).equals(row.getTag()));
		}

		if (m_serverListener == null)
		{
			m_serverListener = new ISDKResult()
			{
				@Override
				public boolean onServerList(int result, String msg, Map<Integer, SDKServer> serverList)
				{
					// Uses the same row builder as the recent list: highest sid first, and a tap
					// on a row enters that server.
					SDKFrameServer.fillServers(m_activity, m_serverList, result, serverList);
					return true;
				}
			};
		}
		SDKAPIListener.put(m_serverListener);
		GameModel.getServerList(groupid);
	}
}
