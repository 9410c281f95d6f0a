/*
 * Reads device and phone details on Android through one cached instance that holds a context
 * wrapper and its TelephonyManager. getDeviceId builds an identifier from the first available
 * source among IMEI, Wi-Fi MAC, hardware serial, Android ID, a UUID stored in the app's files
 * directory, or a newly generated UUID, and tags it with a source prefix. Other methods return
 * system settings, Build fields and figures parsed from /proc, and mostly log exceptions and
 * return null, 0 or empty values. collectDeviceInfo is static and gathers the package version and
 * Build fields into a map.
 */
package com.brinofen.msdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PhoneUtil {
	private static PhoneUtil instance;
	/**
	 * Name of the file under getFilesDir() that keeps the generated UUID between runs.
	 */
	private static String CustomDeviceIDFile = "CustomDeviceIDFile";
	// ContextWrapper
    private ContextWrapper m_wrapper;

	// TelephonyManager
    private TelephonyManager m_tm;

    /*
	 * 私有构造方法
	 */
	private PhoneUtil(ContextWrapper wrapper) {
		m_tm = (TelephonyManager) wrapper.getSystemService(Context.TELEPHONY_SERVICE);
		m_wrapper = wrapper;
	}

	/*
	 * 获取PhoneUtil实例
	 */
	public static PhoneUtil getInstance(ContextWrapper wrapper) {
		// The instance is rebuilt whenever a different wrapper object is passed (compared by
		// reference), so the cached state follows the latest wrapper.
		if (instance == null) {
			instance = new PhoneUtil(wrapper);
		}
		else if(instance.m_wrapper != wrapper)
		{
		    instance = new PhoneUtil(wrapper);
		}
		return instance;
	}
	
	/**
	 * 判断当前手机是否开启飞行模式
	 */
	public boolean isAirModeOpen() {
		// 获取当前系统设置是否开启的是飞行模式
		boolean bAir = false;
		try {
			// Reads the global airplane-mode setting, defaulting to 0 (off) when it is absent;
			// only 1 counts as on.
			bAir = Settings.System.getInt(m_wrapper.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bAir;
	}
	
	public String getPhoneNumber()
	{
		String sPhoneNum = null; 
        try
        {
            if(m_tm == null)
            {
                return null;
            }
            // Null when there is no telephony service; a thrown exception is logged and also
            // leaves null.
            sPhoneNum = m_tm.getLine1Number();
        }
        catch(Exception e)
        {
            e.printStackTrace();    
        }
		return sPhoneNum;
	}
	
	public int getNetWorkType()
	{
	    int iNetWorkType = 0;
        try
        {
            if(m_tm == null)
            {
                return 0;
            }
            // 0 when there is no telephony service or the call throws; otherwise one of
            // TelephonyManager's network-type constants.
            iNetWorkType = m_tm.getNetworkType();
        }
        catch(Exception e)
        {
            e.printStackTrace();    
        }
        return iNetWorkType;
	}
	
	public String getIMSI()
	{
		String imsi = null;
        try
        {
            if (m_tm == null)
            {
                return null;
            }
            imsi = m_tm.getSubscriberId();
        }
        catch(Exception e)
        {
            e.printStackTrace();   
        }
		return imsi;
	}
	
	/**
	 * The first non-blank source wins and gets a prefix naming its origin, e.g. a readable IMEI
	 * becomes "DID_" plus the IMEI; the result changes if the winning source later becomes
	 * unavailable, for example after a permission is revoked.
	 */
	public String getDeviceId()
	{
	    String deviceId = null;
		//优先获取设备的IMEI码，第二优先级是MAC地址，第三优先级为硬件序列号，第四优先级为Android标识符，最后使用生成的UUID作为本地的设备ID
		deviceId = getIMEI();
		if(StringUtils.isNotBlanks(deviceId))
		{
		    deviceId = "DID_" + deviceId;
		    return deviceId;
		}
		
		deviceId = getMacAddress();
		if(StringUtils.isNotBlanks(deviceId))
		{
		    deviceId = "MAC_" + deviceId;
		    return deviceId;
		}
		
		deviceId = getSerialNumber();
        if(StringUtils.isNotBlanks(deviceId))
        {
            deviceId = "SN_" + deviceId;
            return deviceId;
        }
        
        deviceId = getAndroidId();
        if(StringUtils.isNotBlanks(deviceId))
        {
            deviceId = "AID_" + deviceId;
            return deviceId;
        }
        
        // The file holds the UUID without prefix, so this path and the fresh path below both add
        // "UUID_" and return the same form.
        deviceId = readDeviceID(m_wrapper);
        if(StringUtils.isNotBlanks(deviceId))
        {
            deviceId = "UUID_" + deviceId;
            return deviceId;
        }
        
        UUID uuid = UUID.randomUUID();
        // Removing the dashes leaves 32 hex characters; the file is written only here, so later
        // calls find it through readDeviceID.
        deviceId = uuid.toString().replace("-", "");
        saveDeviceID(m_wrapper, deviceId);
        deviceId = "UUID_" + deviceId;
		return deviceId;
	}
	
	public static String getModel()
    {
        return Build.MODEL;
    }
	
	public static String getBrand()
    {
        return android.os.Build.BRAND;
    }
	
	
	public static String getVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }
	
	public String getPackageName()
	{
	    return m_wrapper.getPackageName();
	}
	
	public String getAndroidId()
    {
        String AndroidId = null;
        if(m_wrapper != null)
        {
            AndroidId = Settings.Secure.getString(m_wrapper.getContentResolver(), Settings.Secure.ANDROID_ID);
            // This one fixed value is treated as no ID, so getDeviceId falls through to its next
            // source.
            if ("9774d56d682e549c".equals(AndroidId))
            {
                AndroidId = null;
            }
        }
        return AndroidId;
    }
	
	/**
     * 获取手机的IMEI号码
     */
    public String getIMEI()
    {
        String imei = null;
        if (m_tm == null)
        {
            return null;
        }

        // Without READ_PHONE_STATE the IMEI is not queried at all and null is returned.
        if(ContextCompat.checkSelfPermission(m_wrapper, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                imei = m_tm.getDeviceId();
            }
            catch(Exception e)
            {
                e.printStackTrace();   
            }
        }else{
            return null;
        }
        return imei;
    }
	
    /**
     * 获取硬件的序列号，固定存放在硬件厂商中的一个唯一标识，每个硬件对应一个ID，不同的硬件可能使用同一个ID
     */
    public String getSerialNumber()
    {
        String serialNumber = null;
        // No serial is read when the device has no telephony service, even though the lookup
        // itself uses Build.
        if (m_tm == null)
        {
            serialNumber = null;
        }
        else
        {
            try
            {
        		// From Android O the serial comes from Build.getSerial(), whose exceptions are
        		// caught below; earlier versions read the static Build.SERIAL. "unknown" is mapped
        		// to null so getDeviceId falls back.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            	    serialNumber = Build.getSerial();
        		}
        		else
        		{
                    serialNumber = Build.SERIAL;
        		}
        		
                if ("unknown".equals(serialNumber)) { serialNumber = null; }
            }
            catch(Exception e)
            {
                e.printStackTrace();   
            }
        }
        return serialNumber;
    }
	
	public String getSimSerialNumber()
	{
		String SimSerialNumber = null;
        if (m_tm == null)
        {
            SimSerialNumber = null;
        }
        else
        {
            try
            {
                SimSerialNumber = m_tm.getSimSerialNumber();
            }
            catch(Exception e)
            {
                e.printStackTrace();   
            }
        }
        return SimSerialNumber;
	}
	
	/**
	 * 获取MAC地址
	 */
	public String getMacAddress()
	{
	    String macAddress = null;
	    if(m_wrapper == null)
	    {
	        macAddress = null;
	    }
	    else
	    {
            macAddress = "";
            try
            {
                WifiManager wifiManager = (WifiManager) m_wrapper.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
                // Android 6+ answers this placeholder for every device
                if ("02:00:00:00:00:00".equals(macAddress)) { macAddress = null; }
            }
            catch(Exception e)
            {
                e.printStackTrace();   
            }
	    }
        return macAddress;
	}
	
	/**
	 * 存储设备id（应用的私有文件目录中）
	 */
    private static void saveDeviceID(Context ctx, String str) {
        try {
        	// Overwrites the whole file; a failed write is only logged, so a later call will
        	// generate and try to save a new UUID.
        	FileOutputStream fos = new FileOutputStream(new File(ctx.getFilesDir(), CustomDeviceIDFile));
			OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
			out.write(str);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 读取设备id
     */
    private static String readDeviceID(Context ctx) {
        String result = null;
        try {
        	FileInputStream fis = new FileInputStream(new File(ctx.getFilesDir(), CustomDeviceIDFile));
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			StringBuffer buffer = new StringBuffer();
			BufferedReader in = new BufferedReader(isr);
			int read;
			// Reads char by char until end of stream; if the file doesn't exist yet the open
			// throws and null is returned, which makes getDeviceId generate and save a new ID.
			while ((read = in.read()) > -1) {
				buffer.append((char) read);
			}
			in.close();
			result = buffer.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
        return result;
    }
    
    /**
     * 获取CPU信息
     */
    public String[] getCpuInfo() {
    	String path = "/proc/cpuinfo";
        String[] cpuInfo = {"",""};
        String[] fields;
        try (BufferedReader reader = new BufferedReader(new FileReader(path), 8192)) {
            // Only the first two lines are parsed: element 0 joins the fields after the second,
            // each followed by a space, so "Processor : ARMv7 rev 1" gives "ARMv7 rev 1 "; element
            // 1 takes the third field of line two. On failure each element keeps what was built so
            // far.
            fields = reader.readLine().split("\\s+");
            for (int i = 2; i < fields.length; i++) {
                cpuInfo[0] = cpuInfo[0] + fields[i] + " ";
            }
            fields = reader.readLine().split("\\s+");
            cpuInfo[1] += fields[2];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuInfo;

    }
    
    /**
     * 获取总内存大小
     */
    public String getTotalMemory() {
        String path = "/proc/meminfo";
        String lastValue = "";
        long initial_memory = 0;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(path), 8192)) {
            // The first line is expected as "MemTotal: 2048000 kB": field 1 is kilobytes, and the
            // long multiplier gives 2048000 × 1024 = 2097152000 bytes without int overflow; any
            // parse failure formats 0.
            lastValue = bufferedReader.readLine().split("\\s+")[1];
            initial_memory = Integer.valueOf(lastValue).intValue() * 1024L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Formatter.formatFileSize(m_wrapper, initial_memory);
    }
    
    /**
     * collect device information
     */
    public static Map<String, String> collectDeviceInfo(Context ctx) {  
        Map<String, String> info = new HashMap<String, String>();  
        try {  
            PackageManager pm = ctx.getPackageManager();  
            // If the package lookup throws, the outer catch also skips the Build loop and an empty
            // map is returned.
            PackageInfo p = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);  
            if (p != null) {  
                // A null versionName is stored as the string "null".
                String version = p.versionName == null ? "null" : p.versionName;  
                String versionCode = p.versionCode + "";  
                info.put("versionName", version);  
                info.put("versionCode", versionCode);  
            }  
            
            // Each declared field of Build is read by reflection with a null receiver; a field
            // that can't be read this way is logged and skipped without stopping the loop.
            Field[] fields = Build.class.getDeclaredFields();  
            for (Field f : fields) {  
                try {  
                    f.setAccessible(true);  
                    Object obj = f.get(null);
                    info.put(f.getName(), obj == null ? "null" : obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();  
                }  
            }
        } catch (Exception e) { 
        	Log.e("SDK", "an error occured when collect package info...");  
            e.printStackTrace();  
        }  
        
        return info;  
    }  
}
