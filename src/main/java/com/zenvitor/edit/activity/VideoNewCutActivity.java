/*
 * Lets the user pick a time range of a local video and writes that range to a new file. trimIn and
 * trimOut, in seconds, are shared by the range bar listener, the prepared listener and cut. The
 * bar updates them and seeks the preview. cut turns them into milliseconds and hands them, with
 * the source path, to Mp4ParseUtil.cutMp4 on a worker thread. Back on the main thread, success is
 * judged only by whether the output file exists and is not empty. Share stays disabled until a cut
 * succeeds.
 */
package com.zenvitor.edit.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.suncoamba.goaction.R;
import com.zenvitor.util.ToastManager;
import com.zenvitor.videocut.Mp4ParseUtil;
import com.zenvitor.videocut.PDUtils;
import com.zenvitor.videocut.RangeSeekBar;

import java.io.File;

/**
 * Trims the video at the extra "path" (made from the camera file "file_path", "file_duration" ms
 * long): the range bar picks the part in seconds, the preview jumps to its start, Cut writes that part
 * to DCIM/GoAction, Share hands the cut file to another app.
 */
public class VideoNewCutActivity extends Activity {

	private VideoView videoView;
	private TextView tvRange;
	private Button btnShare;
	private String path;
	/**
	 * The selected range in seconds, from 0 up to the file_duration extra divided by 1000. trimIn
	 * is also where the preview restarts.
	 */
	private double trimIn, trimOut;
	/**
	 * The last successful cut. Share stays disabled while this is null.
	 */
	private File cutFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_new_cut);
		path = getIntent().getStringExtra("path");
		((TextView) findViewById(R.id.tv_cut_name)).setText(getIntent().getStringExtra("file_path"));
		tvRange = (TextView) findViewById(R.id.tv_cut_range);
		videoView = (VideoView) findViewById(R.id.vv_cut);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts at the selected start converted to milliseconds, so trimIn 2.5
				// seeks to 2500.
				videoView.seekTo((int) (trimIn * 1000));
				videoView.start();
			}
		});
		if (path != null) {
			videoView.setVideoPath(path);
		}
		trimIn = 0;
		// The duration extra is in milliseconds, so 12345 gives trimOut 12.345 s. Without the
		// extra the range is 0 to 0.
		trimOut = getIntent().getLongExtra("file_duration", 0) / 1000.0;
		showRange();
		@SuppressWarnings("unchecked")
		RangeSeekBar<Double> rangeSeekBar = (RangeSeekBar<Double>) findViewById(R.id.range_seekbar_cut);
		rangeSeekBar.setRangeValues(trimIn, trimOut);
		rangeSeekBar.setSelectedMinValue(trimIn);
		rangeSeekBar.setSelectedMaxValue(trimOut);
		rangeSeekBar.setSelectedLockValue(1.0);
		rangeSeekBar.setTextAboveThumbsColorResource(android.R.color.white);
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<Double> bar, Double minValue, Double maxValue) {
				// Only a moved start thumb seeks the preview. Moving only the end thumb leaves the
				// playback position as it is.
				if (trimIn != minValue) {
					videoView.seekTo((int) (minValue * 1000));
				}
				trimIn = minValue;
				trimOut = maxValue;
				showRange();
			}
		});
		btnShare = (Button) findViewById(R.id.btn_cut_share);
		btnShare.setEnabled(false);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaPreviewActivity.share(VideoNewCutActivity.this, cutFile);
			}
		});
		((Button) findViewById(R.id.btn_cut)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cut();
			}
		});
	}

	private void showRange() {
		// Shows one decimal per bound in the default locale's number format, for example 0.0 s -
		// 12.3 s for a 12345 ms video.
		tvRange.setText(String.format("%.1f s - %.1f s", trimIn, trimOut));
	}

	private void cut() {
		// Pauses so the preview does not keep running behind the progress dialog.
		videoView.pause();
		PDUtils.showProgressDialog(this, getString(R.string.cropping));
		final String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction/";
		// The output name is fixed before the thread starts, so the check below looks at the same
		// file cutMp4 was told to write.
		final String name = System.currentTimeMillis() + "_cut.MP4";
		// Fractions of a millisecond are dropped: 2.5004 s becomes 2500 ms.
		final long inMs = (long) (trimIn * 1000);
		final long outMs = (long) (trimOut * 1000);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Mp4ParseUtil.cutMp4(inMs, outMs, path, dir, name);
				final File file = new File(dir, name);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PDUtils.closeProgressDialog();
						// cutMp4 returns no result here, so success is read from the file. A
						// missing or empty file counts as a failed cut.
						if (file.exists() && file.length() > 0) {
							cutFile = file;
							btnShare.setEnabled(true);
							MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
							ToastManager.showText(VideoNewCutActivity.this, getString(R.string.edit_saved_to) + file.getAbsolutePath());
						} else {
							// Removes an empty output file so it does not linger in the folder.
							file.delete();
							ToastManager.showText(VideoNewCutActivity.this, getString(R.string.not_support_format));
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		// Closes a progress dialog that a running cut left open when the screen goes away.
		PDUtils.closeProgressDialog();
		videoView.stopPlayback();
		super.onDestroy();
	}
}
