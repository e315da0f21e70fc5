/*
 * Success and failure callbacks for a sent message with the camera's reply.
 */
package com.ralvelix.lib.lib;

import org.json.JSONObject;

public interface SendCommandCallback {
	public void onFail(CameraMessage msg, JSONObject result);

	public void onSuccess(CameraMessage msg, JSONObject result);
}
