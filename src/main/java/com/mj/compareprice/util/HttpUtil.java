/*
 * Fetches a URL with HttpURLConnection and returns the whole body as one string, decoded with a
 * single charset. Every public getter, and post, passes through request and differs only in the
 * referer, the charset and the body it sends. encode and encodeWithCharset build the pieces of a
 * query string. Any IOException, including a timeout or an error status that getInputStream
 * raises, is printed and swallowed rather than passed on.
 */
package com.mj.compareprice.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Fetches pages as text. A failed request gives "", which every caller tests for. */
public class HttpUtil {

	public static String get(String url, String referer) {
		return request(url, referer, "UTF-8", null);
	}

	public static String getPage(String url) {
		return get(url, null);
	}

	public static String getHtml(String url) {
		return get(url, null);
	}

	public static String getWithReferer(String url, String referer) {
		return get(url, referer);
	}

	public static String getWithCharset(String url, String charset) {
		return request(url, null, charset, null);
	}

	public static String post(String url, String param) {
		return request(url, null, "UTF-8", param);
	}

	public static String encode(String text) {
		return encodeWithCharset(text, "UTF-8");
	}

	public static String encodeWithCharset(String text, String charset) {
		try {
			return URLEncoder.encode(text, charset);
		} catch (UnsupportedEncodingException e) {
			// Only a charset name the JVM doesn't know ends up here; it is rethrown unchecked, so
			// callers need no try block.
			throw new IllegalArgumentException(e);
		}
	}

	private static String request(String url, String referer, String charset, String param) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Each limit is 15 seconds, one to connect and one to wait on a read;
			// HttpURLConnection waits forever by default, which would hang the lookup thread on a
			// silent server.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (referer != null) {
				connection.setRequestProperty("Referer", referer);
			}
			if (param != null) {
				// Writing a body turns the request into a POST, and it has to happen before
				// getInputStream, which sends the request.
				connection.setDoOutput(true);
				connection.getOutputStream().write(param.getBytes(charset));
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				page.write(buffer, 0, n);
			}
			in.close();
			// The bytes are decoded with the caller's charset whatever Content-Type the server
			// declares, so a GBK page decodes correctly only when "GBK" is passed.
			return page.toString(charset);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
