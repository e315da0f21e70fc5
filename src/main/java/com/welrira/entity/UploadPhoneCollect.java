/*
 * Collects phone and app details through setters and turns them into a single JSON object string
 * in toString, for use in the upload body.
 */
package com.welrira.entity;

import java.io.Serializable;

/**
 * Phone details sent in an upload; toString builds the JSON body for this part.
 */
public class UploadPhoneCollect implements Serializable {

	/**
	 * Every field stays null until set, and toString writes an unset field as the text null inside
	 * quotes.
	 */
	private String brand;
	private String model;
	private String version;
	private String resolution;
	private String os;
	private String phoneMAC;
	private String bundleID;
	private String appVersion;
	private String bundleVersion;
	private String bundleDisplayName;
	private String networkStatus;

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setPhoneMAC(String phoneMAC) {
		this.phoneMAC = phoneMAC;
	}

	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setBundleVersion(String bundleVersion) {
		this.bundleVersion = bundleVersion;
	}

	public void setBundleDisplayName(String bundleDisplayName) {
		this.bundleDisplayName = bundleDisplayName;
	}

	public void setNetworkStatus(String networkStatus) {
		this.networkStatus = networkStatus;
	}

	@Override
	public String toString() {
		// Builds the object by concatenation in a fixed key order, with each field as a quoted
		// string. Example: setting only brand to X gives {"brand":"X","model":"null", and so on
		// through networkStatus.
		return "{\"brand\":\"" + brand + "\""
				+ ",\"model\":\"" + model + "\""
				+ ",\"version\":\"" + version + "\""
				+ ",\"resolution\":\"" + resolution + "\""
				+ ",\"os\":\"" + os + "\""
				+ ",\"phoneMAC\":\"" + phoneMAC + "\""
				+ ",\"bundleID\":\"" + bundleID + "\""
				+ ",\"appVersion\":\"" + appVersion + "\""
				+ ",\"bundleVersion\":\"" + bundleVersion + "\""
				+ ",\"bundleDisplayName\":\"" + bundleDisplayName + "\""
				+ ",\"networkStatus\":\"" + networkStatus + "\""
				+ "}";
	}
}
