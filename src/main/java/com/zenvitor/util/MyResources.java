/*
 * Thin wrappers over the context's resources, plus a parser that turns a camera listing time into
 * epoch milliseconds by trying several date layouts in turn.
 */
package com.zenvitor.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Resource look-ups, and the camera listing time as epoch milliseconds.
 */
public class MyResources {

	private static final String[] TIME_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static int getColor(Context context, int colorRes) {
		return context.getResources().getColor(colorRes);
	}

	public static Drawable getDrawable(Context context, int res) {
		return context.getResources().getDrawable(res);
	}

	/** Parses a listing time; 0 when it cannot be read. */
	public static long getMillionSeconds(String time) {
		if (time == null) {
			return 0;
		}
		String t = time.trim();
		// The formats run longest first because parse only needs a match at the start of the text,
		// so the date-only form tried early would accept a full timestamp and drop its time. Each
		// try gets a fresh SimpleDateFormat, which is not thread-safe, and uses the default time
		// zone.
		for (String format : TIME_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(t).getTime();
			} catch (ParseException e) {
				// try the next form
			}
		}
		return 0;
	}
}
