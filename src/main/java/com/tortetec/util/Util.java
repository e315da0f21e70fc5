/*
 * Holds process-wide static state for the camera link: the live-view links filled by
 * LiveViewRunnable, an optional hotspot-side device address, and the host every command URL is
 * built from.
 */
package com.tortetec.util;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Shared state and helpers of the NTK (Novatek) family: the camera address, the live-view links
 * the camera reports (cmd 2019), and small text helpers.
 */
public class Util {

	/** Live-view links from the 2019 reply; null until the camera has sent them. */
	public static String movie_url;
	public static String photo_url;

	/** Camera address found on the phone's hotspot; null while the phone is on the camera's AP. */
	private static String deviceIP;

	/**
	 * The one place the NTK camera address is read: System property goaction.ntk.host
	 * (host[:port]), by default the camera's own address 192.168.1.254.
	 */
	public static String host() {
		// Read on every call, so changing the property redirects the next command without a
		// restart.
		return System.getProperty("goaction.ntk.host", "192.168.1.254");
	}

	/** Base of every command URL, e.g. http://192.168.1.254/ */
	public static String url() {
		return "http://" + host() + "/";
	}

	/** Host (host[:port]) used in the camera's file URLs. */
	public static String getDeciceIP() {
		// Falls back to the command host when no hotspot address is set. Passing null to
		// setDeciceIP restores that fallback.
		return deviceIP != null ? deviceIP : host();
	}

	public static void setDeciceIP(String ip) {
		deviceIP = ip;
	}

	/** True when word stands in text as a whole word, e.g. "JPG" in "DSC001.JPG". */
	public static boolean isContainExactWord(String text, String word) {
		if (text == null || word == null) {
			return false;
		}
		// Pattern.quote keeps '.' and other regex characters literal. \b needs a change between
		// word and non-word characters, so 'JPG' matches in 'A.JPG' but not in 'A.JPGX'.
		return Pattern.compile("\\b" + Pattern.quote(word) + "\\b").matcher(text).find();
	}

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}
}
