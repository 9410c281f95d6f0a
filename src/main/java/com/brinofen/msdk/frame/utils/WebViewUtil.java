package com.brinofen.msdk.frame.utils;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtil
{
	/**
	 * Enables JavaScript and DOM storage, fits the page to the view and sets the cache mode (a
	 * WebSettings.LOAD_* value, e.g. 2 = LOAD_NO_CACHE).
	 */
	public static void setConfig(WebView webView, int cacheMode)
	{
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(cacheMode);
	}
}
