/*
 * Turns camera keys and values into labels by building a resource name and looking it up at run
 * time with getIdentifier. A new label therefore needs only a string resource with the right name.
 * modeArr maps mode numbers to keys that getRString can translate.
 */
package com.zenvitor.util;

import android.content.Context;

import java.util.Locale;

/**
 * Localized labels for the camera's setting keys, option values and modes. A key or value is
 * looked up as the string resource "ls_" + its normalized form (lower case, every character
 * outside a-z, 0-9 and _ turned into _).
 */
public class LanguageStringUtil {

	/** Entry i is the key of mode type i+1; entries 0..5 are also the AMBA rec_mode/capture_mode values. */
	public static String[] modeArr = {
			"record",                 // 1 normal video
			"record_timelapse",       // 2 time-lapse video
			"precise quality",        // 3 photo
			"precise quality cont.",  // 4 timed continuous photo
			"precise self quality",   // 5 self-timer
			"burst quality",          // 6 burst
			"record_edit",            // 7 short video
			"record_freedom",         // 8 free clip
			"record_slow",            // 9 slow motion
			"record_loop"             // 10 loop recording
	};

	/** The label for a key or value, or "" when there is none. */
	public static String getRString(Context context, String key) {
		if (context == null || key == null || key.length() == 0) {
			return "";
		}
		// For example, "precise quality cont." is trimmed, lower-cased and has its space and dot
		// replaced, giving ls_precise_quality_cont_.
		int id = context.getResources().getIdentifier("ls_" + normalize(key), "string",
				context.getPackageName());
		// 0 means there is no such resource, so the caller gets "" rather than an exception.
		if (id == 0) {
			return "";
		}
		return context.getResources().getString(id);
	}

	private static String normalize(String key) {
		String lower = key.trim().toLowerCase(Locale.US);
		StringBuilder sb = new StringBuilder(lower.length());
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			// Any other character, including accented letters, becomes _, so different keys can
			// share one name: "a b" and "a.b" both give a_b.
			sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '_');
		}
		return sb.toString();
	}
}
