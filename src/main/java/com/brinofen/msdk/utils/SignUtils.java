package com.brinofen.msdk.utils;

import java.util.Map;
import java.util.TreeMap;

public class SignUtils {

	/**
	 * MD5 of the params with a non-null value, signKey left out, sorted by name, as "name=value"
	 * joined with "&", followed by "&" and the token. For example {b=2, a=1} with token "t" signs
	 * "a=1&b=2&t".
	 */
	public static String buildSign(Map<String, String> params, String token, String signKey) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (e.getValue() != null && !e.getKey().equals(signKey)) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		return EncryptUtils.md5(sb.append(token).toString());
	}
}
