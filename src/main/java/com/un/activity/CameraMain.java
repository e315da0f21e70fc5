/*
 * Drives the UN camera's main screen over the UNTool message channel. Each request goes out
 * through send, and the worker thread then polls the static flags in CameraApplication that the
 * reply handler sets; afterwards the UI thread redraws from CameraApplication.configs. All
 * blocking waits run on the single worker thread, so shutter, setting and thumbnail requests run
 * one after another and never reset each other's flags midway. onResume starts the live RTSP
 * preview, the once-a-second aliveTask and a thumbnail refresh. onPause stops the preview and the
 * task, and onDestroy shuts the worker and frees LibVLC.
 */
package com.un.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.softwinner.un.tool.domain.IOCtrlMessage;
import com.softwinner.un.tool.util.UNIOCtrlDefs;
import com.softwinner.un.tool.util.UNTool;
import com.suncoamba.goaction.R;
import com.welrira.CameraApplication;
import com.welrira.ConnectActivity;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LogManager;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UN 相机主界面：实时预览、录像/拍照、模式选择、设置、SD 卡剩余空间、最新文件缩略图、相册。
 * 相机的回复都由 ConnectActivity 的 UNTool 回调处理，这里轮询 CameraApplication 的标志。
 * 命令（请求 -> 回复）：41012 -> 41013 配置；40997[1] -> 40998 文件列表；41032[文件] -> 41033 缩略图；
 * 41002 -> 41003 SD 卡容量；41018[1 开始/0 停止] -> 41019 录像；41030 -> 41031 拍照；
 * 41048[模式 1-10] -> 41049 模式；40961[分辨率序号] -> 40962 视频分辨率。
 */
