/*
 * Stand-in for the SDK's API server, which is not rebuilt: the endpoints the SDK's models call
 * (game info, sign-in, codes, bindings, security questions, server lists, pay orders) and its web
 * pages, working on accounts, sessions, codes, servers and orders kept in memory. Billing is not
 * rebuilt either: every order stays unpaid.
 */
package standin;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SdkApi {
	/** Every api key the SDK builds (SDK.getUrl: lower-case endpoint + "_" + lower-case name). */
	static final List<String> KEYS = Arrays.asList("user_login", "user_login_anonymity", "user_check_login",
			"user_login_qq", "user_login_wx", "user_image_code", "user_number_code", "user_bind_number_code",
			"user_check_user", "user_bind_account", "user_bind_id_card", "user_update_password", "user_bind_phone",
			"user_bind_mail", "user_bind_info", "user_sqes_check", "static_sqes_list", "static_help",
			"static_find_pwd", "static_protocol", "static_protocol_hide", "static_recharge_help",
			"static_recharge_help_hide", "game_recent_server", "game_recommend_server", "game_server_group_list",
			"game_server_list", "game_enter_game", "game_install_game", "game_pay_switch", "pay_wechat",
			"pay_wechat_mweb", "pay_ali");
	static final List<String> TYPES = Arrays.asList("LoginUsername", "LoginPhone", "LoginEmail", "checkUser",
			"updatePassword", "updateSqes", "PhoneBind", "EmailBind", "PhoneUnBind", "EmailUnBind", "IdCardBind");
	static final List<String> LOGIN_TYPES = TYPES.subList(0, 3);
	static final Map<String, String> QUESTIONS = new LinkedHashMap<String, String>();
	static {
		QUESTIONS.put("1", "您母亲的姓名是？");
		QUESTIONS.put("2", "您父亲的姓名是？");
		QUESTIONS.put("3", "您小学的校名是？");
		QUESTIONS.put("4", "您出生的城市是？");
		QUESTIONS.put("5", "您最喜欢的颜色是？");
	}
	private static final int RATIO = 10; // game currency per yuan
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String USERNAME = "[A-Za-z][A-Za-z0-9_]{5,79}", PASSWORD = "\\S{6,40}";
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	static class User {
		String uid, session, nickname, username, phone, email, password, anonymity, qq, wx, realName, idCard;
		int isAdult = -1, isPhone = -1, isEmail = -1, ptVip = 0;
		final Map<String, String> sqes = new LinkedHashMap<String, String>(); // question id -> answer
		final Map<Integer, LocalDateTime> recent = new LinkedHashMap<Integer, LocalDateTime>(); // sid -> last entry
	}

	/** state: 0 maintenance, 1 open, 2 new (recommended). */
	record Server(int sid, int group, String name, int state, String opentime) {}

	record Order(String id, String api, String uid, int sid, long playerId, int rmb, String noncestr, long timestamp) {}

	private final StandInServer m_srv;
	private final SecureRandom m_rnd = new SecureRandom();
	private final Map<String, User> m_users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
	// "image|deviceId|type", "number|target|type", "sqes|uid|type" -> code
	private final Map<String, String> m_codes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final Map<String, List<Long>> m_sent = Collections.synchronizedMap(new LinkedHashMap<String, List<Long>>());
	private final Set<String> m_needImage = Collections.synchronizedSet(new HashSet<String>());
	private final Map<Integer, String> m_groups = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
	private final Map<Integer, Server> m_servers = Collections.synchronizedMap(new LinkedHashMap<Integer, Server>());
	private final Map<String, Order> m_orders = Collections.synchronizedMap(new LinkedHashMap<String, Order>());
	private final String m_wxId, m_digits8; // the WeChat app id and the game id's last 8 digits
	private int m_nextUid = 100001, m_nextOrder = 1;

	SdkApi(StandInServer srv) {
		m_srv = srv;
		m_digits8 = String.format("%08d", Long.parseLong(srv.m_gameId.replaceAll("\\D", "0")) % 100000000);
		m_wxId = "wx00000000" + m_digits8;
		LocalDateTime now = LocalDateTime.now().withNano(0);
		m_groups.put(1, "一区");
		m_groups.put(2, "二区");
		int[][] servers = { { 1, 1, 1 }, { 2, 1, 1 }, { 3, 1, 0 }, { 4, 2, 1 }, { 5, 2, 2 } }; // sid, group, state
		for (int[] s : servers) {
			m_servers.put(s[0], new Server(s[0], s[1], m_groups.get(s[1]) + " " + s[0] + "服", s[2], now.minusDays(7 * (6 - s[0])).format(TIME)));
		}
	}

	static Map<String, Object> ret(int code, String msg, Object data) {
		Map<String, Object> m = obj("retCode", code, "retMsg", msg);
		if (data != null) {
			m.put("data", data);
		}
		return m;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String val(Map<String, String> p, String key) {
		return StandInServer.trim(p.get(key));
	}

	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(val(p, key));
		} catch (Exception e) {
			return -1;
		}
	}

	/** The answer for a key of KEYS or "game_app_info": a Map (sent as JSON) or a String (an HTML page). */
	synchronized Object call(String key, Map<String, String> p) throws Exception {
		String dev = String.valueOf(val(p, "deviceId"));
		switch (key) {
		case "game_app_info": return gameInfo();
		case "user_image_code": return imageCode(p, dev);
		case "user_number_code": {
			String target = val(p, "phone") != null ? val(p, "phone") : val(p, "email");
			if (!TYPES.contains(val(p, "type")) || target == null) {
				return ret(-3, "type and phone or email needed", null);
			}
			return takeImage(dev, val(p, "type"), val(p, "validateCode")) ? sendCode(target, val(p, "type"))
					: ret(107, "wrong image code", null);
		}
		case "user_login": return login(p, dev);
		case "user_login_anonymity": {
			User u = newUser();
			u.anonymity = "游客" + u.uid;
			u.nickname = u.anonymity;
			return loggedIn(u);
		}
		case "user_check_login": {
			User u = sessionUser(p);
			return u == null ? ret(102, "session lost, please log in again", null) : ret(1, "ok", userData(u));
		}
		case "user_login_qq":
		case "user_login_wx": return thirdLogin(key.endsWith("qq"), val(p, key.endsWith("qq") ? "open_id" : "wx_code"));
		case "static_sqes_list": return new LinkedHashMap<String, Object>(QUESTIONS);
		case "game_pay_switch":
			return num(p, "rmb") <= 0 ? ret(-3, "rmb must be positive", null) : ret(1, "ok", obj("switch",
					obj("wechat", 1, "wechat_mweb", 1, "ali", 1, "bank", 0, "mobile", 0)));
		case "user_check_user":
			if (val(p, "password") == null) {
				return checkAccount(p, dev);
			}
			break;
		default:
			if (key.startsWith("static_")) {
				return staticPage(key.substring(7), p);
			}
		}
		User u = sessionUser(p);
		if (u == null) {
			return ret(102, "session lost, please log in again", null);
		}
		switch (key) {
		case "user_check_user": return val(p, "password").equals(u.password) ? ret(1, "password ok", null) : ret(103, "wrong password", null);
		case "user_bind_number_code": {
			String obj = val(p, "object");
			String target = "phone".equals(obj) ? u.phone : "email".equals(obj) ? u.email : obj;
			if (!TYPES.contains(val(p, "type")) || target == null) {
				return ret(-3, "type and object (a phone, an email, or \"phone\"/\"email\" for the bound one) needed", null);
			}
			return takeImage(dev, val(p, "type"), val(p, "validateCode")) ? sendCode(target, val(p, "type"))
					: ret(107, "wrong image code", null);
		}
		case "user_bind_phone": return bindTarget(u, true, val(p, "phone"), val(p, "smsCode"), val(p, "msmCodeOld"));
		case "user_bind_mail": return bindTarget(u, false, val(p, "email"), val(p, "mailCode"), val(p, "mailCodeOld"));
		case "user_bind_id_card": return bindIdCard(u, p, dev);
		case "user_update_password": return updatePassword(u, p, dev);
		case "user_bind_account": {
			String name = val(p, "username"), pwd = val(p, "password");
			if (name == null || pwd == null || !name.matches(USERNAME) || !pwd.matches(PASSWORD)) {
				return ret(-3, "username (6-80, starts with a letter) and password (6-40) needed", null);
			} else if (u.username != null) {
				return ret(1001, "this account already has a username", null);
			} else if (find("username", name) != null) {
				return ret(302, "username already exists", null);
			}
			u.username = name;
			u.password = pwd;
			u.anonymity = null;
			return ret(1, "account bound", userData(u));
		}
		case "user_bind_info": {
			Map<String, Object> sqes = new LinkedHashMap<String, Object>();
			for (String q : u.sqes.keySet()) {
				sqes.put(q, QUESTIONS.get(q));
			}
			Map<String, Object> m = ret(1, "ok", obj("phone", mask(u.phone), "email", mask(u.email)));
			m.put("sqes", sqes);
			return m;
		}
		case "user_sqes_check": return sqes(u, p);
		case "game_recent_server": {
			List<Object> list = new ArrayList<Object>();
			List<Map.Entry<Integer, LocalDateTime>> recent = new ArrayList<Map.Entry<Integer, LocalDateTime>>(u.recent.entrySet());
			recent.sort((a, b) -> b.getValue().compareTo(a.getValue()));
			for (Map.Entry<Integer, LocalDateTime> e : recent) {
				Server s = m_servers.get(e.getKey());
				list.add(obj("sid", s.sid(), "sname", s.name(), "serverstate", s.state(), "logintime", e.getValue().format(TIME)));
			}
			return ret(1, "ok", list);
		}
		case "game_recommend_server": {
			// The new servers, else the newest open one.
			List<Object> list = new ArrayList<Object>();
			Server newest = null;
			for (Server s : m_servers.values()) {
				newest = s.state() > 0 ? s : newest;
				if (s.state() == 2) {
					list.add(obj("sid", s.sid(), "sname", s.name(), "state", s.state(), "opentime", s.opentime()));
				}
			}
			return ret(1, "ok", !list.isEmpty() || newest == null ? list : Arrays.asList(obj("sid", newest.sid(),
					"sname", newest.name(), "state", newest.state(), "opentime", newest.opentime())));
		}
		case "game_server_group_list": {
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<Integer, String> e : m_groups.entrySet()) {
				list.add(obj("group_id", e.getKey(), "group_name", e.getValue()));
			}
			return ret(1, "ok", list);
		}
		case "game_server_list": {
			int group = num(p, "groupid");
			if (!m_groups.containsKey(group)) {
				return ret(3002, "no server group " + p.get("groupid"), null);
			}
			List<Object> list = new ArrayList<Object>();
			for (Server s : m_servers.values()) {
				if (s.group() == group) {
					list.add(obj("channel", channel(p), "sid", s.sid(), "sname", s.name(), "state", s.state(), "opentime", s.opentime()));
				}
			}
			return ret(1, "ok", list);
		}
		case "game_enter_game": {
			int sid = num(p, "sid");
			Server s = m_servers.get(sid);
			if (sid <= 0) {
				return ret(-3, "sid needed", null);
			} else if (s == null) {
				return ret(3002, "no server " + sid, null);
			} else if (s.state() == 0) {
				return ret(3004, s.name() + " is under maintenance", null);
			}
			u.recent.put(sid, LocalDateTime.now().withNano(0));
			Map<String, Object> d = playData(u, p);
			d.put("sid", sid);
			d.put("gameurl", m_srv.baseUrl() + "/game/" + sid);
			return ret(1, "ok", d);
		}
		case "game_install_game": return ret(1, "ok", playData(u, p));
		default: return payOrder(key, u, p);
		}
	}

	private Map<String, Object> gameInfo() {
		Map<String, Object> api = new LinkedHashMap<String, Object>();
		for (String k : KEYS) {
			api.put(k, m_srv.baseUrl() + "/api/" + k);
		}
		return ret(1, "ok", obj("GameName", m_srv.m_gameName, "RechargeRatio", RATIO,
				"QQLoginID", "11" + m_digits8, "WxLoginID", m_wxId, "WxPayID", m_wxId, "api", api));
	}

	private Map<String, Object> imageCode(Map<String, String> p, String dev) throws Exception {
		String type = val(p, "type");
		if (!TYPES.contains(type)) {
			return ret(-3, "unknown code type " + type, null);
		}
		// A login needs an image only when asked (must=1) or after a failed password login here.
		if (LOGIN_TYPES.contains(type) && !"1".equals(val(p, "must")) && !m_needImage.contains(dev)) {
			return ret(0, "no image code needed", null);
		}
		String code = digits(4);
		m_codes.put("image|" + dev + "|" + type, code);
		m_srv.log("image code " + code + " for " + dev + " (" + type + ")");
		int w = num(p, "width"), h = num(p, "height");
		byte[] png = StandInServer.png(code, w >= 40 && w <= 1000 ? w : 344, h >= 20 && h <= 500 ? h : 152);
		return ret(1, "ok", Base64.getEncoder().encodeToString(png));
	}

	/** The image code is used up whether it matches or not. */
	private boolean takeImage(String dev, String type, String code) {
		String c = m_codes.remove("image|" + dev + "|" + type);
		return c != null && c.equals(code);
	}

	/** An SMS/mail code is used up only when it matches. */
	private boolean takeCode(String key, String code) {
		boolean ok = code != null && code.equals(m_codes.get(key));
		if (ok) {
			m_codes.remove(key);
		}
		return ok;
	}

	private Map<String, Object> sendCode(String target, String type) {
		boolean mail = target.contains("@");
		if (mail ? !target.matches(EMAIL) : !target.matches("\\d{8,11}")) {
			return mail ? ret(-3, "bad email " + target, null) : ret(1000, "the SMS gateway refuses " + target, null);
		}
		long now = System.currentTimeMillis();
		List<Long> sent = m_sent.computeIfAbsent(target, k -> new ArrayList<Long>());
		sent.removeIf(t -> now - t > 10 * 60 * 1000);
		if (sent.size() >= 5) {
			return ret(1004, "too many codes for " + target + ", try again later", null);
		}
		sent.add(now);
		String code = digits(6);
		m_codes.put("number|" + target + "|" + type, code);
		m_srv.log((mail ? "mail code " : "SMS code ") + code + " to " + target + " (" + type + ")");
		return ret(1, "code sent", null);
	}

	private Map<String, Object> login(Map<String, String> p, String dev) {
		String username = val(p, "username"), phone = val(p, "phone"), email = val(p, "email");
		String pwd = val(p, "password"), code = val(p, "validateCode");
		String field = phone != null ? "phone" : email != null ? "email" : "username";
		String account = phone != null ? phone : email != null ? email : username;
		String type = LOGIN_TYPES.get(phone != null ? 1 : email != null ? 2 : 0);
		User u;
		if (account == null || (pwd == null && code == null)) {
			return ret(-3, "an account and a password or code are needed", null);
		} else if (pwd != null) {
			if (m_needImage.contains(dev) && !takeImage(dev, type, code)) {
				return ret(107, "wrong image code", null);
			}
			if ("1".equals(val(p, "isRegister")) && username != null) {
				if (!username.matches(USERNAME) || !pwd.matches(PASSWORD)) {
					return ret(-3, "username (6-80, starts with a letter) or password (6-40) format", null);
				} else if (find("username", username) != null) {
					return ret(302, "username already exists", null);
				}
				u = newUser();
				u.username = username;
				u.password = pwd;
				u.nickname = username;
			} else {
				u = find(field, account);
				if (u == null || !pwd.equals(u.password)) {
					m_needImage.add(dev);
					return u == null ? ret(202, "user does not exist", null) : ret(103, "wrong password", null);
				}
			}
			m_needImage.remove(dev);
		} else {
			if (username != null) {
				return ret(-3, "a username logs in with its password", null);
			} else if (!takeCode("number|" + account + "|" + type, code)) {
				return ret(107, "wrong code", null);
			}
			u = find(field, account);
			if (u == null) {
				u = newUser();
				if (phone != null) {
					u.phone = phone;
					u.isPhone = 1;
				} else {
					u.email = email;
					u.isEmail = 1;
				}
				u.nickname = mask(account);
			}
		}
		return loggedIn(u);
	}

	private Map<String, Object> thirdLogin(boolean qq, String id) {
		if (id == null) {
			return ret(-3, qq ? "open_id missing" : "wx_code missing", null);
		}
		User u = find(qq ? "qq" : "wx", id);
		if (u == null) {
			u = newUser();
			if (qq) {
				u.qq = id;
			} else {
				u.wx = id;
			}
			u.nickname = (qq ? "QQ用户" : "微信用户") + u.uid;
		}
		return loggedIn(u);
	}

	private Map<String, Object> checkAccount(Map<String, String> p, String dev) {
		String field = val(p, "phone") != null ? "phone" : val(p, "email") != null ? "email" : "username";
		if (val(p, field) == null) {
			return ret(-3, "username, phone, email or password needed", null);
		}
		String code = val(p, "validateCode");
		if (code != null && !takeImage(dev, "checkUser", code)) {
			return ret(107, "wrong image code", null);
		}
		return find(field, val(p, field)) != null ? ret(1, "account exists", null) : ret(202, "user does not exist", null);
	}

	/** Binds a phone (or a mail); rebinding needs the old target's unbind code. */
	private Map<String, Object> bindTarget(User u, boolean phone, String target, String code, String oldCode) {
		String field = phone ? "phone" : "email", type = phone ? "PhoneBind" : "EmailBind";
		String old = phone ? u.phone : u.email;
		if (target == null || code == null || !target.matches(phone ? "\\d+" : EMAIL)) {
			return ret(-3, field + " and its code needed", null);
		}
		User other = find(field, target);
		if (other != null && other != u) {
			return ret(401, target + " is bound to another account", null);
		} else if (old != null && oldCode == null) {
			return ret(1001, "a " + field + " is already bound", null);
		}
		String oldKey = "number|" + old + "|" + (phone ? "PhoneUnBind" : "EmailUnBind");
		if ((old != null && !oldCode.equals(m_codes.get(oldKey))) || !takeCode("number|" + target + "|" + type, code)) {
			return ret(107, "wrong code", null);
		}
		m_codes.remove(oldKey);
		if (phone) {
			u.phone = target;
			u.isPhone = 1;
		} else {
			u.email = target;
			u.isEmail = 1;
		}
		return ret(1, field + " bound", userData(u));
	}

	private Map<String, Object> bindIdCard(User u, Map<String, String> p, String dev) {
		String name = val(p, "name"), id = val(p, "idCard");
		if (name == null || id == null || val(p, "code") == null) {
			return ret(-3, "name, idCard and code needed", null);
		} else if (u.isAdult >= 0) {
			return ret(1001, "real name already verified", null);
		} else if (!takeImage(dev, "IdCardBind", val(p, "code"))) {
			return ret(107, "wrong image code", null);
		}
		Integer age = idCardAge(id);
		if (age == null) {
			return ret(601, "id card number is invalid", null);
		}
		u.realName = name;
		u.idCard = id.toUpperCase();
		u.isAdult = age >= 18 ? 1 : 0;
		return ret(1, "real name verified", obj("is_adult", u.isAdult));
	}

	/** Age by the birth date of an 18-character id (with its checksum) or a 15-digit one, else null. */
	static Integer idCardAge(String id) {
		String birth;
		if (id.matches("\\d{17}[\\dXx]")) {
			int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (id.charAt(i) - '0') * w[i];
			}
			if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
				return null;
			}
			birth = id.substring(6, 14);
		} else if (id.matches("\\d{15}")) {
			birth = "19" + id.substring(6, 12);
		} else {
			return null;
		}
		try {
			LocalDate b = LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE);
			return b.isAfter(LocalDate.now()) ? null : Period.between(b, LocalDate.now()).getYears();
		} catch (Exception e) {
			return null;
		}
	}

	private Map<String, Object> updatePassword(User u, Map<String, String> p, String dev) {
		String pwd = val(p, "newPwd"), vc = val(p, "validateCode");
		String old = val(p, "oldPwd"), sms = val(p, "smsCode"), mail = val(p, "mailCode"), sq = val(p, "sqesCode");
		if (pwd == null || !pwd.matches(PASSWORD)) {
			return ret(-3, "new password must be 6-40 characters", null);
		} else if (vc != null && !takeImage(dev, "updatePassword", vc)) {
			return ret(107, "wrong image code", null);
		} else if (old != null) {
			if (!old.equals(u.password)) {
				return ret(103, "wrong password", null);
			}
		} else if (sms != null || mail != null || sq != null) {
			String key = sms != null ? "number|" + u.phone + "|updatePassword"
					: mail != null ? "number|" + u.email + "|updatePassword" : "sqes|" + u.uid + "|updatePassword";
			if (!takeCode(key, sms != null ? sms : mail != null ? mail : sq)) {
				return ret(107, "wrong code", null);
			}
		} else {
			return ret(-3, "old password or a code needed", null);
		}
		u.password = pwd;
		return ret(1, "password changed", null);
	}

	/** With type: checks the answers and gives a one-time code for that type. Else sets (or with smsCode alone clears) the questions. */
	private Map<String, Object> sqes(User u, Map<String, String> p) {
		String type = val(p, "type"), q1 = val(p, "q1"), a1 = val(p, "a1"), q2 = val(p, "q2"), a2 = val(p, "a2");
		String sms = val(p, "smsCode"), sq = val(p, "sqesCode");
		boolean full = q1 != null && a1 != null && q2 != null && a2 != null && !q1.equals(q2);
		if (type != null) {
			if (!TYPES.contains(type) || !full) {
				return ret(-3, "type and two questions with answers needed", null);
			} else if (!a1.equals(u.sqes.get(q1)) || !a2.equals(u.sqes.get(q2))) {
				return ret(0, "wrong answers", null);
			}
			String code = digits(6);
			m_codes.put("sqes|" + u.uid + "|" + type, code);
			return ret(1, "ok", code);
		}
		if (q1 == null && a1 == null && q2 == null && a2 == null && sms != null) {
			if (!takeCode("number|" + u.phone + "|updateSqes", sms)) {
				return ret(107, "wrong code", null);
			}
			u.sqes.clear();
			return ret(1, "security questions cleared", null);
		} else if (!full || !QUESTIONS.containsKey(q1) || !QUESTIONS.containsKey(q2)) {
			return ret(-3, "two different known questions with answers needed", null);
		} else if (!u.sqes.isEmpty() && !(sms != null ? takeCode("number|" + u.phone + "|updateSqes", sms)
				: takeCode("sqes|" + u.uid + "|updateSqes", sq))) {
			return ret(107, "changing the questions needs a code", null);
		}
		u.sqes.clear();
		u.sqes.put(q1, a1);
		u.sqes.put(q2, a2);
		return ret(1, "security questions set", null);
	}

	private Map<String, Object> payOrder(String key, User u, Map<String, String> p) {
		long playerId;
		try {
			playerId = Long.parseLong(val(p, "player_id"));
		} catch (Exception e) {
			playerId = -1;
		}
		if (num(p, "sid") <= 0 || num(p, "rmb") <= 0 || playerId <= 0) {
			return ret(-3, "sid, player_id and rmb must be positive", null);
		}
		String id = String.format("%s%06d", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), m_nextOrder++);
		Order o = new Order(id, key, u.uid, num(p, "sid"), playerId, num(p, "rmb"), Long.toHexString(m_rnd.nextLong()),
				System.currentTimeMillis() / 1000);
		m_orders.put(id, o);
		m_srv.log("order " + id + " " + key + " uid=" + u.uid + " sid=" + o.sid() + " player_id=" + playerId + " rmb=" + o.rmb() + " unpaid");
		String base = m_srv.baseUrl();
		if ("pay_wechat".equals(key)) {
			Map<String, Object> d = obj("appid", m_wxId, "partnerid", "19" + m_digits8, "prepayid", id,
					"package", "Sign=WXPay", "noncestr", o.noncestr(), "timestamp", String.valueOf(o.timestamp()));
			StringBuilder sb = new StringBuilder();
			for (String k : new String[] { "appid", "noncestr", "package", "partnerid", "prepayid", "timestamp" }) {
				sb.append(k).append('=').append(d.get(k)).append('&');
			}
			d.put("sign", StandInServer.md5(sb.append("key=").append(m_srv.m_token).toString()).toUpperCase());
			return ret(1, "ok", d);
		} else if ("pay_wechat_mweb".equals(key)) {
			return ret(1, "ok", obj("mweb_url", base + "/pay/wechat/" + id, "referer", base));
		}
		return ret(1, "ok", base + "/pay/ali/" + id);
	}

	/** The page of an order: "wechat/ID" or "ali/ID"; null when there is no such order. */
	synchronized String orderPage(String path) {
		int i = path.indexOf('/');
		Order o = i < 0 ? null : m_orders.get(path.substring(i + 1));
		if (o == null) {
			return null;
		}
		String info = "<p>订单号：" + esc(o.id()) + "</p><p>金额：￥" + o.rmb() + "</p><p>状态：未支付</p>";
		if (path.startsWith("wechat/") && o.api().equals("pay_wechat_mweb")) {
			String link = "weixin://wap/pay?prepayid=" + o.id() + "&noncestr=" + o.noncestr() + "&timestamp=" + o.timestamp();
			return page("微信支付", info + "<p><a href=\"" + esc(link) + "\">打开微信支付</a></p>", false);
		} else if (path.startsWith("ali/") && o.api().equals("pay_ali")) {
			return page("支付宝支付", info + "<p>此处不收款。</p><p><a href=\"mokylin://ali/cancel\">取消支付</a></p>", false);
		}
		return null;
	}

	private String staticPage(String name, Map<String, String> p) {
		boolean hide = name.endsWith("_hide");
		String game = esc(m_srv.m_gameName);
		switch (name.replace("_hide", "")) {
		case "help": return page("客服帮助", "<p>" + game + "（游戏ID " + esc(m_srv.m_gameId) + "）遇到问题请联系客服。</p><p>设备：" + esc(val(p, "deviceId")) + "</p>", hide);
		case "find_pwd": return page("找回密码", "<p>已绑定手机的账号：在登录窗口用手机号和短信验证码登录后修改密码。</p><p>未绑定手机的账号请联系客服。</p>", hide);
		case "protocol": return page("用户协议", "<p>欢迎使用" + game + "。注册即表示您同意本协议与隐私政策。</p>", hide);
		default: return page("充值帮助", "<p>1元 = " + RATIO + " 游戏币。支付方式：微信、支付宝。</p>", hide);
		}
	}

	/** A small HTML page; hide leaves the title heading out (for the _hide pages shown inside a frame). */
	static String page(String title, String body, boolean hide) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
				+ (hide ? "" : "<h1>" + esc(title) + "</h1>") + body + "</body></html>";
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private User newUser() {
		User u = new User();
		u.uid = String.valueOf(m_nextUid++);
		m_users.put(u.uid, u);
		return u;
	}

	private Map<String, Object> loggedIn(User u) {
		u.session = Long.toHexString(m_rnd.nextLong()) + Long.toHexString(m_rnd.nextLong());
		return ret(1, "ok", userData(u));
	}

	private User sessionUser(Map<String, String> p) {
		User u = m_users.get(String.valueOf(val(p, "uid")));
		return u != null && u.session != null && u.session.equals(val(p, "session")) ? u : null;
	}

	private User find(String field, String value) {
		synchronized (m_users) {
			for (User u : m_users.values()) {
				String v = field.equals("username") ? u.username : field.equals("phone") ? u.phone
						: field.equals("email") ? u.email : field.equals("qq") ? u.qq : u.wx;
				if (v != null && v.equalsIgnoreCase(value)) {
					return u;
				}
			}
		}
		return null;
	}

	private static Map<String, Object> userData(User u) {
		Map<String, Object> m = obj("uid", u.uid, "session", u.session, "nickname", u.nickname, "is_adult", u.isAdult,
				"is_phone", u.isPhone, "is_email", u.isEmail, "pt_vip", u.ptVip);
		if (u.anonymity != null) {
			m.put("anonymity", u.anonymity);
		}
		return m;
	}

	private Map<String, Object> playData(User u, Map<String, String> p) {
		return obj("uid", u.uid, "nickname", u.nickname, "is_adult", u.isAdult, "is_phone", u.isPhone,
				"is_email", u.isEmail, "pt_vip", u.ptVip, "channel", channel(p));
	}

	private String channel(Map<String, String> p) {
		return val(p, "channel") != null ? val(p, "channel") : String.valueOf(m_srv.m_channel);
	}

	/** "13800000000" -> "138****0000", "abc@x.com" -> "a***@x.com", null -> "". */
	private static String mask(String s) {
		if (s == null) {
			return "";
		} else if (s.contains("@")) {
			return s.charAt(0) + "***" + s.substring(s.indexOf('@'));
		}
		return s.length() < 7 ? s : s.substring(0, 3) + "****" + s.substring(s.length() - 4);
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(m_rnd.nextInt(10));
		}
		return sb.toString();
	}
}
