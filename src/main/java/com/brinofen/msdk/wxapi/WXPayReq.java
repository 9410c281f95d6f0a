package com.brinofen.msdk.wxapi;

/**
 * 微信支付订单参数，由服务器下单后返回，交给 WXEntry.payReq
 */
public class WXPayReq {
	/**
	 * Public fields with no checks; every value, timestamp included, is text.
	 */
	public String appid;
	public String packageValue;
	public String sign;
	public String partnerid;
	public String prepayid;
	public String noncestr;
	public String timestamp;
}
