/*
 * Singleton whose calls look up the current camera's session afresh each time through
 * currentSession(). They return false when no camera or no session is set. hasFuction asks whether
 * a property code is supported, and setCameraDate writes the phone's local time.
 */
package com.ly.SdkApi;

import com.icatch.wificam.customer.ICatchWificamSession;
import com.ly.GlobalApp.GlobalInfo;
import com.ly.MyCamera.MyCamera;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Properties of the current camera (GlobalInfo), by PTP property code.
 */
public class CameraProperties {

    /** PTP DateTime property. */
    private static final int DATE_TIME = 20497;

    private static final CameraProperties instance = new CameraProperties();

    public static CameraProperties getInstance() {
        return instance;
    }

    public boolean hasFuction(int propertyCode) {
        ICatchWificamSession session = currentSession();
        return session != null && session.supportsProperty(propertyCode);
    }

    /** Sets the camera's clock to the phone's, in the PTP DateTime form. */
    public boolean setCameraDate() {
        ICatchWificamSession session = currentSession();
        if (session == null) {
            return false;
        }
        // Gives yyyyMMdd, a literal T, HHmmss and then ".0". For example, 9:07:05 in the morning
        // yields a time part of T090705.0. Locale.US keeps the digits ASCII whatever the phone's
        // locale.
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date()) + ".0";
        return session.setPropertyValue(DATE_TIME, date);
    }

    /**
     * Package-private so CameraFixedInfo shares the lookup. Returns null when GlobalInfo has no
     * camera or initCamera has not run on it.
     */
    static ICatchWificamSession currentSession() {
        MyCamera camera = GlobalInfo.getInstance().getCurrentCamera();
        return camera == null ? null : camera.getSession();
    }
}
