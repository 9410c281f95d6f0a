/*
 * Carries a player's game-side session data: role name, adult, phone and email flags, VIP level,
 * game server id, host and parameters, and platform channel. It is a plain holder with getters and
 * setters and no checks.
 */
package com.brinofen.msdk;

public class SDKPlayUser
{
  public String getUid()
  {
    return uid;
  }

  public void setUid(String uid)
  {
    this.uid = uid;
  }

  public String getNickname()
  {
    return nickname;
  }

  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }

  /**
   * The flags and levels are boxed Integers, so null means not set; a caller that unboxes a null
   * into an int gets a NullPointerException.
   */
  public Integer getIs_adult()
  {
    return is_adult;
  }

  public void setIs_adult(Integer is_adult)
  {
    this.is_adult = is_adult;
  }

  public Integer getIs_phone()
  {
    return is_phone;
  }

  public void setIs_phone(Integer is_phone)
  {
    this.is_phone = is_phone;
  }

  public Integer getIs_email()
  {
    return is_email;
  }

  public void setIs_email(Integer is_email)
  {
    this.is_email = is_email;
  }

  public Integer getPt_vip()
  {
    return pt_vip;
  }

  public void setPt_vip(Integer pt_vip)
  {
    this.pt_vip = pt_vip;
  }

  public Integer getSid()
  {
    return sid;
  }

  public void setSid(Integer sid)
  {
    this.sid = sid;
  }

  public String getChannel()
  {
    return channel;
  }

  public void setChannel(String channel)
  {
    this.channel = channel;
  }

  public String getServerHost()
  {
    return serverHost;
  }

  public void setServerHost(String serverHost)
  {
    this.serverHost = serverHost;
  }

  public String getPlayData()
  {
    return playData;
  }

  public void setPlayData(String playData)
  {
    this.playData = playData;
  }

  private String uid;
  private String nickname; // 角色名称
  private Integer is_adult; // 是否是成年人
  private Integer is_phone; // 是否绑定手机
  private Integer is_email; // 是否绑定邮箱
  private Integer pt_vip; // VIP等级
  private Integer sid; // 游戏服ID
  private String channel; // 平台标识
  private String serverHost; // 游戏服主机名
  private String playData; // 游戏服参数
}
