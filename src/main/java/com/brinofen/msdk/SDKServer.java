/*
 * Plain holder for one game server entry: an int id, a display name, an int state, an opening-time
 * string and a platform tag. Each field is read and written through a getter and setter pair, with
 * no checks.
 */
package com.brinofen.msdk;

/**
 * A game server as the server lists give it.
 */
public class SDKServer
{
  public int getSid()
  {
    return sid;
  }

  public void setSid(int sid)
  {
    this.sid = sid;
  }

  public String getSname()
  {
    return sname;
  }

  public void setSname(String sname)
  {
    this.sname = sname;
  }

  public int getState()
  {
    return state;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public String getOpentime()
  {
    return opentime;
  }

  public void setOpentime(String opentime)
  {
    this.opentime = opentime;
  }

  public String getChannel()
  {
    return channel;
  }

  public void setChannel(String channel)
  {
    this.channel = channel;
  }

  private int sid; // 游戏服ID
  private String sname; // 游戏服名称
  /**
   * The server frames put this raw number into the row's state text through a format string
   * resource.
   */
  private int state; // 游戏服状态
  private String opentime; // 开服时间
  private String channel; // 平台标识
}
