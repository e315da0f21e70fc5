/*
 * Shows a camera's live video through LibVLC and drives the camera with HTTP commands built on
 * Util.url(), switching it between photo, video and a file-fetch mode. onCreate builds the views,
 * registers two receivers, creates the player, asks for the live-view links (cmd 2019) and calls
 * onResumeTask. onResumeTask sends cmd 3001 with the current mode, starts the stream and calls
 * checkDeviceStatus, which polls the camera and refreshes the labels and the two mode fields. The
 * record button starts and stops recording (2001) or takes a photo (1001). In mode types 7 and 8
 * the new clip is fetched, downloaded, transcoded with FFmpeg and passed to an editing screen,
 * while worker threads and the UI thread share mode, modeType, isRecording and recordingTime.
 */
package com.tortetec.example;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitor.activity.UploadActivity;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.edit.activity.MediaPreviewActivity;
import com.zenvitor.edit.activity.VideoNewCutActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LanguageStringUtil;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ScreenUtils;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.zenvitor.util.WriteLogToDevice;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.ClientScanResult;
import com.tortetec.util.FileItem;
import com.tortetec.util.FinishScanListener;
import com.tortetec.util.ParseRecSizeResult;
import com.tortetec.util.ParseResult;
import com.tortetec.util.ProfileItem;
import com.tortetec.util.Util;
import com.tortetec.util.WifiAPUtil;
import com.welrira.CameraApplication;
import com.welrira.ConnectActivity;
import com.welrira.DialogActivity;
import com.welrira.entity.FileEntity;
import com.welrira.entity.PhotoResultEntuty;
import com.welrira.entity.SendCmdParseEntity;
import com.welrira.entity.UploadOperationCollect;
import com.suncoamba.goaction.R;
import com.yixia.videoeditor.adapter.UtilityAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Every button click goes through onClick. The IVLCVout.Callback methods are implemented with
 * empty bodies; the interface is needed so that vlcSetSurface and releasePlayer can add and remove
 * this activity as a video-output callback.
 */
public class VideoActivity extends BaseActivity implements IVLCVout.Callback, View.OnClickListener {

	/**
	 * Message codes handled by eventHandler. 88 is sent by the processing dialog's cancel button
	 * and by a failed download, and it makes the activity go back to the movie preview.
	 */
	public static final int CANCEL_VIDEO_DOWNLOAD_SUCCESS = 88;
	/**
	 * Progress message for the horizontal dialog, with a percent from 0 to 100 in arg1.
	 */
	public static final int DOWNLOAD_VIDEO_PROGRESS_NOTIFY = 99;
	/**
	 * Posted once a second by the ticker thread that startRecording starts, while isRecording is
	 * true.
	 */
	private static final int SHOW_RECORD_TIME = 104;
	public static final String TAG = "VideoActivity";
	/**
	 * Posted by the videoCompress watcher once FFmpeg stops running, unless the user has
	 * cancelled.
	 */
	private static final int VIDEO_DEAL_COMPLETED = 100;
	//页面宽度展示比例
	private static float scaleX = 1.037037f;
	/**
	 * Stretch factors that setLayout applies to the computed preview size. On a 1080-pixel-wide
	 * screen the width becomes about 1120 pixels.
	 */
	private static float scaleY = 1.075f;

