/*
 * Requests Android runtime permissions through a short-lived activity. The static helper drops the
 * permissions already granted and, if any remain, starts this activity with them as an extra.
 * onCreate hands them to the system prompt, and the result callback finishes with RESULT_OK
 * whatever the user chose.
 */
package com.brinofen.msdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the permissions not yet granted, then returns RESULT_OK to the caller whatever was
 * granted.
 */
public class ReqPermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final String		EXTRA_PERMISSIONS = "permissions";
	/**
	 * Internal code for the system prompt only; the caller gets back its own requestCode in
	 * onActivityResult.
	 */
	private static final int		REQUEST_CODE = 1;

	/**
	 * Returns false when every permission is already granted; otherwise starts this activity for
	 * requestCode and returns true.
	 */
	public static boolean startActivityForResult(Activity activity, int requestCode, String[] permissions)
	{
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(permission);
			}
		}

		if (missing.isEmpty())
		{
			return false;
		}

		Intent intent = new Intent(activity, ReqPermissionsActivity.class);
		// Only the missing permissions are sent, so asking for three with one already granted
		// prompts for two.
		intent.putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]));
		activity.startActivityForResult(intent, requestCode);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
		// Started without the extra, or with an empty one, it finishes at once so the caller still
		// receives a result.
		if (permissions == null || permissions.length == 0)
		{
			setResult(RESULT_OK);
			finish();
			return;
		}

		ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// grantResults is not read, so the caller gets RESULT_OK even after a denial and has to
		// check the permissions itself.
		setResult(RESULT_OK);
		finish();
	}
}
