/*
 * Holds the fields of a photo reply; only the free-picture count can be read back, and the other
 * fields have setters only.
 */
package com.welrira.entity;

/**
 * The NTK camera's reply to taking a photo: command, status, file name, camera path and the
 * number of photos still free.
 */
public class PhotoResultEntuty {

	private String cmd;
	private String status;
	private String name;
	private String fpath;
	/**
	 * Stored as a String, so callers must parse it to use the count as a number.
	 */
	private String freepicnum;

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFpath(String fpath) {
		this.fpath = fpath;
	}

	public String getFreepicnum() {
		return freepicnum;
	}

	public void setFreepicnum(String freepicnum) {
		this.freepicnum = freepicnum;
	}
}
