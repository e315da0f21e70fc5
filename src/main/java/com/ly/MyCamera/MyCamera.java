/*
 * Wraps an SDKSession created with the object and, after initCamera, the ICatchWificamSession
 * taken from it. CameraProperties and CameraFixedInfo reach that session through GlobalInfo's
 * current camera.
 */
package com.ly.MyCamera;

import com.icatch.wificam.customer.ICatchWificamSession;
import com.ly.SdkApi.SDKSession;

/**
 * A connected SunPlus camera: its SDK session and the app's mode on it.
 */
public class MyCamera {

    private final SDKSession sdkSession = new SDKSession();
    private ICatchWificamSession session;
    /**
     * Only written in this class, never read here.
     */
    private int myMode;

    public SDKSession getSDKsession() {
        return sdkSession;
    }

    /** Takes up the opened session, so CameraProperties and CameraFixedInfo work on this camera. */
    public boolean initCamera() {
        session = sdkSession.getSDKSession();
        // Returns the SDK's connection check. The session is stored even when the check fails, so
        // getSession is non-null afterwards either way.
        return session.checkConnection();
    }

    /** The opened session, or null before initCamera. */
    public ICatchWificamSession getSession() {
        return session;
    }

    public void setMyMode(int mode) {
        myMode = mode;
    }
}
