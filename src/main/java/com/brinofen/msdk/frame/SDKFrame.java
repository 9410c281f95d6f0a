/*
 * Drives the SDK's overlay frames as a group for a host activity. instantiate sets up the screen
 * helper and each frame in a fixed order, and uninstantiate releases them in the same order.
 * Logout and showLoginWin choose between the fast-login and pre-login frames by the number of
 * cached users. checkLogin validates a stored session asynchronously and routes the answer to the
 * login frame or back to logout.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.model.LoginModel;

public class SDKFrame
{
	public static void printMemory(Activity activity)
	{

		// Logs heap figures for debugging; instantiate calls it before and after creating the
		// frames, so the two sets of lines show what the frames cost.
		String max = Formatter.formatFileSize(activity, Runtime.getRuntime().maxMemory());
		long _total = Runtime.getRuntime().totalMemory();
		long _free = Runtime.getRuntime().freeMemory();
		String total = Formatter.formatFileSize(activity, _total);
		String free = Formatter.formatFileSize(activity, _free);
		Log.d("---------Runtime", "max=" + max);
		Log.d("---------Runtime", "total=" + total);
		Log.d("---------Runtime", "free=" + free);

		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		Log.d("ActivityManager", String.format("heapgrowthlimit=getMemoryClass=%dm", am.getMemoryClass()));
		Log.d("ActivityManager", String.format("heapsize=etLargeMemoryClass=%dm", am.getLargeMemoryClass()));
	}

	public static void instantiate(Activity activity)
	{
		printMemory(activity);

		ScreenUtil.onCreate(activity);

		SDKFrameFloating.instantiate(activity);

		SDKFrameDoing.instantiate(activity);
		SDKFrameWeb.instantiate(activity);
		SDKFrameCode.instantiate(activity);

		SDKFrameFastLogin.instantiate(activity);
		SDKFramePreLogin.instantiate(activity);
		SDKFrameLogin.instantiate(activity);
		SDKFrameHintSate.instantiate(activity);

		SDKFrameBind.instantiate(activity);

		SDKFrameServer.instantiate(activity);
		SDKFrameServerList.instantiate(activity);

		SDKFrameRecharge.instantiate(activity);

		Log.i("SDK init ", "activity init success");

		// The soft keyboard starts hidden for this activity's window once the frames are built.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		printMemory(activity);
	}

	public static void recoveryShow()
	{
		SDKFrameBasic.recoveryShowList();
	}

	public static void uninstantiate()
	{
		// ScreenUtil.onCreate gets null in place of the activity it received in instantiate.
		ScreenUtil.onCreate(null);

		SDKFrameFloating.uninstantiate();

		SDKFrameDoing.uninstantiate();
		SDKFrameWeb.uninstantiate();
		SDKFrameCode.uninstantiate();

		SDKFrameFastLogin.uninstantiate();
		SDKFramePreLogin.uninstantiate();
		SDKFrameLogin.uninstantiate();
		SDKFrameHintSate.uninstantiate();

		SDKFrameBind.uninstantiate();

		SDKFrameServer.uninstantiate();
		SDKFrameServerList.uninstantiate();

		SDKFrameRecharge.uninstantiate();
	}

	public static void onConfigurationChanged(Configuration newConfig)
	{
		SDKFrameBasic.onConfigurationChangeds(newConfig);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public static void onShow(View layout)
	{

	}

	public static void Logout()
	{
		// Every frame is hidden before the login window opens, and showLoginWin runs before
		// currUserLogout, so it sees the user cache as it was before logout.
		SDKFrameBasic.allHideList();

		showLoginWin();

		SDK.currUserLogout();
	}

	public static void showLoginWin()
	{
		// Any cached account leads to the fast-login frame; with none, the pre-login frame opens.
		if (SDK.getUserCacheCount() > 0)
		{
			SDKFrameFastLogin.show();
		}
		else
		{
			SDKFramePreLogin.show();
		}
	}

	public static boolean checkLogin()
	{
		// Returns false without showing anything when SDK data is not loaded, and false after
		// opening the login window when no user is logged in. True only means a server check was
		// started; the listener later calls SDKFrameLogin.onLogin on result 1 or Logout on any
		// other result.
		if (!SDK.isLoadDate())
		{
			Log.e("SDKFrame", "SDK.isLoadDate is error");
			return false;
		}

		SDKUser user = SDK.getCurrUser();
		if (SDK.isLoginState() && user != null)
		{
			ISDKResult listen = new ISDKResult()
			{
				public boolean onCheckLogin(int result, String msg, SDKUser user)
				{
					if (result == 1)
					{
						SDKFrameLogin.onLogin(user);
					}
					else
					{
						SDKFrame.Logout();
					}

					return true;
				}
			};
			// The listener is registered before LoginModel.checkLogin is called, so it is in place
			// when the result arrives.
			SDKAPIListener.put(listen);

			LoginModel.checkLogin(user);
		}
		else
		{
			showLoginWin();

			Log.e("SDKFrame", "SDK.isLoginState is error");

			return false;
		}

		return true;
	}
}
