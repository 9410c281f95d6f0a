/*
 * Wraps a static SDK's lifecycle forwarding, login, exit and recharge calls behind a lazily
 * created shared instance. initUnionSDK must run first: it starts the SDK with the activity and
 * registers two callbacks. The enter-game callback passes the user's uid to the listener that
 * loginApi stores. The exit callback asks CPPManager to start a re-login. loginApi then saves the
 * listener and shows the SDK window, and exitApi swaps in a caller-supplied exit handler.
 */
package com.dalrevex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKPlayUser;

import proj.unions.cppmanager.CPPManager;
import proj.unions.general.PropertiesData;

public class UnionApiUtils
{
	private static UnionApiUtils mUnionApi = null;
	private Activity mActivity = null;
	private final String YYTAG = "YYTAG";
	/**
	 * Stored by loginApi and dereferenced in the enter-game callback, so loginApi must run before
	 * the SDK reports entry.
	 */
	private loginResultListerner nListerner = null;
	
	public static UnionApiUtils getInstance()
	{
		if (mUnionApi == null) 
		{
			mUnionApi = new UnionApiUtils();
		}
		return mUnionApi;
	}

	/////////////////////////UNION API/////////////////////////////////////
	public void onNewIntent(Intent intent) {
		// This lifecycle method and the next ones forward the host activity's events unchanged to
		// the SDK.
		SDK.onNewIntent(intent);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		SDK.onConfigurationChanged(newConfig);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SDK.onActivityResult(requestCode, resultCode, data);
	}

	public void onRestart() {
		SDK.onRestart();
	}

	public void onDestroy() {
		SDK.onDestroy();
	}

	

	public void initUnionSDK(Activity _a)
	{
		mActivity = _a;
		SDK.initEntry(mActivity);// 第一步调用
		SDK.hideLogo();
		SDK.doNotServerWindow();
		SDK.setOnEnterGame(new SDK.OnEnterGame() { // 登陆回调
							@Override
							public void onEnterGame(SDKPlayUser user) { // 返回的用户信息
								PropertiesData.getInstance().getString("UNION_ID");
								String dataString = user.getUid();
								// Only loginSuccess is invoked from this file, with the uid from
								// SDKPlayUser.
								nListerner.loginSuccess(dataString);
								Log.e(YYTAG, "开始进入游戏");
							}
						});


		// Default exit handling, which stays in place until exitApi replaces it.
		SDK.setOnExitGame(new SDK.OnExitGame() { // 游戏退出页
							@Override
							public void onExitGame() {
								// 退出当前帐号回调
								CPPManager.getInstance().noticeGameReLogin();
							}
						});
	}

	public void loginApi(loginResultListerner _listerner)
	{
		nListerner = _listerner;
		SDK.showWindow();
	}

	public void exitApi(final  exitGameListerner _listerner)
	{
		// Replaces the handler registered in initUnionSDK; this one calls only exitGame on the
		// listener.
		SDK.setOnExitGame(new SDK.OnExitGame() { // 游戏退出页
			@Override
			public void onExitGame() {
				// 退出当前帐号回调
				_listerner.exitGame();
			}
		});
	}

	public void chargeApi(long serverId,int price,long roleId,String roleName,String guildID,String quildName,String arg)
	{
		// Arguments pass through to SDK.Recharge in the same order.
		SDK.Recharge(serverId, price, roleId, roleName,guildID , quildName, arg);
	}
}
