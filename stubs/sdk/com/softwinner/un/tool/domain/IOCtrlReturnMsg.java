/*
 * Stand-in for the Allwinner "UN" camera SDK's IOCtrlReturnMsg (com.softwinner.un.tool): one reply
 * from the camera (type, session id, payload) handed to UNTool.UNToolCallbackListener.
 */
package com.softwinner.un.tool.domain;

public class IOCtrlReturnMsg {

	private final int type;
	private final int sid;
	private final byte[] data;

	public IOCtrlReturnMsg(int type, int sid, byte[] data) {
		this.type = type;
		this.sid = sid;
		this.data = data == null ? new byte[0] : data;
	}

	public int getIOCTRLType() {
		return type;
	}

	public int getSid() {
		return sid;
	}

	public byte[] getData() {
		return data;
	}

	public int getLen() {
		return data.length;
	}

	@Override
	public String toString() {
		return "IOCtrlReturnMsg[type=" + type + ", sid=" + sid + ", len=" + data.length + "]";
	}
}
