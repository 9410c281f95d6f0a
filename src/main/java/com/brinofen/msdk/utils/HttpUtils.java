/*
 * Asynchronous HTTP GET/POST helper for Android: each public call goes through threadDoUrl, which
 * notifies registered IEvent listeners, runs the blocking request in doUrl on a new background
 * thread, and posts the status code and body back through a Handler to the caller's thread. There
 * the Callback receives the result and the listeners get onFinish. Map parameters are form-encoded
 * and either appended to the URL for GET or written as the body for POST. The listener list is
 * static and shared by every request.
 */
package com.brinofen.msdk.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtils {
	private final static String _GET = "GET";
	private final static String _POST = "POST";
	
	public static void httpGet(String urlStr, Object params, final Callback onResponse) {
		threadDoUrl(urlStr, _GET, params, null, onResponse);
	}
	
	public static void httpGet(String urlStr, Object params, final Map<String, String> headers, final Callback onResponse) {
		threadDoUrl(urlStr, _GET, params, headers, onResponse);
	}
	
	public static void httpPost(String urlStr, Object params, final Callback onResponse) {
		httpPost(urlStr, params, null, onResponse);
	}
	
	public static void httpPost(String urlStr, Object params, final Map<String, String> headers, final Callback onResponse) {
		threadDoUrl(urlStr, _POST, params, headers, onResponse);
	}
	
	/**
	 * Receives the HTTP status code, or -1 when the request threw, and the body, which is null
	 * unless the status was 200.
	 */
	public static interface Callback {
		public void onResponse(int errno, String response);
	}
	
	/**
	 * No-op hooks meant to be overridden; onStart runs on the caller's thread before the request
	 * thread starts, and onFinish runs after the callback on the handler's thread.
	 */
	public static class IEvent {
		public void onStart() {}
		public void onFinish() {}
	}

	private final static List<IEvent> listenerList = new ArrayList<IEvent>();
	public static void addListener(IEvent event) {
		// Duplicates by equals are ignored, so a listener is notified once per request.
		if (event != null && !listenerList.contains(event)) {
			listenerList.add(event);
		}
	}
	
	public static void delListener(IEvent event) {
		if (event != null) {
			listenerList.remove(event);
		}
	}
	
	public static boolean isListener(IEvent event) {
		return listenerList.contains(event);
	}
	
    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";
    
    private static void threadDoUrl(final String urlStr, final String method, final Object params, final Map<String, String> headers, final Callback onResponse) {
		// new Handler() binds to the calling thread's Looper, so the public methods must be called
		// from a thread that has one, such as the main thread.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Response response = new Response();
				try {
					Bundle data = msg.getData();
					// Keys are checked because the worker omits "data" when the body is null; code
					// keeps its default -1 if absent.
					if (data.containsKey("code")) {
						response.code = data.getInt("code");
					}
					if (data.containsKey("data")) {
						response.data = data.getString("data");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (onResponse != null) {
					onResponse.onResponse(response.code, response.data);
				}

				// Runs after the callback, so each onFinish pairs with the onStart issued before
				// the thread started.
				onListenerFinish();
			}
		};
		
		onListenerStart();
		
		new Thread() {
			public void run() {
				// Only the code and body cross back to the handler's thread, packed in a Bundle.
				Response r = doUrl(urlStr, method, params, headers);
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("code", r.code);
				if (r.data != null) {
					data.putString("data", r.data);
				}
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}.start();
	}
    
    protected static class Response {
    	/**
    	 * -1 marks a request that threw before or while reading its status.
    	 */
    	public int code = -1;
    	public String data = null;

    	public Response() {}
    }

	private static Response doUrl(String urlStr, String method, Object params, Map<String, String> headers) {
		Response response = new Response();

		HttpURLConnection urlConnection = null;
		InputStreamReader inStream = null;

		try {
			urlStr = StringUtils.trim(urlStr);
			if (StringUtils.isNotBlank(urlStr)
					|| urlStr.toLowerCase().startsWith("http://".toLowerCase())
					|| !urlStr.toLowerCase().startsWith("https://".toLowerCase())) {
				
			} else {
				return response;
			}

			// A Map is form-encoded as UTF-8; any other object is sent as its toString() text
			// unchanged.
			String paramsEncoded = "";
			if (params != null) {
				if (params instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> m = (Map<String, String>) params;
					paramsEncoded = urlParamsFormat(m, "UTF-8");
				} else {
					paramsEncoded = params.toString();
				}
			}
			// A blank method or any casing of "get" means GET; everything else is sent as POST.
			boolean getQuest = (StringUtils.isBlank(method) || "get".equals(method.toLowerCase()));
			if (getQuest) {
				urlStr = linkUrlParams(urlStr, paramsEncoded);
			}

			URL url = new URL(urlStr);
			if (url != null) {
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			// Exceeding either 25-second timeout throws into the catch below, giving code -1.
			urlConnection.setConnectTimeout(25000);
			urlConnection.setReadTimeout(25000);
			if ("https".equals(url.getProtocol().toLowerCase())) {
				HttpsURLConnection httpsUrl = (HttpsURLConnection) urlConnection;
				setSSLSocketFactory(httpsUrl);
			}
			urlConnection.setDoInput(true);
			// Output only for POST: on Android a GET with output enabled is sent as a POST.
			urlConnection.setDoOutput(!getQuest);

			/* Add header */
			if (headers != null && !headers.isEmpty()) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					if (StringUtils.isNotBlank(e.getKey())) {
						urlConnection.setRequestProperty(e.getKey(), e.getValue());
					}
				}
			}
			
			if (urlConnection != null && !getQuest) {
				urlConnection.setRequestMethod(_POST);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Charset", "utf-8");
				
	            // writeBytes sends only the low byte of each char, which suits the ASCII text that
	            // URL encoding produces.
	            DataOutputStream dop = new DataOutputStream(urlConnection.getOutputStream());
	            dop.writeBytes(paramsEncoded);
				dop.flush();
				dop.close();
			}
			
			urlConnection.connect();

			if (urlConnection != null) {
				response.code = urlConnection.getResponseCode();
			}
			
			// The body is read only for status 200; other statuses return their code with null
			// data.
			if (response.code == 200) {
				inStream = new InputStreamReader(urlConnection.getInputStream());
			}
			
			if (inStream != null) {
				BufferedReader bufferedReader = new BufferedReader(inStream);
				String line = null;
				StringBuffer strBuffer = new StringBuffer();
				// readLine drops line terminators, so a multi-line body comes back joined without
				// newlines.
				while ((line = bufferedReader.readLine()) != null) {
					strBuffer.append(line);
				}
				response.data = strBuffer.toString();
			}
		} catch (Exception e) {
			response.code = -1;
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return response;
	}

	/**
	 * build url params
	 */
	public static String urlParamsFormat(Map<String, String> params, String charset) throws UnsupportedEncodingException {
		return ParamsUtils.toString(params, PARAMETER_SEPARATOR, NAME_VALUE_SEPARATOR, charset);
	}

	/**
	 * link url params
	 */
	private static String linkUrlParams(String urlStr, String paramsEncoded) {
		urlStr = StringUtils.trim(urlStr);
		if (StringUtils.isNotBlank(urlStr)) {
			if (urlStr.contains("?")) {
				if (!urlStr.endsWith("?")) {
					urlStr = urlStr + PARAMETER_SEPARATOR;
				}
			} else {
				urlStr = urlStr + "?";
			}
		}

		paramsEncoded = StringUtils.trim(paramsEncoded);
		if (paramsEncoded != null) {
			urlStr = urlStr + paramsEncoded;
		}

		return urlStr;
	}

	/**
	 * set socket factory (system default certificate validation)
	 */
	private static void setSSLSocketFactory(HttpsURLConnection httpsUrl) throws Exception {
		// Null key and trust managers make the context use the platform defaults, so certificates
		// are checked against the system store.
		SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, null, new SecureRandom());
		SSLSocketFactory ssf = sslContext.getSocketFactory();
		httpsUrl.setSSLSocketFactory(ssf);
	}
	
	private static void onListenerStart() {
		// Iterates a copy so a listener may add or remove listeners inside its callback without
		// disturbing this loop.
		List<IEvent> list = new ArrayList<IEvent>(listenerList);
		for (IEvent listener : list) {
			listener.onStart();
		}
	}
	
	private static void onListenerFinish() {
		List<IEvent> list = new ArrayList<IEvent>(listenerList);
		for (IEvent listener : list) {
			listener.onFinish();
		}
	}
}
