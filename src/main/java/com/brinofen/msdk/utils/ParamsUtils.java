package com.brinofen.msdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds settings as strings, and builds URL-encoded query strings.
 */
public class ParamsUtils {

	private final Map<String, String> m_params = new HashMap<String, String>();

	/**
	 * Adds every entry of the map; a later value replaces an earlier one. A null map adds nothing.
	 */
	public void setParams(Map<String, String> params) {
		if (params != null) {
			m_params.putAll(params);
		}
	}

	public String getString(String key) {
		return m_params.get(key);
	}

	/**
	 * 0 when the key is missing or not a whole number.
	 */
	public int getInt(String key) {
		try {
			return Integer.parseInt(StringUtils.trim(m_params.get(key)));
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean isEmpty() {
		return m_params.isEmpty();
	}

	/**
	 * Entries with a null value are left out; names and values are URL-encoded with the charset.
	 */
	public static String toString(Map<String, String> params, String separator, String nameValueSeparator, String charset) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getKey() == null || e.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(URLEncoder.encode(e.getKey(), charset)).append(nameValueSeparator).append(URLEncoder.encode(e.getValue(), charset));
			}
		}
		return sb.toString();
	}
}
