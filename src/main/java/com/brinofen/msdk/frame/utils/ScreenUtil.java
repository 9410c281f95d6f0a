package com.brinofen.msdk.frame.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Screen helpers for the SDK windows: bars, density, inflating, the soft keyboard and pictures.
 */
public class ScreenUtil
{
	private static Activity		m_activity = null;

	/**
	 * Keeps the host activity; null clears it.
	 */
	public static void onCreate(Activity activity)
	{
		m_activity = activity;
	}

	/**
	 * Removes the title and action bar; call it before setContentView.
	 */
	public static void hideBar(Activity activity)
	{
		if (activity instanceof AppCompatActivity)
		{
			((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else
		{
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	public static void fullScreen(Activity activity)
	{
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * The host activity's screen density, or the system's when no activity is kept.
	 */
	public static float getDensity()
	{
		Resources res = m_activity != null ? m_activity.getResources() : Resources.getSystem();
		return res.getDisplayMetrics().density;
	}

	/**
	 * Returns null when the layout cannot be inflated.
	 */
	public static View inflate(Context context, int layoutId, ViewGroup root, boolean attach)
	{
		try
		{
			return LayoutInflater.from(context).inflate(layoutId, root, attach);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Hides the soft keyboard when the field loses focus.
	 */
	public static void offFocusHideSoftInputWindow(EditText editText)
	{
		if (editText == null)
		{
			return;
		}

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					hideSoftInputWindow(view);
				}
			}
		});
	}

	public static void hideSoftInputWindow(View view)
	{
		if (view == null)
		{
			return;
		}

		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Decodes a picture; null for null or empty bytes.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts)
	{
		if (bytes == null || bytes.length == 0)
		{
			return null;
		}

		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}
}
