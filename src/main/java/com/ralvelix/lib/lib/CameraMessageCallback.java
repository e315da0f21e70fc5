/*
 * Receives a request's reply, its error reply, or a broadcast notification from the camera.
 */
package com.ralvelix.lib.lib;

import org.json.JSONObject;

public interface CameraMessageCallback {
	public void onReceiveMessage(CameraMessage msg, JSONObject result);

	public void onReceiveErrorMessage(CameraMessage msg, JSONObject result);

	public void onReceiveNotification(JSONObject result);
}
