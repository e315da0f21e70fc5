/*
 * Performs one blocking GET with a 5 s connect timeout and a 6 s read timeout, and reads the whole
 * body as UTF-8.
 */
package com.brasalix.dv.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET returning status and body.
 */
public class HttpProxy {

	public static HttpResult doHttpGetForContent(String url) {
		HttpResult result = new HttpResult();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(6000);
			result.statusCode = conn.getResponseCode();
			// A status of 400 or above reads the error stream instead. When that stream is null
			// the content is left empty.
			InputStream in = result.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				in.close();
			}
			result.content = out.toString("UTF-8");
		} catch (Exception e) {
			// Any exception gives HTTP_EXCEPTION and null content, which G.DV.fetch treats as no
			// answer.
			result.statusCode = HttpResult.HTTP_EXCEPTION;
			result.content = null;
		} finally {
			if (conn != null) conn.disconnect();
		}
		return result;
	}
}
