/*
 * Bean for one movie-size entry. qryDeviceRecSizeList keys it by index and labels it with name, or
 * with size when name is null or empty.
 */
package com.tortetec.util;

/**
 * One movie size of the 3030 reply.
 */
public class ParseRecSizeResult {
	private String name;
	/**
	 * Stored as text, so the TreeMap built from it orders entries by characters, not numbers.
	 */
	private String index;
	private String size;
	private String framRate;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setFramRate(String framRate) {
		this.framRate = framRate;
	}

	public void setType(String type) {
		this.type = type;
	}
}
