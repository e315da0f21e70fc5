/*
 * Carries one camera request: a command id, named parameters and an optional reply callback.
 * toJsonObject and getMessageContent serialize it as a JSON object with msg_id plus each
 * parameter; a parameter named msg_id would replace the command id there, since it is put
 * afterwards. Equality and hash use the command id alone, because every constructor sets data and
 * it is never reassigned.
 */
package com.ralvelix.lib.lib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraMessage {

	private int command;
	private Map<String, Object> data;
	/**
	 * Guarded by a static mutex, so all messages share one lock.
	 */
	private volatile boolean isReceivedResponse;
	private final static Object mutex = new Object();
	private CameraMessageCallback messageCallback;

	public CameraMessage() {
		data = new HashMap<String, Object>();
	}

	public CameraMessage(int msg_id) {
		command = msg_id;
		data = new HashMap<String, Object>();

	}

	public CameraMessage(int msg_id, CameraMessageCallback callback) {
		command = msg_id;
		data = new HashMap<String, Object>();
		messageCallback = callback;
	}

	/**
	 * Two messages with the same command are equal whatever their parameters or callbacks; the
	 * data branch never rejects, since data is always set.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CameraMessage other = (CameraMessage) obj;
		if (command != other.command)
			return false;
		if (data == null) {
			if (other.data != null)
				return false;
		}
		return true;
	}

	public Object get(String Key) {
		return data.get(Key);
	}

	public int getCommand() {
		return command;
	}

	public CameraMessageCallback getCallBack() {
		return messageCallback;
	}

	/**
	 * Returns null if serialization fails, whereas toJsonObject returns whatever it built so far.
	 */
	public String getMessageContent() {
		try {
			JSONObject object = new JSONObject();
			object.put("msg_id", command);
			Set<String> keys = data.keySet();
			for (String key : keys) {
				Object value = data.get(key);
				object.put(key, value);
			}

			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + command;
		// the data content is not part of the hash, matching equals
		result = prime * result;
		return result;
	}

	public boolean isReceivedResponse() {
		synchronized (mutex) {
			return isReceivedResponse;
		}
	}

	/**
	 * Overwrites an existing key, so putting token again replaces the earlier value.
	 */
	public void put(String key, Object value) {
		data.put(key, value);
	}

	public void setCommand(int cmd) {
		command = cmd;
	}

	public void setCallback(CameraMessageCallback callback) {
		messageCallback = callback;
	}

	public void setReceivedResponse(boolean value) {
		synchronized (mutex) {
			isReceivedResponse = value;
		}
	}

	public JSONObject toJsonObject() {
		JSONObject result = new JSONObject();
		try {
			result.put("msg_id", command);

			Set<String> keys = data.keySet();
			for (String key : keys) {
				Object value = data.get(key);
				result.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;

	}

	@Override
	public String toString() {
		// Shows only the command id, not the parameters.
		return "CameraMessage [command=" + command + "]";
	}
}
