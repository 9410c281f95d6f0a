/*
 * Null-safe checks where blank means null or only whitespace, and empty means null or length zero.
 * The three patterns hold the account format rules, and isEmail, isUsername and isPassword return
 * false for null.
 */
package com.brinofen.msdk.utils;

import java.util.regex.Pattern;

/**
 * Null-safe string checks and the account format rules shared by the login windows and models.
 */
public class StringUtils {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
	// 6 到 80 位，字母开头，字母、数字、下划线
	private static final Pattern USERNAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{5,79}$");
	// 6 到 40 位，不含空白
	private static final Pattern PASSWORD = Pattern.compile("^\\S{6,40}$");

	public static boolean isBlank(String str) {
		// trim drops leading and trailing characters up to the space, so "  " counts as blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean isNotBlanks(String str) {
		return isNotBlank(str);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	public static String trimToEmpty(String str) {
		return str == null ? "" : str.trim();
	}

	public static String trimToNull(String str) {
		// "  " trims to "", which is returned as null.
		String s = trim(str);
		return isEmpty(s) ? null : s;
	}

	/**
	 * Digits only; null and "" are not numeric.
	 */
	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Only ASCII 0-9 pass, so "-1" and "1.5" are false; there is no length limit.
			if (str.charAt(i) < '0' || str.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	public static boolean isUsername(String str) {
		return str != null && USERNAME.matcher(str).matches();
	}

	public static boolean isPassword(String str) {
		return str != null && PASSWORD.matcher(str).matches();
	}
}
