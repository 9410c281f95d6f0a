/*
 * Shows a payment page in a full-screen, portrait WebView that is loaded with a Referer header,
 * and hands weixin: or weixins: links to whatever app handles them. startPay passes the URL and
 * referer as intent extras. onCreate builds the WebView only when both extras are non-empty, and
 * otherwise finishes at once. While pages load, their title fills the title bar and SSL errors
 * cancel loading. Any key press or the close button finishes, and onDestroy removes the WebView,
 * clears its history, form data and cookies, then destroys it.
 */
package com.brinofen.msdk.wxapi;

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
import com.brinofen.msdk.frame.SDKFrameRecharge;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.WebViewUtil;
import com.brinofen.msdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class WXPayMWEBActivity extends AppCompatActivity {

    private TextView m_textTitle;
    private ViewGroup m_group_web;

    /**
     * Stays null when either extra is missing or the layout has no group_web, and onCreate then
     * finishes.
     */
    private WebView m_webView;

    private boolean m_result;

    /**
     * 跳转页面
     *
     * @param context
     * @return
     */
    public static boolean startPay(Context context, String mweb_url, String referer) {
        boolean result = false;
        // A null context or an empty URL or referer returns false without starting anything.
        if (context != null && !StringUtils.isEmpty(mweb_url) && !StringUtils.isEmpty(referer)) {
            try {
                Intent intent = new Intent(context, WXPayMWEBActivity.class);
                intent.putExtra("mweb_url", mweb_url);
                intent.putExtra("referer", referer);
                context.startActivity(intent);
                // True only means the start request was made, not that payment went through.
                result = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //全屏无标题
        ScreenUtil.hideBar(WXPayMWEBActivity.this);
        ScreenUtil.fullScreen(WXPayMWEBActivity.this);

        setContentView(R.layout.ui_sdk_frame_web);

        String mweb_url = null;
        String referer = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("mweb_url")) {
            mweb_url = intent.getStringExtra("mweb_url");
        }
        if (intent != null && intent.hasExtra("referer")) {
            referer = intent.getStringExtra("referer");
        }
        //
        // UI
        //
        initView();
        if (StringUtils.isEmpty(mweb_url) || StringUtils.isEmpty(referer)) {
            // nothing
        } else {
            // init
            initWebView();
        }

        // begin
        if (m_webView != null) {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            // The Referer header applies only to this initial load, not to pages the site
            // navigates to later.
            extraHeaders.put("Referer", referer);

            m_webView.loadUrl(mweb_url, extraHeaders);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        // Portrait is forced on every resume, before the superclass runs.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, not only Back, closes the screen; the superclass result is still returned.
        finish(); //当前Activity自毁
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the superclass tears down the Activity.
        clearWebView();
        super.onDestroy();
    }

    private void initView() {
        // text
        m_textTitle = (TextView) findViewById(R.id.textView_Title);

        // button
        View _butClose = findViewById(R.id.imageView_close);
        if (_butClose != null) {
            _butClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WXPayMWEBActivity.this.finish();
                }
            });
        }

        //web
        m_group_web = (ViewGroup) findViewById(R.id.group_web);
    }

    //设置webView
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initWebView() {
        if (m_group_web != null) {
            // 初始化
            m_webView = new WebView(this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Layout params are in pixels, so this is a 3-pixel gap below the top.
            params.topMargin = 3;
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            m_webView.setLayoutParams(params);
            m_group_web.addView(m_webView);

            // Pages load with LOAD_NO_CACHE, so each payment page is fetched fresh.
            WebViewUtil.setConfig(m_webView, WebSettings.LOAD_NO_CACHE);
            m_webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, String url) {
                    // 设置title标题
                    if (m_webView.getTitle() != null) {
                        // When the page has no title, the "Loading..." text from onPageStarted
                        // stays.
                        m_textTitle.setText(m_webView.getTitle());
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    m_textTitle.setText("Loading...");
                }

                // An invalid certificate cancels the load instead of proceeding.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // 证书无效时不继续加载
                    handler.cancel();
                }

                //for newer API
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Delegates to the String overload so both API levels go through weixins.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                //for low API
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // True stops the WebView from loading the link; other URLs return false and
                    // load normally.
                    return weixins(url);
                }
            });

        }
    }

    //释放webView
    private void clearWebView() {
        // Nothing is released when initWebView never ran.
        if (m_group_web != null && m_webView != null) {
            m_group_web.removeView(m_webView);
            m_webView.removeAllViews();
            try {
                // 清除记录
                m_webView.clearHistory();
                m_webView.clearFormData();

                // The sync manager instance is created before CookieManager is used here.
                CookieSyncManager.createInstance(m_webView.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);  // 允许否Cookie
                cookieManager.removeSessionCookie();  // 移除
                // CookieManager is process-wide, so this also clears cookies of any other WebView
                // in the app.
                cookieManager.removeAllCookie();

                // 释放
                m_webView.destroy();
            } catch (Throwable t) {
                // Any failure is swallowed so onDestroy still reaches the superclass.
                ;
            }
        }
    }

    // 拦截weixin协议的链接并拉起微信客户端
    private boolean weixins(String url) {
        // check
        if (url != null && (url.startsWith("weixins:") || url.startsWith("weixin:"))) {
            // do nothing
        } else {
            // Null and any URL outside the two schemes return false and load in the page.
            return false;
        }

        //
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Request code 0 comes back to onActivityResult, which only calls the superclass.
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            // An exception here, such as no app handling the scheme, shows the not-installed
            // toast.
            SDKFrameRecharge.showToast(R.string.frame_weipay_not_installed);
        }
        // Finishes whether or not the launch succeeded, returning to the previous screen.
        finish();//返回原界面

        return true;
    }
}
