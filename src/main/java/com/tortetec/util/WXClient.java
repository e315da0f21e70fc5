/*
 * Performs one blocking GET with fixed timeouts and returns the whole body decoded as UTF-8, or
 * throws.
 */
package com.tortetec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client of the NTK camera: a GET whose reply body is returned as text.
 */
public class WXClient {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	public String requestGet(String url, String contentType) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", contentType);
		try {
			int code = conn.getResponseCode();
			// Any status other than 200 throws an IOException naming the code and URL, so even
			// other 2xx replies count as failures.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				// The body is buffered fully before decoding, so a multi-byte character split
				// across reads stays intact.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// The connection is released even when the status check or the read throws.
			conn.disconnect();
		}
	}
}
