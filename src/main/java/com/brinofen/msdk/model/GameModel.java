/*
 * Wraps the game-side server calls: app information, recent, recommended, grouped and per-group
 * server lists, entering a server and installing the game. Each public method calls a private
 * worker that checks its arguments and the common URL parameters, signs them and sends an HTTP
 * GET. When the worker returns anything other than 1, the public method passes that code straight
 * to the matching SDKAPIListener method with null payloads. Otherwise the HTTP callback parses the
 * JSON reply into SDK model objects and calls that same listener method. After a successful enter
 * or install, the listener is called first and the parsed user is then handed to SDK.enterGame.
 */
package com.brinofen.msdk.model;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKGameInfo;
import com.brinofen.msdk.SDKPlayUser;
import com.brinofen.msdk.SDKServer;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameModel {
	
	public static void getGameInfo() {
		// A rejection before sending and a server reply both end at onGameInfo, so the listener
		// handles both cases.
		int ret = _getGameInfo();
		if (ret != 1) {
			SDKAPIListener.onGameInfo(ret, null, null);
		}
	}

	public static void getRecentServer() {
		int ret = _getRecentServer();
		if (ret != 1) {
			SDKAPIListener.onRecentServer(ret, null, null);
		}
	}
	
	public static void getRecommendServer() {
		int ret = _getRecommendServer();
		if(ret != 1) {
			SDKAPIListener.onRecommendServer(ret, null, null);
		}
	}
	
	public static void getServerGroupList() {
		int ret = _getServerGroupList();
		if (ret != 1) {
			SDKAPIListener.onServerGroupList(ret, null, null);
		}
	}
	
	public static void getServerList(int groupid) {
		int ret = _getServerList(groupid);
		if (ret != 1) {
			SDKAPIListener.onServerList(ret, null, null);
		}
	}
	
	public static void enterGame(int sid) {
		int ret = _enterGame(sid);
		if (ret != 1) {
			SDKAPIListener.onEnterGame(ret, null, null);
		}
	}
	
	public static void installGame() {
		int ret = _installGame();
		if (ret != 1) {
			SDKAPIListener.onInstallGame(ret, null, null);
		}
	}
	
	/**********************
	 * private api
	 * 
	 * 以下 api 中，仅当 返回值 == 1 时，才会收到
	 * 服务器返回的回调信息。
	 */
	
	private static int _getGameInfo() {
		int ret = 1;
		// Unlike the other workers, this one passes false and reports a null map as Param_Error
		// rather than NeedLogin.
		Map<String, String> mapUrlParams = SDK.getUrlCommonParams(false);
		if (mapUrlParams == null) {
			ret = SDKCode.Param_Error;
		} else {
			SDK.signUrlParams(mapUrlParams);
			HttpUtils.httpGet(SDK.getUrl("game", "App_Info"), mapUrlParams, new HttpUtils.Callback() {

				@Override
				public void onResponse(int code, String data) {
					int retCode = 0;
					// Starting result: an HTTP code of -1 is reported as NetworkError and any
					// other code as SystemError. A readable retCode in the body replaces it.
					if (code == -1) {
						retCode = SDKCode.NetworkError;
					} else {
						retCode = SDKCode.SystemError;
					}
					String retMsg = null;
					SDKGameInfo gameInfo = null;
					try {
						JSONObject obj = null;
						if (StringUtils.isBlank(data)) {
							obj = null;
						} else {
							obj = new JSONObject(data);
						}
						if (obj != null && obj.has("retCode")) {
							retCode = obj.getInt("retCode");
							if (obj.has("retMsg")) {
								retMsg = obj.getString("retMsg");
							} else {
								retMsg = null;
							}
							if (retCode == 1) {
								JSONObject retData = obj.getJSONObject("data");
								if (retData != null) {
									gameInfo = new SDKGameInfo();
									// Optional string fields become null when their key is absent.
									gameInfo.setGameName(retData.has("GameName") ? retData.getString("GameName") : null);
									gameInfo.setRechargeRatio(retData.has("RechargeRatio") ? retData.getInt("RechargeRatio") : null);
									gameInfo.setQqLoginID(retData.has("QQLoginID") ? retData.getString("QQLoginID") : null);
									gameInfo.setWxLoginID(retData.has("WxLoginID") ? retData.getString("WxLoginID") : null);
									gameInfo.setWxPayID(retData.has("WxPayID") ? retData.getString("WxPayID") : null);

									JSONObject jsonApi = null;
									if (retData.has("api")) {
										jsonApi = retData.getJSONObject("api");
									}
									// The api object becomes a name-to-value map with trimmed keys
									// and values. Entries where either side is blank are skipped,
									// and the map is attached to gameInfo even if it ends up
									// empty.
									if (jsonApi != null) {
										Map<String, String> mapApi = new HashMap<String, String>();
										gameInfo.setApi(mapApi);
										Iterator<String> keys = jsonApi.keys();
										while (keys.hasNext()) {
											String k = StringUtils.trim(keys.next());
											String v = StringUtils.trim(jsonApi.getString(k));
											if (StringUtils.isNotBlank(k)
													&& StringUtils.isNotBlank(v)) {
												mapApi.put(k, v);
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// An exception while parsing, for example a required key that is missing,
						// turns the result into -1. retMsg and any partly built gameInfo are still
						// passed to the listener.
						retCode = -1;
						e.printStackTrace();
					}
					SDKAPIListener.onGameInfo(retCode, retMsg, gameInfo);
				}
			});
		}
		return ret;
	}
	
	private static int _getRecentServer() {
		int ret = 1;
		Map<String, String> mapUrlParams = SDK.getUrlCommonParams(true);
		if (mapUrlParams == null) {
			ret = SDKCode.NeedLogin;
		} else {
			SDK.signUrlParams(mapUrlParams);
			HttpUtils.httpGet(SDK.getUrl("game", "recent_Server"), mapUrlParams, new HttpUtils.Callback() {
				@Override
				public void onResponse(int code, String data) {
					// This callback ignores the HTTP code. An empty body gives SystemError, and a
					// body that is not JSON throws and gives -1.
					int retCode = SDKCode.SystemError;
					String retMsg = null;
					// Servers are keyed by sid, so the server's order is lost and a repeated sid
					// keeps the later entry.
					Map<Integer, SDKServer> resultList = new HashMap<Integer, SDKServer>();
					try {
						JSONObject obj = null;
						if (StringUtils.isBlank(data)) {
							obj = null;
						} else {
							obj = new JSONObject(data);
						}
						if (obj != null && obj.has("retCode")) {
							retCode = obj.getInt("retCode");
							if (obj.has("retMsg")) {
								retMsg = obj.getString("retMsg");
							} else {
								retMsg = null;
							}
							if (retCode == 1) {
								JSONArray jsonServers = obj.getJSONArray("data");
								if (jsonServers != null) {
									for (int i = 0; i < jsonServers.length(); i++) {
										JSONObject jsonobject = jsonServers.getJSONObject(i);
										if (jsonobject != null) {
											SDKServer server = new SDKServer();
											server.setSid(jsonobject.getInt("sid"));
											server.setSname(jsonobject.getString("sname"));
											server.setState(jsonobject.getInt("serverstate"));
											// In this list the open time is read from the
											// logintime field, and state from serverstate.
											server.setOpentime(jsonobject.getString("logintime"));
											// Entries whose sid is zero or negative are dropped.
											if (server.getSid() > 0)
												resultList.put(server.getSid(), server);
										}
									}
								}
							}

						}
					} catch (Exception e) {
						// An exception part-way through the array still delivers the servers
						// parsed so far, with result -1.
						retCode = -1;
						e.printStackTrace();
					}
					SDKAPIListener.onRecentServer(retCode, retMsg, resultList);
				}
				
			});
		}
		return ret;
	}
	
	private static int _getServerGroupList() {
		int ret = 1;
		Map<String, String> mapUrlParams = SDK.getUrlCommonParams(true);
		if (mapUrlParams == null) {
			ret = SDKCode.NeedLogin;
		} else {
			SDK.signUrlParams(mapUrlParams);
			HttpUtils.httpGet(SDK.getUrl("game", "Server_Group_List"), mapUrlParams, new HttpUtils.Callback() {

				@Override
				public void onResponse(int code, String data) {
					int retCode = SDKCode.SystemError;
					String retMsg = null;
					// Maps group id to group name. Ids at or below zero and blank names are
					// skipped, and a repeated id keeps the later name.
					Map<Integer, String> groupList = new HashMap<Integer, String>();
					try {
						JSONObject obj = null;
						if (StringUtils.isBlank(data)) {
							obj = null;
						} else {
							obj = new JSONObject(data);
						}
						if (obj != null && obj.has("retCode")) {
							retCode = obj.getInt("retCode");
							if (obj.has("retMsg")) {
								retMsg = obj.getString("retMsg");
							} else {
								retMsg = null;
							}
							if (retCode == 1) {
								JSONArray jsonServers = obj.getJSONArray("data");
								if (jsonServers != null) {
									for (int i = 0; i < jsonServers.length(); i++) {
										JSONObject jsonobject = jsonServers.getJSONObject(i);
										if (jsonobject != null) {
											int group_id = jsonobject.getInt("group_id");
											String group_name = jsonobject.getString("group_name");
											if (group_id > 0 && StringUtils.isNotBlank(group_name))
												groupList.put(group_id, group_name);
										}
									}
								}
							}

						}
					} catch (Exception e) {
						retCode = -1;
						e.printStackTrace();
					}
					SDKAPIListener.onServerGroupList(retCode, retMsg, groupList);
				}
				
			});
		}
		return ret;
	}
	
	private static int _getServerList(int groupid) {
		int ret = 1;
		// The group id is checked before the login parameters, so a bad id gives Param_Error even
		// when no user is logged in.
		if (groupid <= 0) {
			ret = SDKCode.Param_Error;
		} else {
			Map<String, String> mapUrlParams = SDK.getUrlCommonParams(true);
			if (mapUrlParams == null) {
				ret = SDKCode.NeedLogin;
			} else {
				// The group id travels as a decimal string alongside the common parameters, for
				// example 3 becomes "3".
				mapUrlParams.put("groupid", String.valueOf(groupid));
				SDK.signUrlParams(mapUrlParams);
				HttpUtils.httpGet(SDK.getUrl("game", "Server_List"), mapUrlParams, new HttpUtils.Callback() {

					@Override
					public void onResponse(int code, String data) {
						int retCode = SDKCode.SystemError;
						String retMsg = null;
						Map<Integer, SDKServer> serverList = new HashMap<Integer, SDKServer>();
						try {
							JSONObject obj = null;
							if (StringUtils.isBlank(data)) {
								obj = null;
							} else {
								obj = new JSONObject(data);
							}
							if (obj != null && obj.has("retCode")) {
								retCode = obj.getInt("retCode");
								if (obj.has("retMsg")) {
									retMsg = obj.getString("retMsg");
								} else {
									retMsg = null;
								}
								if (retCode == 1) {
									JSONArray jsonServers = obj.getJSONArray("data");
									if (jsonServers != null) {
										for (int i = 0; i < jsonServers.length(); i++) {
											JSONObject jsonobject = jsonServers.getJSONObject(i);
											if (jsonobject != null) {
												SDKServer server = new SDKServer();
												// Only this list reads a channel for each server.
												// State and open time come from the state and
												// opentime keys.
												server.setChannel(jsonobject.getString("channel"));
												server.setSid(jsonobject.getInt("sid"));
												server.setSname(jsonobject.getString("sname"));
												server.setState(jsonobject.getInt("state"));
												server.setOpentime(jsonobject.getString("opentime"));
												if (server.getSid() > 0)
													serverList.put(server.getSid(), server);
											}
										}
									}
								}

							}
						} catch (Exception e) {
							retCode = -1;
							e.printStackTrace();
						}
						SDKAPIListener.onServerList(retCode, retMsg, serverList);
					}
					
				});
			}
		}
		return ret;
	}
	
	private static int _getRecommendServer() {
		int ret = 1;
		Map<String, String> mapUrlParams = SDK.getUrlCommonParams(true);
		if (mapUrlParams == null) {
			ret = SDKCode.NeedLogin;
		} else {
			SDK.signUrlParams(mapUrlParams);
			HttpUtils.httpGet(SDK.getUrl("game", "Recommend_Server"), mapUrlParams, new HttpUtils.Callback() {
				@Override
				public void onResponse(int code, String data) {
					// Parsing matches the per-group server list, except that no channel is read.
					int retCode = SDKCode.SystemError;
					String retMsg = null;
					Map<Integer, SDKServer> serverList = new HashMap<Integer, SDKServer>();
					try {
						JSONObject obj = null;
						if (StringUtils.isBlank(data)) {
							obj = null;
						} else {
							obj = new JSONObject(data);
						}
						if (obj != null && obj.has("retCode")) {
							retCode = obj.getInt("retCode");
							if (obj.has("retMsg")) {
								retMsg = obj.getString("retMsg");
							} else {
								retMsg = null;
							}
							if (retCode == 1) {
								JSONArray jsonServers = obj.getJSONArray("data");
								if (jsonServers != null) {
									for (int i = 0; i < jsonServers.length(); i++) {
										JSONObject jsonobject = jsonServers.getJSONObject(i);
										if (jsonobject != null) {
											SDKServer server = new SDKServer();
											server.setSid(jsonobject.getInt("sid"));
											server.setSname(jsonobject.getString("sname"));
											server.setState(jsonobject.getInt("state"));
											server.setOpentime(jsonobject.getString("opentime"));
											if (server.getSid() > 0)
												serverList.put(server.getSid(), server);
										}
									}
								}
							}

						}
					} catch (Exception e) {
						retCode = -1;
						e.printStackTrace();
					}
					SDKAPIListener.onRecommendServer(retCode, retMsg, serverList);
				}
				
			});
		}
		return ret;
	}
	
	private static int _enterGame(int sid) {
		int ret = 1;
		// Server ids at or below zero are rejected before the common parameters are fetched.
		if (sid <= 0) {
			ret = SDKCode.Param_Error;
		} else {
			Map<String, String> mapUrlParams = SDK.getUrlCommonParams(true);
			if (mapUrlParams == null) {
				ret = SDKCode.NeedLogin;
			} else {
				mapUrlParams.put("sid", String.valueOf(sid));
				SDK.signUrlParams(mapUrlParams);
				HttpUtils.httpGet(SDK.getUrl("game", "enter_Game"), mapUrlParams, new HttpUtils.Callback() {
					@Override
					public void onResponse(int code, String data) {
						int retCode = SDKCode.SystemError;
						String retMsg = null;
						SDKPlayUser user = null;
						try {
							JSONObject obj = null;
							if (StringUtils.isBlank(data)) {
								obj = null;
							} else {
								obj = new JSONObject(data);
							}
							if (obj != null && obj.has("retCode")) {
								retCode = obj.getInt("retCode");
								if (obj.has("retMsg")) {
									retMsg = obj.getString("retMsg");
								} else {
									retMsg = null;
								}
								if (retCode == 1) {
									// The user is created as soon as retCode is 1. If reading data
									// then throws, the listener still gets this partly filled user
									// with result -1, and SDK.enterGame is skipped.
									user = new SDKPlayUser();
									JSONObject enterData = obj.getJSONObject("data");
									if (enterData != null) {
										user.setUid(enterData.getString("uid"));
										user.setNickname(enterData.getString("nickname"));
										user.setIs_adult(enterData.getInt("is_adult"));
										user.setIs_phone(enterData.getInt("is_phone"));
										user.setIs_email(enterData.getInt("is_email"));
										user.setPt_vip(enterData.getInt("pt_vip"));
										user.setSid(enterData.getInt("sid"));
										user.setChannel(enterData.getString("channel"));
										user.setServerHost(enterData.getString("gameurl"));
										// The whole data object is also kept as JSON text, so
										// fields not copied above stay available.
										user.setPlayData(enterData.toString());
									}
								}

							}
						} catch (Exception e) {
							retCode = -1;
							e.printStackTrace();
						}
						SDKAPIListener.onEnterGame(retCode, retMsg, user);
						
						// SDK.enterGame runs only after the listener has been told, and only for a
						// reply that parsed fully with retCode 1.
						if (retCode == 1
								&& user != null) {
							SDK.enterGame(user);
						}
					}
					
				});
			}
		}
		return ret;
	}
	
	private static int _installGame() {
		int ret = 1;
		Map<String, String> mapUrlParams = SDK.getUrlCommonParams(true);
		if (mapUrlParams == null) {
			ret = SDKCode.NeedLogin;
		} else {
			SDK.signUrlParams(mapUrlParams);
			HttpUtils.httpGet(SDK.getUrl("game", "install_game"), mapUrlParams, new HttpUtils.Callback() {
				@Override
				public void onResponse(int code, String data) {
					int retCode = SDKCode.SystemError;
					String retMsg = null;
					SDKPlayUser user = null;
					try {
						JSONObject obj = null;
						if (StringUtils.isBlank(data)) {
							obj = null;
						} else {
							obj = new JSONObject(data);
						}
						if (obj != null && obj.has("retCode")) {
							retCode = obj.getInt("retCode");
							if (obj.has("retMsg")) {
								retMsg = obj.getString("retMsg");
							} else {
								retMsg = null;
							}
							if (retCode == 1) {
								// Unlike enter_Game, this reply sets neither sid nor server host
								// on the user passed to SDK.enterGame.
								user = new SDKPlayUser();
								JSONObject enterData = obj.getJSONObject("data");
								if (enterData != null) {
									user.setUid(enterData.getString("uid"));
									user.setNickname(enterData.getString("nickname"));
									user.setIs_adult(enterData.getInt("is_adult"));
									user.setIs_phone(enterData.getInt("is_phone"));
									user.setIs_email(enterData.getInt("is_email"));
									user.setPt_vip(enterData.getInt("pt_vip"));
									user.setChannel(enterData.getString("channel"));
									user.setPlayData(enterData.toString());
								}
							}

						}
					} catch (Exception e) {
						// As in enterGame, a failure after the user was created gives -1 and skips
						// SDK.enterGame.
						retCode = -1;
						e.printStackTrace();
					}
					SDKAPIListener.onInstallGame(retCode, retMsg, user);
					
					if (retCode == 1
							&& user != null) {
						SDK.enterGame(user);
					}
				}
				
			});
		}
		return ret;
	}
	
}
