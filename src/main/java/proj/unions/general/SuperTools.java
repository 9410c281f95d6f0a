package proj.unions.general;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Device and app facts for the game shell, taken from the game activity given to init.
 */
public class SuperTools
{
	private static final int DESIGN_WIDTH = 1280;
	private static final int DESIGN_HEIGHT = 720;
	private static SuperTools mST = null;
	private Activity mActivity = null;

	public static SuperTools getInstance()
	{
		if ( mST == null )
			mST = new SuperTools();
		return mST;
	}

	public void init( Activity activity )
	{
		mActivity = activity;
	}

	public Activity getCurActivity()
	{
		return mActivity;
	}

	/**
	 * @return the path of the installed APK
	 */
	public String getAPKPath()
	{
		return mActivity.getPackageResourcePath();
	}

	/**
	 * @return the ConnectivityManager type of the active network (e.g. TYPE_WIFI 1, TYPE_MOBILE 0),
	 * or -1 when there is none
	 */
	public int getPhoneNetworkType()
	{
		NetworkInfo info = getNetworkInfo();
		return info != null ? info.getType() : -1;
	}

	public boolean getPhoneIsConnected()
	{
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected();
	}

	private NetworkInfo getNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	public String getModel()
	{
		return Build.MODEL;
	}

	/**
	 * @return the device IMEI, or null without READ_PHONE_STATE or when the system refuses it
	 */
	public String getIMEI()
	{
		String imei = null;
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm != null && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED )
		{
			try
			{
				imei = tm.getDeviceId();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		return imei;
	}

	/**
	 * Reads a text file shipped in the assets, e.g. "clientVersion_lib".
	 * @return its text without surrounding blanks, or "" when it is missing
	 */
	public String readLocalFile( String name )
	{
		try
		{
			InputStream is = mActivity.getAssets().open(name);
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ( (len = is.read(buf)) > 0 )
					out.write(buf, 0, len);
				return out.toString("UTF-8").trim();
			}
			finally
			{
				is.close();
			}
		}
		catch ( IOException e )
		{
			return "";
		}
	}

	public int getVersionCode()
	{
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionCode : 0;
	}

	public String getVersionName()
	{
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionName : "";
	}

	private PackageInfo getPackageInfo()
	{
		try
		{
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the screen width in pixels
	 */
	public int getWidth()
	{
		return mActivity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * @return the screen height in pixels
	 */
	public int getHeight()
	{
		return mActivity.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Scales an x or width from the 1280x720 design size to the screen: 640 on a 1920-wide screen gives 960.
	 */
	public int _tw( int originalW )
	{
		return originalW * getWidth() / DESIGN_WIDTH;
	}

	/**
	 * Scales a y or height from the 1280x720 design size to the screen.
	 */
	public int _th( int originalH )
	{
		return originalH * getHeight() / DESIGN_HEIGHT;
	}
}
