/*
 * A singleton overlay shown while a login is in progress. Showing it hides the SDKFrameDoing
 * overlay, fills in the current user's name and a fixed status text, and starts a spinner. Hiding
 * it stops the spinner and drops its view references. The spinner is a Timer task that posts
 * message 1 every 60 ms to a Handler, and the Handler turns the state image by 22 degrees on the
 * Looper of the thread that created it. instantiate must run first, because the static show and
 * hide calls do nothing while the instance is null.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SDKFrameHintSate extends SDKFrameBasic {

	private static SDKFrameHintSate m_instance = null;
	public static SDKFrameHintSate getInstance() { return m_instance; }
	/**
	 * Each static entry point goes through m_instance, so a call before instantiate or after
	 * uninstantiate is silently ignored.
	 */
	public static void show() { if (m_instance != null) { m_instance.setShow(); } }
	public static void hide() { if (m_instance != null) { m_instance.setHide(); } }
	public static boolean isShow() { return m_instance != null ? m_instance.isShowing() : false; }

	private ImageView m_stateImage;
	private TextView m_nameText;
	private TextView m_stateText;
	private Timer m_timer;
	private TimerTask m_timerTask;

	public static void instantiate(final Activity activity) {
		// 必须先使用
		if (m_instance == null) { m_instance = new SDKFrameHintSate(); }
		// initialize runs on every call, even when the instance already exists, so calling this
		// again with a new Activity re-initializes the same object.
		m_instance.initialize(activity);
	}

	public static void uninstantiate() {
		if (m_instance != null) { m_instance.setHide(); }
		m_instance = null;
	}

	@Override
	protected boolean onCreate() {
		View _view = setLayout(R.layout.ui_sdk_frame_hint_state);
		if (_view == null) { return false; }

		m_stateImage = (ImageView) _view.findViewById(R.id.imageView_state);
		m_nameText = (TextView) _view.findViewById(R.id.textView_name);
		m_stateText = (TextView) _view.findViewById(R.id.textView_doing);

		return true;
	}

	@Override
	protected void onShow() {
		try {
			// Only one progress overlay is visible at a time: the generic doing overlay is closed
			// before this one starts its spinner.
			if (SDKFrameDoing.isShow()) { SDKFrameDoing.hide(); }

			stateing(false);

			if (m_nameText != null && m_stateText != null) {
				SDKUser _user = SDK.getCurrUser();
				m_nameText.setText(StringUtils.nullToEmpty(_user != null ? _user.getName() : null));
				m_stateText.setText("登录中...");
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void onHide() {
		stateing(true);

		// The Handler checks m_stateImage for null, so any rotate message still queued after hide
		// does nothing once these references are cleared.
		m_stateImage = null;
		m_nameText = null;
		m_stateText = null;
	}

	private volatile Handler m_handler;
	/**
	 * When cancel is true, everything is torn down and the fields are nulled. When it is false,
	 * the handler, task and timer are created only if missing, and the task is then scheduled with
	 * no delay and a 60 ms period.
	 */
	private void stateing(boolean cancel) {
		if (cancel) {
			// Timer.cancel stops the timer thread, and TimerTask.cancel stops the task from
			// running again, even if it is still referenced elsewhere.
			if (m_timer != null) { m_timer.cancel(); }
			if (m_timerTask != null) { m_timerTask.cancel(); }

			m_timer = null;
			m_timerTask = null;
			m_handler = null;
		} else {
			if (m_handler == null) {
				m_handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1) {
							if (m_stateImage != null) { m_stateImage.setRotation(m_stateImage.getRotation() + 22); }
						}
						super.handleMessage(msg);
					}
				};
			}
			if (m_timerTask == null) {
				m_timerTask = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 1;
						// A tick racing hide finds the handler already dropped and sends nothing.
						Handler handler = m_handler;
						if (handler != null) { handler.sendMessage(message); }
					}
				};
			}
			if (m_timer == null) { m_timer = new Timer(); }
			// At one tick every 60 ms there are about 16.7 ticks a second, so the image turns
			// about 16.7 × 22 ≈ 367 degrees, roughly one full turn per second.
			m_timer.schedule(m_timerTask, 0, 60);
		}
	}
}
