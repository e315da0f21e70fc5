/*
 * Bundles one camera record, one phone record and a list of operation records into one upload
 * message. toString writes them as a single object with the keys phone, camera and tracks. Each
 * part supplies its own text through its toString.
 */
package com.welrira.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UploadMsgCollect implements Serializable {

	private UploadCameraCollect upCameraC;
	private UploadPhoneCollect upPhotoC;
	/**
	 * The list starts empty, so tracks renders as [] even if the setter is never called.
	 */
	private List<UploadOperationCollect> upOperationC = new ArrayList<UploadOperationCollect>();

	public UploadCameraCollect getUpCameraC() {
		return upCameraC;
	}

	public void setUpCameraC(UploadCameraCollect upCameraC) {
		this.upCameraC = upCameraC;
	}

	public UploadPhoneCollect getUpPhotoC() {
		return upPhotoC;
	}

	public void setUpPhotoC(UploadPhoneCollect upPhotoC) {
		this.upPhotoC = upPhotoC;
	}

	public List<UploadOperationCollect> getUpOperationC() {
		return upOperationC;
	}

	public void setUpOperationC(List<UploadOperationCollect> upOperationC) {
		this.upOperationC = upOperationC;
	}

    @Override
    public String toString() {
        // Both the phone and camera parts must be set first, or toString throws a
        // NullPointerException. The list text uses the "[a, b]" form, with each element's own
        // toString.
        return "{\"phone\":" + upPhotoC.toString() + ",\"camera\":" + upCameraC.toString() + ",\"tracks\":" + upOperationC.toString() + "}";
    }
}
