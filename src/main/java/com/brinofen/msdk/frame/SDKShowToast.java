package com.brinofen.msdk.frame;

import android.content.Context;
import android.widget.Toast;

import com.brinofen.msdk.utils.StringUtils;

public class SDKShowToast
{
	/**
	 * A short toast; a null context or blank text shows nothing.
	 */
	public static void showToast(Context context, String text)
	{
		if (context == null || StringUtils.isBlank(text))
		{
			return;
		}

		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
