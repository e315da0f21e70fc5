/*
 * initConfiguration picks the log file from the application context, and writeLog appends
 * timestamped lines to it. writeLog does nothing until a file is set.
 */
package com.zenvitor.util;

import android.content.Context;

import com.welrira.CameraApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a file in the app's files folder, once initConfiguration has run.
 */
public class WriteLogToDevice {

	private static File logFile;

	public static synchronized void initConfiguration() {
		Context context = CameraApplication.getContext();
		if (context == null) {
			return;
		}
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, so the internal
		// files folder is used instead.
		if (dir == null) {
			dir = context.getFilesDir();
		}
		logFile = new File(dir, "goaction_log.txt");
	}

	public static synchronized void writeLog(String tag, String msg) {
		if (logFile == null) {
			return;
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(logFile, true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
					+ " " + tag + " " + msg + "\n");
		} catch (IOException e) {
			// After a failed write the file is dropped, so logging stays off until
			// initConfiguration runs again.
			logFile = null;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}
}
