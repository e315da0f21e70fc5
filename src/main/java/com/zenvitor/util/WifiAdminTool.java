/*
 * Looks up the Wi-Fi manager and its connection info once, in the constructor, so the getters
 * report the state at that moment. A new instance is needed to see a newer connection.
 */
package com.zenvitor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi state and the camera family its access point belongs to.
 */
public class WifiAdminTool {

	/** BSSID prefix of the BrasaLix cameras. */
	private static final String BRASALIX_BSSID = "AC:83:F3";

	private final WifiManager wifiManager;
	private final WifiInfo wifiInfo;

	public WifiAdminTool(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Without a Wi-Fi service both fields stay null, and every getter returns false or null.
		wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
	}

	public boolean isWifiEnabled() {
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	public String getBSSID() {
		return wifiInfo == null ? null : wifiInfo.getBSSID();
	}

	/** The SSID, quoted as WifiManager gives it. */
	public String getSSID() {
		return wifiInfo == null ? null : wifiInfo.getSSID();
	}

	/**
	 * The camera type to try first for an access point: 100 for BrasaLix, else 7 (AMBA); the
	 * caller walks the other types when that one fails.
	 */
	public int isThiEYECamera(String bssid) {
		// Upper-casing lets a lower-case BSSID with the same prefix still match. A null BSSID
		// falls through to 7.
		if (bssid != null && bssid.toUpperCase().startsWith(BRASALIX_BSSID)) {
			return 100;
		}
		return 7;
	}
}
