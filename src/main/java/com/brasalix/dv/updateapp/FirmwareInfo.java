/*
 * Builds a FirmwareInfo from a device's name and software version, choosing the old or new naming
 * scheme by prefix and filling chip, sensor, OS, feature, version and build fields. Fields that
 * cannot be parsed stay empty strings, so callers always get a non-null object.
 */
package com.brasalix.dv.updateapp;

import android.text.TextUtils;
import android.util.Log;

import com.brasalix.dv.biz.Common;

/**
 * 固件信息
 */
public class FirmwareInfo {
    public static final String TAG = "FirmwareInfo";
    public String chip = "";
    public String sensor = "";
    public String OS = "";
    public String hardwareFeature = "";
    public String firmwareVersion = "";
    public String buildDate = "";

    /**
     * 从固件名中解析固件信息
     * @param packageName 固件名
     * @param info FirmwareInfo对象
     */
    private static void parseNewFirmwareInfo(String packageName, FirmwareInfo info) {
        // The text after the last underscore holds "version.build" and the text before it holds
        // dash fields; for "a-b-chipA-s1-os1-f1_1.2.7", version is "1.2", buildDate "7", chip
        // "chipA", sensor "s1", OS "os1" and hardwareFeature "f1".
        packageName = packageName.replace(".sw", "");
        int lastDownLine = packageName.lastIndexOf('_');
        // No underscore, or one at index 0, leaves every field empty.
        if (lastDownLine <= 0) {
            Log.d(TAG, "parseNewFirmwareInfo() packageName is wrong.");
            return;
        }

        String prefix = packageName.substring(0, lastDownLine);
        String suffix = packageName.substring(lastDownLine + 1);
        int lastDot = suffix.lastIndexOf('.');
        // Without a dot the version and build stay empty, but the dash fields are still read.
        if (lastDot > 0) {
            info.firmwareVersion = suffix.substring(0, lastDot);
            info.buildDate = suffix.substring(lastDot + 1);
        }

        TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter('-');
        split.setString(prefix);
        int i = 0;
        for (String s : split) {
            switch (i) {
                case 2:
                    info.chip = s;
                    break;
                case 3:
                    info.sensor = s;
                    break;
                case 4:
                    info.OS = s;
                    break;
                case 5:
                    info.hardwareFeature = s;
                    break;
            }
            ++i;
        }
    }

    /**
     * 从固件名中解析固件信息
     * @param packageName 固件名
     * @param info FirmwareInfo对象
     */
    private static void parseOldFirmwareInfo(String packageName, FirmwareInfo info) {
        packageName = packageName.replace(".sw", "");
        packageName = packageName.replace("BrasaLix", "");
        if (packageName.contains("V1")) {
            info.sensor = "mn34220";
        } else if (packageName.contains("V2")) {
            info.sensor = "imx117";
        }

        // After stripping, chip is the text before the first 'V'. The version starts three
        // characters after that 'V' and ends at the last "_T", and the build is "20" plus whatever
        // follows "_T". For "chipV1_2.0_T3" this gives chip "chip", version "2.0" and build "203".
        int v = packageName.indexOf('V');
        if (v > 0) {
            info.chip = packageName.substring(0, v);
        }
        int t = packageName.lastIndexOf("_T");
        info.buildDate = "20" + packageName.substring(t + 2);
        info.firmwareVersion = packageName.substring(v + 3, t);
    }

    /**
     * 从设备信息中获取固件信息
     * @param dvAttr DeviceAttr对象
     * @return FirmwareInfo对象
     */
    public static FirmwareInfo getInstanceFromDeviceAttr(Common.DeviceAttr dvAttr) {
        FirmwareInfo info = new FirmwareInfo();
        if (null == dvAttr || null == dvAttr.softVersion) {
            Log.d(TAG, "deviceAttr is null or deviceAttr.softVersion is null");
            return info;
        }
        // The old-format check runs first and looks at softVersion; the new format is recognised
        // by the device name instead.
        if (dvAttr.softVersion.startsWith("BrasaLix")) { //旧固件版本号以 BrasaLix 开头
            parseOldFirmwareInfo(dvAttr.softVersion, info);
        } else if (dvAttr.name.startsWith("himc")) { //新固件由设备名和版本号拼接后解析
            // Joining with "_" makes the last underscore separate the name's dash fields from the
            // version.
            parseNewFirmwareInfo(dvAttr.name + "_" + dvAttr.softVersion, info);
        } else {
            Log.d(TAG, "getInstanceFromDeviceAttr() format wrong");
        }
        return info;
    }
}
