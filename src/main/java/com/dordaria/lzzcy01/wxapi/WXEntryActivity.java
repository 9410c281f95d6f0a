package com.dordaria.lzzcy01.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinofen.msdk.SDK;

/**
 * WeChat's answer to a login: the WeChat Open SDK starts this activity with it, and it goes on to the SDK.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDK.handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        SDK.handleIntent(intent);
        finish();
    }
}
