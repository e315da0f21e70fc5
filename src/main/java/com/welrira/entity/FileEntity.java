/*
 * Plain holder for a camera or local file that lists and galleries pass between screens.
 * LocalAlbumActivity fills name, path and url, using the local path as both path and url.
 */
package com.welrira.entity;

import java.io.Serializable;

/**
 * A file on a camera: name, camera path and folder, HTTP URL, size, time, picture size and
 * thumbnail. Travels between screens as a Serializable list, so the thumbnail is transient.
 */
public class FileEntity implements Serializable {

	private String name;
	private String path;
	private String url;
	private String time;
	private String directory;
	private long bytes;
	/**
	 * Size as display text, kept next to the raw count in bytes.
	 */
	private String mbkb;
	/**
	 * transient, so a serialised copy carries no thumbnail bytes and reads back null.
	 */
	private transient byte[] bt;
	public String width;
	public String height;

	/**
	 * No-argument constructor; fields start null or 0 until the setters fill them.
	 */
	public FileEntity() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public String getMbkb() {
		return mbkb;
	}

	public void setMbkb(String mbkb) {
		this.mbkb = mbkb;
	}

	public byte[] getBt() {
		return bt;
	}

	public void setBt(byte[] bt) {
		this.bt = bt;
	}
}
