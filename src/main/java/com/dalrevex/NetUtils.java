package com.dalrevex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils
{
	private static final int TIMEOUT = 10000;

	/**
	 * GET request.
	 * @param url full address with its query
	 * @param params not used: the query travels in url (the caller passes null)
	 * @return the response body, read as UTF-8
	 * @throws IOException when the server cannot be reached or answers with an error status
	 */
	public static String httpGet2(String url, Object params) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			is.close();
			return out.toString("UTF-8");
		}
		finally
		{
			conn.disconnect();
		}
	}
}
