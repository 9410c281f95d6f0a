package proj.unions.general;

import android.util.Log;

/**
 * Debug log of the game shell, under one fixed tag.
 */
public class L
{
	private static final String TAG = "unions";

	public static void d(String msg)
	{
		Log.d(TAG, msg);
	}
}
