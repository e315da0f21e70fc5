/*
 * Wraps WifiManager to read the phone's hotspot state and to find the camera's IP among the
 * hotspot's clients. getDeviceMac supplies the MAC to look for while the phone is joined to the
 * camera's own AP. checkDeviceConnect later matches that MAC against the kernel ARP table on a
 * background thread and reports through a FinishScanListener.
 */
package com.tortetec.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The phone's hotspot: its state, and the search for the camera among its clients when the
 * camera has joined the phone's hotspot instead of the phone joining the camera's AP.
 */
public class WifiAPUtil {

	public enum WIFI_AP_STATE {
		/**
		 * The declared order must stay as it is: getWifiApState maps the system code by position,
		 * 10 to the first constant through 14 to the last.
		 */
		WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
	}

	/**
	 * Milliseconds each ARP entry may take to answer the reachability probe.
	 */
	private static final int REACHABLE_TIMEOUT = 1000;

	private final WifiManager mWifiManager;

	public WifiAPUtil(Context context) {
		// Obtained through the application context, so this object holds no reference to the
		// passed context itself.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Reads WifiManager's hidden getWifiApState (WIFI_AP_STATE_DISABLING=10 .. FAILED=14).
	 * Where the system does not tell, the hotspot counts as off.
	 */
	public WIFI_AP_STATE getWifiApState() {
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApState");
			int state = (Integer) method.invoke(mWifiManager);
			if (state < 10 || state > 14) {
				return WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
			}
			// For example, a reported 13 gives values()[13 - 10], which is WIFI_AP_STATE_ENABLED.
			return WIFI_AP_STATE.values()[state - 10];
		} catch (Exception e) {
			return WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
		}
	}

	/** The camera's MAC while the phone is on its AP: the access point's BSSID. */
	public String getDeviceMac() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		// getBSSID can be null when the phone is not connected, and the value names the camera
		// only while the phone is on the camera's AP.
		return info == null ? null : info.getBSSID();
	}

	/**
	 * Scans the hotspot's clients (the ARP table) on a new thread, then reports the IP of the
	 * client with the given MAC (or null) and the whole client list.
	 */
	public void checkDeviceConnect(final String mac, final boolean reachableOnly, final FinishScanListener listener) {
		// Both callbacks run on this new thread, not the caller's. They are always made, even
		// after a read failure, with whatever was collected, so listener must not be null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ClientScanResult> clients = new ArrayList<ClientScanResult>();
				String deviceIp = null;
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader("/proc/net/arp"));
					String line;
					while ((line = br.readLine()) != null) {
						// Columns are split on runs of spaces, and the header line fails the MAC
						// check below. That check tests only the shape of six two-character
						// groups.
						String[] parts = line.trim().split(" +");
						// IP address, HW type, Flags, HW address, Mask, Device
						if (parts.length < 6 || !parts[3].matches("..:..:..:..:..:..")
								|| parts[3].equals("00:00:00:00:00:00")) {
							continue;
						}
						// Rows are probed one after another, up to one second each, so the scan
						// takes about a second for every silent client.
						boolean reachable = InetAddress.getByName(parts[0]).isReachable(REACHABLE_TIMEOUT);
						if (reachableOnly && !reachable) {
							continue;
						}
						clients.add(new ClientScanResult(parts[0], parts[3], parts[5], reachable));
						// The MAC comparison ignores case. If several rows match, the last one's
						// IP is reported.
						if (mac != null && parts[3].equalsIgnoreCase(mac)) {
							deviceIp = parts[0];
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				listener.onDeviceConnect(deviceIp);
				listener.onFinishScan(clients);
			}
		}).start();
	}
}
