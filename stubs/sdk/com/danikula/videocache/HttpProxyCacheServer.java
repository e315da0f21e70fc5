/*
 * Stand-in for AndroidVideoCache's com.danikula.videocache.HttpProxyCacheServer (not served on
 * Maven Central). It caches nothing: getProxyUrl hands back the camera's URL unchanged, so a
 * player streams straight from the camera.
 */
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {

	/**
	 * Starts nothing here, unlike AndroidVideoCache, whose constructor starts a local proxy
	 * server.
	 */
	public HttpProxyCacheServer(Context context) {
	}

	public String getProxyUrl(String url) {
		return url;
	}
}
