/*
 * Immutable, since all four fields are final. WifiAPUtil.checkDeviceConnect fills one from each
 * kept ARP row, and isReachable holds the result of its reachability probe.
 */
package com.tortetec.util;

/**
 * One client of the phone's hotspot, as read from the ARP table.
 */
public class ClientScanResult {
	public final String IpAddr;
	public final String HWAddr;
	public final String Device;
	public final boolean isReachable;

	public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReachable) {
		this.IpAddr = ipAddr;
		this.HWAddr = hWAddr;
		this.Device = device;
		this.isReachable = isReachable;
	}
}
