/*
 * Keeps a single floating frame tied to the current activity. instantiate creates it once and
 * rebinds it, and uninstantiate hides it and drops the instance.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;

/**
 * Floating frame; instantiated with its siblings, nothing shows it.
 */
public class SDKFrameFloating extends SDKFrameBasic
{
	private static SDKFrameFloating	m_instance = null;

	public static void instantiate(Activity activity)
	{
		if (m_instance == null)
		{
			m_instance = new SDKFrameFloating();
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
}
