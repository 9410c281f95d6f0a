package com.brinofen.msdk.frame;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.brinofen.msdk.frame.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every SDK window: its layout is added full-size over the host activity's content while
 * shown and dropped when hidden, so each show builds the views afresh.
 */
public class SDKFrameBasic
{
	/**
	 * The frames currently shown, in the order they were shown.
	 */
	private static final List<SDKFrameBasic>	m_showList = new ArrayList<SDKFrameBasic>();

	protected Activity			m_activity;
	protected View				m_layout;

	private boolean				m_show;

	/**
	 * Hides every shown frame.
	 */
	public static void allHideList()
	{
		for (SDKFrameBasic frame : new ArrayList<SDKFrameBasic>(m_showList))
		{
			frame.setHide();
		}
	}

	/**
	 * Puts the layouts of the shown frames back on top of the host's content, in the order shown.
	 */
	public static void recoveryShowList()
	{
		for (SDKFrameBasic frame : new ArrayList<SDKFrameBasic>(m_showList))
		{
			if (frame.m_layout == null || frame.m_activity == null)
			{
				continue;
			}

			if (frame.m_layout.getParent() == null)
			{
				frame.addLayout(frame.m_layout);
			}
			else
			{
				frame.m_layout.bringToFront();
			}
		}
	}

	/**
	 * Rebuilds the shown frames for the new configuration: all are hidden, then shown again in the
	 * same order.
	 */
	public static void onConfigurationChangeds(Configuration newConfig)
	{
		List<SDKFrameBasic> shown = new ArrayList<SDKFrameBasic>(m_showList);
		for (SDKFrameBasic frame : shown)
		{
			frame.setHide();
		}
		for (SDKFrameBasic frame : shown)
		{
			frame.setShow();
		}
	}

	public void initialize(Activity activity)
	{
		// A frame still shown over another activity is hidden before it moves.
		if (m_show && m_activity != activity)
		{
			setHide();
		}

		m_activity = activity;
	}

	public boolean isShowing()
	{
		return m_show;
	}

	public void setShow()
	{
		if (m_show || m_activity == null)
		{
			return;
		}

		if (!onCreate())
		{
			removeLayout();
			return;
		}

		m_show = true;
		m_showList.add(this);

		onShow();
	}

	public void setHide()
	{
		if (!m_show)
		{
			return;
		}

		m_show = false;
		m_showList.remove(this);

		onHide();

		removeLayout();
	}

	/**
	 * Inflates the layout and adds it full-size over the host activity's content. Returns null
	 * when it cannot be inflated.
	 */
	protected View setLayout(int layoutId)
	{
		View layout = ScreenUtil.inflate(m_activity, layoutId, null, false);
		if (layout != null)
		{
			addLayout(layout);
		}

		m_layout = layout;
		return m_layout;
	}

	protected boolean onCreate()
	{
		return true;
	}

	protected void onShow()
	{
	}

	protected void onHide()
	{
	}

	private void addLayout(View layout)
	{
		m_activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void removeLayout()
	{
		if (m_layout != null && m_layout.getParent() instanceof ViewGroup)
		{
			((ViewGroup) m_layout.getParent()).removeView(m_layout);
		}

		m_layout = null;
	}
}
