/*
 * Shows a busy indicator while an HTTP request runs, with a spinning image driven by a timer.
 * instantiate registers an HttpUtils listener whose start event shows the frame unless the hint
 * frame is up and whose finish event hides it, and uninstantiate removes that listener. onShow
 * starts a Timer that posts a tick every 60 ms to a Handler, which rotates the image. onHide stops
 * the timer and drops it.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.utils.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SDKFrameDoing extends SDKFrameBasic
{
	private ImageView                      	m_stateImage;
	private Timer							m_timer;
	private TimerTask						m_timerTask;
	/**
	 * Written on show and hide and read from the timer thread, hence volatile.
	 */
	private volatile Handler				m_handler;
	private HttpUtils.IEvent				m_HttpListener;

	private static SDKFrameDoing			m_instance = null;

	public static SDKFrameDoing getInstance()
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

	public static boolean isShow()
	{
		boolean result = false;

		if (m_instance != null)
		{
			result = m_instance.isShowing();
		}

		return result;
	}

	public static void instantiate(Activity activity)
	{
		if (m_instance == null)
		{
			m_instance = new SDKFrameDoing();
		}

		m_instance.initialize(activity);
		m_instance.createHttpListener();
	}

	public static void uninstantiate()
	{
		if (m_instance != null)
		{
			m_instance.setHide();
			HttpUtils.delListener(m_instance.m_HttpListener);
		}

		m_instance = null;
	}

	private void createHttpListener()
	{
		// Registered only once per instance, so calling instantiate again does not add a second
		// listener.
		if (m_HttpListener == null)
		{
            m_HttpListener = new HttpUtils.IEvent()
            {
                @Override
                public void onStart()
                {
                    if (!SDKFrameHintSate.isShow())
                    {
                        SDKFrameDoing.show();
                    }
                }

                @Override
                public void onFinish()
                {
                    SDKFrameDoing.hide();
                }
            };

			HttpUtils.addListener(m_HttpListener);
		}
	}

	@Override
	protected boolean onCreate()
	{
		View layout = setLayout(R.layout.ui_sdk_frame_doing);
		if (layout == null)
		{
			return false;
		}

		m_stateImage = (ImageView) layout.findViewById(R.id.imageView_state);

		return true;
	}

	@Override
	protected void onShow()
	{
		stateing(false);
	}

	@Override
	protected void onHide()
	{
		// Stops ticks first, then drops the image, so a message already queued finds no view to
		// rotate.
		stateing(true);
		m_stateImage = null;
	}

	private void stateing(boolean cancel)
	{
        if (cancel)
        {
            if (m_timer != null)
            {
                m_timer.cancel();
            }

            if (m_timerTask != null)
            {
                m_timerTask.cancel();
            }

            // A cancelled Timer or TimerTask cannot be scheduled again, so both are nulled and
            // fresh ones are built on the next show.
            m_timer = null;
            m_timerTask = null;
            m_handler = null;
        }
        else
        {
            if (m_stateImage != null)
            {
                m_stateImage.setRotation(0);
            }

            if (m_handler == null)
            {
                // Created with no Looper argument, so it binds to the looper of the thread that
                // shows the frame, and the rotation runs there.
                m_handler = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 1)
                        {
                            if (m_stateImage != null)
                            {
                                // Each tick adds 22 degrees; at one tick every 60 ms that is about
                                // 367 degrees a second, close to one turn per second.
                                m_stateImage.setRotation(m_stateImage.getRotation() + 22);
                            }
                        }

                        super.handleMessage(msg);
                    }
                };
            }

            if (m_timerTask == null)
            {
                m_timerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        Message message = new Message();
                        message.what = 1;

                        // A tick racing hide finds the handler already dropped and sends nothing.
                        Handler handler = m_handler;
                        if (handler != null)
                        {
                            handler.sendMessage(message);
                        }
                    }
                };
            }

            if (m_timer == null)
            {
                m_timer = new Timer();
            }

            // Starts at once, then repeats every 60 ms.
            m_timer.schedule(m_timerTask, 0, 60);
        }
	}
}
