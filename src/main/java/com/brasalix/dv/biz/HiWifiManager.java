/*
 * Wraps the system WifiManager and the default SharedPreferences. getWifiScanResult caches scan
 * results and findScanResult searches that cache. Saved camera passwords are stored under keys
 * equal to their SSID, with KEY_SSIDS listing them and KEY_LAST naming the latest. connectNetwork
 * returns the network id that disconnectCurWifi later takes.
 */
package com.brasalix.dv.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's Wi-Fi for the camera screens: current network, scans, saved camera passwords
 * (default SharedPreferences, the SSID as key) and joining or leaving networks.
 */
public class HiWifiManager {
	private static final String KEY_SSIDS = "hi_wifi_saved_ssids";
	private static final String KEY_LAST = "hi_wifi_last_ssid";

	private final WifiManager mWifiManager;
	private final SharedPreferences mPrefs;
	/**
	 * Filled only by getWifiScanResult. findScanResult reads this cached list rather than
	 * rescanning.
	 */
	private List<ScanResult> mScanResults;

	public HiWifiManager(Context context) {
		this(context, false);
	}

	/** @param enableWifi turn Wi-Fi on when it is off */
	public HiWifiManager(Context context, boolean enableWifi) {
		// Uses the application context so the instance does not hold on to an activity.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		if (enableWifi && !mWifiManager.isWifiEnabled()) {
			// Only requests the change, so Wi-Fi may still be off right after the constructor
			// returns.
			mWifiManager.setWifiEnabled(true);
		}
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public WifiInfo getConnectWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	public String getConnectWifiName() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		// Android reports this placeholder when no SSID can be read, and it is treated like having
		// no connection.
		if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
			return null;
		}
		// The system wraps SSIDs in double quotes, and the name is returned without them.
		return Utility.removeDoubleQuote(info.getSSID());
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiScanResult() {
		List<ScanResult> list = mWifiManager.getScanResults();
		// A null scan list becomes an empty one so callers can iterate without checking.
		mScanResults = list == null ? new ArrayList<ScanResult>() : list;
		return mScanResults;
	}

	/** Index of the ssid in the list last returned by getWifiScanResult, or -1. */
	public int findScanResult(String ssid) {
		if (mScanResults == null) {
			getWifiScanResult();
		}
		for (int i = 0; i < mScanResults.size(); i++) {
			// An exact, case-sensitive match on the unquoted scan SSID. When the SSID appears
			// twice, the first entry wins.
			if (mScanResults.get(i).SSID != null && mScanResults.get(i).SSID.equals(ssid)) {
				return i;
			}
		}
		return -1;
	}

	public String[] getAllSSID() {
		// The array follows HashSet order, which is unspecified.
		Set<String> set = mPrefs.getStringSet(KEY_SSIDS, new HashSet<String>());
		return set.toArray(new String[set.size()]);
	}

	public String getDevicePassword(String ssid) {
		return ssid == null ? null : mPrefs.getString(ssid, null);
	}

	public void saveDeviceInfo(String ssid, String pwd) {
		// Copies the stored set before changing it, because the set getStringSet returns must not
		// be modified in place.
		Set<String> set = new HashSet<String>(mPrefs.getStringSet(KEY_SSIDS, new HashSet<String>()));
		set.add(ssid);
		// commit writes synchronously, so the data is stored by the time the method returns.
		mPrefs.edit().putString(ssid, pwd).putStringSet(KEY_SSIDS, set).putString(KEY_LAST, ssid).commit();
	}

	public void removeDeviceInfo(String ssid) {
		if (ssid == null) {
			return;
		}
		Set<String> set = new HashSet<String>(mPrefs.getStringSet(KEY_SSIDS, new HashSet<String>()));
		set.remove(ssid);
		// KEY_LAST is left unchanged, so getLastConnectDeviceInfo may still return this ssid.
		mPrefs.edit().remove(ssid).putStringSet(KEY_SSIDS, set).commit();
	}

	/** The camera network last saved, or else the current one. */
	public String getLastConnectDeviceInfo() {
		String ssid = mPrefs.getString(KEY_LAST, null);
		return ssid != null ? ssid : getConnectWifiName();
	}

	/** Adds and joins a network; both arguments come quoted, "\"\"" as key means open. */
	public int connectNetwork(String quotedSsid, String quotedPwd) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quotedSsid;
		// A null key is handled like the quoted empty string, as an open network.
		if (quotedPwd == null || quotedPwd.equals("\"\"")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = quotedPwd;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		// addNetwork returns -1 on failure. Nothing is enabled in that case, and -1 is passed
		// back.
		int netId = mWifiManager.addNetwork(config);
		if (netId >= 0) {
			// Passing true disables the other configured networks so the phone attaches to this
			// one.
			mWifiManager.enableNetwork(netId, true);
			mWifiManager.reconnect();
		}
		return netId;
	}

	public void disconnectWifi() {
		mWifiManager.disconnect();
	}

	public void disconnectCurWifi(int netId) {
		mWifiManager.disableNetwork(netId);
		mWifiManager.disconnect();
	}

	/** Forgets the phone's saved configuration of the ssid (quoted or not). */
	public void clearConfigure(String ssid) {
		if (ssid == null) {
			return;
		}
		// Turns either form into the quoted form the system stores, so Cam and "Cam" both become
		// "Cam".
		String quoted = Utility.doubleQuote(Utility.removeDoubleQuote(ssid));
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if (list == null) {
			return;
		}
		for (WifiConfiguration c : list) {
			if (quoted.equals(c.SSID)) {
				// Removes every saved entry with this SSID, not just the first one.
				mWifiManager.removeNetwork(c.networkId);
			}
		}
		// Persists the removals.
		mWifiManager.saveConfiguration();
	}

	/** Joins the first saved network that is not a camera. */
	public void connectStartInternet() {
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if (list == null) {
			return;
		}
		for (WifiConfiguration c : list) {
			// Takes the first match in the system's list order.
			if (c.SSID != null && !Utility.isCameraWifi(c.SSID)) {
				mWifiManager.enableNetwork(c.networkId, true);
				mWifiManager.reconnect();
				return;
			}
		}
	}
}
