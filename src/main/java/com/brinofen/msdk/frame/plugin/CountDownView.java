package com.brinofen.msdk.frame.plugin;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Locks a button for a while, showing the seconds left on it, then gives its text back.
 */
public class CountDownView
{
	private final View			m_button;
	private final Handler		m_handler = new Handler(Looper.getMainLooper());

	private CharSequence		m_text;
	private String				m_unit;
	private int					m_duration;
	private boolean				m_running;

	private final Runnable		m_tick = new Runnable()
	{
		@Override
		public void run()
		{
			m_duration -= 1000;
			if (m_duration > 0)
			{
				showTime();
				m_handler.postDelayed(this, 1000);
			}
			else
			{
				cancel();
			}
		}
	};

	public CountDownView(View button)
	{
		m_button = button;
	}

	/**
	 * Counts durationMillis down once a second, the button showing e.g. "59秒"; disable locks the
	 * button until the end.
	 */
	public void time(int durationMillis, String unitText, boolean disable)
	{
		cancel();

		if (m_button instanceof TextView)
		{
			m_text = ((TextView) m_button).getText();
		}
		m_unit = unitText;
		m_duration = durationMillis;
		m_running = true;

		if (disable)
		{
			m_button.setEnabled(false);
		}
		showTime();
		m_handler.postDelayed(m_tick, 1000);
	}

	/**
	 * Stops counting, gives the button its text back and enables it.
	 */
	public void cancel()
	{
		m_handler.removeCallbacks(m_tick);
		if (m_running)
		{
			m_running = false;
			if (m_button instanceof TextView)
			{
				((TextView) m_button).setText(m_text);
			}
			m_button.setEnabled(true);
		}
		m_duration = 0;
	}

	private void showTime()
	{
		if (m_button instanceof TextView)
		{
			((TextView) m_button).setText((m_duration + 999) / 1000 + (m_unit != null ? m_unit : ""));
		}
	}
}
