package com.brinofen.msdk.frame.dropDown;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Turns the user drop-down arrow step by step to a rotation: -180 while the list is open, 0 to
 * restore.
 */
public class DropDownUserHandler extends Handler
{
	/**
	 * A saved user as a drop-down row; toString gives the name the row's text view shows.
	 */
	public static class SelectableUser
	{
		public int			type;
		public String		ukey;
		public String		name;

		public SelectableUser(int type, String ukey, String name)
		{
			this.type = type;
			this.ukey = ukey;
			this.name = name;
		}

		public SelectableUser(String ukey, String name)
		{
			this(0, ukey, name);
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private static final int	MSG_ROTATE = 1;
	private static final int	STEP = 30;		// degrees per tick
	private static final int	TICK = 16;		// ms

	private View				m_view;
	private int					m_toDegrees;

	public DropDownUserHandler()
	{
		super(Looper.getMainLooper());
	}

	/**
	 * Starts turning the view to toDegrees after delayMillis.
	 */
	public void begin(View view, int toDegrees, int delayMillis)
	{
		cancel();

		m_view = view;
		m_toDegrees = toDegrees;

		sendEmptyMessageDelayed(MSG_ROTATE, delayMillis);
	}

	public void cancel()
	{
		removeMessages(MSG_ROTATE);
		m_view = null;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == MSG_ROTATE && m_view != null)
		{
			float rotation = m_view.getRotation();
			float diff = m_toDegrees - rotation;
			if (Math.abs(diff) <= STEP)
			{
				m_view.setRotation(m_toDegrees);
				m_view = null;
			}
			else
			{
				m_view.setRotation(rotation + Math.signum(diff) * STEP);
				sendEmptyMessageDelayed(MSG_ROTATE, TICK);
			}
		}
	}
}
