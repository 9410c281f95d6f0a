package com.brinofen.msdk.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brinofen.msdk.R;

/**
 * Tells the user the session has expired; its button logs out and opens the login window.
 */
public class SDKReloginDialog
{
	public static void openDialog(Activity activity)
	{
		if (activity == null)
		{
			return;
		}

		new AlertDialog.Builder(activity)
				.setMessage(R.string.frame_relogin_message)
				.setCancelable(false)
				.setPositiveButton(R.string.frame_relogin_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SDKFrame.Logout();
					}
				})
				.show();
	}
}
