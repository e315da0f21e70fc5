/*
 * Stand-in for the iCatch Wi-Fi camera SDK's log settings (com.icatch.wificam.customer.ICatchWificamLog), a vendor
 * SDK with native code that cannot be had. It keeps the settings the app makes; ICatchWificamSession reads them and
 * writes its PTP (command) traffic to the system log and/or to a file "sdk.log" in the file log path.
 */
package com.icatch.wificam.customer;

import android.util.Log;

import com.icatch.wificam.customer.type.ICatchLogLevel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ICatchWificamLog {

    private static final ICatchWificamLog instance = new ICatchWificamLog();

    private String fileLogPath;
    private boolean systemLogOutput;
    private boolean fileLogOutput;
    private boolean rtpLog;
    private boolean ptpLog;
    private ICatchLogLevel rtpLogLevel;
    private ICatchLogLevel ptpLogLevel;

    public static ICatchWificamLog getInstance() {
        return instance;
    }

    public synchronized void setFileLogPath(String path) {
        fileLogPath = path;
    }

    public synchronized void setSystemLogOutput(boolean on) {
        systemLogOutput = on;
    }

    public synchronized void setFileLogOutput(boolean on) {
        fileLogOutput = on;
    }

    public synchronized void setRtpLog(boolean on) {
        rtpLog = on;
    }

    public synchronized void setPtpLog(boolean on) {
        ptpLog = on;
    }

    public synchronized void setRtpLogLevel(ICatchLogLevel level) {
        rtpLogLevel = level;
    }

    public synchronized void setPtpLogLevel(ICatchLogLevel level) {
        ptpLogLevel = level;
    }

    /** Logs one line of command ("ptp") or preview ("rtp") traffic where the settings say. */
    synchronized void log(boolean preview, String line) {
        if (preview ? !rtpLog || rtpLogLevel == null : !ptpLog || ptpLogLevel == null) {
            return;
        }
        String tag = preview ? "ICatchRtp" : "ICatchPtp";
        if (systemLogOutput) {
            Log.i(tag, line);
        }
        if (fileLogOutput && fileLogPath != null) {
            try {
                FileWriter w = new FileWriter(new File(fileLogPath, "sdk.log"), true);
                try {
                    w.write(tag + " " + line + "\n");
                } finally {
                    w.close();
                }
            } catch (IOException e) {
                if (systemLogOutput) {
                    Log.w(tag, "log file: " + e);
                }
            }
        }
    }
}
