/*
 * Keeps a single web frame tied to the current activity. instantiate creates it once and rebinds
 * it, and uninstantiate hides it and clears the reference.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;

/**
 * Web frame; instantiated with its siblings, nothing shows it.
 */
public class SDKFrameWeb extends SDKFrameBasic
{
	private static SDKFrameWeb	m_instance = null;

	public static void instantiate(Activity activity)
	{
		if (m_instance == null)
		{
			m_instance = new SDKFrameWeb();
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
