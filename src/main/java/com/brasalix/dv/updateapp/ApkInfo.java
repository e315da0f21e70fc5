/*
 * Parses an APK file name of dash-separated fields into version, build and chip strings; fields
 * missing from the name stay empty.
 */
package com.brasalix.dv.updateapp;

import android.text.TextUtils;

/**
 * APK文件名信息类，用于获取APK的版本号、内部版本号
 */
public class ApkInfo {
    public static final String TAG = "ApkInfo";
    public String chip = "";
    public String version = "";
    public String buildDate = "";

    /**
     * 获取APK文件信息
     * 文件名格式：APP标识-版本号-内部版本号-芯片型号.apk
     * @param name APK文件名
     * @return APK信息类
     */
    public static ApkInfo getApkInfoFromName(String name) {
        ApkInfo info = new ApkInfo();
        // A null name yields an object with all three fields empty.
        if (null == name) {
            return info;
        }
        // Every ".apk" occurrence is removed, not only the suffix.
        String apkName = name.replace(".apk", "");

        TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter('-');
        split.setString(apkName);
        int i = 0;
        // Field 0, the app identifier, is skipped and fields past 3 are ignored; for example
        // "app-1.4-88-chipA.apk" gives version "1.4", buildDate "88" and chip "chipA".
        for (String s : split) {
            switch (i) {
                case 1:
                    info.version = s;
                    break;
                case 2:
                    info.buildDate = s;
                    break;
                case 3:
                    info.chip = s;
                    break;
                default:
                    break;
            }
            ++i;
        }
        return info;
    }
}
