/*
 * A serializable record of five camera-side strings: model, WiFi name, firmware version, MAC and
 * connection state. Each field has a plain getter and setter. toString renders the record as a
 * JSON object with keys in declaration order, and UploadMsgCollect embeds that text under its
 * "camera" key.
 */
package com.welrira.entity;

import org.json.JSONObject;

import java.io.Serializable;

public class UploadCameraCollect implements Serializable {

	private String model; // 相机型号
	private String wifiName; // 连接的WIFI名称
	private String firewareVersion; // 固件版本
	private String cameraMAC; // 相机MAC地址
	private String connectState; // 连接状态

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getWifiName() {
		return wifiName;
	}

	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}

	public String getFirewareVersion() {
		return firewareVersion;
	}

	public void setFirewareVersion(String firewareVersion) {
		this.firewareVersion = firewareVersion;
	}

	public String getCameraMAC() {
		return cameraMAC;
	}

	public void setCameraMAC(String cameraMAC) {
		this.cameraMAC = cameraMAC;
	}

	public String getConnectState() {
		return connectState;
	}

	public void setConnectState(String connectState) {
		this.connectState = connectState;
	}

	/**
	 * For example, model "X1" with the other fields null yields
	 * {"model":"X1","wifiName":"null",...}. A value containing a quote is escaped as \".
	 */
	@Override
	public String toString() {
		// Values are quoted and escaped as JSON strings; a null field is written as the string "null".
		return "{\"model\":" + JSONObject.quote(String.valueOf(model))
				+ ",\"wifiName\":" + JSONObject.quote(String.valueOf(wifiName))
				+ ",\"firewareVersion\":" + JSONObject.quote(String.valueOf(firewareVersion))
				+ ",\"cameraMAC\":" + JSONObject.quote(String.valueOf(cameraMAC))
				+ ",\"connectState\":" + JSONObject.quote(String.valueOf(connectState))
				+ "}";
	}

}
