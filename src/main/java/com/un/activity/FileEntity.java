/*
 * Holds one UN camera file as the camera screens use it. CameraMain reads the path to request a
 * thumbnail and the thumbnail URL to show it, while the public size, time, width and height
 * strings carry display text.
 */
package com.un.activity;

import java.io.Serializable;

/**
 * A file on the UN camera: name, camera path, HTTP URL, size in bytes, thumbnail URL, and the
 * size text, time and picture size the lists show.
 */
public class FileEntity implements Serializable {

	private String fileName;
	private String filePath;
	private String fileUrl;
	/**
	 * Raw byte count; it has only a setter, and the display text is kept in size.
	 */
	private long fileBytes;
	private String fileThumbUrl;
	public String size;
	public String time;
	public String width;
	public String height;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public void setFileBytes(long fileBytes) {
		this.fileBytes = fileBytes;
	}

	public String getFileThumbUrl() {
		return fileThumbUrl;
	}

	public void setFileThumbUrl(String fileThumbUrl) {
		this.fileThumbUrl = fileThumbUrl;
	}
}
