/*
 * Mutable holder of one file entry. All fields are public text, including SIZE and both time
 * fields, so callers parse them as needed.
 */
package com.tortetec.util;

/**
 * One file of the camera's 3015 list, e.g. NAME "DSC00001.JPG", FPATH "A:\DCIM\100MEDIA\DSC00001.JPG".
 */
public class FileItem {
	public String NAME;
	public String FPATH;
	public String SIZE;
	public String TIMECODE;
	public String TIME;

	public FileItem(String NAME, String FPATH, String SIZE, String TIMECODE, String TIME) {
		this.NAME = NAME;
		this.FPATH = FPATH;
		this.SIZE = SIZE;
		this.TIMECODE = TIMECODE;
		this.TIME = TIME;
	}
}
