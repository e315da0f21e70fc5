/*
 * WifiAPUtil.checkDeviceConnect calls both methods on its worker thread, onDeviceConnect first.
 */
package com.tortetec.util;

import java.util.ArrayList;

/**
 * Result of a scan of the phone hotspot's clients.
 */
public interface FinishScanListener {
	/** The camera's IP address, or null when it is not among the clients. */
	void onDeviceConnect(String ip);

	/**
	 * Receives every client the scan kept, possibly an empty list.
	 */
	void onFinishScan(ArrayList<ClientScanResult> clients);
}
