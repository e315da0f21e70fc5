/*
 * The static getters read build constants and the active network type. The screen size needs the
 * single instance, which holds a context to pass to ScreenUtils.
 */
package com.zenvitor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The phone's brand, model, OS version, screen size and network type, for the upload record.
 */
public class PhoneUtil {

	private static PhoneUtil instance;
	private final Context context;

	private PhoneUtil(Context context) {
		// The application context is kept so that this long-lived singleton does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized PhoneUtil getInstance(Context context) {
		// Only the first caller's context is used, and later arguments are ignored.
		if (instance == null) {
			instance = new PhoneUtil(context);
		}
		return instance;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getVersion() {
		return Build.VERSION.RELEASE;
	}

	public int getScreenWidth() {
		return ScreenUtils.getScreenWidth(context);
	}

	public int getScreenHeight() {
		return ScreenUtils.getScreenHeight(context);
	}

	/** "WIFI", "MOBILE" or "NONE". */
	public static String checkNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "MOBILE";
		}
		// Connected networks of any other type, such as Ethernet, are also reported as NONE.
		return "NONE";
	}
}
