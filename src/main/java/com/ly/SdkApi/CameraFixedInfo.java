/*
 * Stateless singleton that reads the firmware version through CameraProperties.currentSession().
 * It always asks whichever camera GlobalInfo holds at call time.
 */
package com.ly.SdkApi;

import com.icatch.wificam.customer.ICatchWificamSession;

/**
 * Fixed facts of the current camera.
 */
public class CameraFixedInfo {

    private static final CameraFixedInfo instance = new CameraFixedInfo();

    public static CameraFixedInfo getInstance() {
        return instance;
    }

    /** The firmware version, or "" when the camera gives none. */
    public String getCameraVersion() {
        ICatchWificamSession session = CameraProperties.currentSession();
        // No camera, no session and a null version all collapse to the empty string, so callers
        // need no null check.
        String version = session == null ? null : session.getFirmwareVersion();
        return version == null ? "" : version;
    }
}
