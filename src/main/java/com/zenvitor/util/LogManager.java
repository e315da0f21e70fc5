/*
 * Wraps android.util.Log behind the isDebug switch. A null message is logged as the text null
 * instead of being passed on.
 */
package com.zenvitor.util;

import android.util.Log;

/**
 * Log output that can be switched off in one place.
 */
public class LogManager {

	public static boolean isDebug = true;

	public static void e(String tag, String msg) {
		if (isDebug) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
