/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss, with 24-hour hours and Locale.US digits, in the
 * phone's default time zone.
 */
package com.zenvitor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The phone's local time in the form the camera clock takes.
 */
public class MyGetDate {

	public static String getdate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
