/*
 * Holds game settings: display name, recharge ratio, third-party login and payment IDs, and a
 * table of API URLs looked up by key.
 */
package com.brinofen.msdk;

import com.brinofen.msdk.utils.StringUtils;

import java.util.Map;

public class SDKGameInfo {

public String getGameName()
{
	return gameName;
}
public void setGameName(String gameName)
{
	this.gameName = gameName;
}
public int getRechargeRatio()
{
	// A ratio that was never set reads as 100, so callers always get an int and never null.
	return rechargeRatio != null ? rechargeRatio : 100;
}
public void setRechargeRatio(Integer rechargeRatio)
{
	this.rechargeRatio = rechargeRatio;
}
	public String getQqLoginID() {
		return qqLoginID;
	}

	public void setQqLoginID(String qqLoginID) {
		this.qqLoginID = qqLoginID;
	}

	public String getWxLoginID() {
		return wxLoginID;
	}

	public void setWxLoginID(String wxLoginID) {
		this.wxLoginID = wxLoginID;
	}

	public String getWxPayID() {
		return wxPayID;
	}

	public void setWxPayID(String wxPayID) {
		this.wxPayID = wxPayID;
	}

	public void setApi(Map<String, String> api)
{
    // The caller's map is stored by reference, so later changes the caller makes to it show
    // through getApiUrl.
    this.api = api;
  }

  public String getApiUrl(String apiKey)
{
    // Returns null for a blank key or when no table was set; for example, a blank key gives null
    // even if the table holds an entry under it.
    return StringUtils.isBlank(apiKey) || api == null ? null : api.get(apiKey);
  }

private String gameName;
private Integer rechargeRatio;
	private String qqLoginID;
	private String wxLoginID;
	private String wxPayID;
  private Map<String, String> api;
}
