/*
 * Sets up a full-screen VideoView with a media controller and starts playback as soon as the
 * player is prepared. Pausing the activity pauses the video, and destroying it stops playback.
 */
package com.zenvitor.videoplay;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.suncoamba.goaction.R;

/**
 * Plays the video at the extra "videoUrl" full screen with play/pause and seek controls, titled with
 * the extra "videoName".
 */
public class PLVideoViewSimpleActivity extends Activity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_pl_video_view_simple);
		((TextView) findViewById(R.id.tv_video_name)).setText(getIntent().getStringExtra("videoName"));
		videoView = (VideoView) findViewById(R.id.video_view);
		MediaController controller = new MediaController(this);
		// The controller bar is positioned against the video view.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
			}
		});
		String url = getIntent().getStringExtra("videoUrl");
		// Without a URL extra nothing is loaded, and the view stays empty.
		if (url != null) {
			videoView.setVideoURI(Uri.parse(url));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		// stopPlayback releases the player before the activity goes away.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
