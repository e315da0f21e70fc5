/*
 * Reports whether the system's active network is connected, whatever its type.
 */
package com.zenvitor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether any network (also a camera's Wi-Fi without internet) is connected.
 */
public class NetConnectionUtil {

	public static boolean isConn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected, as does a missing
		// connectivity service.
		return info != null && info.isConnected();
	}
}
