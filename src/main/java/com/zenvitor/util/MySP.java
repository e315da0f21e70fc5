/*
 * Reads and writes int values in one private preferences file shared by all callers.
 */
package com.zenvitor.util;

import android.content.Context;

/**
 * Small int store in the app's preferences.
 */
public class MySP {

	private static final String NAME = "goaction_sp";

	public static int getInt(Context context, String key, int def) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, def);
	}

	public static void saveInt(Context context, String key, int val) {
		// commit writes synchronously on the calling thread, and its success result is ignored.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, val).commit();
	}
}
