/*
 * Fetches a URL with HttpURLConnection and returns the body decoded as UTF-8. Every failure (a
 * status other than 200, a timeout, a malformed URL or an I/O error) comes back as an empty
 * string, so callers only need to check for "".
 */
package com.rentabex.ClientTerminalAppcan.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls; the caller runs them off the UI thread.
 */
public class HttpManager {

	/**
	 * GET the url and return the response body as text, or "" when the request fails in any way.
	 */
	public static String sendGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Without these limits an unresponsive host could block the calling thread
			// indefinitely; with them it fails into the catch and returns "".
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			// Runs on every path, including both early returns, so the connection is always
			// released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
