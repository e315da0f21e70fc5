/*
 * Holds an HTTP status code together with the response body text.
 */
package com.brasalix.dv.net;

public class HttpResult {

	public static final int HTTP_OK = 200;
	public static final int HTTP_EXCEPTION = -1;
	
	public int statusCode;
	public String content;
	
}