	/**
	 * Only logs msg.obj. Nothing in this class sends to it.
	 */
	private static Handler videoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogManager.e("", "===handleMessage videoHandler===" + msg.obj.toString());
		}
	};

	/**
	 * Battery level string from cmd 3019. It is read later inside a UI runnable, and codes "0" to
	 * "5" are mapped to icons. When a later query throws, the field keeps the previous value.
	 */
	String ack_battery;
	private ImageView button_album;
	private ImageView button_changeMode;
	private ImageView button_menu;
	private ImageView button_record;
	String cmd;
	private TextView current_modle;//设置模式后显示当前模式
	/**
	 * Clip duration in milliseconds, read from FFmpegVideoGetInfo. It is the denominator of the
	 * transcoding percentage.
	 */
	int dealLenMax;
	private ImageView delay_btn;
	private RelativeLayout delay_status;
	private TextView delay_text;
	public long downloadProcess;
	/**
	 * Absolute path under DCIM/GoAction where the clip is saved. The same path becomes the FFmpeg
	 * input once the download succeeds.
	 */
	public String downloadingFilename;
	private LinearLayout ev_ll;
	private String free_capture_num;
	private ImageView imageView_battery;
	private ProgressDialog ingFrag;
	/**
	 * Set to true by the cancel button. It ends the progress loop in videoCompress and suppresses
	 * the completion message.
	 */
	boolean isCancleDeal;
	//false表示可点击，true表示不可点击
	private boolean isClick;
	/**
	 * True while FFmpeg task "0" still reports running, as polled every 200 ms.
	 */
	boolean isDeal;
	private LibVLC libvlc;
	private VideoActivity mContext;
	private int mSarDen;
	private int mSarNum;
	private SurfaceView mSurfaceView;
	private int mVideoHeight;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;
	private int mVideoWidth;
	private WifiAPUtil mWifiAPUtil;
	/**
	 * Remaining recording time in seconds as a string, from cmd 2009. It is parsed with
	 * Integer.valueOf for the hh:mm:ss label, and the value "0" blocks recording.
	 */
	private String max_rec_time;
	FileEntity newsData;
	private ProgressDialog psDialog;
	private NetState receiver;
	private TextView recordTimeTextView;
	private TextView record_time;
	/**
	 * Incremented by the ticker thread after each SHOW_RECORD_TIME message. It is multiplied by
	 * 1000 to give the file_duration extra.
	 */
	private long recordingTime;//统计视频录制时长
	private TextView resTextView;
	private SeekBar seekBar_MovieEV;
	/**
	 * Chooses what onActivityResult does with a SELECT_OPTION_CODE result.
	 */
	private int setType;//点击设置按钮1 表示设置分辨率，2表示设置延时拍摄
	private ImageView title_back;
	private ImageView video_resolution_btn;
	private RelativeLayout video_root;
	private WifiSSReceiver wifiSSReceiver;
	private ImageView wifi_level;
	/**
	 * Camera parameter code mapped to its status string, filled from cmd 3014. Entries are only
	 * added or overwritten, so keys from earlier polls remain.
	 */
	private Map deviceStatusMap = new HashMap<>();
	/**
	 * Parallel lists: position i holds the camera value sent with cmd 2002 in movie_res_indexList
	 * and its display label in movie_res_infoList. Both are rebuilt together in checkDeviceStatus,
	 * so a position chosen in the dialog maps to a camera value.
	 */
	private ArrayList<String> movie_res_indexList = new ArrayList<>();
	private ArrayList<String> movie_res_infoList = new ArrayList<>();
	/**
	 * Becomes true on the first answered cmd 3016 and is never reset. Every later poll therefore
	 * goes on to the battery and status queries.
	 */
	private boolean isHeartbeat = false;
	/**
	 * Camera mode sent with cmd 3001: 0 is photo and 1 is video, and 2 is set just before the file
	 * list is fetched after an edit recording.
	 */
	private int mode = 1;
	private boolean isRecording = false;
	private boolean hideEV = true;  //EV显示
	private MediaPlayer mMediaPlayer = null;
	private boolean isProcessing = false;
	/**
	 * Capture mode chosen in SelectModeActivity. The code uses 1, 2, 3, 6, 7 and 8: 3 and 6 need
	 * camera mode 0, the rest need mode 1, and 7 and 8 lead to the edit flow after recording.
	 */
	private int modeType = 1;
	/**
	 * Label taken from ProfileItem.list_cyclic_rec. "OFF" or "off" means loop recording is
	 * disabled, and any other value drives modeType 2.
	 */
	private String loopDuration = "OFF";
	/**
	 * Label taken from ProfileItem.list_continue_shot. Any value other than "OFF" or "off" selects
	 * burst mode 6 in photo mode.
	 */
	private String burstNumber = "";

	/**
	 * Created during construction on the main thread, so every branch may touch views. It is also
	 * handed to NVTKitModel as the camera event listener, and unmatched codes fall to the default
	 * branch.
	 */
	private Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				//接受相机发送的消息回来处理
				String msgStr = (String) msg.obj;// 得到广播数据
				// Both live-view links are copied into Util statics only when the reply contains
				// the exact word MovieLiveViewLink. Every later startPlay call reads those
				// statics.
				if (msgStr != null && Util.isContainExactWord(msgStr, "MovieLiveViewLink")) {
					Map liveViewFMT = SendCmdParseEntity.getLiveViewFMT(msgStr);
					if (liveViewFMT != null && liveViewFMT.get("MovieLiveViewLink") != null) {
						Util.movie_url = liveViewFMT.get("MovieLiveViewLink").toString();
						Util.photo_url = liveViewFMT.get("PhotoLiveViewLink").toString();
					}
				}
				break;
			}
			// modeType 7 opens MediaPreviewActivity and 8 opens VideoNewCutActivity, both with the
			// transcoded file at outPath. For any other modeType the intent is started without a
			// target class.
			case VIDEO_DEAL_COMPLETED:
				ingFrag.dismiss();
				Intent intent = new Intent();
				if (modeType == 7) {
					intent.setClass(mContext, MediaPreviewActivity.class);
					intent.putExtra("file_name", fileName);
					intent.putExtra("path", outPath);
				} else if (modeType == 8) {
					intent.setClass(mContext, VideoNewCutActivity.class);
					intent.putExtra("file_path", fileName);
					intent.putExtra("path", outPath);
					// Converts whole seconds to milliseconds: a 45-second recording gives 45000.
					intent.putExtra("file_duration", Long.parseLong("" + recordingTime * 1000));
				}
				startActivity(intent);
				break;
			// After a cancelled transcode or a failed download, mode is set back to 1 and
			// onResumeTask reconnects, so the camera returns to movie mode and the preview
			// restarts.
			case CANCEL_VIDEO_DOWNLOAD_SUCCESS:
				ingFrag.dismiss();
				mode = 1;
				try {
					onResumeTask();//恢复到预览界面，重新连接到相机
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.e("", "======1" + e.getMessage());
				}
				break;
			case SHOW_RECORD_TIME:
				// modeType 7 stops itself once the counter passes 9 (at 10 s) and modeType 8 once
				// it passes 119 (at 120 s). Clearing isRecording ends the ticker loop, and
				// setRecordUI then starts fetching the clip.
				if ((modeType == 7 && recordingTime > 9)
						|| (modeType == 8 && recordingTime > 119)) {

					isRecording = false;
					record_time.setVisibility(View.GONE);
					int max_rec1Time = Integer
							.valueOf(max_rec_time);
					// Seconds to hh:mm:ss, for example 3725 gives "01:02:05".
					recordTimeTextView.setText(String.format("%02d", (max_rec1Time / 3600)) + ":"
							+ String.format("%02d", (max_rec1Time / 60) % 60) + ":"
							+ String.format("%02d", max_rec1Time % 60));

					ToastManager.showText(mContext, MyResources.getString(mContext, R.string.please_wait));
					setRecordUI();

				} else {
					showRecordTime();
				}
				break;
			case DOWNLOAD_VIDEO_PROGRESS_NOTIFY:
				WriteLogToDevice.writeLog("[Normal] -- PbVideoActivity",
						"receive DOWNLOAD_VIDEO_PROGRESS_NOTIFY progress = " + msg.arg1);
				ingFrag.setProgress(msg.arg1);
				break;

			default:
				// Camera events arrive as strings: "6" shows a blocking disconnect dialog whose
				// close button finishes the activity, and "1", "-9" and "7" only show toasts.
				String str = msg.obj.toString();
				LogManager.e("", "===handleMessage eventHandler===" + str);
				if (str.equals(String.valueOf(6))) {
					ToastManager.showText(VideoActivity.this, Util.getString(mContext, R.string.disconnect_msg1));
					psDialog = new ProgressDialog(VideoActivity.this);
					psDialog.setMessage(Util.getString(mContext, R.string.disconnect_msg));
					psDialog.setCancelable(false);
					psDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Util.getString(mContext, R.string.close),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					psDialog.show();
				} else if (str.equals(String.valueOf(1))) {
					ToastManager.showText(VideoActivity.this, "Motion Detect!!!!!");
				} else if (str.equals(String.valueOf(-9))) {
					ToastManager.showText(VideoActivity.this, "Slow Card!!!!!");
				} else if (str.equals(String.valueOf(7))) {
					ToastManager.showText(VideoActivity.this, "Remove by other!!!!!");
				}
				break;
			}
		}
	};
	/**
	 * Set on each MediaPlayer that createPlayer builds.
	 */
	private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(mContext);
	/**
	 * Formats the usage timestamps recorded by collectOprationCollect. The pattern uses the
	 * 12-hour hh field.
	 */
	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	String fileName = null;
	/**
	 * Fixed once when the instance is created, so every transcode in this activity instance writes
	 * the same file name.
	 */
	private String outPath = CameraApplication.Cpath + "/compress" + System.currentTimeMillis()
			+ CameraApplication.fileAddMP4;

	/**
	 * 屏幕方向改变时，先释放之前创建的播放器和控件，再重新加载界面并恢复播放
	 */
	@Override
	public void onConfigurationChanged(Configuration input) {
		// Stops the stream before the player and views are torn down and rebuilt for the new
		// orientation.
		super.onConfigurationChanged(input);
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		// initSetup below registers a new WifiSSReceiver, so the old one is unregistered first.
		// This leaves exactly one registered, which onDestroy later unregisters.
		unregisterReceiver(wifiSSReceiver);

		releasePlayer();  //需要执行顺序(先破坏在重建)

		// Reinflating replaces every view, so initUI and setupView must run again before anything
		// touches the view fields.
		setContentView(R.layout.activity_video);
		initBg();
		initUI();  //重新加载UI
		initEvent();
		initSetup();

		setupView();
		vlcSetSurface(mSurfaceView);

		// Same choice as elsewhere: mode 1 plays the movie link at 16:9, and any other mode plays
		// the photo link at 4:3.
		if (mode == 1) {
			setLayout(16, 9);
			if (!mMediaPlayer.isPlaying()) {
				startPlay(Util.movie_url);
			}

		} else {
			setLayout(4, 3);
			if (mMediaPlayer != null) {
				startPlay(Util.photo_url);
			}
		}

		// The new views start in their idle state, so the stop icon and the elapsed-time label are
		// restored while recording.
		if (isRecording) {
			button_record.setImageResource(R.drawable.iv_video_stop);
		}

		if (mode == 1 && isRecording) {
			record_time.setVisibility(View.VISIBLE);
			showRecordTime();
		}

		// Relabels the new views from the camera's current settings.
		checkDeviceStatus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		LogManager.e(TAG, "进入主界面");

		// Must be set before initUI, which reads mContext for the mode label, and before the
		// ProgressDialog is built.
		mContext = this;
		CameraApplication.getInstance().addActivity(this);
		psDialog = new ProgressDialog(mContext);

		initBg();
		initUI();
		initEvent();

		//注册广播接收网络连接状态的变化
		receiver = new NetState();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(receiver, filter);

		//获得当前WiFi信号强度
		initSetup();

		//主要实现播放
		setupView();

		new ProfileItem();
		// Camera events now reach eventHandler's default branch.
		NVTKitModel.setWifiEventListener(eventHandler);

		//查询实时预览地址
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				String ack = SendCmdParseEntity.sendCommand(Util.url()+"?custom=1&cmd=2019", 2019);
				Message message = new Message();
				message.what = 1;
				message.obj = ack;
				eventHandler.sendMessage(message);
			}
		});

		// onResumeTask declares Exception, and any failure here is only logged.
		try {
			onResumeTask();
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.e("", "======1" + e.getMessage());
		}
	}

	/**
	 * Six controls share onClick. The EV bar acts only when the finger is lifted, so dragging
	 * sends nothing.
	 */
	private void initEvent() {
		title_back.setOnClickListener(this);

		button_changeMode.setOnClickListener(this);
		button_menu.setOnClickListener(this);
		button_album.setOnClickListener(this);
		button_record.setOnClickListener(this);
		delay_btn.setOnClickListener(this);
		video_resolution_btn.setOnClickListener(this);

		seekBar_MovieEV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// EV is refused while recording. The bar's progress is sent as a string on a
				// worker thread, and a null reply shows "MovieEV fail".
				if (isRecording == false) {

					ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {

						@Override
						public void run() {
							String ack = NVTKitModel.setMovieEV(String.valueOf(seekBar_MovieEV.getProgress()));
							LogManager.e(TAG, "ack = " + ack + ",seekBar_MovieEV = " + seekBar_MovieEV.getProgress());
							LogManager.e(TAG, "ack = " + ack);

							if (ack == null) {
								ToastManager.showText(VideoActivity.this, "MovieEV fail");
							}
						}
					});

				} else {
					ToastManager.showText(VideoActivity.this, Util.getString(mContext, R.string.recording_msg1));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			}
		});
	}

	private void initMovieDate() {
		Calendar instance = Calendar.getInstance();
		final String year = "" + instance.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so March gives 2 and is sent as "3". Values are not
		// zero-padded, and hour, minute and second are only logged.
		final String month = "" + (instance.get(Calendar.MONTH) + 1);
		final String day = "" + instance.get(Calendar.DAY_OF_MONTH);
		String hour = "" + instance.get(Calendar.HOUR_OF_DAY);
		String minute = "" + instance.get(Calendar.MINUTE);
		String second = "" + instance.get(Calendar.SECOND);
		LogManager.e("", "Calendar = " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second);

		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {

			@Override
			public void run() {
				String date = NVTKitModel.setMovieDate(year, month, day);
				LogManager.e("", "setMovieDate " + date);
				if (date == null) {
					LogManager.e("", "setMovieDate fail");
				}
			}
		});
	}

	/**
	 * 检查WIFI状态的时候首先判断wifi热点是开启还是关闭状态
	 */
	private void onResumeTask() throws Exception {
		// A new WifiAPUtil is made on every call, and checkDeviceStatus later reads this field. If
		// the hotspot state is neither DISABLED nor ENABLED, nothing else runs and the loading
		// overlay stays up.
		mWifiAPUtil = new WifiAPUtil(this);
		LogManager.e(TAG, "onResumeTask mode = " + mode);
		setLoading(true);
		// Hotspot off means the phone has joined the camera's network, so cmd 3001 with the
		// current mode goes straight to Util.url().
		if (mWifiAPUtil.getWifiApState().equals(WifiAPUtil.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
			ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {

				@Override
				public void run() {
					sleep(100);

					String ack = null;
					try {
						String sendCmd = Util.url()+"?custom=1&cmd=3001&par=" + mode;
						// If parsing throws, for example because qryResult returned null, the
						// command is sent once more after 500 ms. A second null result leaves ack
						// null.
						ack = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(sendCmd, 3001)).getStatus();
					} catch (Exception e) {

						e.printStackTrace();
						sleep(500);
						String sendCmd = Util.url()+"?custom=1&cmd=3001&par=" + mode;

						ParseResult parse = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(sendCmd, 3001));
						if (parse != null) {
							ack = parse.getStatus();
						}
					}
					// Both null and "fail" count as failure. Only success starts playback and
					// hides the loading overlay, and a failure shows a toast.
					if (ack != null && !ack.equals("fail")) {
						sleep(200);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									LogManager.e("", "===videoPlayForLiveView===");
									if (mode == 1) {
										setLayout(16, 9);
										if (!mMediaPlayer.isPlaying()) {
											String uri = Util.movie_url;
											startPlay(uri);
										}
									} else {
										setLayout(4, 3);
										if (mMediaPlayer != null) {
											String uri = Util.photo_url;
											startPlay(uri);
										}
									}
									setLoading(false);
								} catch (Exception e) {
									e.printStackTrace();
									LogManager.e("", "===exception2===" + e.getMessage());
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastManager.showText(VideoActivity.this, "mode_change fail");
							}
						});
						LogManager.e(TAG, "mode_change fail");
					}
					// Runs after either outcome, on this worker thread.
					checkDeviceStatus();
				}

			});

		} else if (mWifiAPUtil.getWifiApState().equals(WifiAPUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {// 手机开启热点，相机连接到手机
			// Hotspot on means the camera is a client of the phone. Its MAC address is stored by
			// checkDeviceStatus after a successful heartbeat made while the hotspot was off;
			// without it, a dialog closes the activity.
			SharedPreferences srfs = getSharedPreferences("device_info", Context.MODE_PRIVATE);
			String device_mac = srfs.getString("device_mac", null);
			if (device_mac == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						psDialog = new ProgressDialog(VideoActivity.this);
						psDialog.setMessage(Util.getString(mContext, R.string.disconnect_msg));
						psDialog.setCancelable(false);
						psDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Util.getString(mContext, R.string.close),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								});
						psDialog.show();
					}
				});
			} else {
				// The scan reports the IP address for the saved MAC. A null IP means the camera
				// was not found and shows the camera_poweroff dialog, and otherwise Util.url() now
				// targets that IP.
				mWifiAPUtil.checkDeviceConnect(device_mac, true, new FinishScanListener() {

					@Override
					public void onDeviceConnect(String ip) {
						Util.setDeciceIP(ip);
						if (ip == null) {
							LogManager.e(TAG, "device_ip == null");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									psDialog = new ProgressDialog(VideoActivity.this);
									psDialog.setMessage(Util.getString(mContext, R.string.camera_poweroff));
									psDialog.setCancelable(false);
									psDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Util.getString(mContext, R.string.close),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													finish();
												}
											});
									psDialog.show();
								}
							});
						} else {
							Util.setDeciceIP(ip);
							ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
								@Override
								public void run() {
									sleep(100);
									String sendCmd = Util.url()+"?custom=1&cmd=3001&par=" + mode;

									ParseResult result = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(sendCmd, 3001));

									// On this path only a null status is a failure; a "fail"
									// status still starts playback.
									String ack = result == null ? null : result.getStatus();

									if (ack == null) {
										LogManager.e(TAG, "mode_change fail");
									} else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													LogManager.e("", "===videoPlayForLiveView 3===");
													if (mode == 1) {
														setLayout(16, 9);
														if (!mMediaPlayer.isPlaying()) {
															String uri = Util.movie_url;
															startPlay(uri);
														}
													} else {
														setLayout(4, 3);
														if (mMediaPlayer != null) {
															String uri = Util.photo_url;
															startPlay(uri);
														}
													}
													setLoading(false);
												} catch (Exception e) {
													e.printStackTrace();
													LogManager.e("", "===exception3===" + e.getMessage());
												}
											}
										});
									}
									checkDeviceStatus();
								}
							});
						}
					}

					@Override
					public void onFinishScan(ArrayList<ClientScanResult> clients) {
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogManager.e(TAG, "进入方法时，此时的手机类型是:" + modeType);
		LogManager.e(TAG, "进入方法时，此时的相机类型是:" + mode);
		// Keeps the screen awake during the preview and reattaches the video output to the
		// surface.
		mSurfaceView.setKeepScreenOn(true);//保持屏幕常亮
		vlcSetSurface(mSurfaceView);

		isClick = false;
		// On the first resume after ConnectActivity, onCreate has already started onResumeTask, so
		// the flag is only cleared.
		if (ConnectActivity.isFirst) {
			ConnectActivity.isFirst = false;
		} else {
			// Coming back from the file list, or still in fetch mode 2, needs a full reconnect.
			// Mode becomes 0 for photo types 3 and 6 and 1 otherwise, and the method returns
			// before the plain restart below.
			if (FileListActivity.isFileList || mode == 2) { //从文件列表返回
				if (modeType != 3 && modeType != 6) {
					mode = 1;
				} else {
					mode = 0;
				}
				FileListActivity.isFileList = false;
				try {
					onResumeTask();//恢复到预览界面，重新连接到相机
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.e("", "======1" + e.getMessage());
				}
				return;
			}

			if (mode == 1) {
				setLayout(16, 9);
				if (!mMediaPlayer.isPlaying()) {
					startPlay(Util.movie_url);
				}

			} else {
				setLayout(4, 3);
				if (mMediaPlayer != null) {
					startPlay(Util.photo_url);
				}
			}

			// Refreshes the labels only after MenuActivity reports a change.
			if (MenuActivity.isSet) {
				MenuActivity.isSet = false;
				checkDeviceStatus();
			}
		}

		LogManager.e(TAG, "退出方法时，此时的手机类型是:" + modeType);
		LogManager.e(TAG, "退出方法时，此时的相机类型是:" + mode);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The stream is stopped but the player is kept; onResume restarts it.
		mSurfaceView.setKeepScreenOn(false);//停止保持屏幕常亮
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	/**
	 * Heartbeat first (cmd 3016). Once a heartbeat has ever succeeded it goes on to battery
	 * (3019), the resolution list (3030), the status list (3014), remaining time (2009) and free
	 * photos (1003), and then relabels the UI. Any exception in that chain skips the remaining
	 * steps.
	 */
	private void checkDeviceStatus() {
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				String sendCmd = Util.url()+"?custom=1&cmd=3016";

				ParseResult ack = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(sendCmd, 3016));
				String str = null;
				try {
					// qryResult may return null, and the resulting exception is caught, so str
					// stays null and the Connection Fail dialog is shown.
					str = ack.getStatus();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (str == null) {
					LogManager.e(TAG, "heartbeat no response");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProcessing(true);
						}
					});
				} else {
					isHeartbeat = true;
					// Relies on onResumeTask having set mWifiAPUtil. The MAC is saved only in
					// camera-network mode, for later hotspot sessions.
					if (mWifiAPUtil.getWifiApState().equals(WifiAPUtil.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
						SharedPreferences preferences = getSharedPreferences("device_info",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("device_mac", mWifiAPUtil.getDeviceMac());
						editor.commit();
					}
				}
				if (isHeartbeat) {
					sendCmd = Util.url()+"?custom=1&cmd=3019";
					try {
						ack = SendCmdParseEntity.qryResultValue(SendCmdParseEntity.sendCommand(sendCmd, 3019));
						ack_battery = ack.getValue();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if (ack_battery == null) {
						LogManager.e(TAG, "battery no response");
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// "0" shows battery_3, "1" and "2" show battery_2, "3" shows
								// battery_0 with a low-power toast, "4" shows battery_1 and "5"
								// shows charging. Other codes leave the icon unchanged.
								switch (ack_battery) {
								case "0":
									imageView_battery.setImageResource(R.drawable.battery_3_nor);
									break;
								case "1":
								case "2":
									imageView_battery.setImageResource(R.drawable.battery_2_nor);
									break;
								case "3":
									imageView_battery.setImageResource(R.drawable.battery_0_nor);
									ToastManager.showText(mContext, MyResources.getString(mContext, R.string.low_power));
									break;
								case "4":
									imageView_battery.setImageResource(R.drawable.battery_1_nor);
									break;
								case "5":
									imageView_battery.setImageResource(R.drawable.battery_charging);
									break;
								default:
									break;
								}
							}
						});
					}

					try {
						sendCmd = Util.url()+"?custom=1&cmd=3030";

						List<ParseRecSizeResult> movie_sizelist = SendCmdParseEntity.qryRecSizeListResult(SendCmdParseEntity
								.sendCommand(sendCmd, 3030));
						movie_res_indexList.clear();
						movie_res_infoList.clear();
						String resInfo = "";
						for (int i = 0; i < movie_sizelist.size(); i++) {
							ParseRecSizeResult data = movie_sizelist.get(i);
							movie_res_indexList.add(data.getIndex());
							resInfo = data.getName();
							// Names containing "@" are kept as they are, except the three listed
							// ones, whose just-added index is removed so the lists stay parallel.
							// An empty name falls back to getSize().
							if (resInfo.contains("@")) {
								if (resInfo.equals("4K@24FPS") || resInfo.equals("720P@120FPS") || resInfo.equals("VGA@240FPS")) {
									movie_res_indexList.remove(movie_res_indexList.size() - 1);
								} else {
									movie_res_infoList.add(resInfo);
								}
							} else if (!resInfo.equals("")) {
								if (resInfo.equals("2880x2160P24")) {
									resInfo = "4K 24fps";
								} else if (resInfo.equals("2560x1440P30")) {
									resInfo = "2K 30fps";
								} else if (resInfo.equals("848x480P30")) {
									resInfo = "WVGA P30";
								} else if (resInfo.equals("640x480P240")) {
									resInfo = "VGA P240";
								} else if (resInfo.equals("640x480P30")) {
									resInfo = "VGA P30";
								} else if (resInfo.equals("320x240P30")) {
									resInfo = "QVGA P30";
								} else {
									// Generic form: "1920x1080P60" keeps "1080P60", every "P"
									// becomes "P ", and "fps" is appended, giving "1080P 60fps".
									resInfo = resInfo.substring(resInfo.indexOf("x") + 1).replace("P", "P ") + "fps";
								}
								movie_res_infoList.add(resInfo);
							} else {
								movie_res_infoList.add(data.getSize());
							}
						}

						// An empty list is only logged, and the poll continues.
						if (movie_res_indexList == null || movie_res_indexList.isEmpty()) {
							LogManager.e(TAG, "query_movie_size fail");
						}

						sendCmd = Util.url()+"?custom=1&cmd=3014";
						List<ParseResult> params_list = SendCmdParseEntity.qryDeviceStatusListResult(SendCmdParseEntity.sendCommand(sendCmd, 3014));
						String params = "";
						for (int i = 0; i < params_list.size(); i++) {
							ParseResult param = params_list.get(i);
							params = param.getCmd();
							deviceStatusMap.put(params, param.getStatus()); // 将相机状态查询出来的参数存到一个集合
						}
						sleep(200);
						// Each status code updates its own part of the UI: 2002 current movie
						// size, 2003 loop recording, 9988 burst count, 2005 EV and 1002 photo
						// size. View changes are posted to the UI thread.
						for (Map.Entry entry : (Set<Map.Entry>) deviceStatusMap.entrySet()) {
							String key = (String) entry.getKey();
							final String val = (String) entry.getValue();

							if (key.equals("2002")
									&& mode == 1) {
								// In video mode, when the labels use the "@" form, there are more
								// than two, and the camera value is "0", "5" or "6", the size is
								// forced to list position 2. The cmd 2002 is wrapped in cmd 2015
								// par=0 and par=1, and onResumeTask then reconnects.
								if (movie_res_infoList.size() > 2 && movie_res_infoList.get(0).contains("@")
										&& (val.equals("0") || val.equals("5") || val.equals("6"))) {
									String url = Util.url()+"test.htm?custom=1&cmd=2015&par=0";

									SendCmdParseEntity.sendCommand(url, 2015);

									sleep(20);

									url = Util.url()+"?custom=1&cmd=2002&par=" + movie_res_indexList.get(2);

									String sizeAck = SendCmdParseEntity.sendCommand(url, 2002);
									sleep(20);

									url = Util.url()+"test.htm?custom=1&cmd=2015&par=1";

									SendCmdParseEntity.sendCommand(url, 2015);
									Log.e(TAG, "MovieRecordSize fail");

									// The label changes only when the size command returned a
									// non-empty reply.
									if (!sizeAck.equals("")) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												resTextView.setText(movie_res_infoList.get(2));
											}
										});
									}

									try {
										onResumeTask();
									} catch (Exception e) {
										e.printStackTrace();
									}

								} else {

									// Otherwise the position whose camera value equals val
									// supplies the label. With no match the label is left
									// unchanged.
									if (movie_res_indexList != null) {
										for (int i = 0; i < movie_res_indexList.size(); i++) {
											if (val.equals(movie_res_indexList.get(i))) {
												final int index = i;
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														resTextView.setText(movie_res_infoList.get(index));
													}
												});
												break;
											}
										}
									}
								}
							}

							if (key.equals("2003")) {// loop record
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// val is a position in list_cyclic_rec. 0 keeps modeType
										// if it is 1, 7, 8, 3 or 6 and otherwise sets 1; a
										// positive value sets 2 unless modeType is 7, 8, 3 or 6.
										// For example, modeType 2 with v 0 becomes 1.
										int v = Integer.valueOf(val);

										if (v < ProfileItem.list_cyclic_rec.size()) {
											loopDuration = ProfileItem.list_cyclic_rec.get(v);
										}

										if (v < 1) {
											if (!(modeType == 1 || modeType == 7 || modeType == 8
													|| modeType == 3 || modeType == 6)) {
												modeType = 1;
											}

										} else {
											if (!(modeType == 7 || modeType == 8
													|| modeType == 3 || modeType == 6)) {
												modeType = 2;
											}

										}

										LogManager.e(TAG, "当检查设置状态的模式时：" + modeType);

										// An empty result from getRString means there is no
										// localized text, so the raw option label is shown.
										String strText = LanguageStringUtil.getRString(mContext, loopDuration);
										if (strText.equals("")) {
											delay_text.setText(loopDuration);
										} else {
											delay_text.setText(strText);
										}
									}
								});
							}

							if (key.equals("9988")) {// 连拍张数
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int v = Integer.valueOf(val);

										if (v < ProfileItem.list_continue_shot.size()) {
											burstNumber = ProfileItem.list_continue_shot.get(v);
										}

										Log.e("", "VideoActivity modeType8:" + modeType);
										// Burst affects modeType only in photo mode: position 0
										// gives single photo 3, and any higher position gives
										// burst 6.
										if (mode == 0) {
											if (v < 1) {
												modeType = 3;
											} else {
												modeType = 6;
											}
											LogManager.e(TAG, "当检查设置状态的模式时：" + modeType);

											String strText = LanguageStringUtil.getRString(mContext, burstNumber);
											if (strText.equals("")) {
												delay_text.setText(burstNumber);
											} else {
												delay_text.setText(strText);
											}
										}
									}
								});
							}

							if (key.equals("2005")) {// movie EV
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The camera's EV value becomes the bar position directly.
										seekBar_MovieEV.setProgress(Integer.valueOf(val));
									}
								});
							}

							if (key.equals("1002")) {// capture size
								if (mode == 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											LogManager.e("", "aaa val = " + val);

											// The photo-size value is a position in
											// ProfileItem.list_capturesize.
											resTextView.setText(ProfileItem.list_capturesize.get(Integer.valueOf(val)));
										}
									});
								}
							}
						}

						ParseResult recordMaxTimeRes = SendCmdParseEntity
								.qryResultValue(SendCmdParseEntity.sendCommand(Util.url()+"?custom=1&cmd=2009",
										2009));
						max_rec_time = recordMaxTimeRes.getValue(); // 剩余可录影时长

						ParseResult instantPhotoRes = SendCmdParseEntity
								.qryResultValue(SendCmdParseEntity.sendCommand(Util.url()+"?custom=1&cmd=1003", 1003));

						free_capture_num = instantPhotoRes.getValue(); // 剩余的拍摄张数
						LogManager.e("", "max_rec_time = " + max_rec_time + ",free_capture_num = " + free_capture_num);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Builds the label set for the current mode. Photo shows the free
								// count and picks 3 or 6 from burstNumber. Video types 7 and 8
								// keep their own label and return early, and other video types
								// become 1 or 2 depending on loopDuration.
								if (!isRecording) {
									record_time.setVisibility(View.GONE);
									button_record.setImageResource(R.drawable.iv_video_start);
								} else {
									record_time.setVisibility(View.VISIBLE);
									record_time.setText("00:00:00");
									button_record.setImageResource(R.drawable.iv_video_stop);
									recordTimeTextView.setText(Util.getString(mContext, R.string.Recording));
								}

								if (mode == 0) {
									recordTimeTextView.setText(free_capture_num);
									if (ProfileItem.list_continue_shot.size() > 0 && (!burstNumber.equals("OFF")) && (!burstNumber.equals("off"))) {

										delay_status.setVisibility(View.VISIBLE);
										String strText = LanguageStringUtil.getRString(mContext,
												burstNumber);
										if (strText.equals("")) {
											delay_text.setText(burstNumber);
										} else {
											delay_text.setText(strText);
										}
										modeType = 6;
										current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[5]));

									} else {
										modeType = 3;
										delay_status.setVisibility(View.GONE);
										current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[2]));
									}

								} else if (mode == 1) {
									Log.e("", "VideoActivity modeType1:" + modeType);
									if (modeType == 7 || modeType == 8) {

										delay_status.setVisibility(View.GONE);
										// modeArr is indexed by modeType minus one, so 7 reads
										// modeArr[6] and 8 reads modeArr[7].
										current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[modeType - 1]));
										int max_rec_time = Integer
												.valueOf(VideoActivity.this.max_rec_time);
										recordTimeTextView.setText(String.format("%02d",
												(max_rec_time / 3600))
												+ ":"
												+ String.format("%02d",
														(max_rec_time / 60) % 60)
												+ ":"
												+ String.format("%02d",
														max_rec_time % 60));
										return;
									}

									if (loopDuration.equals("OFF") || loopDuration.equals("off")) {
										Log.e("", "VideoActivity modeType2:" + modeType);
										if (modeType != 7 && modeType != 8) {
											modeType = 1;
										}
										delay_status.setVisibility(View.GONE);
										current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[0]));
									} else {
										delay_status.setVisibility(View.VISIBLE);
										String strText = LanguageStringUtil.getRString(mContext,
												loopDuration);
										if (strText.equals("")) {
											delay_text.setText(loopDuration);
										} else {
											delay_text.setText(strText);
										}
										modeType = 2;
										current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[9]));
									}
									int max_rec_time = Integer
											.valueOf(VideoActivity.this.max_rec_time);
									recordTimeTextView.setText(String.format("%02d",
											(max_rec_time / 3600))
											+ ":"
											+ String.format("%02d",
													(max_rec_time / 60) % 60)
											+ ":"
											+ String.format("%02d",
													max_rec_time % 60));
								}
								Log.e("", "VideoActivity modeType3:" + modeType);
								LogManager.e(TAG, "检查设置状态后的模式时：" + modeType);
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void initUI() {
		title_back = (ImageView) findViewById(R.id.title_back);
		wifi_level = (ImageView) findViewById(R.id.wifi_level);

		button_changeMode = (ImageView) findViewById(R.id.button_mode_switch); // 模式切换
		ev_ll = (LinearLayout) findViewById(R.id.ev_ll);
		seekBar_MovieEV = (SeekBar) findViewById(R.id.seekBar_MovieEV);
		// The EV panel starts hidden to match hideEV true. The mode label is reset here on every
		// call, and checkDeviceStatus corrects it later.
		ev_ll.setVisibility(View.INVISIBLE);
		button_menu = (ImageView) findViewById(R.id.button_menu);
		video_resolution_btn = (ImageView) findViewById(R.id.video_resolution_btn);

		resTextView = (TextView) findViewById(R.id.textView_top_resolution);
		recordTimeTextView = (TextView) findViewById(R.id.textView_top_max_record_time);
		imageView_battery = (ImageView) findViewById(R.id.imageView_battery);
		button_record = (ImageView) findViewById(R.id.button_record);
		button_album = (ImageView) findViewById(R.id.button_album);
		record_time = (TextView) findViewById(R.id.record_time);
		delay_status = (RelativeLayout) findViewById(R.id.delay_status);
		delay_btn = (ImageView) findViewById(R.id.delay_btn);
		delay_text = (TextView) findViewById(R.id.delay_text);
		current_modle = (TextView) findViewById(R.id.current_modle);
		current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[0]));
	}

	/**
	 * The constructor sets the signal icon at once, and each RSSI change refreshes it. Every call
	 * registers a new receiver, so the previous one must be unregistered first.
	 */
	private void initSetup() {
		IntentFilter intentFilter;
		intentFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
		// 创建接收器
		wifiSSReceiver = new WifiSSReceiver();
		// 注册接收器
		registerReceiver(wifiSSReceiver, intentFilter);
	}

	private void changeMode(final int mode) {
		// mode changes before the camera confirms, so the branch below and later polls use the
		// requested mode even when cmd 3001 fails.
		this.mode = mode;
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
				}
				sleep(300);
				// Preview is stopped and the camera gets 300 ms before the switch command. A null
				// parse result or status is a failure and shows the changeMode_fail toast.
				String ack = SendCmdParseEntity.sendCommand(Util.url()+"?custom=1&cmd=3001&par=" + mode, 3001);
				String status = null;
				if (SendCmdParseEntity.qryResult(ack) != null) {
					status = SendCmdParseEntity.qryResult(ack).getStatus();
				}
				if (status == null) {
					LogManager.e(TAG, "mode_change fail");
				}
				final String finalAck = status;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (finalAck != null) {
							// After a confirmed switch it waits 500 ms before replaying, using
							// 16:9 and the movie link for mode 1 and 4:3 and the photo link
							// otherwise.
							sleep(500);
							try {
								if (mode == 1) {
									setLayout(16, 9);
									if (!mMediaPlayer.isPlaying()) {
										String uri = Util.movie_url;
										startPlay(uri);
									}
								} else {
									setLayout(4, 3);
									if (mMediaPlayer != null) {
										String uri = Util.photo_url;
										startPlay(uri);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							ToastManager.showText(VideoActivity.this, Util.getString(mContext, R.string.changeMode_fail));
						}
					}
				});
				// Runs whether or not the switch worked, relabeling the views and hiding the
				// loading overlay.
				checkDeviceStatus();
				setLoading(false);
			}
		});
	}

	private void setRecordUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread. Only the stopped state with modeType 7 or 8 fetches the
				// new clip; all other cases only swap the icons and labels.
				if (!isRecording) {

					record_time.setVisibility(View.GONE);
					button_record.setImageResource(R.drawable.iv_video_start);

					if (modeType == 7 || modeType == 8) {
						setLoading(true);
						ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
							@Override
							public void run() {
								// mode 2 both tells the camera to leave recording mode (cmd 3001
								// par=2) and makes onResume reconnect later. Cmd 3015 then lists
								// the stored files.
								mode = 2;
								String sendCmd = Util.url()+"?custom=1&cmd=3001&par=2";
								SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(sendCmd, 3001));
								String ack;
								sendCmd = Util.url()+"?custom=1&cmd=3015";
								ack = SendCmdParseEntity.sendCommand(sendCmd, 3015);
								ParseResult result_list = SendCmdParseEntity.qryFileListResult(ack);
								if (result_list != null && result_list.getFileItemList() != null) {
									newsData = new FileEntity();
									List<FileItem> fileList2 = new ArrayList<FileItem>();
									for (FileItem item : result_list.getFileItemList()) {
										// Only MP4 or MOV entries are kept. If the camera reports
										// none, an empty item stands for the clip and the edit fails below.
										if (item.NAME.endsWith("MP4") || item.NAME.endsWith("MOV")) {
											fileList2.add(item);
										}
									}
									// 刚录制完就请求文件列表，列表最后一个就是最新录制的视频
									FileItem item = fileList2.isEmpty() ? new FileItem("", "", "", "", "") : fileList2.get(fileList2.size() - 1);
									String url = null;
									if (item.NAME.endsWith("MP4") || item.NAME.endsWith("MOV")) {
										if (Util.isContainExactWord(item.NAME, "MP4") || Util.isContainExactWord(item.NAME, "MOV")) {
											url = item.FPATH.replace("A:", "http://" + Util.getDeciceIP()).replace("\\", "/");
											newsData.setUrl(url);
											newsData.setName(item.NAME);
											newsData.setPath(item.FPATH);
											newsData.setTime(item.TIME);
										}
									}
									LogManager.e("", "ImageDownloaderTask newsData = " + newsData);
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setLoading(false);
										LogManager.e("", "downFile newsData = " + newsData);
										// A found clip asks whether to edit it. A name without
										// MP4, mp4 or MOV shows "get file fail !", and a missing
										// name shows an error toast and goes back to movie mode.
										if (newsData != null && newsData.getName() != null) {
											if (newsData.getName().contains("MP4") || newsData.getName().contains("mp4") || newsData.getName().contains("MOV")) {
												VideoActivity.this.showConfirmDialog(newsData);
											} else {
												ToastManager.showText(mContext, "get file fail !");
											}
										} else {
											ToastManager.showText(mContext, "编辑失败");
											mode = 1;
											try {
												onResumeTask();//恢复连接到相机
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
						});
					}

				} else {
					record_time.setVisibility(View.VISIBLE);
					record_time.setText("00:00:00");
					button_record.setImageResource(R.drawable.iv_video_stop);
					recordTimeTextView.setText(Util.getString(mContext, R.string.Recording));
				}
			}
		});
	}

	/**
	 * Posts to the UI thread, so worker threads may call it. The delay and resolution buttons are
	 * not covered by setClickable and rely on isClick instead.
	 */
	private void setLoading(final boolean isLoading) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isLoading) {
					findViewById(R.id.video_loading).setVisibility(View.VISIBLE);

					setClickable(false);
				} else {
					findViewById(R.id.video_loading).setVisibility(View.INVISIBLE);
					setClickable(true);
				}
			}
		});
	}

	private void setClickable(boolean v) {
		button_record.setClickable(v);
		button_album.setClickable(v);
		button_changeMode.setClickable(v);
		seekBar_MovieEV.setClickable(v);
		button_menu.setClickable(v);
	}

	private void setProcessing(final boolean is) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (is) {
					// isProcessing keeps a second failed heartbeat from showing the dialog again;
					// only a false call resets it.
					if (!isProcessing) {
						isProcessing = true;
						psDialog.setMessage("Connection Fail!!!");
						psDialog.setCancelable(false);
						psDialog.show();
					}
				} else {
					isProcessing = false;
					psDialog.dismiss();
				}
			}
		});
	}

	private void setupView() {
		video_root = (RelativeLayout) findViewById(R.id.video_root);
		mSurfaceView = (SurfaceView) findViewById(R.id.main_surface);

		createPlayer();

		// Each finger lift toggles the EV panel unless recording is in progress. Returning true
		// consumes every touch on the surface.
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) { // 手指松开、抬起
					if (isRecording == false) {
						if (hideEV) {
							hideEV = false;
							ev_ll.setVisibility(View.VISIBLE);
						} else {
							hideEV = true;
							ev_ll.setVisibility(View.INVISIBLE);
						}
					} else {
						ToastManager.showText(VideoActivity.this, Util.getString(mContext, R.string.recording_msg));
					}
				}
				return true;
			}
		});
	}

	private void createPlayer() {
		// An existing player is freed first, so calling this again replaces it. Audio is off, late
		// frames are neither dropped nor skipped, and -vvv turns on verbose logging.
		releasePlayer();
		try {
			ArrayList<String> options = new ArrayList<String>();
			options.add("--no-audio");
			options.add("--no-drop-late-frames");
			options.add("--no-skip-frames");
			options.add("-vvv");
			libvlc = new LibVLC(this, options);
			mMediaPlayer = new MediaPlayer(libvlc);
			mMediaPlayer.setEventListener(mPlayerListener);
			mMediaPlayer.setAudioOutput("");
		} catch (Exception e) {
			Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
		}
	}

	public void vlcSetSurface(SurfaceView surface) {
		// Needs an existing mMediaPlayer. Any previous view is detached first, so the output moves
		// to the given surface and this activity receives the output callbacks.
		final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
		vlcVout.detachViews();
		vlcVout.setVideoView(surface);
		vlcVout.addCallback(this);
		vlcVout.attachViews();
	}

	private void releasePlayer() {
		// A null libvlc makes a repeated release a no-op. Order matters: stop, remove the callback
		// and detach views, then release the player before the library it was made from.
		if (libvlc == null)
			return;
		stopPlay();
		final IVLCVout vlcVout = mMediaPlayer.getVLCVout();

		vlcVout.removeCallback(this);
		vlcVout.detachViews();

		mMediaPlayer.release();
		libvlc.release();
		libvlc = null;
	}

	protected boolean isPlaying() {
		boolean result = false;
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			result = true;
		}
		return result;
	}

	protected void stopPlay() {
		Log.e("", "vlc stopPlay");
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	protected void startPlay(String uri) {
		Log.e("", "vlc startPlay uri:" + uri);
		// Stops current playback first. The movie link gets 800 ms of file and network caching and
		// any other link gets 300 ms, and hardware decoding is turned off.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}

		Uri playerUri = Uri.parse(uri);

		Media media = new Media(libvlc, playerUri);
		int val = 300;
		if (uri.equals(Util.movie_url)) {
			val = 800;
		}
		media.addOption(":file-caching=" + val);
		media.addOption(":network-caching=" + val);
		media.setHWDecoderEnabled(false, false);
		mMediaPlayer.setMedia(media);

		mMediaPlayer.play();
	}

	/**
	 * Same settings as the String version, but it does not stop current playback first.
	 */
	protected void startPlay(Uri uri) {
		Log.e("", "vlc startPlay Uri:" + uri.toString());

		int val = 300;

		Media media = new Media(libvlc, uri);
		if (uri.toString().equals(Util.movie_url)) {
			val = 800;
		}
		media.setHWDecoderEnabled(false, false);
		media.addOption(":file-caching=" + val);
		media.addOption(":network-caching=" + val);
		mMediaPlayer.setMedia(media);
		mMediaPlayer.play();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate (the second through initSetup), so both are
		// unregistered before the player is freed.
		unregisterReceiver(receiver);
		unregisterReceiver(wifiSSReceiver);
		releasePlayer();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.button_album:
				// The file list receives modeType, and after returning onResume sees
				// FileListActivity.isFileList and reconnects.
				if (isRecording == false) {
					LogManager.e(TAG, "进入清单界面之前的类型是：" + modeType);
					Intent intent2 = new Intent(this, FileListActivity.class);
					intent2.putExtra("mode", modeType);
					startActivity(intent2);
				} else {
					ToastManager.showText(this, Util.getString(mContext, R.string.recording_msg3));
				}
				break;
			case R.id.button_menu:
				if (isRecording == false) {
					Intent intent3 = new Intent();
					intent3.setClass(this, MenuActivity.class);
					intent3.putExtra("networkCaching", 300);
					startActivity(intent3);
				} else {
					ToastManager.showText(this, Util.getString(mContext, R.string.recording_msg2));
				}
				break;
			case R.id.button_mode_switch:
				if (isRecording) {
					ToastManager.showText(mContext, MyResources.getString(mContext, R.string.recording));
				} else {
					// 跳转到模式界面
					Intent recordModeIntent = new Intent(this, SelectModeActivity.class);
					recordModeIntent.putExtra("selectmode", modeType);
					startActivityForResult(recordModeIntent, AppConstant.SELECT_MODE_CODE);
				}
				break;

			case R.id.button_record:
				// All camera I/O runs on the pool. In video mode, starting queries the free time
				// first, and a null reply aborts without feedback; stopping uses the cached value.
				ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
					@Override
					public void run() {
						if (mode == 1) {
							if (isRecording == false) {
								String sendCmd = Util.url()+"?custom=1&cmd=2009";
								ParseResult recordMaxTimeRes = SendCmdParseEntity.qryResultValue(SendCmdParseEntity.sendCommand(sendCmd, 2009));
								if (recordMaxTimeRes == null) {
									return;
								}
								max_rec_time = recordMaxTimeRes.getValue();
							}

							// "0" seconds left is reported as no card, and recording does not
							// start.
							if (max_rec_time.equals("0")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastManager.showText(mContext, MyResources.getString(mContext, R.string.no_sdcard));
									}
								});
							} else {
								setLoading(true);
								collectOprationCollect();
								startRecording();
							}
						} else {
							String sendCmd = Util.url()+"?custom=1&cmd=1003";
							ParseResult instantPhotoRes = SendCmdParseEntity.qryResultValue(SendCmdParseEntity.sendCommand(sendCmd, 1003));
							if (instantPhotoRes == null) {
								return;
							}
							free_capture_num = instantPhotoRes.getValue();
							// Photo mode: with free shots left, cmd 1001 takes the picture and its
							// reply supplies the new free count for the label.
							if (free_capture_num.equals("0")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastManager.showText(mContext, MyResources.getString(mContext, R.string.no_sdcard));
									}
								});
							} else {

								setLoading(true);
								collectOprationCollect();

								final PhotoResultEntuty data = SendCmdParseEntity.qryTakePhotoResult(
										SendCmdParseEntity.sendCommand(Util.url()+"?custom=1&cmd=1001", 1001));

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										free_capture_num = data.getFreepicnum();
										recordTimeTextView.setText(free_capture_num);
									}
								});
								setLoading(false);
							}
						}
					}
				});
				break;
			case R.id.delay_btn:
				// isClick blocks a second tap until onActivityResult or onResume. modeType 2 edits
				// the loop time, 6 edits the burst count, and other types open the dialog with
				// neither option list.
				if (isClick) {
					return;
				}
				isClick = true;
				setType = 2;
				Intent intent1 = new Intent(mContext, DialogActivity.class);
				if (modeType == 2) {
					intent1.putExtra(AppConstant.OPTION_NAME_KEY, MyResources.getString(mContext, R.string.setting_video_loop));
					intent1.putExtra(AppConstant.OPTION_CURRENT_KEY, loopDuration);
					intent1.putExtra(AppConstant.SET_OPTION_KEY, ProfileItem.list_cyclic_rec);
				} else if (modeType == 6) {
					intent1.putExtra(AppConstant.OPTION_NAME_KEY, MyResources.getString(mContext, R.string.mode_photo_burst));
					intent1.putExtra(AppConstant.OPTION_CURRENT_KEY, burstNumber);
					intent1.putExtra(AppConstant.SET_OPTION_KEY, ProfileItem.list_continue_shot);
				}
				startActivityForResult(intent1, 1);
				break;
			case R.id.title_back: //返回到Upload页面
				if (isRecording == false) {
					intent.setClass(mContext, UploadActivity.class);
					startActivity(intent);
					finish();
				} else {
					ToastManager.showText(mContext, MyResources.getString(mContext, R.string.recording));
				}
				break;

			case R.id.video_resolution_btn:
				if (isClick) {
					return;
				}
				isClick = true;
				// isClick is already true here, so after the recording toast these two buttons
				// stay locked until the next onResume or activity result.
				if (isRecording) {
					ToastManager.showText(VideoActivity.this, Util.getString(mContext, R.string.recording_msg));
					return;
				}
				setType = 1;
				Intent intent11 = new Intent(mContext, DialogActivity.class);
				// The current label is passed so the dialog can mark it. The returned position
				// indexes list_capturesize in photo mode or movie_res_infoList in video mode.
				if (mode == 0) {// 0 photo  1 video
					intent11.putExtra(AppConstant.OPTION_NAME_KEY, MyResources.getString(mContext, R.string.photo_size));
					intent11.putExtra(AppConstant.OPTION_CURRENT_KEY, resTextView.getText().toString());
					intent11.putExtra(AppConstant.SET_OPTION_KEY, ProfileItem.list_capturesize);
				} else {
					intent11.putExtra(AppConstant.OPTION_NAME_KEY, MyResources.getString(mContext, R.string.video_resolution));
					intent11.putExtra(AppConstant.OPTION_CURRENT_KEY, resTextView.getText().toString());
					intent11.putExtra(AppConstant.SET_OPTION_KEY, movie_res_infoList);
				}

				startActivityForResult(intent11, 1);
				break;
			default:
				break;
		}
	}

	private void startRecording() {

		// Called from the record button's worker thread. Starting stops the preview, zeroes the
		// counter, sends cmd 2001 par=1 and starts the once-a-second ticker.
		if (isRecording == false) {

			mMediaPlayer.stop();
			isRecording = true;
			recordingTime = 0;

			String sendCmd = Util.url()+"?custom=1&cmd=2001&par=1";
			SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(sendCmd, 2001));
			setLoading(false);

			sleep(100);
			setRecordUI();

			ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
				@Override
				public void run() {
					// 录制期间每秒刷新一次录制时长
					while (isRecording) {
						Message msg = eventHandler.obtainMessage();
						msg.what = SHOW_RECORD_TIME;
						eventHandler.sendMessage(msg);
						sleep(1000);
						recordingTime++;
					}
				}
			});

		} else {

			// modeType 7 cannot be stopped by hand; the handler stops it at 10 s. modeType 8
			// refuses before 30 s, so at 25 s it shows a toast and keeps recording.
			if (modeType == 7) {
				setLoading(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastManager.showText(mContext, MyResources.getString(mContext, R.string.video_short_recording));
					}
				});
				return;
			}

			if (modeType == 8 && recordingTime < 30) {
				setLoading(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastManager.showText(mContext, MyResources.getString(mContext, R.string.video_free_recording));
					}
				});
				return;
			}

			// Stopping sends cmd 2001 par=0. Clearing isRecording ends the ticker within a second,
			// and the labels are refreshed before the UI reset.
			mMediaPlayer.stop();
			String sendCmd = Util.url()+"?custom=1&cmd=2001&par=0";
			SendCmdParseEntity.sendCommand(sendCmd, 2001);
			setLoading(false);

			isRecording = false;

			checkDeviceStatus(); //查询状态
			setRecordUI();
		}
		// Both paths end by replaying the movie link if playback has stopped.
		sleep(100);
		try {
			LogManager.e("", "===videoPlayForLiveView 0===");
			if (!mMediaPlayer.isPlaying()) {
				startPlay(Util.movie_url);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogManager.e("", "===exception0===" + e.getMessage());
		}
	}

	private String getCurrentTime() {
		return sDateFormat.format(new Date());
	}

	private void collectOprationCollect() {
		// Only records usage when message upload is on. modeType 1 gives 101, 2 gives 203, 7 and 8
		// give 204, and every other type gives 0.
		if (!CameraApplication.isOpenMsgUpload) {
			return;
		}

		int mOperType = 0;
		switch (modeType) {
			case 1:
				mOperType = 101;
				break;

			case 2:
				mOperType = 203;
				break;

			case 7:
			case 8:
				mOperType = 204;
				break;

			default:
				break;
		}

		try {
			UploadOperationCollect operCol = new UploadOperationCollect();
			operCol.setUseTime(getCurrentTime());
			operCol.setOperType(mOperType);
			operCol.setPicSize(resTextView.getText().toString());
			operCol.setPositionGPS("");

			// Appends to the shared list held by ConnectActivity.upMsgC and creates the list when
			// it is null. Any exception, such as a missing upMsgC, is swallowed.
			List<UploadOperationCollect> upd = ConnectActivity.upMsgC.getUpOperationC();
			if (upd == null) {
				upd = new ArrayList<UploadOperationCollect>();
			}
			upd.add(operCol);

			ConnectActivity.upMsgC.setUpOperationC(upd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isClick = false;

		// data must be non-null for both handled result codes. pos defaults to 0 when the extra is
		// missing.
		if (resultCode == AppConstant.SELECT_OPTION_CODE) {
			final String option = data.getStringExtra(AppConstant.OPTION_KEY);
			final int pos = data.getIntExtra(AppConstant.OPTION_INDEX, 0);

			setLoading(true);
			if (setType == 1) { //分辨率设置

				if (mode == 0) {// 拍照分辨率 capturesize

					ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
						@Override
						public void run() {
							// The photo size is sent as the dialog position itself, with no index
							// list in between.
							String sendCmd = Util.url()+"?custom=1&cmd=1002&par=" + pos;
							ParseResult ack = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(sendCmd,
									1002));
							if (ack == null) {
								LogManager.e(TAG, "capturesize fail");
							}

							try {
								onResumeTask();//设置完成后重新连接到相机
							} catch (Exception e) {
								e.printStackTrace();
							}
							setLoading(false);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									resTextView.setText(option);
								}
							});
						}
					});

				} else { // MovieRecordSize

					ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
						@Override
						public void run() {
							String url = Util.url()+"test.htm?custom=1&cmd=2015&par=0";
							SendCmdParseEntity.sendCommand(url, 2015);
							sleep(20);
							// The video size is sent as the camera value at the chosen position,
							// inside the same cmd 2015 par=0 and par=1 wrapping used in
							// checkDeviceStatus. For example, pos 1 with values ["0","2","3"]
							// sends par=2.
							url = Util.url()+"?custom=1&cmd=2002&par="
									+ movie_res_indexList.get(pos);
							SendCmdParseEntity.sendCommand(url, 2002);
							sleep(20);

							url = Util.url()+"test.htm?custom=1&cmd=2015&par=1";
							SendCmdParseEntity.sendCommand(url, 2015);
							Log.e(TAG, "MovieRecordSize fail");
							LogManager.e(TAG, "MovieRecordSize fail");
							try {
								onResumeTask();
							} catch (Exception e) {
								e.printStackTrace();
							}

							setLoading(false);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									resTextView.setText(option);
								}
							});
						}
					});
				}
			} else if (setType == 2) { // 循环录影时间、连拍张数
				// The local label is updated before the camera confirms.
				if (modeType == 2) {

					loopDuration = option;

				} else if (modeType == 6) {

					burstNumber = option;

				}
				ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
					@Override
					public void run() {

						String ack = "";
						if (modeType == 2) {

							// The loop time is sent as the dialog position. The burst count is
							// sent as the matching entry of list_continue_shot_index parsed to an
							// int, so "03" is sent as 3.
							String sendCmd = Util.url()+"?custom=1&cmd=2003&par=" + pos;
							ack = SendCmdParseEntity.sendCommand(sendCmd, 2003);

						} else if (modeType == 6) {

							String sendCmd = Util.url()+"?custom=1&cmd=9988&par="
									+ Integer.valueOf(ProfileItem.list_continue_shot_index.get(pos));
							ack = SendCmdParseEntity.sendCommand(sendCmd, 9988);

						}
						if (SendCmdParseEntity.qryResult(ack) == null) {
							LogManager.e(TAG, "setting fail");
						}
						try {
							onResumeTask();
						} catch (Exception e) {
							e.printStackTrace();
						}
						setLoading(false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final String strText = LanguageStringUtil.getRString(mContext, option);
								if (strText.equals("")) {
									delay_text.setText(option);
								} else {
									delay_text.setText(strText);
								}
							}
						});
					}
				});
			}
		}

		if (resultCode == AppConstant.SELECT_MODE_CODE) {

			final int selectType = data.getIntExtra(AppConstant.MODE_KEY, 0);

			Log.e("", "VideoActivity selectType:" + selectType);
			switch (selectType) {
			// Single photo: a burst count that is not off is reset to list entry 0, and the camera
			// is told with index 0.
			case 3:
				modeType = 3;
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[2]));
				delay_status.setVisibility(View.GONE);
				if (ProfileItem.list_continue_shot.size() > 0 && !burstNumber.equals("OFF") && !burstNumber.equals("off")) {
					setLoading(true);
					burstNumber = ProfileItem.list_continue_shot.get(0);

					ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
						@Override
						public void run() {

							String temp = ProfileItem.list_continue_shot_index.get(0);
							ParseResult ack = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(
									Util.url()+"?custom=1&cmd=9988&par=" + temp,
									9988));
							if (ack == null) {
								LogManager.e(TAG, "photo burst fail");
							}

							try {
								onResumeTask();
							} catch (Exception e) {
								e.printStackTrace();
							}
							setLoading(false);
						}
					});
				}
				break;

			// Choice 10 maps to loop-recording modeType 2 with label modeArr[9]. A loop time that
			// is off is replaced by list entry 1.
			case 10:
				modeType = 2;
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[9]));
				delay_status.setVisibility(View.VISIBLE);
				if (loopDuration.equals("OFF") || loopDuration.equals("off")) {
					setLoading(true);
					loopDuration = ProfileItem.list_cyclic_rec.get(1);

					ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
						@Override
						public void run() {

							ParseResult ack = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(
									Util.url()+"?custom=1&cmd=2003&par="
											+ ProfileItem.list_cyclic_rec_index.get(1),
									2003));
							if (ack == null) {
								LogManager.e(TAG, "cyclic_rec fail");
							}

							try {
								onResumeTask();
							} catch (Exception e) {
								e.printStackTrace();
							}
							setLoading(false);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final String strText = LanguageStringUtil.getRString(mContext, loopDuration);
									if (strText.equals("")) {
										delay_text.setText(loopDuration);
									} else {
										delay_text.setText(strText);
									}
								}
							});
						}
					});
				}
				break;

			// Burst photo: a burst count that is off is replaced by list entry 1.
			case 6:
				modeType = 6;
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[5]));
				delay_status.setVisibility(View.VISIBLE);
				if (burstNumber.equals("OFF") || burstNumber.equals("off")) {
					setLoading(true);
					burstNumber = ProfileItem.list_continue_shot.get(1);

					ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
						@Override
						public void run() {

							ParseResult ack = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(
									Util.url()+"?custom=1&cmd=9988&par="
											+ ProfileItem.list_continue_shot_index.get(1),
									9988));
							if (ack == null) {
								LogManager.e(TAG, "photo burst fail");
							}

							try {
								onResumeTask();
							} catch (Exception e) {
								e.printStackTrace();
							}
							setLoading(false);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final String strText = LanguageStringUtil.getRString(mContext, burstNumber);
									if (strText.equals("")) {
										delay_text.setText(burstNumber);
									} else {
										delay_text.setText(strText);
									}
								}
							});
						}
					});
				}
				break;

			// Plain, short and long edit recording need loop recording off, so a loop time that is
			// not off is replaced by list entry 0.
			case 1:
			case 7:
			case 8:
				modeType = selectType;
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[modeType - 1]));
				delay_status.setVisibility(View.GONE);
				// 这些模式需要关闭循环录影
				if (!(loopDuration.equals("OFF") || loopDuration.equals("off"))) {
					setLoading(true);
					loopDuration = ProfileItem.list_cyclic_rec.get(0);

					ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
						@Override
						public void run() {

							ParseResult ack = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(
									Util.url()+"?custom=1&cmd=2003&par="
											+ ProfileItem.list_cyclic_rec_index.get(0),
									2003));
							if (ack == null) {
								LogManager.e(TAG, "cyclic_rec fail");
							}
							Log.e("", "VideoActivity modeType0:" + modeType);
							try {
								onResumeTask();
							} catch (Exception e) {
								e.printStackTrace();
							}
							setLoading(false);
						}
					});
				}
				break;

			default:
				break;
			}

			LogManager.e("", "changeMode modeType = " + modeType);
			// A photo type chosen while in video mode switches the camera to mode 0, and a video
			// type chosen in photo mode switches it to 1. Otherwise the movie stream is restarted
			// if it has stopped.
			if ((modeType == 3 || modeType == 6) && mode == 1) {
				setLoading(true);
				changeMode(0); // 录影切拍照
			} else if ((modeType == 1 || modeType == 2 || modeType == 7 || modeType == 8) && mode == 0) {
				setLoading(true);
				changeMode(1); // 拍照切录影
			} else {
				if (!mMediaPlayer.isPlaying()) {
					startPlay(Util.movie_url);
				}
			}
		}
	}

	/**
	 * Yes stops the preview, waits 200 ms and starts the download. No returns the camera to movie
	 * mode and reconnects.
	 */
	private void showConfirmDialog(final FileEntity event) {
		new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(R.string.msg_start_edit).setCancelable(false)

				.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mMediaPlayer != null) {
							mMediaPlayer.stop();
						}

						//下载后进行处理
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						startDownload(event);

					}
				}).setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mode = 1;

						try {
							onResumeTask();//恢复到预览界面，重新连接到相机
						} catch (Exception e) {
							e.printStackTrace();
							LogManager.e("", "======1" + e.getMessage());
						}

					}
				}).create().show();
	}

	public void startDownload(final FileEntity event) {

		// fileName is kept for the intent extras that VIDEO_DEAL_COMPLETED sends. A name rejected
		// by getDownloadPath ends the flow with a toast.
		fileName = event.getName();
		try {
			downloadingFilename = getDownloadPath(fileName);
		} catch (IOException e) {
			LogManager.e("", "startDownload invalid fileName = " + fileName);
			ToastManager.showText(mContext, "get file fail !");
			return;
		}
		LogManager.e("", "startDownload downloadingFilename = " + downloadingFilename + ",fileName = " + fileName);
		new DownloadFileFromURL().execute(event.getUrl(), event.getName());
	}

	/**
	 * The canonical parent must equal the canonical GoAction folder. "CLIP.MP4" passes, while
	 * "../CLIP.MP4" and "a/CLIP.MP4" throw, so no file can be written outside that folder.
	 */
	private static String getDownloadPath(String name) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction/");
		File file = new File(dir, name);
		File parent = file.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(dir.getCanonicalFile())) {
			throw new IOException("Invalid file name: " + name);
		}
		return file.getAbsolutePath();
	}

	public void showProgressDialog(int id) {
		// Each call replaces ingFrag. Deleting shows a spinner, downloading and processing show a
		// 0 to 100 bar, and only processing gets a cancel button.
		ingFrag = new ProgressDialog(this);
		ingFrag.setCancelable(false);
		ingFrag.setTitle(id);
		if (id == R.string.dialog_deleting)
			ingFrag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		else if (id == R.string.downloading) {
			ingFrag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			ingFrag.setProgress(0);
			ingFrag.setMax(100);
		} else if (id == R.string.video_deal_processing) {
			ingFrag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			ingFrag.setProgress(0);
			ingFrag.setMax(100);
			ingFrag.setButton(getResources().getString(R.string.gallery_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							// 取消编辑线程
							isCancleDeal = true;
							UtilityAdapter.FFmpegKill("0");
							eventHandler
									.obtainMessage(
											CANCEL_VIDEO_DOWNLOAD_SUCCESS, 0,
											0, null).sendToTarget();
						}
					});
		}
		ingFrag.show();
	}

	private void videoCompress(String inPath, String codec) {
		isDeal = true;
		isCancleDeal = false;
		String json = UtilityAdapter.FFmpegVideoGetInfo(inPath);
		try {
			JSONObject temp = (JSONObject) new JSONTokener(json).nextValue();
			// Duration in seconds becomes milliseconds: "12.5" gives 12500. A parse failure is
			// ignored and leaves the previous value.
			dealLenMax = (int) (Float.valueOf(temp.getString("duration")) * 1000.0);
		} catch (JSONException e) {
		}

		// modeType 7 passes libx264 to re-encode, and 8 passes copy. The command also sets 640x352
		// at 16:9 and stereo AAC at 96 kb/s and 44.1 kHz, and writes to outPath.
		cmd = "ffmpeg -i " + inPath + " -strict -2 -vcodec " + codec
				+ " -preset ultrafast -crf 24 -acodec aac -ar 44100 -ac 2 -b:a 96k -s 640x352 -aspect 16:9 " + outPath;
		UtilityAdapter.FFmpegRun("0", cmd);

		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {

				while (isDeal && !isCancleDeal) {
					long total = UtilityAdapter.FFmpegVideoGetTransTime(0);
					// The transcoded time over the total duration gives the percentage: 6000 of
					// 12500 ms gives 48.
					int progress = (int) (((float) total / (float) dealLenMax) * 100);
					eventHandler.obtainMessage(DOWNLOAD_VIDEO_PROGRESS_NOTIFY, progress, 0).sendToTarget();
					sleep(200);
					// Task id "0" must match the id passed to FFmpegRun and FFmpegKill. The loop
					// ends when FFmpeg stops or the user cancels.
					isDeal = UtilityAdapter.FFmpegIsRunning("0");
				}

				if (!isCancleDeal)
					eventHandler.obtainMessage(VIDEO_DEAL_COMPLETED, 0, 0).sendToTarget();
			}
		});
	}

	private void showRecordTime() {
		// Splits the elapsed seconds and zero-pads each part: 3725 gives 01:02:05. Hours are not
		// capped at 99.
		int h = (int) (recordingTime / 3600);
		int m = (int) (recordingTime % 3600 / 60);
		int s = (int) (recordingTime % 3600 % 60);
		String hs = h + "";
		String ms = m + "";
		String ss = s + "";
		hs = h >= 10 ? hs : "0" + hs;
		ms = m >= 10 ? ms : "0" + ms;
		ss = s >= 10 ? ss : "0" + ss;
		recordTimeTextView.setText(Util.getString(mContext, R.string.Recording));
		record_time.setText(hs + ":" + ms + ":" + ss);
	}

	/**
	 * 按返回键时显示退出确认框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key returns false without calling super. The back key only opens the exit prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitConfirmDialog();
		}
		return false;
	}

	/**
	 * Confirming opens UploadActivity and finishes this activity; cancelling does nothing.
	 */
	private void showExitConfirmDialog() {

		AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setMessage(MyResources.getString(mContext, R.string.stop_camera_connect))
				.setPositiveButton(MyResources.getString(mContext, R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(mContext, UploadActivity.class);
								startActivity(intent);
								finish();
							}
						}).setNegativeButton(MyResources.getString(mContext, R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		dialog.show();
	}

	/**
	 * 按宽高比设置预览区域大小
	 * @param widthScale
	 * @param heightScale
	 */
	private void setLayout(int widthScale, int heightScale) {
		int width = ScreenUtils.getScreenWidth(mContext);
		// Integer math: a 1080-pixel width at 16:9 gives 607, and at 4:3 gives 810.
		int height = heightScale * width / widthScale;

		float left_width = width * scaleX;
		float left_height = height * scaleY;

		int scrollHeight = ScreenUtils.getScreenHeight(mContext);

		int orientation = getResources().getConfiguration().orientation;
		boolean isActive = (orientation == Configuration.ORIENTATION_PORTRAIT);
		// Portrait: the container is the stretched width by height, and the surface is also scaled
		// by scaleY (607 becomes 652). Landscape: the container takes the full screen height and
		// the surface fills it.
		if (isActive) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams((int) left_width,
					height);
			video_root.setLayoutParams(linearParams);
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int) left_width,
					(int) left_height);
			mSurfaceView.setLayoutParams(relativeParams);
		} else {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams((int) left_width,
					scrollHeight);
			video_root.setLayoutParams(linearParams);
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mSurfaceView.setLayoutParams(relativeParams);
		}
	}

	/**
	 * None of the video-output callbacks need handling.
	 */
	@Override
	public void onHardwareAccelerationError(IVLCVout vlcVout) {
	}

	@Override
	public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum,
							int sarDen) {
	}

	@Override
	public void onSurfacesCreated(IVLCVout vlcVout) {
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vlcVout) {
	}

	private class WifiSSReceiver extends BroadcastReceiver {
		public WifiSSReceiver() {
			changeWifiStatusIcon();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			changeWifiStatusIcon();
		}

		private void changeWifiStatusIcon() {
			WifiManager wm = (WifiManager) CameraApplication.getContext().getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			// A null BSSID is treated as not connected. The RSSI is split into 8 levels shown in
			// pairs as four icons, so level 5 shows wifi_signal_3.
			String ssid = wi.getBSSID();
			if (ssid != null) {
				int i = WifiManager.calculateSignalLevel(wi.getRssi(), 8);

				WriteLogToDevice.writeLog("Main", "SS: " + i);
				switch (i) {
				case 0:
				case 1:
					wifi_level.setBackgroundResource(R.drawable.wifi_signal_1);
					break;
				case 2:
				case 3:
					wifi_level.setBackgroundResource(R.drawable.wifi_signal_2);
					break;
				case 4:
				case 5:
					wifi_level.setBackgroundResource(R.drawable.wifi_signal_3);
					break;
				case 6:
				case 7:
					wifi_level.setBackgroundResource(R.drawable.wifi_signal_4);
					break;
				default:
					break;
				}
			} else {
				wifi_level.setImageResource(R.drawable.no_wifi);
			}
		}
	}

	private class NetState extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// When the device has a mobile network entry, the prompt appears only if both mobile
			// and Wi-Fi are down; otherwise Wi-Fi alone decides. OK opens ConnectActivity on top
			// of this activity.
			if (mobNetInfo != null) {
				if (!mobNetInfo.isConnected() && !netInfo.isConnected()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(MyResources.getString(mContext, R.string.camera_connect_stop));
					builder.setPositiveButton(MyResources.getString(mContext, R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent(mContext, ConnectActivity.class);
									startActivity(intent);
								}
							}).show();
				}
			} else if (!netInfo.isConnected()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(MyResources.getString(mContext, R.string.camera_connect_stop));
				builder.setPositiveButton(MyResources.getString(mContext, R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(mContext, ConnectActivity.class);
								startActivity(intent);
							}
						}).show();
			}
		}
	}

	/**
	 * Parameters are the URL and the file name. doInBackground returns null on success and "fail"
	 * on any exception, so onPostExecute treats any non-null result as a failure.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.downloading);
		}

		/**
		 * Downloading file in background thread
		 */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				String fileName = f_url[1];
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// connect() is used only for the length; the data comes from a second stream.
				// Progress is bytes times 100 over the length: 512000 of 2048000 bytes gives 25.
				int lenghtOfFile = conection.getContentLength(); // 文件的总size

				// download the file
				InputStream input = new BufferedInputStream(url.openStream(), 8192);

				// Output stream
				OutputStream output = new FileOutputStream(getDownloadPath(fileName));

				byte data[] = new byte[1024];

				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress, onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				return null;
			} catch (Exception e) {
				LogManager.e("Error: ", e.getMessage());
			}
			return "fail";
		}

		/**
		 * Updating progress bar
		 */
		@Override
		protected void onProgressUpdate(String... progress) {
			// Receives the percent string from publishProgress.
			ingFrag.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task dismiss the progress dialog and start transcoding
		 **/
		@Override
		protected void onPostExecute(String file_url) {
			// On failure, a toast is shown and the cancel message dismisses the dialog and
			// reconnects. On success, processing starts with re-encoding for modeType 7 or stream
			// copy for 8.
			if (file_url != null) {
				ToastManager.showText(mContext, "get file fail !");
				eventHandler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS, 0, 0, null).sendToTarget();
				return;
			}
			ingFrag.dismiss();
			showProgressDialog(R.string.video_deal_processing);
			if (modeType == 7) {
				videoCompress(downloadingFilename, "libx264");
			} else if (modeType == 8) {
				videoCompress(downloadingFilename, "copy");
			}
		}
	}

	private static class MyPlayerListener implements MediaPlayer.EventListener {
		/**
		 * A weak reference, so the player's listener does not keep the activity alive. onEvent
		 * only logs each event type.
		 */
		private WeakReference<VideoActivity> mOwner;

		public MyPlayerListener(VideoActivity tag) {
			mOwner = new WeakReference<VideoActivity>(tag);
		}

		@Override
		public void onEvent(MediaPlayer.Event event) {
			final VideoActivity ins = mOwner.get();

			Log.e("", "vlc onEvent type:" + event.type);
			if (event.type != MediaPlayer.Event.EndReached || ins != null) {
				return;
			}
		}
	}
}
