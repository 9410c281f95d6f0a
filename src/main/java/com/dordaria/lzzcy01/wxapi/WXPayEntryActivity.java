package com.dordaria.lzzcy01.wxapi;

/**
 * WeChat's answer to an app pay: handed on to the SDK as a login answer is.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
