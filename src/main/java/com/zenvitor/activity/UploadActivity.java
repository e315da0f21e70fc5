/*
 * Passes on the usage record a camera session leaves in ConnectActivity.upMsgC, then returns to
 * the connect screen. onCreate turns the record into text and logs it on the main thread. It then
 * starts a thread that writes that text as one file, and starts ConnectActivity and finishes
 * without waiting for the thread.
 */
package com.zenvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welrira.ConnectActivity;
import com.welrira.entity.UploadMsgCollect;
import com.zenvitor.util.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reached when a camera session ends. Hands over the usage record of the session
 * (ConnectActivity.upMsgC: phone, camera and operations, as JSON): no upload server is named, so it is
 * written to the log and to files/upload/ of the app, off the main thread. Then returns to the connect
 * screen.
 */
public class UploadActivity extends Activity {

	private static final String TAG = "UploadActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UploadMsgCollect msg = ConnectActivity.upMsgC;
		// A record without its phone or camera part is neither logged nor written, but the screen
		// still returns to the connect screen below.
		if (msg != null && msg.getUpPhotoC() != null && msg.getUpCameraC() != null) {
			// The text is built here, before the thread starts, so the thread works only on a
			// finished string and never reads the shared record.
			final String json = msg.toString();
			final File dir = new File(getFilesDir(), "upload");
			LogManager.e(TAG, json);
			new Thread(new Runnable() {
				@Override
				public void run() {
					write(dir, json);
				}
			}).start();
		}
		Intent intent = new Intent(this, ConnectActivity.class);
		// CLEAR_TOP brings back a ConnectActivity already in the task and closes the screens above
		// it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private static void write(File dir, String json) {
		dir.mkdirs();
		// The name is the current time in milliseconds, so two records written in the same
		// millisecond would share one file.
		File file = new File(dir, "upload_" + System.currentTimeMillis() + ".json");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed write is only logged, and nothing tries again.
			LogManager.e(TAG, "cannot write " + file + ": " + e);
		}
	}
}
