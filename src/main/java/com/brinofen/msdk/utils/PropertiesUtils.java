package com.brinofen.msdk.utils;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads .properties files from the app's assets or from the class path. A missing file gives an
 * empty map.
 */
public class PropertiesUtils {

	public static Map<String, String> getAssetPropConfig(Context ctx, String file) {
		try {
			return load(ctx.getAssets().open(file), null);
		} catch (Exception e) {
			return new HashMap<String, String>();
		}
	}

	/**
	 * @param loader class loader to search, null for this class's
	 * @param charset file charset, null for UTF-8
	 */
	public static Map<String, String> getResourceConfigs(String file, ClassLoader loader, String charset) {
		try {
			ClassLoader cl = loader != null ? loader : PropertiesUtils.class.getClassLoader();
			return load(cl.getResourceAsStream(file), charset);
		} catch (Exception e) {
			return new HashMap<String, String>();
		}
	}

	private static Map<String, String> load(InputStream in, String charset) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		if (in != null) {
			Properties props = new Properties();
			try {
				props.load(new InputStreamReader(in, charset != null ? charset : "UTF-8"));
			} finally {
				in.close();
			}
			for (String key : props.stringPropertyNames()) {
				map.put(key, props.getProperty(key));
			}
		}
		return map;
	}
}
