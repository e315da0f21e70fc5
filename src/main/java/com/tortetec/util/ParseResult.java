/*
 * Mutable bean shared by all reply parsers; each command fills only the fields it needs, and the
 * rest stay null. DeviceCommands reads status, value or string according to the command, SSID and
 * PASSPHRASE for 3029, and fileItemList for 3015. For 3030 it builds one itself from cmd and
 * deviceStatusMap.
 */
package com.tortetec.util;

import java.util.List;
import java.util.Map;

/**
 * One parsed NTK reply: Cmd/Status/Value/String, the Wi-Fi settings, a menu item's options or
 * the file list.
 */
public class ParseResult {
	private String cmd;
	private String name;
	private String status;
	private String value;
	private String string;
	private String SSID;
	private String PASSPHRASE;
	/**
	 * Set by qryDeviceRecSizeList to a TreeMap from movie-size Index to its label.
	 */
	private Map<String, String> deviceStatusMap;
	private List<FileItem> fileItemList;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public String getSSID() {
		return SSID;
	}

	public void setSSID(String SSID) {
		this.SSID = SSID;
	}

	public String getPASSPHRASE() {
		return PASSPHRASE;
	}

	public void setPASSPHRASE(String PASSPHRASE) {
		this.PASSPHRASE = PASSPHRASE;
	}

	public Map<String, String> getDeviceStatusMap() {
		return deviceStatusMap;
	}

	public void setDeviceStatusMap(Map<String, String> deviceStatusMap) {
		this.deviceStatusMap = deviceStatusMap;
	}

	/**
	 * Getters return the stored list and map themselves, not copies, so a caller's changes show
	 * through to every holder.
	 */
	public List<FileItem> getFileItemList() {
		return fileItemList;
	}

	public void setFileItemList(List<FileItem> fileItemList) {
		this.fileItemList = fileItemList;
	}
}
