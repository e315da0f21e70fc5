/*
 * One shared instance holds the current activity, camera and SSID, and every accessor is
 * synchronized on it. A value set on one thread is therefore seen by a reader on another. Of the
 * three, only currentCamera has a getter here.
 */
package com.ly.GlobalApp;

import android.app.Activity;

import com.ly.MyCamera.MyCamera;

/**
 * The SunPlus family's shared state: the screen in front, the connected camera and the Wi-Fi it was reached on.
 */
public class GlobalInfo {

    private static final GlobalInfo instance = new GlobalInfo();

    private Activity currentApp;
    private MyCamera currentCamera;
    private String ssid;

    public static GlobalInfo getInstance() {
        return instance;
    }

    public synchronized void setCurrentApp(Activity activity) {
        currentApp = activity;
    }

    public synchronized MyCamera getCurrentCamera() {
        return currentCamera;
    }

    /**
     * Null clears the current camera. PreviewActivity does this when it closes the session.
     */
    public synchronized void setCurrentCamera(MyCamera camera) {
        currentCamera = camera;
    }

    public synchronized void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
