/*
 * Lists the scenarios a verification code can be requested for, each tagged with a string equal to
 * its name except UnKnow, whose tag is null. getValidateCodeType maps a tag back to its constant,
 * and isLogin tells whether a tag names one of the three login scenarios.
 */
package com.brinofen.msdk;

import com.brinofen.msdk.utils.StringUtils;

public enum SDKValidateType
{
	// 验证码使用场景
	LoginUsername("LoginUsername"), // 用户名登陆
	LoginPhone("LoginPhone"), // 手机号登陆
	LoginEmail("LoginEmail"), // 邮箱登陆
	checkUser("checkUser"), // 校验用户
	updatePassword("updatePassword"), // 修改/重置密码
	updateSqes("updateSqes"), // 修改密保
	PhoneBind("PhoneBind"), // 手机绑定
	EmailBind("EmailBind"), // 邮箱绑定
	PhoneUnBind("PhoneUnBind"), // 手机解绑
	EmailUnBind("EmailUnBind"), // 邮箱解绑
	IdCardBind("IdCardBind"), // 身份证绑定
	UnKnow(null);

	private SDKValidateType(String type)
	{
		this.type = type;
	}

	private String type;

	public String getTypes()
	{
		return StringUtils.nullToEmpty(this.type);
	}
	
	public static SDKValidateType getValidateCodeType(String msg)
	{
		if (StringUtils.isNotBlank(msg)) {
			for (SDKValidateType v : SDKValidateType.values()) {
				// The match is exact and case-sensitive. UnKnow never matches because its tag is
				// null, so unknown input returns null rather than UnKnow.
				if (msg.equals(v.type)) {
        	return v;
        }
			}
		}
		return null;
	}
  
  public static boolean isLogin(String msg)
  {
    return ((LoginUsername.getTypes().equals(msg)) || (LoginPhone.getTypes().equals(msg)) || (LoginEmail.getTypes().equals(msg)));
  }
}
