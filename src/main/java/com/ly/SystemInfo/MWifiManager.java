/*
 * Static helpers that read the phone's current Wi-Fi through the application context's
 * WifiManager. The service is therefore not fetched from, or tied to, the activity passed in.
 */
package com.ly.SystemInfo;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * The phone's Wi-Fi as the SunPlus family reads it: the camera is the network's gateway.
 */
public class MWifiManager {

    /** The address of the camera: the gateway of the current Wi-Fi. */
    public static String getIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Formatter.formatIpAddress turns the int gateway into dotted form. With no DHCP info the
        // result is the empty string.
        return dhcpInfo == null ? "" : Formatter.formatIpAddress(dhcpInfo.gateway);
    }

    /** The current Wi-Fi's name without the quotes Android puts around it. */
    public static String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android reports a named network as "name" with quotes. Removing every quote gives name,
        // and a missing SSID becomes the empty string.
        return ssid == null ? "" : ssid.replace("\"", "");
    }
}
