/*
 * Plays a list of video URIs from the launching intent, one at a time, on a full-screen
 * SurfaceView with a tap-toggled control overlay. Playback runs on a separate PlayControlThread.
 * The activity sends it numbered commands through mPlayControlHandler, and the results come back
 * through PlayStateChangedHandler, which updates the play icon, time labels, seek bar and loading
 * dialog. EventHandler runs the UI-only timers: the 500 ms progress refresh while playing and the
 * delayed hiding of the overlay, volume and brightness panels. Vertical drags change the music
 * volume on the right half of the screen and the window brightness on the left half. The first
 * play request is sent from surfaceCreated, because the player needs the surface holder first.
 */
package com.brasalix.dv.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.wifi.WifiDisconnectReceiver;
import com.suncoamba.goaction.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoControlActivity extends Activity {
	private static final String TAG = "VideoControlActivity";
	/**
	 * Message codes used only with mEventHandler; the play-control thread and
	 * PlayStateChangedHandler use their own numeric codes.
	 */
	private static final int MSG_REFRESH_PROGRESS = 1;
	private static final int MSG_SHOW_OVERLAY = 2;
	private static final int MSG_HIDE_OVERLAY = 3;
	private static final int MSG_HIDE_VOLUME = 4;
	private static final int MSG_HIDE_BRIGHTNESS = 5;
	/**
	 * The overlay always hides after 5000 plus this value, so after 8000 ms without a touch on it.
	 */
	private static final int OVERLAY_TIME_AUTO_HIDE = 3000;
	/**
	 * Pixels the finger must move from the down point before guessTouchAction commits to a
	 * gesture.
	 */
	private static final int MIN_MOVE_DISTANCE = 20;
	private static final int TOUCH_ACTION_NULL = 0;
	private static final int TOUCH_ACTION_SEEK = 1;
	private static final int TOUCH_ACTION_VOLUME = 2;
	private static final int TOUCH_ACTION_BRIGHTNESS = 3;
	/**
	 * Intent extra keys: a String ArrayList of video URIs and the index of the first one to play.
	 */
	public static final String INTENT_FLAG_LIST = "list";
	public static final String INTENT_FLAG_START_INDEX = "start";

	private ImageView ivBack = null;
	private ImageView ivPlay = null;
	private ImageView ivNext = null;
	private ImageView ivPrev = null;
	private RelativeLayout layoutOverlay = null;
	private LinearLayout layoutBrightness = null;
	private LinearLayout layoutVolume = null;
	private TextView tvCurrentPosition = null;
	private TextView tvDuration = null;
	private TextView tvTitle = null;
	private TextView tvBrightnessLevel = null;
	private TextView tvVolumeLevel = null;
	private View viewBrightnessLevel = null;
	private View viewVolumeLevel = null;
	private View viewBrightnessMax = null;
	private View viewVolumeMax = null;
	private SeekBar seekBar = null;
	private SurfaceView surface = null;
	private Dialog mLoadingDialog;
	private View vDialog;
	private TextView txtDialog;
	private int screenWidth, screenHeight;
	/**
	 * Gesture chosen for the current touch sequence; reset on every ACTION_DOWN and decided once
	 * on the first long enough move.
	 */
	private int touchAction = TOUCH_ACTION_NULL;
	private float density;

	/**
	 * True while the user drags the seek bar, which suspends refreshProgress so it doesn't move
	 * the thumb under the finger.
	 */
	private boolean bSeeking = false;
	/**
	 * Brightness mode as found in onStart; when automatic, the system mode is switched to manual
	 * while visible and restored in onStop.
	 */
	private boolean bAutoBrightness = false;
	/**
	 * Last portrait surface height computed from a real video size; reused while the thread
	 * reports no size.
	 */
	private int srcVideoHeight = 0;
	/**
	 * Default until doTouchVolume reads the real maximum of the music stream.
	 */
	private int maxAudioVolume = 15;
	private AudioManager audioManager = null;
	private WifiDisconnectReceiver disconnectReceiver;

	private ArrayList<String> mAllURIs = null;
	private int playingIndex = 0; // 当前播放视频
	private boolean isDestory = false;
	private boolean isPause = false;
	private boolean isPlaying = true;
	/**
	 * Whether a URI request was sent for the current video. When false the play button sends a new
	 * URI request; when true it sends code 13. Failure, stop and end results reset it.
	 */
	private boolean isClickPlay = false;
	private boolean isShowOverlay = true;
	/**
	 * Duration in seconds, taken from getDuration()/1000 or from msg.arg1. Zero disables seek bar
	 * handling and progress refresh.
	 */
	private int mDuration = 0;
	private int mCurrentPosition;
	private int mCurrentVolume;
	private PlayControlThread mPlayControlThread = null;
	/**
	 * Bound to the play-control thread's looper with the thread as its callback, so commands sent
	 * here are handled off the UI thread.
	 */
	private Handler mPlayControlHandler; // 媒体播放控制
	/**
	 * Created with the no-argument Handler constructor while the activity is built, so results
	 * posted to it run on the main thread.
	 */
	private Handler mPlayStateChangedHandler = new PlayStateChangedHandler(); // 接收媒体状态变化
	/**
	 * Holds the activity only weakly, see EventHandler.
	 */
	private Handler mEventHandler = new EventHandler(this); // 中转消息控制类

	static {
		// Native libraries are loaded once, when the class is first initialized and before any
		// instance exists.
		G.loadLibrarys();
	}

	/**
	 * 点击播放
	 */
	private void videoPushDmr(View v) {
		// Shows the loading dialog, then gives the thread the URI at playingIndex as code 12; the
		// outcome comes back through PlayStateChangedHandler.
		showLoadingDialog(true);
		// 选择播放的视频
		if (mPlayControlThread != null) {
			mPlayControlThread.unRegisterPlayListener();
			Message msg = mPlayControlHandler.obtainMessage();
			msg.what = 12;
			msg.obj = mAllURIs.get(playingIndex);
			mPlayControlHandler.sendMessage(msg);
		}
		// Set even when the thread is null, so the next play press sends code 13 rather than
		// another URI request.
		isClickPlay = true;
	}

	/**
	 * 启动播放控制线程
	 */
	private void startPlayControlHandler() {
		// 线程不存在或已结束时重新创建
		if (mPlayControlThread == null || !mPlayControlThread.isAlive()) {
			// The thread is rebuilt only when none exists or the old one has ended, and its
			// handler is rebuilt with it so it never points at a dead looper.
			mPlayControlThread = new PlayControlThread("PlayControlThread",
					mPlayStateChangedHandler, this);
			mPlayControlThread.start();
			mPlayControlHandler = new Handler(mPlayControlThread.getLooper(),
					mPlayControlThread);
		}
	}

	/**
	 * 结束消息
	 */
	private void stopMessageHandler() {
		// Called only from onDestroy, after that method has cleared the thread's pending messages.
		mPlayControlThread.quit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dmc_video_control);
		Log.d(TAG, "onCreate");

		// Views must be looked up before setCallbacks and refreshViewStatus touch them.
		findAllViews();
		updateScreenWidthHeight();

		// 判断意图是否被删除
		Intent intent = getIntent();
		if (intent != null) {
			// Without this extra mAllURIs stays null: refreshTitleBar returns early and prev/next
			// do nothing.
			mAllURIs = intent.getStringArrayListExtra(INTENT_FLAG_LIST);
			if (mAllURIs != null) {
				playingIndex = intent.getIntExtra(INTENT_FLAG_START_INDEX, 0);
				// An index past the end, such as 5 for a list of 3, falls back to the first video.
				if (playingIndex >= mAllURIs.size()) {
					playingIndex = 0;
				}
			}
			isDestory = false;
		} else {
			finish();
		}

		// Started before setCallbacks, so the thread exists when surfaceCreated calls startPlayer.
		startPlayControlHandler();
		setCallbacks();
		refreshViewStatus();
		refreshTitleBar();
		// The first auto-hide comes 5000 + 3000 = 8000 ms after creation.
		mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 5000 + OVERLAY_TIME_AUTO_HIDE);

	}

	private void refreshViewStatus() {
		// Puts the controls in a stopped state. Clearing mDuration also stops refreshProgress
		// until a new duration arrives.
		mDuration = 0;
		mCurrentPosition = 0;
		seekBar.setProgress(0);
		isPlaying = false;
		ivPlay.setImageResource(R.drawable.selector_button_play);
		tvDuration.setText("00:00:00");
		tvCurrentPosition.setText("00:00:00");
		surface.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		bAutoBrightness = isAutoBrightness();
		// 设置背景亮度
		if (bAutoBrightness) {
			// Switches the system mode to manual and sets this window to half brightness (0.5 of
			// full); onStop switches the mode back only if it was automatic here.
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = 0.5f;
			getWindow().setAttributes(params);
		}

		// A new receiver is built on every onStart and released and unregistered in onStop, so
		// each registration has a matching unregistration. It listens for Wi-Fi network state
		// changes plus one custom action.
		disconnectReceiver = new WifiDisconnectReceiver(this);
		IntentFilter intentFilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction("com.brasalix.dv.DV_ISALIVE_ACTION");
		registerReceiver(disconnectReceiver, intentFilter);
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		isPause = false;
		// The imageLine indicator is shown only when the device IP in G.dv differs from
		// G.DEFAULTE_IP.
		if (!G.dv.ip.equals(G.DEFAULTE_IP)) {
			imageLine.setVisibility(View.VISIBLE);
		} else {
			imageLine.setVisibility(View.GONE);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		if (bAutoBrightness) {
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
		if (disconnectReceiver != null) {
			disconnectReceiver.release();
			unregisterReceiver(disconnectReceiver);
			disconnectReceiver = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Set first so that showLoadingDialog and refreshProgress ignore any late calls.
		isDestory = true;

		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}

		// Pending UI timers and queued play-control commands are dropped before the thread's loop
		// is ended.
		mEventHandler.removeCallbacksAndMessages(null);
		mPlayControlHandler.removeCallbacksAndMessages(null);
		stopMessageHandler();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");
		// 改变播放界面大小
		resizeSurfaceView(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only touches not consumed by child views arrive here. ACTION_DOWN records the start
		// point, cancels auto-hide and schedules runOnclick for 350 ms later. The overlay toggles
		// only if the finger has lifted by then, so a press still held at 350 ms doesn't toggle
		// it.
		switch (ev.getAction()) {
		// 点击
		case MotionEvent.ACTION_DOWN:
			// 保存当前位置
			savedX = (int) ev.getRawX();
			savedY = (int) ev.getRawY();
			touchAction = TOUCH_ACTION_NULL;
			Log.d(TAG, "ACTION_DOWN MSG_REFRESH_PROGRESS");
			// 移除隐藏控制界面的消息
			mEventHandler.removeMessages(MSG_HIDE_OVERLAY);
			mTouchHandUp = false;
			// 点击动作
			mEventHandler.postDelayed(runOnclick, 350);
			break;
		case MotionEvent.ACTION_UP:
			mTouchHandUp = true;
			// Every release restarts the 8000 ms auto-hide. A volume drag then sends its final
			// level to the thread as code 17, and a brightness drag hides its panel after 1000 ms.
			mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY,
					5000 + OVERLAY_TIME_AUTO_HIDE);// 重新触发控制界面隐藏
			if (touchAction == TOUCH_ACTION_VOLUME) {
				// 触摸音量
				Message msg = mPlayControlHandler.obtainMessage();
				msg.what = 17;
				msg.obj = Integer.valueOf(mCurrentVolume);
				mPlayControlHandler.sendMessage(msg);
			} else if (touchAction == TOUCH_ACTION_BRIGHTNESS) {
				mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_BRIGHTNESS,
						1000L);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 尚未确定触摸动作时，先根据移动方向判断
			if (touchAction == TOUCH_ACTION_NULL) {
				// Stays NULL, and is guessed again on each move, until guessTouchAction recognizes
				// a gesture.
				touchAction = guessTouchAction(ev);
			}

			// 根据点击的点，判断是音量还是亮度。
			switch (touchAction) {
			case TOUCH_ACTION_VOLUME:
				// 音量
				doTouchVolume(ev);
				break;
			case TOUCH_ACTION_SEEK:
				break;
			case TOUCH_ACTION_BRIGHTNESS:
				doTouchBrightness(ev);
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 触屏调整音量
	 */
	@SuppressWarnings("deprecation")
	private void doTouchVolume(MotionEvent ev) {
		// The AudioManager and the music stream's real maximum are fetched lazily on the first
		// volume drag.
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			maxAudioVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		// One volume step per screenHeight/maxAudioVolume pixels of vertical drag. For example, a
		// height of 1080 and a maximum of 15 give 72 px per step. An upward drag of 150 px (savedY
		// - curry = 150) then adds 150/72 = 2 steps, and the result is clamped to 0..max.
		int deviceWidth = screenHeight;
		int changed = deviceWidth / maxAudioVolume;
		int currx = (int) ev.getRawX();
		int curry = (int) ev.getRawY();

		int offset = savedY - curry;
		// Smaller moves return before the saved point is updated, so they add up across move
		// events until one full step is reached.
		if (Math.abs(offset) < changed)
			return;

		int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int tempV = vol + offset / changed;
		int newVolume = Math.max(0, Math.min(maxAudioVolume, tempV));
		if (vol != newVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume,
					0);
		}
		mCurrentVolume = newVolume;

		// A pending hide is cancelled during the drag. The bar's height is viewVolumeMax's height
		// times newVolume/max, for example 7/15 of it.
		mEventHandler.removeMessages(MSG_HIDE_VOLUME);
		ViewGroup.LayoutParams params = viewVolumeLevel.getLayoutParams();
		params.height = (int) (viewVolumeMax.getHeight() * (newVolume * 1.0f / maxAudioVolume));
		viewVolumeLevel.setLayoutParams(params);
		tvVolumeLevel.setText(Integer.toString(newVolume));
		layoutVolume.setVisibility(View.VISIBLE);

		// The saved point moves to the current point after each applied step, so leftover pixels
		// (6 in the example above) are dropped.
		savedX = currx;
		savedY = curry;
	}

	/**
	 * 触屏调整亮度，同时保存到系统设置中。
	 */
	private void doTouchBrightness(MotionEvent ev) {
		// Same stepping over 255 levels: with a height of 1080 a step is 1080/255 = 4 px. The
		// current level is read from the system setting (128 if missing), and the new level is
		// clamped to 1..255.
		int deviceWidth = screenHeight;
		int changed = deviceWidth / 255;

		int currx = (int) ev.getRawX();
		int curry = (int) ev.getRawY();

		int offset = savedY - curry;
		if (Math.abs(offset) < changed)
			return;

		int brightness = 128;
		try {
			brightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}

		int bright = Math.max(1, Math.min(255, brightness + (offset / changed)));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = bright / 255f;
		getWindow().setAttributes(params);

		// 数据库中保存当前值
		Uri locationUri = Settings.System.getUriFor("screen_brightness");
		// The level is also written to the system setting, and notifyChange lets observers of that
		// URI see it.
		Settings.System.putInt(getContentResolver(), "screen_brightness", bright);
		getContentResolver().notifyChange(locationUri, null);

		ViewGroup.LayoutParams llayout = viewBrightnessLevel.getLayoutParams();
		llayout.height = (int) (viewBrightnessMax.getHeight() * params.screenBrightness);
		viewBrightnessLevel.setLayoutParams(llayout);
		// The label uses a 0..15 scale: 255 shows 15 and 128 shows 128*15/255 = 7.
		tvBrightnessLevel.setText(Integer.toString(bright * 15 / 255));
		layoutBrightness.setVisibility(View.VISIBLE);

		savedX = currx;
		savedY = curry;
	}

	/**
	 * Reference point of the current touch: the ACTION_DOWN position, then the point of the last
	 * applied volume or brightness step.
	 */
	private int savedX = 0, savedY = 0;

	/**
	 * Returns NULL until the finger moves at least 20 px on either axis. A mostly horizontal move
	 * gives SEEK. A mostly vertical move of more than 20 px gives BRIGHTNESS when both the start
	 * and current x are on the left half, and VOLUME when both are on the right half. For example,
	 * with a width of 1920 (half 960), starting at x 1500 and moving up 30 px gives VOLUME. A drag
	 * that crosses the middle stays NULL.
	 */
	private int guessTouchAction(MotionEvent ev) {
		int half = screenWidth / 2;
		int currx = (int) ev.getRawX();
		int curry = (int) ev.getRawY();
		if (Math.abs(savedX - currx) >= MIN_MOVE_DISTANCE
				|| Math.abs(savedY - curry) >= MIN_MOVE_DISTANCE) {
			int diffX = Math.abs(savedX - currx);
			int diffY = Math.abs(savedY - curry);
			if (diffX > diffY) {
				return TOUCH_ACTION_SEEK;
			} else if (diffY > MIN_MOVE_DISTANCE) {
				if (savedX < half && currx < half)
					return TOUCH_ACTION_BRIGHTNESS;
				else if (savedX > half && currx > half)
					return TOUCH_ACTION_VOLUME;
			}
		}
		return TOUCH_ACTION_NULL;

	}

	/**
	 * True from ACTION_UP until the next ACTION_DOWN; runOnclick reads it to tell a tap from a
	 * held press.
	 */
	private boolean mTouchHandUp = true;
	Runnable runOnclick = new Runnable() {

		@Override
		public void run() {
			if (mTouchHandUp) {
				if (isShowOverlay) {
					mEventHandler.sendEmptyMessage(MSG_HIDE_OVERLAY);
				} else {
					mEventHandler.sendEmptyMessage(MSG_SHOW_OVERLAY);
				}
			}
		}
	};

	/**
	 * Ties playback to the surface's lifetime. On creation the holder goes to the thread and the
	 * current URI is requested. On destruction queued commands are dropped and the player is
	 * stopped.
	 */
	private class SurfaceHolderCallback implements SurfaceHolder.Callback {
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated()");
			mPlayControlThread.startPlayer(holder);
			videoPushDmr(null);

		}

		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			Log.d(TAG, String.format(
					"surfaceChanged(), [%d,%d], format:%d", width, height,
					format));
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed()");

			mPlayControlHandler.removeCallbacksAndMessages(null);
			if (mPlayControlThread != null) {
				mPlayControlThread.stopPlayer();
			}
		}
	}

	/**
	 * With mDuration at 0, drags are ignored and the thumb snaps back to 0 on release. During a
	 * drag the label shows mDuration*progress/max seconds; for 600 s at 25 of 100 that is 150 s,
	 * or 00:02:30. On release, code 16 is sent with mDuration*progress, here 15000, as its obj.
	 */
	private class SeekListener implements SeekBar.OnSeekBarChangeListener {
		public void onStartTrackingTouch(SeekBar seekBar) {
			// 如果duration = 0
			if (mDuration == 0)
				return;

			bSeeking = true;
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (mDuration == 0)
				return;
			tvCurrentPosition.setText(seconds2String(mDuration
					* seekBar.getProgress() / seekBar.getMax()));
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// 如果时间只是0，设置拖动进度为0，并直接返回。
			if (mDuration == 0) {
				seekBar.setProgress(0);
				return;
			}

			bSeeking = false;
			showLoadingDialog(true);
			Message msg = mPlayControlHandler.obtainMessage();
			msg.what = 16;
			msg.obj = Integer.valueOf(mDuration * seekBar.getProgress());
			Log.d("VideoControlActivity", "setSeekP=" +
					mDuration
							* seekBar.getProgress() / seekBar.getMax());
			mPlayControlHandler.sendMessage(msg);
		}
	}

	/**
	 * Wires the surface, the seek bar and the four buttons; called once from onCreate, after
	 * findAllViews.
	 */
	private void setCallbacks() {
		surface.getHolder().addCallback(new SurfaceHolderCallback());
		// seekbar 拖动事件
		seekBar.setOnSeekBarChangeListener(new SeekListener());
		// 设置播放的点击事件
		ivPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While playing, the button sends code 15. Otherwise, the first press for a video
				// goes through videoPushDmr and later presses send code 13.
				if (isPlaying) {
					showLoadingDialog(true);
					Log.i(TAG, "Pause");
					mPlayControlHandler
							.sendEmptyMessage(15);
				} else {
					if (!isClickPlay) {
						videoPushDmr(v);
					} else {
						showLoadingDialog(true);
						Log.i(TAG, "Play");
						mPlayControlHandler
								.sendEmptyMessage(13);
					}
				}
			}
		});

		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Prev and next stay within the list, and presses at either end do nothing. A
				// change requests the new URI, then updates the title and resets the controls.
				if (mAllURIs != null && mAllURIs.size() > 0) {
					if (v == ivPrev && playingIndex > 0) {
						playingIndex--;
						Log.d(TAG, "Prev");
					} else if (v == ivNext && playingIndex < mAllURIs.size() - 1) {
						playingIndex++;
						Log.d(TAG, "Next");
					} else {
						return;
					}
					videoPushDmr(null);
					refreshTitleBar();
					refreshViewStatus();
				}
			}
		};
		// 上一个
		ivPrev.setOnClickListener(onClickListener);
		// 下一个
		ivNext.setOnClickListener(onClickListener);
		// 设置返回事件
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * For example, 3725 gives 01:02:05; hours don't wrap, so 90000 gives 25:00:00.
	 */
	private String seconds2String(int seconds) {
		int hour = seconds / 3600;
		int minute = (seconds % 3600) / 60;
		int second = (seconds % 3600) % 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	private void refreshTitleBar() {
		if (mAllURIs == null) {
			return;
		}
		String substr = String.format(" (%d/%d)", playingIndex + 1,
				mAllURIs.size());
		// The title is the text after the last '/' plus the position, so the third of five
		// ".../clip.mp4" shows "clip.mp4 (3/5)". A URI without '/' is shown whole, because
		// lastIndexOf returns -1.
		String uri = mAllURIs.get(playingIndex);
		int pos = uri.lastIndexOf('/');
		tvTitle.setText(uri.substring(pos + 1) + substr);
	}

	/**
	 * 刷新播放长度
	 */
	private void refreshProgress() {
		if (isDestory)
			return;

		if (mDuration == 0)
			return;

		if (!bSeeking) {
			tvDuration.setText(seconds2String(mDuration));

			// The thread reports milliseconds. With 90000 ms and mDuration 600 s, the bar gets
			// 100*90000/600/1000 = 15 and the label gets 90 s.
			int position = mPlayControlThread.getCurrentPosition();
			mCurrentPosition = position / 1000;
			Log.d(TAG, "position=" + position + " mDuration=" + mDuration);

			seekBar.setProgress(100 * position / mDuration / 1000);
			tvCurrentPosition.setText(seconds2String(mCurrentPosition));
		}
	}

	/**
	 * Runs on the main thread. Most codes close the loading dialog, and for codes 26, 21 and 22 an
	 * arg1 of 100 means success.
	 */
	private class PlayStateChangedHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "msg.what = " + msg.what);
			switch (msg.what) {
			// 点击播放的结果
			case 26:
				showLoadingDialog(false);
				// On success this starts the refresh loop, resizes the surface to the video's
				// shape and converts the thread's duration to seconds. On failure the next play
				// press sends the URI again.
				if (msg.arg1 == 100) {
					isPlaying = true;
					mEventHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
					resizeSurfaceView(getResources().getConfiguration());
					ivPlay.setImageResource(R.drawable.selector_button_pause);
					mDuration = mPlayControlThread.getDuration() / 1000;
				} else {
					isClickPlay = false;
					ToastManager.displayToast(VideoControlActivity.this,
							R.string.video_play_fail);
				}
				break;
			// 停止中，保留时长显示
			case 106:
				showLoadingDialog(false);
				// The duration is saved before refreshViewStatus clears it and then written back
				// to the label, so the stopped screen still shows the length while mDuration stays
				// 0.
				int duration = mDuration;
				refreshViewStatus();
				if (duration > 0) {
					tvDuration.setText(seconds2String(duration));
				}
				break;
			// 停止视频播放
			case 400:
				showLoadingDialog(false);
				// Cleared so the next play press sends a URI request again.
				isClickPlay = false;
				refreshViewStatus();
				break;
			// 暂停的结果
			case 21:
				showLoadingDialog(false);
				if (msg.arg1 == 100) {
					isPlaying = false;
					ivPlay.setImageResource(R.drawable.selector_button_play);
				}
				break;
			// 播放的结果
			case 22:
				showLoadingDialog(false);
				if (msg.arg1 == 100) {
					isPlaying = true;
					ivPlay.setImageResource(R.drawable.selector_button_pause);
				}
				break;
			// 拖动滚动条
			case 23:
				showLoadingDialog(false);
				bSeeking = false;
				mEventHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
				break;
			case 24:
				showLoadingDialog(false);
				mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME, 2000);
				break;
			// 时长以及当前位置
			case 201:
				showLoadingDialog(false);
				// arg1 is the duration and arg2 the position, both in seconds. A position past the
				// duration is ignored. Progress is a percentage, for example 45 of 180 gives 25.
				mDuration = msg.arg1;

				if (mDuration > 0) {
					tvDuration.setText(seconds2String(mDuration));
				}
				if (msg.arg2 <= msg.arg1) {
					mCurrentPosition = msg.arg2;
					tvCurrentPosition
							.setText(seconds2String(mCurrentPosition));
					int progress = mDuration > 0 ? mCurrentPosition * 100
							/ mDuration : 0;
					seekBar.setProgress(progress);
				}
				Log.i(TAG, "duration=" + mDuration);
				Log.i(TAG, "current position=" + mCurrentPosition);
				break;
			// 音量调节
			case 202:
				// arg1 is scaled by 15/100, so 60 becomes 9 and the bar fills 9/15 of
				// viewVolumeMax.
				mCurrentVolume = 15 * msg.arg1 / 100;
				ViewGroup.LayoutParams params = viewVolumeLevel
						.getLayoutParams();
				params.height = (int) (viewVolumeMax.getHeight() * (mCurrentVolume / 15.0));
				viewVolumeLevel.setLayoutParams(params);
				tvVolumeLevel.setText(Integer.toString(mCurrentVolume));
				layoutVolume.setVisibility(View.VISIBLE);

				// 隐藏音量条
				mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME,
						OVERLAY_TIME_AUTO_HIDE);
				break;
			// 开始播放
			case 203:
				ivPlay.setImageResource(R.drawable.selector_button_pause);
				isPlaying = true;
				mEventHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
				break;
			// 暂停
			case 204:
				isPlaying = false;
				ivPlay.setImageResource(R.drawable.selector_button_play);
				break;
			// 播放结束或停止
			case 205:
			case 206:
				showLoadingDialog(false);
				// Both flags are cleared and code 14 goes back to the play-control thread.
				isClickPlay = false;
				isPlaying = false;
				mPlayControlHandler
						.sendEmptyMessage(14);
				break;
			// 开始加载
			case 300:
				showLoadingDialog(true);
				isPlaying = false;
				ivPlay.setImageResource(R.drawable.selector_button_play);
				break;
			// 加载进度
			case 301:
				// Replaces the dialog text with arg1 followed by "%"; showLoadingDialog resets it
				// on its next show.
				txtDialog.setText(msg.arg1 + "%");// 更新满足后的百分比
				break;
			// 加载完成，开始播放
			case 302:
				showLoadingDialog(false);
				ivPlay.setImageResource(R.drawable.selector_button_pause);
				isPlaying = true;
				mEventHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
				break;
			default:
				// Any other code only closes the loading dialog.
				showLoadingDialog(false);
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 更新屏幕宽高
	 */
	private void updateScreenWidthHeight() {
		// Current display size in pixels, which swaps with rotation; refreshed again on each
		// resizeSurfaceView.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;

	}

	private boolean isAutoBrightness() {
			// Stays false when the setting is missing.
			boolean bAuto = false;
			try {
				bAuto = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
		return bAuto;
	}

	/**
	 * 查找所有视图UI
	 */
	private void findAllViews() {
		surface = (SurfaceView) findViewById(R.id.surfaceView);
		layoutOverlay = (RelativeLayout) findViewById(R.id.layoutOverlay);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivPlay = (ImageView) findViewById(R.id.ivPlay);
		ivNext = (ImageView) findViewById(R.id.ivNext);
		ivPrev = (ImageView) findViewById(R.id.ivPrev);
		tvCurrentPosition = (TextView) findViewById(R.id.tvCurrentPosition);
		tvDuration = (TextView) findViewById(R.id.tvDuration);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		seekBar = (SeekBar) findViewById(R.id.sbProgress);
		layoutBrightness = (LinearLayout) findViewById(R.id.layoutBrightness);
		layoutVolume = (LinearLayout) findViewById(R.id.layoutVolume);
		viewBrightnessLevel = findViewById(R.id.viewBrightnessLevel);
		viewVolumeLevel = findViewById(R.id.viewVolumeLevel);
		tvBrightnessLevel = (TextView) findViewById(R.id.tvBrightnessLevel);
		tvVolumeLevel = (TextView) findViewById(R.id.tvVolumeLevel);
		viewBrightnessMax = findViewById(R.id.viewBrightnessMax);
		viewVolumeMax = findViewById(R.id.viewVolumeMax);
		// Both panels start hidden and appear only during a drag or a volume report.
		layoutVolume.setVisibility(View.INVISIBLE);
		layoutBrightness.setVisibility(View.INVISIBLE);

		imageLine = (ImageView) findViewById(R.id.imageLine);

		// 加载对话框
		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The dialog's content is inflated once here and given to the single Dialog that
		// showLoadingDialog creates.
		vDialog = factory.inflate(R.layout.dmc_control_loading_dialog, null,
				true);
		txtDialog = (TextView) vDialog.findViewById(R.id.txtDialog);
		// 触摸
		setOntouchListen so = new setOntouchListen();
		// Touches on these controls are handled by the controls themselves, so this listener keeps
		// the overlay's auto-hide timer in step with them.
		ivPlay.setOnTouchListener(so);
		ivNext.setOnTouchListener(so);
		ivPrev.setOnTouchListener(so);
		seekBar.setOnTouchListener(so);
	}

	private class setOntouchListen implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mEventHandler.removeMessages(MSG_HIDE_OVERLAY);
				break;
			case MotionEvent.ACTION_UP:
				mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY,
						5000 + OVERLAY_TIME_AUTO_HIDE);
				break;
			default:
				break;
			}
			// Returning false lets each view go on with its normal touch handling.
			return false;
		}

	}

	/**
	 * 显示LoadingDialog
	 */
	private void showLoadingDialog(boolean isShow) {
		// Does nothing after onPause or onDestroy. The dialog is created lazily, and cancelling it
		// finishes the activity. It is shown or dismissed only when its state differs, and each
		// show resets the text to the waiting string.
		if (isDestory || isPause)
			return;

		if (mLoadingDialog == null) {
			mLoadingDialog = new Dialog(this, R.style.ott_process_dialog);
			mLoadingDialog.setContentView(vDialog);
			mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
		if (isShow) {
			if (!mLoadingDialog.isShowing()) {
				mLoadingDialog.setCanceledOnTouchOutside(false);
				txtDialog.setText(R.string.push_waiting);
				mLoadingDialog.show();
			}
		} else {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

	}

	@Override
	protected void onPause() {
		// isPause blocks showLoadingDialog until onResume clears it.
		isPause = true;
		super.onPause();
	}

	/**
	 * 处理中转消息
	 */
	private static class EventHandler extends Handler {
		/**
		 * Delayed messages refer to the activity only weakly, so a pending timer doesn't keep a
		 * finished activity in memory.
		 */
		private WeakReference<VideoControlActivity> activity = null;

		public EventHandler(VideoControlActivity act) {
			activity = new WeakReference<VideoControlActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoControlActivity mainAct = activity.get();
			if (mainAct == null) {
				Log.d(TAG, "WeakReference Outer Activity is NULL");
				return;
			}
			switch (msg.what) {
			case MSG_REFRESH_PROGRESS:
				Log.d(TAG, "isDestory=" + mainAct.isDestory + " bSeeking="
						+ mainAct.bSeeking);
				// Reschedules itself every 500 ms only while not destroyed, not seeking and
				// playing. Once any of these fails the loop stops, until a play or seek result
				// sends MSG_REFRESH_PROGRESS again.
				if (!mainAct.isDestory && !mainAct.bSeeking && mainAct.isPlaying) {
					mainAct.refreshProgress();
					sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 500);
				}
				break;
			case MSG_SHOW_OVERLAY:
				Log.d(TAG, "MSG_SHOW_OVERLAY");
				if (!mainAct.isShowOverlay) {
					mainAct.isShowOverlay = true;
					mainAct.layoutOverlay.setVisibility(View.VISIBLE);
					// Showing the overlay always restarts the 8000 ms hide timer.
					removeMessages(MSG_HIDE_OVERLAY);
					sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 5000
							+ OVERLAY_TIME_AUTO_HIDE);
				}
				break;
			case MSG_HIDE_OVERLAY:
				Log.d(TAG, "MSG_HIDE_OVERLAY");
				if (mainAct.isShowOverlay) {
					mainAct.isShowOverlay = false;
					// Hiding the overlay also removes the volume and brightness panels with GONE;
					// their own timers use INVISIBLE.
					mainAct.layoutOverlay.setVisibility(View.GONE);
					mainAct.layoutBrightness.setVisibility(View.GONE);
					mainAct.layoutVolume.setVisibility(View.GONE);
				}
				break;
			case MSG_HIDE_BRIGHTNESS:
				mainAct.layoutBrightness.setVisibility(View.INVISIBLE);
				break;
			case MSG_HIDE_VOLUME:
				mainAct.layoutVolume.setVisibility(View.INVISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 根据配置，重新调整播放界面大小
	 */
	private void resizeSurfaceView(Configuration newConfig) {
		// Landscape fills the screen. Portrait uses the full width and a height from the video's
		// aspect ratio; for example, width 1080 and a 1280x720 video give 1080*720/1280 = 607.
		// Without a video size it uses the last computed height, or else the default dimension
		// times density.
		updateScreenWidthHeight();
		if (newConfig == null) {
			newConfig = getResources().getConfiguration();
		}

		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) { // 横向显示时
			lp.width = screenWidth;
			lp.height = screenHeight;
			surface.setLayoutParams(lp);
			return;
		}
		lp.width = screenWidth;
		lp.height = (int) (getResources().getDimension(
				R.dimen.video_default_height) * density);
		int vw, vh;
		vh = mPlayControlThread.getVideoHeight();
		vw = mPlayControlThread.getVideoWidth();
		if (vw > 0 && vh > 0) {
			lp.height = (int) (screenWidth * vh * 1.0f / vw);
			srcVideoHeight = lp.height;
			Log.d(TAG,
					String.format(
							"Screen:[%d,%d], Video:[%d,%d], Set Surface:[%d,%d]",
							screenWidth, screenHeight, vw, vh, screenWidth,
							lp.height));
		} else if (srcVideoHeight > 0) {
			lp.height = srcVideoHeight;
		}
		surface.setLayoutParams(lp);
	}

	/**
	 * Indicator whose visibility onResume sets from G.dv.ip.
	 */
	private ImageView imageLine;

}
