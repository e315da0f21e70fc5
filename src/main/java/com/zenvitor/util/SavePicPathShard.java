/*
 * Static helpers over a preferences file whose name the caller chooses; the caller opens it with
 * getSharedPreferences and passes it to every getter and setter.
 */
package com.zenvitor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the picture pager: whether it is a second visit, the number of pages and each
 * page's URL.
 */
public class SavePicPathShard {

	private static final String IS_SECEND = "is_secend";
	private static final String ADVERT_LENGTH = "advert_length";
	private static final String ADVERT_ID = "advert_id_";

	public static SharedPreferences getSharedPreferences(String name, Context context) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static boolean getIsSecend(SharedPreferences sp) {
		return sp.getBoolean(IS_SECEND, false);
	}

	public static void setIsSecend(boolean isSecend, SharedPreferences sp) {
		sp.edit().putBoolean(IS_SECEND, isSecend).commit();
	}

	public static int getAdvertLength(SharedPreferences sp) {
		// Returns 0 until a length has been saved.
		return sp.getInt(ADVERT_LENGTH, 0);
	}

	public static void setAdvertLength(int length, SharedPreferences sp) {
		sp.edit().putInt(ADVERT_LENGTH, length).commit();
	}

	public static void setAdvertId(int index, String url, SharedPreferences sp) {
		// Each URL gets its own key, the prefix plus the index, so index 3 is stored under
		// advert_id_3. Every setter here commits synchronously.
		sp.edit().putString(ADVERT_ID + index, url).commit();
	}
}
