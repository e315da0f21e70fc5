/*
 * Passes straight through to one ICatchWificamSession made with the object. prepareSession opens
 * it to the given address, and the other calls forward to the SDK. getSDKSession hands out the
 * same instance that MyCamera keeps.
 */
package com.ly.SdkApi;

import com.icatch.wificam.customer.ICatchWificamSession;

/**
 * One camera's SDK session: opened to the camera's address, then checked before use.
 */
public class SDKSession {

    private final ICatchWificamSession session = new ICatchWificamSession();

    public boolean prepareSession(String ip) {
        return session.prepareSession(ip);
    }

    public boolean checkWifiConnection() {
        return session.checkConnection();
    }

    public void destroySession() {
        session.destroySession();
    }

    public ICatchWificamSession getSDKSession() {
        return session;
    }
}
