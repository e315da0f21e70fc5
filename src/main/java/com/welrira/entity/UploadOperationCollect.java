/*
 * A serializable record of one user operation: an integer type, the time used, a GPS position and
 * a picture size. Its toString emits a flat JSON-style object that fills the entries of the
 * "tracks" list in UploadMsgCollect.
 */
package com.welrira.entity;

import java.io.Serializable;

public class UploadOperationCollect implements Serializable {

	private int operType;
	private String useTime;
	private String positionGPS;
	private String picSize;

	public int getOperType() {
		return operType;
	}

	public void setOperType(int operType) {
		this.operType = operType;
	}

	public String getUseTime() {
		return useTime;
	}

	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}

	public String getPositionGPS() {
		return positionGPS;
	}

	public void setPositionGPS(String positionGPS) {
		this.positionGPS = positionGPS;
	}

	public String getPicSize() {
		return picSize;
	}

	public void setPicSize(String picSize) {
		this.picSize = picSize;
	}

    @Override
    public String toString() {
        // Every value, including the integer operType, is wrapped in double quotes, so operType 3
        // gives "operType":"3". String values are not escaped, and a null one prints as "null"
        // inside the quotes.
        return "{\"operType\":\"" + operType + "\""
                + ",\"useTime\":\"" + useTime + "\""
                + ",\"positionGPS\":\"" + positionGPS + "\""
                + ",\"picSize\":\"" + picSize + "\""
                + "}";
    }
}
