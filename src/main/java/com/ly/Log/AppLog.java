/*
 * Forwards info messages unchanged to android.util.Log.i under the caller's tag.
 */
package com.ly.Log;

import android.util.Log;

/**
 * Log wrapper of the SunPlus family.
 */
public class AppLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
