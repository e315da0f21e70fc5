/*
 * Stand-in for the iCatch Wi-Fi camera SDK's log level type (com.icatch.wificam.customer.type.ICatchLogLevel),
 * a vendor SDK with native code that cannot be had. Only the level the app passes is declared.
 */
package com.icatch.wificam.customer.type;

public enum ICatchLogLevel {
    ICH_LOG_LEVEL_INFO
}
