/*
 * Reports install, role-creation and charge events to a remote report endpoint, keyed by the
 * device ID read through TelephonyManager. initSubmitApi must be called first, since it stores the
 * Context that every other method reads. It also sends the install event once, storing a flag in
 * private SharedPreferences so that later launches skip it. Each report runs on its own background
 * thread, which builds a GET URL carrying the event code and sends it through NetUtils.httpGet2.
 * Failures are logged and dropped, and no report is sent when no device ID can be read.
 */
package com.dalrevex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Random;

import proj.unions.general.PropertiesData;

public class SubmitApi
{
	/**
	 * Lazily created shared instance handed out by getInstance.
	 */
	private static SubmitApi nSubmitApi  = null;
	/**
	 * Name of the SharedPreferences file used by putString and getString.
	 */
	private static String IDENTIFY = "FirstInstallation";
	/**
	 * Key whose stored value marks that the install event was already sent.
	 */
	private static String InstallationEvent = "InstallationEvent";
	/**
	 * Set by initSubmitApi; getIMEI and the preference helpers dereference it, so they need init
	 * to have run.
	 */
	private Context mContext = null;
	
	public static SubmitApi getInstance()
	{
		if (nSubmitApi  == null) 
		{
			nSubmitApi  = new SubmitApi();
			
		}
		return nSubmitApi ;
	}

	public void initSubmitApi(Context context)
	{
		mContext = context;
		submitInstallationEvent();
	}
	
	
	//安装与激活
	private void submitInstallationEvent()
	{
		String isFistTime = getString(InstallationEvent, mContext);
		// A missing key reads back as "", so only the first run sends code "0". The "2" is stored
		// right after the thread starts, not after the request succeeds.
		if (isEmptyString(isFistTime)) 
		{
			SubmitEventToServer("0");
			putString(InstallationEvent, "2", mContext);
		};
		
	}
	
	
	//创建角色日志提交API
	public void submitNewUserEvent()
	{
		// Event codes go straight into the Event_Type query parameter: "0" install, "1" role
		// creation, "2" charge.
		SubmitEventToServer("1");
	}
	
	//充值日志提交API
	public void submitChargeSuccessEvent()
	{
		SubmitEventToServer("2");
	}
	
	// 日志提交API
	private void SubmitEventToServer(final String EventType)
	{
		new Thread() {
			public void run()
			{
			  
			    // Gives this worker thread its own message queue before the Looper calls below.
			    Looper.prepare();
				String imei = getIMEI();
				Log.e("YYTAG", "imei="+imei);
				if (!isEmptyString(imei)) 
				{
					String report = PropertiesData.getInstance().getString("REPORT_URL");
					// Falls back to a fixed endpoint when REPORT_URL is null; for example, device
					// ID 123 and event "1" give ...Report?MuId=123&Os=0&Event_Type=1.
					String Url = (report != null ? report : "https://ad.example/api/Report")+"?MuId="+getIMEI()+"&Os=0&Event_Type="+EventType;
					try {
						String ServerData = NetUtils.httpGet2(Url, null);
						Log.e("YYTAG", "serverData="+ServerData);

					} catch (Exception e1) {
						e1.printStackTrace();
						Log.i("YYTAG", "无法连接到服务器");
						return;
					}
					// The loop ends once what is queued has run, so the thread can finish.
					Looper.myLooper().quitSafely();
					Looper.loop();		 
					
				}
			};
		}.start();
	}
	
	/* 两个辅助函数 */
	// 保存配置
	private void putString(String key, String value, Context context)
	{
		SharedPreferences sharedPref = context.getSharedPreferences(
				IDENTIFY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the flag is on disk before this method returns.
		editor.commit();
	}
	
	// 读取配置
	private String getString(String key, Context context)
	{
		SharedPreferences sharedPref = context.getSharedPreferences(
				IDENTIFY, Context.MODE_PRIVATE);
		// An absent key yields "", which isEmptyString treats the same as null.
		String result = sharedPref.getString(key, "");
		return result;
	}


	public boolean isEmptyString(String _str) {
		// True for null or a zero-length string.
		return !(_str != null && _str.length() != 0);
	}
	
	//获取IMEI
	public String getIMEI()
	{
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String hdl=null;
		// The device ID is read only when READ_PHONE_STATE is granted; otherwise null is returned
		// and SubmitEventToServer sends nothing.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED 
			||	ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
			)
		{
			hdl = tm.getDeviceId();
		}
		return hdl;
	}
	
    //获取随机数
	public long getRandom()
	{
		// Seeded from the current time in milliseconds.
		Random rdm = new Random(System.currentTimeMillis());
	    long num = rdm.nextLong();
		return  num;
	}
}
