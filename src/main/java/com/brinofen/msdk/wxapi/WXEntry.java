/*
 * Wraps the WeChat OpenSDK for login, payment and text sharing, with all state held in static
 * fields. instantiate binds an Activity, creates the shared login IWXAPI and state string, and
 * builds a single event handler; login and sendReg send through that instance, while payReq builds
 * a separate instance for the order's appid. Answers arrive only when an activity passes its
 * intent to handleIntent, which dispatches to onResp and then onSendAuth or onPay, and those
 * report to SDKAPIListener. instantiate must therefore run first, and onSendAuth and onPay read
 * their message strings from m_Activity.
 */
package com.brinofen.msdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.utils.StringUtils;
import com.brinofen.msdk.utils.Util;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntry {

	// 朋友圈API的SDKVersion
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	// Handle
	private static IWXAPI m_WXApi = null;
	/**
	 * Built once by newWXApiHandle and never cleared, so the same handler serves every Activity
	 * passed to instantiate.
	 */
	private static IWXAPIEventHandler m_WXApiHandle = null;

	// Context
	private static Activity m_Activity = null;

	// BaseReq中setBaseInfo(state):<sendReq(BaseReq)> -> <onResp(BaseResp)>
	private static String m_BaseReqState = null;
	// GetMessageFromWX中intent.getExtras():<onReq(BaseReq)> setBaseInfo(Bundle)
	private static Bundle m_Bundle = null;

	/**
	 * 实例化微信登录对象
	 * 
	 * @param act
	 */
	public static void instantiate(Activity act) {
		// A null Activity leaves all static state unchanged.
		if (act != null) {
			// The old API was created with the previous Activity, so it is released when the
			// Activity changes; passing the same Activity again keeps the existing instance.
			if (m_Activity != act) {
				closeWXAPI(m_WXApi);
				m_WXApi = null;
			}
			m_Activity = act;
			String id = SDK.getWxLoginID();
			// With an empty login ID nothing below runs, so after an Activity switch m_WXApi stays
			// null and login, sendReg and handleIntent do nothing.
			if (!StringUtils.isEmpty(id)) {
				if (m_WXApi == null) {
					// bMustRegistered is false here, so the instance is kept even when registerApp
					// fails.
					m_WXApi = createWXAPI(m_Activity, id, false);
				}
				// The package name becomes the state sent with each SendAuth request; "WXEntry"
				// replaces it when blank.
				m_BaseReqState = Util.getPackageName(act);
				if (StringUtils.isBlank(m_BaseReqState)) {
					m_BaseReqState = "WXEntry";
				}
				newWXApiHandle();

				Log.d("WXEntry", "SdkVersion (" + Integer.toString(m_WXApi.getWXAppSupportAPI()) + ") timeline"
						+ (isTimelineSupported(m_WXApi) ? "" : " not") + " supported!");
			}
		}
	}

	/**
	 * 
	 * @param intent
	 *            : WXEntry.this.getIntent()
	 */
	public static void handleIntent(Intent intent) {
		// Intents that arrive before instantiate are ignored, and m_Bundle keeps its previous
		// value.
		if (m_WXApi != null && m_WXApiHandle != null) {
			m_WXApi.handleIntent(intent, m_WXApiHandle);
			// The extras are stored after dispatch so getReqTransaction can rebuild the request
			// from them later.
			m_Bundle = (intent != null ? intent.getExtras() : null);
		}
	}

	/**
	 * 创建微信支付对象
	 * 
	 * @param activity
	 * @return
	 */
	public static IWXAPI createPayWXAPI(Activity activity) {
		return createWXAPI(activity, SDK.getWxPayID(), true);
	}

	/**
	 * 创建微信对象
	 * 
	 * @param activity
	 * @param appid
	 * @param bMustRegistered
	 * @return
	 */
	public static IWXAPI createWXAPI(Activity activity, String appid, boolean bMustRegistered) {
		IWXAPI wxapi = null;
		// A null activity or an empty appid returns null without touching the factory.
		if (activity != null && !StringUtils.isEmpty(appid)) {
			try {
				// A factory exception is printed and leaves wxapi null, which is returned as is.
				wxapi = WXAPIFactory.createWXAPI(activity, appid);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (wxapi == null) {
			} else if (!wxapi.registerApp(appid)) {
				// 将应用的appid注册到微信终端失败
				Log.e("WXEntry", "registerApp (" + appid + ") error!");
				// When registration fails, payment callers get null and the instance is released,
				// while login callers keep the unregistered instance.
				if (bMustRegistered) {
					closeWXAPI(wxapi);
					wxapi = null;
				}
			}
		}
		return wxapi;
	}

	/**
	 * 关闭微信对象
	 * 
	 * @param wxapi
	 */
	public static void closeWXAPI(IWXAPI wxapi) {
		if (wxapi != null) {
			// unregisterApp must come before detach, because the instance cannot be used after
			// detach.
			wxapi.unregisterApp();
			wxapi.detach(); // 释放和IWXAPI相关的外部资源，调用后将无法再使用这个实例。
		}
	}

	/**
	 * 检测微信API是否创建成靠
	 * 
	 * @return
	 */
	public static boolean isRegisterApi() {
		return m_WXApi != null;
	}

	/**
	 * 打开微信客户端
	 */
	public static void openWXApp() {
		if (m_WXApi != null) {
			m_WXApi.openWXApp();
		}
	}

	/**
	 * 检测微信微信版本是否支持支付
	 * 
	 * @param wxapi
	 * @return
	 */
	public static boolean isPaySupported(IWXAPI wxapi) {
		// Returns false for null; otherwise the client's supported API level must reach the SDK's
		// PAY_SUPPORTED_SDK_INT.
		return (wxapi != null && wxapi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT);
	}

	/**
	 * 检测微信微信版本是否支持朋友圈
	 * 
	 * @param wxapi
	 * @return
	 */
	public static boolean isTimelineSupported(IWXAPI wxapi) {
		return (wxapi != null && wxapi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION);
	}

	/**
	 * 发出微信登录请求 onResp(BaseResp resp)中得到微信回应
	 * 
	 * @return
	 */
	public static boolean login() {
		boolean bRet = false;
		// Returns false without sending when there is no API or the client is not installed.
		if (m_WXApi != null && m_WXApi.isWXAppInstalled()) {
			IWXAPI wxapi = m_WXApi;
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_base,snsapi_userinfo";
			req.state = m_BaseReqState;
			// With currentTimeMillis at 12345 this gives "SendAuth_12345".
			req.transaction = buildTransaction("SendAuth");

			try {
				// An exception from sendReq is printed and leaves the result false.
				bRet = wxapi.sendReq(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bRet;
	}

	/**
	 * 发出微信支付请求
	 * 
	 * @param param
	 * @return
	 */
	public static boolean payReq(WXPayReq param) {
		boolean bRet = false;
		if (param != null) {
			// Needs m_Activity from instantiate; registration must succeed, or nothing is sent and
			// false is returned.
			IWXAPI wxapi = createWXAPI(m_Activity, param.appid, true);
			// If the client is too old for payment, no request is sent, but the instance is still
			// detached below.
			if (wxapi != null && isPaySupported(wxapi)) {
				PayReq req = new PayReq();
				req.appId = param.appid;
				req.nonceStr = param.noncestr;
				req.packageValue = param.packageValue;
				req.partnerId = param.partnerid;
				req.prepayId = param.prepayid;
				req.timeStamp = param.timestamp;
				req.sign = param.sign;
				bRet = wxapi.sendReq(req);
			}
			// The order's own API is released once its request is sent; the answer comes back
			// through the login instance's handleIntent.
			if (wxapi != null) {
				wxapi.detach();
			}
		}
		return bRet;
	}

	/**
	 * 向微信发送注册事件 onResp(BaseResp resp)中得到微信回应
	 * 
	 * @param str
	 *            - 标志字符串
	 * @return
	 */
	public static boolean sendReg(String str) {
		boolean bRet = false;
		if (m_WXApi != null) {
			// 初始化一个WXTextObject对象
			WXTextObject textObj = new WXTextObject();
			textObj.text = str;

			// 用WXTextObject对象初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = str;

			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// An empty prefix yields "_" followed by the current milliseconds.
			req.transaction = buildTransaction(""); // transaction字段用与唯一标示一个请求
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;

			// 调用api接口发送数据到微信
			bRet = m_WXApi.sendReq(req);
		}
		return bRet;
	}

	// ------------------------------------------------------------------
	// 微信回调
	// ------------------------------------------------------------------
	/**
	 * 创建微信回调处理对象
	 */
	private static void newWXApiHandle() {
		// Later instantiate calls reuse the existing handler instead of replacing it.
		if (m_WXApiHandle == null) {
			// 微信回调_分支界设置
			m_WXApiHandle = new IWXAPIEventHandler() {
						@Override
						public void onReq(BaseReq req) {
							if (req != null) {
								Log.e("WXEntry", "type:<" + Integer.toString(req.getType()) + ">onReq(" + req.openId + ")");
								switch (req.getType()) {
								default:
									break;
								}
							}
						}

						@Override
						public void onResp(BaseResp resp) {
							if (resp != null) {
								// Only login and payment responses are handled; every other type
								// falls through untouched.
								switch (resp.getType()) {
								case ConstantsAPI.COMMAND_SENDAUTH: // 1
									onSendAuth(resp);
									break;

								case ConstantsAPI.COMMAND_PAY_BY_WX: // 5
									onPay(resp);
									break;

								default:
									break;
								}

								switch (resp.errCode) {
								case BaseResp.ErrCode.ERR_OK: // 0
									// 成功
									break;
								case BaseResp.ErrCode.ERR_USER_CANCEL: // -2
									// 取消
									break;
								case BaseResp.ErrCode.ERR_AUTH_DENIED: // -4
									// 拒绝
									break;
								case BaseResp.ErrCode.ERR_COMM: // -1
								default:
									// 错误
									break;
								}
							}
						}
					};
		}
	}

	/**
	 * 创建唯一标识
	 * 
	 * @param str
	 * @return
	 */
	private static String buildTransaction(String str) {
		StringBuilder retStr = new StringBuilder();
		// A null prefix is skipped and others are trimmed, so " Pay " at 12345 ms gives
		// "Pay_12345".
		if (str != null) {
			retStr.append(str.trim());
		}
		retStr.append("_");
		retStr.append(String.valueOf(System.currentTimeMillis()));
		return retStr.toString();
	}

	/**
	 * 获取回调时的唯一标识
	 * 
	 * @return
	 */
	private static String getReqTransaction() {
		// Relies on handleIntent having stored the extras of the last callback intent.
		GetMessageFromWX.Req req = new GetMessageFromWX.Req(m_Bundle);
		return req.transaction;
	}

	// ------------------------------------------------------------------
	// onResp
	// ------------------------------------------------------------------
	/**
	 * 微信登录Resp回调
	 * 
	 * @param resp
	 */
	private static void onSendAuth(BaseResp resp) {
		// 登陆--得到用户信息
		SendAuth.Resp r = null;
		// A response that is not SendAuth.Resp leaves r null and is reported as -1 with the
		// default failure text.
		if (resp != null && resp instanceof SendAuth.Resp) {
			r = (SendAuth.Resp) resp;
		}
		int iMsg = -1;
		String strMsg = m_Activity.getString(R.string.wx_login_fail);
		if (r != null) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_USER_CANCEL: // -2
				// 用户取消
				iMsg = SDKCode.Cancel;
				strMsg = m_Activity.getString(R.string.wx_login_cancel);
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED: // -4
				// 用户拒绝授权
				iMsg = SDKCode.Denied;
				// Denial appends its reason to the failure text, whereas cancel replaces it.
				strMsg += m_Activity.getString(R.string.wx_login_reject_auth);
				break;
			// Only a non-blank code sets 1 and hands the trimmed code to LoginModel.wxLogin; a
			// blank code stays -1 and is reported as a failure.
			case BaseResp.ErrCode.ERR_OK: // 0
				// 用户同意
				if (StringUtils.isNotBlank(r.code)) {
					// 登陆微信
					iMsg = 1;
					LoginModel.wxLogin(r.code.trim());
				}
				break;
			default:
				iMsg = -1;
				break;
			}
			// errStr is appended after ">>", so failure text "F" and errStr "E" give "F>>E".
			if (StringUtils.isNotBlank(resp.errStr)) {
				strMsg += (">>" + resp.errStr);
			}
		}
		// On success no callback is made here, so reporting is left to the wxLogin path.
		if (iMsg != 1) {
			// 登陆结果回调
			SDKAPIListener.onLogin(iMsg, strMsg, null);
		}
	}

	/**
	 * 微信支付Resp回调
	 * 
	 * @param resp
	 */
	private static void onPay(BaseResp resp) {
		PayResp r = null;
		if (resp != null && resp instanceof PayResp) {
			r = (PayResp) resp;
		}
		int iMsg = -1;
		// Unlike onSendAuth, every path ends in onWechatPay, including success.
		String strMsg = m_Activity.getString(R.string.frame_weipay_fail);
		if (r != null) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				iMsg = 1;
				strMsg = m_Activity.getString(R.string.frame_weipay_success);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				iMsg = SDKCode.Cancel;
				strMsg = m_Activity.getString(R.string.wx_login_cancel);
				break;
			default:
				iMsg = -1;
				// For other codes the text becomes failure text, then the system-error label, then
				// the code, so errCode -1 ends in "-1".
				strMsg += (m_Activity.getString(R.string.frame_weipay_syserror_code) + String
						.valueOf(resp.errCode));
				break;
			}
			if (StringUtils.isNotBlank(resp.errStr)) {
				strMsg += (">>" + resp.errStr);
			}
		}
		// prepayId is passed only when the response really is a PayResp.
		SDKAPIListener.onWechatPay(iMsg, strMsg, r != null ? r.prepayId : null);
	}
}
