package com.brinofen.msdk.frame.plugin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.brinofen.msdk.frame.utils.ScreenUtil;

/**
 * A page shown inside a frame's group; it is built by create and dropped by destroy.
 */
public abstract class SubLayout
{
	protected Activity			m_activity;
	protected View				m_layout;

	private ViewGroup			m_group;

	public View create(Activity activity, ViewGroup group)
	{
		m_activity = activity;
		m_group = group;

		if (onCreate() && m_layout != null)
		{
			group.addView(m_layout);
		}

		return m_layout;
	}

	public View getLayout()
	{
		return m_layout;
	}

	public void destroy()
	{
		onDestroy();

		if (m_layout != null && m_layout.getParent() instanceof ViewGroup)
		{
			((ViewGroup) m_layout.getParent()).removeView(m_layout);
		}

		m_layout = null;
	}

	/**
	 * Inflates the page for the group without attaching it; null when it cannot be inflated.
	 */
	protected View setLayout(int layoutId)
	{
		m_layout = ScreenUtil.inflate(m_activity, layoutId, m_group, false);
		return m_layout;
	}

	public abstract boolean onCreate();

	public void onDestroy()
	{
	}
}
