/*
 * Builds connections for both the Apache client and HttpURLConnection with the same connect and
 * read timeout, so callers of either get the same limits.
 */
package com.selnotro.cube.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {

	/**
	 * In milliseconds: 10000 allows 10 s for connecting and another 10 s for each blocking read.
	 */
	private static final int TIMEOUT = 10000; // 连接、读取超时10s

	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}

	public static HttpURLConnection openHttpURLConnection(String url) throws IOException {
		// The connection is only configured here; nothing is sent until the caller writes to it or
		// reads from it.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

}
