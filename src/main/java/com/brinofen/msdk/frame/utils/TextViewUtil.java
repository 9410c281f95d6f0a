package com.brinofen.msdk.frame.utils;

import android.widget.TextView;

public class TextViewUtil
{
	/**
	 * Null-safe: a null view does nothing and null text shows empty.
	 */
	public static void setText(TextView textView, CharSequence text)
	{
		if (textView != null)
		{
			textView.setText(text != null ? text : "");
		}
	}
}
