/*
 * Plays one local video and lets the user keep or pass on a copy. onCreate reads the path extra,
 * starts playback once the VideoView is prepared, and wires the two buttons. save copies the file
 * in 64 KB blocks to a time-named file in DCIM/GoAction and remembers it in saved. Share sends
 * that copy when one exists and the original path otherwise. The static share is also used by
 * VideoNewCutActivity.
 */
package com.zenvitor.edit.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.suncoamba.goaction.R;
import com.zenvitor.util.ToastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays the short video at the extra "path" (made from the camera file "file_name"); Save copies it to
 * DCIM/GoAction, Share hands it to another app.
 */
public class MediaPreviewActivity extends Activity {

	private VideoView videoView;
	private String path;
	/**
	 * Holds the copy made by the first successful save. Later saves only report it, so the video
	 * is copied at most once per screen.
	 */
	private File saved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_preview);
		path = getIntent().getStringExtra("path");
		((TextView) findViewById(R.id.tv_preview_name)).setText(getIntent().getStringExtra("file_name"));
		videoView = (VideoView) findViewById(R.id.vv_preview);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback begins on its own as soon as the file is ready, with no tap needed.
				videoView.start();
			}
		});
		// Without a path the view stays empty.
		if (path != null) {
			videoView.setVideoPath(path);
		}
		((Button) findViewById(R.id.btn_preview_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		((Button) findViewById(R.id.btn_preview_share)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(saved != null ? saved : new File(path));
			}
		});
	}

	private void save() {
		if (saved != null) {
			ToastManager.showText(this, getString(R.string.edit_saved_to) + saved.getAbsolutePath());
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction");
		dir.mkdirs();
		// The file is named by the current time in milliseconds plus _short.MP4, so saves from
		// different previews do not overwrite each other.
		File target = new File(dir, System.currentTimeMillis() + "_short.MP4");
		try {
			InputStream in = new FileInputStream(path);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[64 * 1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			// A partial copy is removed and saved stays null, so the next tap tries again.
			target.delete();
			ToastManager.showText(this, getString(R.string.edit_save_failed));
			return;
		}
		saved = target;
		// Tells the media store about the new file so gallery apps list it.
		MediaScannerConnection.scanFile(getApplicationContext(), new String[]{target.getAbsolutePath()}, null, null);
		ToastManager.showText(this, getString(R.string.edit_saved_to) + target.getAbsolutePath());
	}

	static void share(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.edit_share)));
	}

	private void share(File file) {
		share(this, file);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing when the screen is left keeps the video from playing in the background.
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		// Releases the player before the activity is torn down.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
