/*
 * Runs an Alipay web payment inside a full-screen portrait WebView and reports one outcome back
 * through SDKAPIListener.onAlipayWapDirect. startPay launches the activity with the payment URL in
 * the "from" extra. onCreate builds the view and loads that URL, or fails at once with -3 when
 * there is no URL or no web container. While pages load, URL interception watches two scheme
 * families: mokylin links end the payment as complete or cancelled, and alipay links go to another
 * app through startActivityForResult with request code 0, whose answer returns in
 * onActivityResult. Every exit goes through finishResult, which the m_result flag limits to one
 * report and one finish.
 */
package com.brinofen.msdk.aliapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.WebViewUtil;
import com.brinofen.msdk.utils.StringUtils;

public class AlipayWapDirectActivity extends AppCompatActivity
{
	/**
	 * Set by the first finishResult call, so later calls do nothing. The back key, the close
	 * button and a mokylin link racing each other therefore report only once.
	 */
	private boolean				m_result;

    private TextView            m_textTitle;
    private ViewGroup           m_group_web;
    private WebView             m_webView;

	/**
	 * Returns true only when startActivity returned without a RuntimeException; a null context or
	 * an empty URL returns false without starting anything. True only means the activity was
	 * launched, and the payment outcome arrives later through the listener.
	 */
	public static boolean startPay(Context context, String from)
	{
		boolean result = false;

		if (context != null && !StringUtils.isEmpty(from))
		{
			try
			{
				Intent intent = new Intent(context, AlipayWapDirectActivity.class);
				intent.putExtra("from", from);
				context.startActivity(intent);

				result = true;
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ScreenUtil.hideBar(this);
		ScreenUtil.fullScreen(this);

		this.setContentView(R.layout.ui_sdk_frame_web);

		String from = null;

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("from"))
		{
			from = intent.getStringExtra("from");
		}

        initView();

        if (!StringUtils.isEmpty(from))
        {
            initWebView();
        }

        // initWebView runs only with a non-empty URL and creates m_webView only when the layout
        // has group_web, so a null m_webView here covers both a missing extra and a missing
        // container.
        if (m_webView != null)
        {
            m_webView.loadUrl(from);
        }
        else
        {
            finishResult(-3, getString(R.string.aliapi_alipay_fail));
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the alipay-scheme launch in alipays. A result code of 0 leaves the
        // page open so the user can go on, and any other result code ends the payment with -1.
        if(requestCode == 0){
            if(resultCode == 0){
                return;
            }else{
				finishResult(-1, getString(R.string.activity_auth_not));
                return;
            }
        }
    }

	@Override
	protected void onResume()
	{
		// Locks the screen to portrait on every resume, before super.onResume, and calls
		// setRequestedOrientation only when the orientation isn't portrait already.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back ends the payment as cancelled (-91) before default handling runs; other keys don't.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishResult(SDKCode.Cancel, getString(R.string.aliapi_alipay_fail_cancel));
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
	    // Tears down the WebView and clears its cookies before the base class destroys the
	    // activity.
	    clearWebView();

		super.onDestroy();
	}

	/**
	 * Reports ret and msg to the SDK listener, sets ret as the activity result code and finishes;
	 * for example, a mokylin ali/complete link calls this with 1005.
	 */
	private void finishResult(int ret, String msg)
	{
		if (!m_result)
		{
			m_result = true;

			SDKAPIListener.onAlipayWapDirect(ret, msg, null);

			setResult(ret);

			finish();
		}
	}

    private void initView()
    {
        m_textTitle = (TextView) findViewById(R.id.textView_Title);

        View _butClose = findViewById(R.id.imageView_close);
        if (_butClose != null)
        {
            _butClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finishResult(SDKCode.Cancel, getString(R.string.aliapi_alipay_fail_cancel));
                }
            });
        }

        m_group_web = (ViewGroup) findViewById(R.id.group_web);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initWebView()
    {
        if (m_group_web != null)
        {
            // 创建WebView
            m_webView = new WebView(this);
            // Match-parent size, centred, with a 3 px top margin; these are RelativeLayout params,
            // set on a view placed into group_web.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.topMargin = 3;
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            m_webView.setLayoutParams(params);
            m_group_web.addView(m_webView);

            // Page caching is off (LOAD_NO_CACHE), so each payment page is fetched fresh.
            WebViewUtil.setConfig(m_webView, WebSettings.LOAD_NO_CACHE);

            m_webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // The title bar shows "Loading..." from page start until the finished page
                    // supplies a title, and a page with a null title leaves "Loading..." in place.
                    if (m_webView.getTitle() != null)
                    {
                        m_textTitle.setText(m_webView.getTitle());
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    m_textTitle.setText("Loading...");
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    // Cancelling the handler stops loading any page whose certificate fails
                    // instead of continuing past the error.
                    handler.cancel();
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                {
                    // The request-based overload, used from Lollipop on, turns the URL into a
                    // string and reuses the string overload, so both paths share the same scheme
                    // checks.
                    String url = request.getUrl().toString();
                    return shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // True tells the WebView not to load the URL itself because a scheme handler
                    // took it; any other URL, http(s) included, loads normally.
                    return mokylin(url) || alipays(url);
                }
            });
        }
    }

    private void clearWebView()
    {
        // Runs only when initWebView created a WebView. The view is detached from its parent
        // before destroy, and any Throwable during clearing is swallowed so onDestroy still
        // reaches super.
        if (m_group_web != null && m_webView != null)
        {
            // 销毁WebView
            m_group_web.removeView(m_webView);
            m_webView.removeAllViews();
            try
            {
                m_webView.clearHistory();
                m_webView.clearFormData();

                CookieSyncManager.createInstance(m_webView.getContext());

                // Clears all cookies, session ones included, from the process-wide CookieManager,
                // not only those of this WebView.
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();

                m_webView.destroy();
            }
            catch (Throwable tx)
            {

            }
        }
    }

    private boolean mokylin(String url)
    {
        // The scheme prefix is compared case-sensitively, but the path after it is compared in
        // lower case.
        if (url == null || (!url.startsWith("mokylin:") && !url.startsWith("mokylins:")))
        {
            return false;
        }

        String complete = "ali/complete".toLowerCase();
        String cancel = "ali/cancel".toLowerCase();

        String path = url.substring(url.indexOf("//") + 2, url.length());
        if (path == null || path.isEmpty())
        {
            return false;
        }

        path = path.toLowerCase();
        if (path.startsWith(complete))
        {
            finishResult(1005, getString(R.string.aliapi_alipay_complete));
        }
        else if (path.startsWith(cancel))
        {
            finishResult(SDKCode.Cancel, getString(R.string.aliapi_alipay_fail_cancel));
        }
        else
        {
            // Any other mokylin path returns false, so the WebView tries to load it itself.
            return false;
        }

        return true;
    }

    private boolean alipays(String url)
    {
        // Both alipays: and alipay: URLs are opened with ACTION_VIEW, and the reply comes to
        // onActivityResult under request code 0.
        if (url == null || (!url.startsWith("alipays:") && !url.startsWith("alipay:")))
        {
            return false;
        }

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivityForResult(intent, 0);

        }
        catch (Exception e)
        {
            // When no app can take the URL, an alert is shown and the activity stays open;
            // returning true still keeps the WebView from loading the scheme.
            new AlertDialog.Builder(this).setMessage(getString(R.string.aliapi_alipay_error)).setPositiveButton("确定", null).show();
        }

        return true;
    }
}