public class CameraMain extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "CameraMain";

	/** 本界面在前台时为 true：41033 缩略图写到 filesList 的第一个文件 */
	public static boolean isPreview = false;

	private static final int CMD_GET_CONFIG = 41012;
	private static final int CMD_GET_FILE_LIST = 40997;
	private static final int CMD_GET_THUMB = 41032;
	private static final int CMD_GET_CAPACITY = 41002;
	private static final int CMD_RECORD = 41018;
	private static final int CMD_TAKE_PHOTO = 41030;
	private static final int CMD_SET_MODE = 41048;
	private static final int CMD_SET_RESOLUTION = 40961;

	/**
	 * Longest wait for a reply, polled in 50 ms steps, so at most 100 sleeps per command.
	 */
	private static final int WAIT_MS = 5000;
	/**
	 * Period of aliveTask; together with the modulo 5 there, capacity is requested on every fifth
	 * tick.
	 */
	private static final int ALIVE_TICK_MS = 1000;

	/** 模式 1-10 的名称，与 SelectModeActivity 相同 */
	private static final int[] MODE_NAMES = {R.string.mode_video, R.string.mode_time_lapse, R.string.mode_photo,
			R.string.mode_burst, R.string.mode_self_timer, R.string.mode_photo_burst, R.string.mode_edit,
			R.string.mode_freedom, R.string.slowmotion, R.string.setting_video_loop};

	/** UN 相机的 HTTP 地址（设置 goaction.un.host），相机文件的 URL 都以它开头 */
	public static String getUnUrl() {
		// The host comes from the system property, so the RTSP preview and every file URL follow a
		// change to it; the fallback already includes the port.
		return "http://" + System.getProperty("goaction.un.host", "192.168.100.1:80");
	}

	private SurfaceView surfaceView;
	private ImageView ivThumb;
	private TextView tvSdFree;
	private Button btnShutter, btnMode, btnSetting;

	private LibVLC libvlc;
	private MediaPlayer mMediaPlayer;

	/**
	 * Current mode 1-10. It starts at 1 so that MODE_NAMES[mode - 1] is valid before any config
	 * arrives, and showConfig replaces it only with an in-range work_mode.
	 */
	private int mode = 1;
	/**
	 * Mirrors configs.record_status == 1 as of the last showConfig; shutter uses it to send 0
	 * (stop) when true and 1 (start) when false.
	 */
	private boolean isRecording;
	/**
	 * Index into R.array.un_resolution_entries, also used as the checked item of the resolution
	 * dialog; an out-of-range value shows the plain title instead.
	 */
	private int resolution;
	/**
	 * Counts aliveTask runs since onResume; resetting it there makes the first tick send a
	 * capacity request at once.
	 */
	private int aliveTicks;

	/**
	 * One thread only, so the blocking polls never run in parallel and the shared flags are reset
	 * by one command at a time; shutdownNow in onDestroy drops queued work and interrupts the
	 * running task.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Created on the UI thread, so aliveTask runs there and may update views.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.un_camera_main);
		CameraApplication.getInstance().addActivity(this);
		surfaceView = (SurfaceView) findViewById(R.id.un_preview);
		ivThumb = (ImageView) findViewById(R.id.un_thumb);
		tvSdFree = (TextView) findViewById(R.id.un_sd_free);
		btnShutter = (Button) findViewById(R.id.un_shutter);
		btnMode = (Button) findViewById(R.id.un_mode);
		btnSetting = (Button) findViewById(R.id.un_setting);
		ivThumb.setOnClickListener(this);
		btnShutter.setOnClickListener(this);
		btnMode.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		// Draws the default mode 1, or a config already cached, before any reply has arrived.
		showConfig();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before refreshLastCapture is queued, so the thumbnail reply that comes later is
		// handled for this screen.
		isPreview = true;
		startPreview();
		aliveTicks = 0;
		handler.post(aliveTask);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				refreshLastCapture();
			}
		});
	}

	@Override
	protected void onPause() {
		isPreview = false;
		// Stops the tick loop; otherwise aliveTask keeps re-posting itself while the screen is
		// hidden.
		handler.removeCallbacks(aliveTask);
		stopPreview();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		worker.shutdownNow();
		if (mMediaPlayer != null) {
			// Views are detached before release so the player stops drawing into the surface.
			mMediaPlayer.getVLCVout().detachViews();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (libvlc != null) {
			libvlc.release();
			libvlc = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.un_thumb) {
			startActivity(new Intent(this, MovieListActivity.class));
		} else if (id == R.id.un_shutter) {
			// Stays disabled until shutter finishes on the worker, so repeated taps cannot queue a
			// second photo or record toggle.
			btnShutter.setEnabled(false);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					shutter();
				}
			});
		} else if (id == R.id.un_mode) {
			Intent intent = new Intent(this, SelectModeActivity.class);
			// Passes the current mode so the chooser can mark it.
			intent.putExtra("selectmode", mode);
			startActivityForResult(intent, AppConstant.SELECT_MODE_CODE);
		} else if (id == R.id.un_setting) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.un_setting_resolution)
					.setSingleChoiceItems(R.array.un_resolution_entries, resolution, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setValue(CMD_SET_RESOLUTION, which);
						}
					}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when resultCode equals SELECT_MODE_CODE and data is present; if MODE_KEY is
		// missing, the current mode is sent again.
		if (resultCode == AppConstant.SELECT_MODE_CODE && data != null) {
			setValue(CMD_SET_MODE, data.getIntExtra(AppConstant.MODE_KEY, mode));
		}
	}

	/** 拍照模式（拍照、连拍、自拍、定时连拍）拍一张照片，其余模式开始/停止录像；然后重新读取相机配置 */
	private void shutter() {
		// Modes 3-6 are the photo group in MODE_NAMES (photo, burst, self timer, photo burst), and
		// every other mode toggles recording. Example: mode 1 with isRecording false sends 1 to
		// start recording.
		if (mode >= 3 && mode <= 6) {
			sendWaitRefresh(CMD_TAKE_PHOTO, null, 0);
		} else {
			sendWaitRefresh(CMD_RECORD, UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(isRecording ? 0 : 1), 4);
		}
		// Re-reading the config updates record_status and mode, which decide both the button text
		// and whether a new thumbnail is fetched.
		sendWaitRefresh(CMD_GET_CONFIG, null, 0);
		// A new file exists once a photo is taken or recording stops, so the listing is refreshed
		// unless recording is still running; a missing config also triggers the refresh.
		if (CameraApplication.configs == null || CameraApplication.configs.record_status != 1) {
			refreshLastCapture();
		}
		// Switches back to the UI thread, because shutter runs on the worker.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnShutter.setEnabled(true);
				showConfig();
			}
		});
	}

	/** 设置一项（模式或分辨率），然后重新读取相机配置 */
	private void setValue(final int type, final int value) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Cleared before sending so that a flag left over from an earlier set cannot end
				// this wait at once.
				CameraApplication.isSetValue = false;
				send(type, UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(value), 4);
				// Waits up to WAIT_MS for the set reply; a timeout is not treated as failure, and
				// the config is read either way.
				for (int t = 0; t < WAIT_MS && !CameraApplication.isSetValue; t += 50) {
					sleep(50);
				}
				// The config read shows what the camera actually applied, whether or not the set
				// was confirmed.
				sendWaitRefresh(CMD_GET_CONFIG, null, 0);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showConfig();
					}
				});
			}
		});
	}

	/** 读取文件列表，再取最新文件（filesList 第一个）的缩略图 */
	private void refreshLastCapture() {
		// Returns without asking for a thumbnail when no device is connected, the listing reply
		// times out, or the camera lists no files.
		if (!sendWaitRefresh(CMD_GET_FILE_LIST, UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(1), 4)
				|| CameraApplication.filesList.isEmpty()) {
			return;
		}
		// filesList is filled by the reply handler, and index 0 is taken as the newest file.
		final FileEntity newest = CameraApplication.filesList.get(0);
		try {
			// The path goes as UTF-8 bytes inside a fixed-size file-handle record, so the length
			// sent is the record's total size, not the path's length.
			byte[] path = newest.getFilePath().getBytes("UTF-8");
			if (!sendWaitRefresh(CMD_GET_THUMB, UNIOCtrlDefs.AW_cdr_handle_file.combindContent(path),
					UNIOCtrlDefs.AW_cdr_handle_file.getTotalSize())) {
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips loading when the screen is finishing or no thumbnail URL was set; the
				// placeholder image is shown while loading and on error.
				if (!isFinishing() && newest.getFileThumbUrl() != null) {
					Glide.with(CameraMain.this).load(newest.getFileThumbUrl()).placeholder(R.drawable.empty_photo)
							.error(R.drawable.empty_photo).into(ivThumb);
				}
			}
		});
	}

	/** 发送命令并等待 CameraApplication.isRefresh（最多 WAIT_MS） */
	private boolean sendWaitRefresh(int type, byte[] data, int len) {
		// Reset before sending so that a true left by an earlier reply cannot end this wait at
		// once.
		CameraApplication.isRefresh = false;
		if (!send(type, data, len)) {
			return false;
		}
		// Polls every 50 ms. False means there was no device, or no reply within WAIT_MS (100
		// polls).
		for (int t = 0; t < WAIT_MS && !CameraApplication.isRefresh; t += 50) {
			sleep(50);
		}
		return CameraApplication.isRefresh;
	}

	private boolean send(int type, byte[] data, int len) {
		// Without a device there is no session id; callers treat false as a failed command.
		if (ConnectActivity.unDevice == null) {
			return false;
		}
		// len is the payload size: 0 with null data for commands without arguments, 4 for the
		// single-int set commands.
		IOCtrlMessage msg = new IOCtrlMessage(ConnectActivity.unDevice.getSid(), type, data, len);
		LogManager.d(TAG, "send " + msg);
		UNTool.getInstance().sendIOCtrlMsg(msg);
		return true;
	}

	/** 显示 CameraApplication.configs 中的模式、录像状态、分辨率 */
	private void showConfig() {
		UNIOCtrlDefs.AW_cdr_net_config config = CameraApplication.configs;
		if (config != null) {
			// An unknown work_mode keeps the previous mode, which keeps MODE_NAMES[mode - 1] in
			// range.
			if (config.work_mode >= 1 && config.work_mode <= MODE_NAMES.length) {
				mode = config.work_mode;
			}
			isRecording = config.record_status == 1;
			resolution = config.video_resolution;
		}
		btnMode.setText(MODE_NAMES[mode - 1]);
		btnShutter.setText(mode >= 3 && mode <= 6 ? R.string.un_take_photo
				: isRecording ? R.string.un_record_stop : R.string.un_record_start);
		String[] entries = getResources().getStringArray(R.array.un_resolution_entries);
		btnSetting.setText(resolution >= 0 && resolution < entries.length ? entries[resolution]
				: getString(R.string.un_setting_resolution));
	}

	/** 每秒显示收到的 SD 卡剩余空间，每 5 秒询问一次（也是心跳） */
	private final Runnable aliveTask = new Runnable() {
		@Override
		public void run() {
			// The capacity reply sets isAliveRefresh and sdFree. The flag is cleared here so the
			// label is redrawn only after a new reply.
			if (CameraApplication.isAliveRefresh) {
				CameraApplication.isAliveRefresh = false;
				tvSdFree.setText(getString(R.string.un_sd_free, CameraApplication.sdFree + AppConstant.MB));
			}
			// Post-increment means ticks 0, 5, 10 and so on send the request. At 1000 ms per tick,
			// the camera is asked every 5 seconds, while the label is checked every second.
			if (aliveTicks++ % 5 == 0) {
				send(CMD_GET_CAPACITY, null, 0);
			}
			// Re-posts itself until onPause removes it.
			handler.postDelayed(this, ALIVE_TICK_MS);
		}
	};

	/** 实时预览：rtsp://<goaction.un.host>/live */
	private void startPreview() {
		// The player is built once and kept across pause and resume; only the Media is rebuilt on
		// each start.
		if (libvlc == null) {
			ArrayList<String> options = new ArrayList<>();
			options.add("--no-audio");
			libvlc = new LibVLC(this, options);
			mMediaPlayer = new MediaPlayer(libvlc);
			mMediaPlayer.getVLCVout().setVideoView(surfaceView);
			mMediaPlayer.getVLCVout().attachViews();
		}
		// Replaces only the first "http" with "rtsp", keeping host and port, then appends /live.
		Media media = new Media(libvlc, Uri.parse(getUnUrl().replaceFirst("http", "rtsp") + "/live"));
		// Network cache of 300 ms for the live stream.
		media.addOption(":network-caching=" + 300);
		mMediaPlayer.setMedia(media);
		mMediaPlayer.play();
	}

	private void stopPreview() {
		if (mMediaPlayer != null) {
			// Stops playback but keeps the player for the next onResume.
			mMediaPlayer.stop();
		}
	}
}
