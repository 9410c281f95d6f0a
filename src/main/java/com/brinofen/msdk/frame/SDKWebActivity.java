/*
 * Full-screen activity that loads the one URL in its intent into a WebView built in code, and
 * shows the page title once loading finishes. startUrl is the entry point. onCreate finishes at
 * once if the url or the web container is missing, and onDestroy detaches and destroys the
 * WebView.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.frame.utils.WebViewUtil;
import com.brinofen.msdk.utils.StringUtils;

/**
 * Shows an SDK web page (help, find password, protocol, recharge help) with its title and a close
 * button.
 */
public class SDKWebActivity extends Activity
{
	private TextView			m_textTitle;
	private ViewGroup			m_group_web;
	private WebView				m_webView;

	/**
	 * A blank url opens nothing.
	 */
	public static void startUrl(Context context, String url)
	{
		if (context == null || StringUtils.isBlank(url))
		{
			return;
		}

		Intent intent = new Intent(context, SDKWebActivity.class);
		// onCreate reads the url back under this same key.
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ScreenUtil.hideBar(this);

		setContentView(R.layout.ui_sdk_frame_web);

		m_textTitle = (TextView) findViewById(R.id.textView_Title);
		m_group_web = (ViewGroup) findViewById(R.id.group_web);

		View close = findViewById(R.id.imageView_close);
		if (close != null)
		{
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
		}

		String url = getIntent().getStringExtra("url");
		// This check runs before the WebView is created, so on this exit onDestroy finds m_webView
		// null and skips the removal.
		if (m_group_web == null || StringUtils.isBlank(url))
		{
			finish();
			return;
		}

		// Created in code with this activity as context, so onDestroy can detach it and destroy
		// it.
		m_webView = new WebView(this);
		m_group_web.addView(m_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		WebViewUtil.setConfig(m_webView, WebSettings.LOAD_DEFAULT);
		m_webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The title is set after each page finishes loading, including pages reached by
				// links inside the view.
				TextViewUtil.setText(m_textTitle, view.getTitle());
			}
		});

		m_webView.loadUrl(url);
	}

	@Override
	protected void onDestroy()
	{
		if (m_webView != null)
		{
			// The view is detached from the container before destroy is called.
			m_group_web.removeView(m_webView);
			m_webView.destroy();
			m_webView = null;
		}

		super.onDestroy();
	}
}
