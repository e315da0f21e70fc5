/*
 * Reports a fast click when called under 1000 ms after the last accepted click.
 */
package com.ly.Tools;

public class TimeTools {

    private static long lastClickTime;

    public synchronized static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if ( time - lastClickTime < 1000) {
            return true;
        }
        // Only accepted clicks move the timestamp.
        lastClickTime = time;
        return false;
    }
}
