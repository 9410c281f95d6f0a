/*
 * Stand-in for the SDK's API server (sign-in, game info, server lists, pay orders) and for the ad
 * report server, which are not rebuilt. A plain HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver): it checks each request's game id and signature, keeps accounts,
 * sessions, codes and orders in memory (SdkApi) and prints every request, and every code a real
 * server would send by SMS, mail or image, to its log.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StandInServer {
	public static final int DEFAULT_PORT = 18765;

	private final HttpServer m_http;
	private final ExecutorService m_pool;
	private final List<String> m_log = Collections.synchronizedList(new ArrayList<String>());
	private final SdkApi m_api;
	final String m_gameId;
	final String m_token;
	final String m_channel;
	final String m_gameName;

	private StandInServer(int port, Properties env) throws IOException {
		m_gameId = trim(env.getProperty("game_id"));
		m_token = trim(env.getProperty("game_Token"));
		if (m_gameId == null || m_token == null) {
			throw new IllegalArgumentException("app_env.properties needs game_id and game_Token");
		}
		m_channel = trim(env.getProperty("game_Channel"));
		m_gameName = env.getProperty("game_name", "游戏" + m_gameId);
		m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		m_http.setExecutor(m_pool);
		m_http.createContext("/", this::handle);
		m_api = new SdkApi(this);
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port) with game_id/game_Token from the file. */
	public static StandInServer start(int port, String appEnvPath) throws IOException {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		Properties env = new Properties();
		try (Reader r = Files.newBufferedReader(Paths.get(appEnvPath), StandardCharsets.UTF_8)) {
			env.load(r);
		}
		StandInServer s = new StandInServer(port, env);
		s.m_http.start();
		s.log("stand-in server on " + s.baseUrl() + " game_id=" + s.m_gameId);
		return s;
	}

	/** Args: [port (default 18765)] [path of app_env.properties]. Runs until killed. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String env = args.length > 1 ? args[1] : "src/main/assets/app_env.properties";
		start(port, env);
	}

	public void stop() {
		m_http.stop(0);
		m_pool.shutdownNow();
	}

	public int port() {
		return m_http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	/** A copy of every log line so far. */
	public List<String> log() {
		synchronized (m_log) {
			return new ArrayList<String>(m_log);
		}
	}

	void log(String line) {
		m_log.add(line);
		System.out.println(line);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String raw = ex.getRequestURI().getRawQuery();
			log("request " + path + (raw == null ? "" : "?" + raw));
			Map<String, String> p = parseQuery(raw);
			// Calls that carry a password post their params as a form body, which is not logged.
			p.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Object answer;
			if ("/api/Report".equals(path)) {
				answer = report(p);
			} else if (path.startsWith("/pay/")) {
				answer = m_api.orderPage(path.substring(5));
			} else {
				String key = "/gameinfo/app/getAppInfo".equals(path) ? "game_app_info"
						: path.startsWith("/api/") ? path.substring(5) : "";
				// Pages (static_*) are opened unsigned by the web view; every other call is signed.
				String bad = key.startsWith("static_") ? null : checkSigned(p);
				answer = !key.equals("game_app_info") && !SdkApi.KEYS.contains(key) ? null
						: bad != null ? SdkApi.ret(-3, bad, null) : m_api.call(key, p);
				if (answer instanceof Map && ((Map<?, ?>) answer).containsKey("retCode")) {
					Map<?, ?> m = (Map<?, ?>) answer;
					log("answer " + key + " retCode=" + m.get("retCode") + " " + m.get("retMsg"));
				}
			}
			if (answer == null) {
				send(ex, 404, "text/html", SdkApi.page("404", "Not found: " + path, false));
			} else if (answer instanceof String) {
				send(ex, 200, "text/html", (String) answer);
			} else {
				send(ex, 200, "application/json", json(answer));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error: " + e);
		}
	}

	private void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private Map<String, Object> report(Map<String, String> p) {
		String muId = trim(p.get("MuId"));
		String type = trim(p.get("Event_Type"));
		if (muId == null || type == null || !type.matches("[012]")) {
			return SdkApi.ret(-3, "MuId and Event_Type (0, 1 or 2) needed", null);
		}
		log("report Event_Type=" + type + " MuId=" + muId + " Os=" + trim(p.get("Os")));
		return SdkApi.ret(1, "ok", null);
	}

	/** Null when gid is this game's and sign verifies, else what is wrong. */
	private String checkSigned(Map<String, String> p) {
		if (!m_gameId.equals(trim(p.get("gid")))) {
			return "gid " + p.get("gid") + " is not this game's";
		}
		String sign = p.get("sign");
		if (sign == null) {
			return "sign missing";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
			if (!e.getKey().equals("sign")) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		return md5(sb.append(m_token).toString()).equalsIgnoreCase(sign) ? null : "sign does not verify";
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					int i = pair.indexOf('=');
					String k = i < 0 ? pair : pair.substring(0, i);
					String v = i < 0 ? "" : pair.substring(i + 1);
					p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
				}
			}
		}
		return p;
	}

	static String trim(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** JSON text of maps, lists, strings, numbers, booleans and null. */
	static String json(Object o) {
		if (o == null) {
			return "null";
		} else if (o instanceof Number || o instanceof Boolean) {
			return o.toString();
		} else if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		} else if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object e : (List<?>) o) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e));
			}
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	// Segments a..g of a seven-segment digit, for 0..9 (no fonts needed on a headless machine).
	private static final String[] SEGMENTS = { "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg" };

	/** A PNG showing the digits as seven-segment strokes. */
	static byte[] png(String digits, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF2EEDC));
		g.fillRect(0, 0, w, h);
		int cell = w / (digits.length() + 1), dw = cell * 3 / 5, dh = h * 3 / 5, t = Math.max(2, h / 16);
		g.setColor(new Color(0x1D3F8C));
		for (int i = 0; i < digits.length(); i++) {
			int x = cell / 2 + i * cell + (cell - dw) / 2, y = (h - dh) / 2, half = dh / 2;
			for (char s : SEGMENTS[digits.charAt(i) - '0'].toCharArray()) {
				switch (s) {
				case 'a': g.fillRect(x, y, dw, t); break;
				case 'b': g.fillRect(x + dw - t, y, t, half); break;
				case 'c': g.fillRect(x + dw - t, y + half, t, half); break;
				case 'd': g.fillRect(x, y + dh - t, dw, t); break;
				case 'e': g.fillRect(x, y + half, t, half); break;
				case 'f': g.fillRect(x, y, t, half); break;
				default: g.fillRect(x, y + half - t / 2, dw, t); break;
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
