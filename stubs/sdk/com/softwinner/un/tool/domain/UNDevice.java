/*
 * Stand-in for the Allwinner "UN" camera SDK's UNDevice (com.softwinner.un.tool): a camera found by a
 * search, with the session id its connect reply gives.
 */
package com.softwinner.un.tool.domain;

public class UNDevice {

	private final String uid;
	private final String password;
	private int sid;
	private final String ip;
	private final int channel;
	private final int state;

	public UNDevice(String uid, String password, int sid, String ip, int channel, int state) {
		this.uid = uid;
		this.password = password;
		this.sid = sid;
		this.ip = ip;
		this.channel = channel;
		this.state = state;
	}

	public String getUid() {
		return uid;
	}

	public String getPassword() {
		return password;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	@Override
	public String toString() {
		return "UNDevice[uid=" + uid + ", sid=" + sid + ", ip=" + ip + ", channel=" + channel + ", state=" + state + "]";
	}
}
