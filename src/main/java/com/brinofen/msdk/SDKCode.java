/*
 * Defines the integer result codes used across the SDK, grouped by area. Shared codes come first:
 * negative values for unknown, system, parameter and network failures, plus Denied and Cancel,
 * then No, Yes and other small status values. Ranges of hundreds follow for login, register,
 * username, phone, email and ID card checks. The 900s cover third-party login, the 1000s generic
 * send and existence results, and the 3000s real-name and game server state. Every value here is
 * distinct, so a number maps back to exactly one name.
 */
package com.brinofen.msdk;

public class SDKCode {
	/*
	 * 共用返回码
	 */
	public final static int UnKnow = -1;
	public final static int SystemError = -2;
	public final static int Param_Error = -3;
	public final static int NetworkError = -4;
	
	public final static int No = 0; // 不
	public final static int Yes = 1;// 是
	public final static int IpLimit = 2;
	public final static int None_pms = 3;
	
	public final static int Denied = -90;
	public final static int Cancel = -91;
	
	/*
	 * login
	 */
	public final static int UserForbidden = 101;
	public final static int NeedLogin = 102; // 需要登陆
	public final static int PwdWrong = 103;
	public final static int Expired = 104; // 过期
	public final static int SessionIsNull = 105; // sesssion为空
	public final static int Token_Empire = 106; // 登陆令牌过期
	
	/*
	 * 第三方登陆错误码
	 */
	public final static int PARTNER_EXIST = 901;//已存在此平台的帐号
	public final static int WeixinLoginEexception = 902;
	public final static int QQLoginEexception = 903;
	
	/**
	 * ValidateCodeError takes 107 in the login range, although it is declared after the
	 * third-party block.
	 */
	public final static int ValidateCodeError = 107; // 验证码错误
	
	/*
	 * register
	 */
	public final static int Length_Error = 203; // 长度错误
	/**
	 * Register codes run from 201 to 203; Length_Error is declared first but takes 203.
	 */
	public final static int UserExsit = 201; // 账户已存在
	public final static int UserNotExsit = 202; // 账户不存在
	
	/*
	 * 手机错误码
	 */
	public final static int PhoneExsited = 401; // 账户已存在
	public final static int PhoneNotExsit = 402; // 账户不存在
	public final static int PhoneError = 403;
	public final static int PhoneSendFail = 404; // 短信发送失败
	public final static int PhoneNeedActive = 405;
	
	/*
	 * email错误码
	 */
	public final static int EmailExsited = 501; // 账户已存在
	public final static int EmailNotExsit = 502; // 账户不存
	public final static int EmailERROR = 503;
	public final static int EmailSendFail = 504; // 邮件发送失败
	public final static int EmailNeedActive = 505; // 邮箱需要激活
	
	/*
	 * 用户名验证
	 */
	public final static int UserName_Is_Null = 301; // 用户名为空
	public final static int UserNameExsited = 302; // 用户名已存在
	public final static int UserNameNotExsit = 303; // 用户不存在
	
	/*
	 * 身份证验证
	 */
	public final static int IdCard_Invalid = 601;//身份证格式不正确
	public final static int IdCard_NotCorrect = 602;
	
	/**
	 * The 1000s carry generic outcomes that do not name the object concerned, such as already
	 * existing or requested too often.
	 */
	public final static int Send_Error = 1000; // 发送失败
	public final static int Exsit = 1001; // 已经存在
	public final static int Not_Exsit = 1002; // 不存在
	public final static int TOO_FAST = 1003; // 发送太过频繁
	public final static int TOOMANY = 1004; // 太多次
	public final static int HaveDone = 1005; // 已经办过
	
	/**
	 * The 3000s cover checks on entering a game server: real-name requirement, missing server, not
	 * yet open, and maintenance.
	 */
	public final static int Need_Activation = 3001;//需要实名制
	public final static int Server_Not_Exist = 3002;//服务器不存在
	public final static int NONE_OPEN = 3003;//服务器还没开放
	public final static int MAINTENANCE = 3004;//服务器维护
	
}
