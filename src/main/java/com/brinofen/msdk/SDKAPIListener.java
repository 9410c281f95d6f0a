/*
 * Keeps one static list of ISDKResult listeners and passes each SDK result on to them. put, del,
 * clear and listening manage registration. Each on* method passes its arguments to the same-named
 * callback of every registered listener, in registration order. A callback that returns true is
 * taken off the list, so a listener can wait for one result and then drop out; one that returns
 * false stays for later events. Every dispatch works on a copy of the list, so listeners may
 * register or unregister during a callback.
 */
package com.brinofen.msdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDKAPIListener
{
  /**
   * Registration order is dispatch order, and put keeps each listener in it at most once, as
   * judged by equals.
   */
  private static final List<ISDKResult> m_resultList = new ArrayList<>();

  ///////////////////////////////////////////////////////////////////////
  
  public static void clear()
  {
    m_resultList.clear();
  }
  
  public static void put(ISDKResult listener)
  {
    // Null is ignored and a second put of an equal listener does nothing, so one event never
    // reaches the same listener twice.
    if (listener == null || m_resultList.contains(listener))
      return;
    m_resultList.add(listener);
  }
  
  public static boolean listening(ISDKResult listener)
  {
    if (listener == null)
      return false;
    return m_resultList.contains(listener);
  }
  
  public static void del(ISDKResult listener)
  {
    // Removing a listener that was never added, or null, leaves the list unchanged.
    m_resultList.remove(listener);
  }
  
  ///////////////////////////////////////////////////////////////////////
  
  public static void onCheckLogin(int code, String msg, SDKUser user)
  {
    // The loop runs over a snapshot, because removing from m_resultList during the loop, here or
    // from a callback, would break the iteration. A listener put during this call is not notified
    // until the next event, and one deleted by an earlier listener still gets this call.
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      // True means the listener is finished; false keeps it registered for later results of any
      // kind.
      boolean out = listener.onCheckLogin(code, msg, user);
      if (out)
        m_resultList.remove(listener);
    }
  }
  
  public static void onLogin(int code, String msg, SDKUser user)
  {
    // Same snapshot-and-remove pattern as onCheckLogin, and every dispatcher below repeats it with
    // its own callback.
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onLogin(code, msg, user);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onNumberCode(String type, int code, String msg)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onNumberCode(type, code, msg);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onBindNumberCode(String type, String object, int code, String msg)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onBindNumberCode(type, object, code, msg);
      if (out)
        m_resultList.remove(listener);
    }
  }
  
  public static void onImageCode(String type, int code, String msg, byte[] retImage)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onImageCode(type, code, msg, retImage);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onGameInfo(int code, String msg, SDKGameInfo gameInfo) {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onGameInfo(code, msg, gameInfo);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onRecentServer(int code, String msg, Map<Integer, SDKServer> resultList)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      // Every listener receives the same map object, since nothing here copies it, so a listener
      // that changes the map changes what later listeners see.
      boolean out = listener.onRecentServer(code, msg, resultList);
      if (out)
        m_resultList.remove(listener);
    }
  }
  
  public static void onRecommendServer(int code, String msg, Map<Integer, SDKServer> serverList)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onRecommendServer(code, msg, serverList);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onServerGroupList(int code, String msg, Map<Integer, String> groupList)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onServerGroupList(code, msg, groupList);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onServerList(int code, String msg, Map<Integer, SDKServer> serverList)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onServerList(code, msg, serverList);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onEnterGame(int code, String msg, SDKPlayUser user)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onEnterGame(code, msg, user);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onInstallGame(int code, String msg, SDKPlayUser user)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onInstallGame(code, msg, user);
      if (out)
        m_resultList.remove(listener);
    }
  }
  
  public static void onBindIdCard(int code, String msg)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onBindIdCard(code, msg);
      if (out)
        m_resultList.remove(listener);
    }
  }
  
  public static void onBindPhone(int code, String msg, boolean rebind)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onBindPhone(code, msg, rebind);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onPaySwitch(int code, String msg, Set<String> setSwitch)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onPaySwitch(code, msg, setSwitch);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onWechatPay(int code, String msg, String prepayId)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onWechatPay(code, msg, prepayId);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onWechatH5Pay(int code, String msg, String mweb_url, String referer)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onWechatH5Pay(code, msg, mweb_url, referer);
      if (out)
        m_resultList.remove(listener);
    }
  }

  public static void onAlipayWapDirect(int code, String msg, String from)
  {
    List<ISDKResult> list = new ArrayList<>(m_resultList);
    for (ISDKResult listener : list) {
      boolean out = listener.onAlipayWapDirect(code, msg, from);
      if (out)
        m_resultList.remove(listener);
    }
  }
}
