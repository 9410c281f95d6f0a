package com.brinofen.msdk.utils;

import android.content.Context;

public class Util {

	public static String getPackageName(Context ctx) {
		return ctx == null ? null : ctx.getPackageName();
	}

	/**
	 * The app's versionName, or null when it cannot be read.
	 */
	public static String versionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}
}
