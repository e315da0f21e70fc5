/*
 * Stand-in for the Allwinner "UN" camera SDK's IOCtrlMessage (com.softwinner.un.tool): one ioctrl
 * request (session id, type, payload) that UNTool.sendIOCtrlMsg sends to the camera.
 */
package com.softwinner.un.tool.domain;

import java.util.Arrays;

public class IOCtrlMessage {

	private final int sid;
	private final int type;
	private final byte[] data;
	private final int len;

	public IOCtrlMessage(int sid, int type, byte[] data, int len) {
		this.sid = sid;
		this.type = type;
		this.data = data == null ? new byte[0] : Arrays.copyOf(data, Math.max(0, Math.min(len, data.length)));
		this.len = this.data.length;
	}

	public int getSid() {
		return sid;
	}

	public int getIOCTRLType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public int getLen() {
		return len;
	}

	@Override
	public String toString() {
		return "IOCtrlMessage[sid=" + sid + ", type=" + type + ", len=" + len + "]";
	}
}
