/*
 * Runs a live camera preview screen: a LibVLC player shows the stream at AppConstant.PlayUrl on a
 * SurfaceView, and an AmbaCommandHelper sends mode, resolution, record and photo commands to the
 * camera. onReceiveMessage only stores reply values in fields and posts message codes to the
 * handler, and the handler alone updates the widgets from them. setType marks which setting
 * request is pending, so handler cases 1, 2 and 9 know how to treat a reply. onResume starts
 * background loops that poll free space, battery level and static AppConstant flags until onPause
 * clears isAlive. After a recording in mode 7 or 8 stops, the clip can be downloaded, transcoded
 * through UtilityAdapter's ffmpeg calls and opened in an editor activity.
 */
package com.ralvelix.a7;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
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
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.a7.movielist.MovieListActivity;
import com.ralvelix.a7.setting.SettingActivity;
import com.ralvelix.lib.lib.AmbaCommandHelper;
import com.ralvelix.lib.lib.CameraMessage;
import com.ralvelix.lib.lib.CameraMessageCallback;
import com.zenvitor.activity.UploadActivity;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.edit.activity.MediaPreviewActivity;
import com.zenvitor.edit.activity.VideoNewCutActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LanguageStringUtil;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyGetDate;
import com.zenvitor.util.MyHandler;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ScreenUtils;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.zenvitor.util.WriteLogToDevice;
import com.welrira.CameraApplication;
import com.welrira.ConnectActivity;
import com.welrira.DialogActivity;
import com.welrira.entity.UploadOperationCollect;
import com.suncoamba.goaction.R;
import com.yixia.videoeditor.adapter.UtilityAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Of the camera callbacks, only onReceiveMessage does work; the error and notification callbacks
 * and the four VLC surface callbacks are empty.
 */
public class PreviewActivity extends BaseActivity implements View.OnClickListener, IVLCVout.Callback, CameraMessageCallback {
	/**
	 * Set to this in initialize and used as the context for toasts, dialogs and intents, including
	 * from the inner receivers and anonymous listeners.
	 */
	private PreviewActivity mContext;
    /**
     * Created once in initialize and never replaced, so onConfigurationChanged keeps talking to
     * the camera over the same helper.
     */
    private AmbaCommandHelper mCommandHelper; // 用于向摄像头发送命令
	// 顶部Bar相关控件
	private ImageView title_back; // 返回按钮
	private TextView title_text; // 标题文本
	private ImageView setting; // 设置按钮
	// 第二行相关控件
	private ImageView video_resolution_btn; //视频分辨率按钮背景
	private TextView video_resolution_text; //视频分辨率按钮显示文本
	private RelativeLayout delay_status; //延时拍摄模式下的布局
	private ImageView delay_btn; //延时拍摄模式下的按钮
	private TextView delay_text; //延时拍摄模式下的文本
	private ImageView wifi_level; //wifi连接信号显示
	private ImageView power; //电池显示
	private ImageView image_list; // 图库按钮相关
	// 第三行(底部)相关控件
	private ImageView start; // 拍摄按钮
	private ImageView iv_modle; // 模式选择按钮
	private TextView current_modle; // 模式显示文本
	private TextView record_time;// 录像时间显示
	private SurfaceView mSurfaceView;
	private View mLoadingView;
	private ProgressBar video_loading_progress;
	private TextView video_loading_text;
	private RelativeLayout video_root;

	/**
	 * One progress dialog field shared by the download and ffmpeg stages; showProgressDialog
	 * replaces it each time, so handler cases 99, 200, 88 and 100 act on whichever dialog was
	 * created last.
	 */
	private ProgressDialog ingFrag;

    /**
     * Setting key and dialog title for the mode-specific value shown in delay_text; only modes 2,
     * 4, 5 and 6 assign them, in initUiPreview, refreshPreview and onActivityResult.
     */
    private String optionTimeName;
	private String optionTimeParam;
	/**
	 * Filled on a resolution button click: the key is video_resolution or photo_size, the name is
	 * the same string used as the dialog title, and the current name is the value preselected in
	 * DialogActivity.
	 */
	private String optionResulutName;
	private String optionResulutCurrentName;
	private String optionResulutParam;
    /**
     * Tags the setting request in flight: 1 after a mode change or capture, 2 for resolution, 3
     * for the timed option; it must be set before the request is sent, because handler cases 1, 2
     * and 9 branch on it when the reply arrives.
     */
    private int setType;
    /**
     * Value from camera reply 13; the handler compares it against 25, 50, 75 and 100 to pick a
     * battery icon.
     */
    private int batteryLevel;
    /**
     * Static, so the chosen mode survives re-creation of the activity; values 1 to 8 select
     * branches in startRecording, collectOprationCollect and the handler, and modes 1, 7 and 8
     * index LanguageStringUtil.modeArr with modeType - 1.
     */
    public static int modeType;
    /**
     * Elapsed recording time in seconds from reply 515; showRecordTime splits it by 3600 and 60,
     * and the editor intent receives it multiplied by 1000.
     */
    private long recordingTime;
    /**
     * Free space from reply 5; it stays 0 until the first reply, which the space check in onResume
     * treats as no card.
     */
    private long spaceFree;
    /**
     * Countdown seconds parsed from delay_text by showDaoJiShi and decremented by handler case
     * 10086.
     */
    private int daoJiShiTime;  //倒计时
    /**
     * Chooses between the video_resolution and photo_size paths in onClick, onActivityResult and
     * setResolution.
     */
    private boolean isVideoMode;
    /**
     * Option strings from reply 9 after filtering; it is an ArrayList, so the Serializable cast in
     * handler case 9 holds when it goes to DialogActivity.
     */
    private List<String> dialogList;
    /**
     * True when reply 13 reports type adapter; the handler then shows the charging icon whatever
     * the level.
     */
    private boolean isAdapter;
    /**
     * True between onResume and onPause; every loop started by onResume checks it on each pass and
     * exits once it is false.
     */
    private boolean isAlive;
    /**
     * The four static flags below outlive the instance; onResume and onConfigurationChanged read
     * them to restore the stop icon, timer and preview cover, and getRecordTime keeps polling
     * while isRecord or isRec is set.
     */
    private static boolean isRecord;// 是否正在录制延时摄影
    private static boolean isPhoto; // 是否正在拍照
    private static boolean isRec; // 恢复preview后是否正在录像
    private static boolean isRecording; // 是否正在拍摄
    /**
     * Registered in initialize for connectivity changes and unregistered only in onDestroy.
     */
    private NetState receiver;
    /**
     * Re-created and registered by every initSetup call, which is why onConfigurationChanged
     * unregisters the old one first.
     */
    private WifiSSReceiver wifiSSReceiver;

    private LibVLC libvlc; // vlc视频解码库
    private MediaPlayer mMediaPlayer = null; // MediaPlayer对象
    private int mVideoHeight = 258;
    private int mVideoWidth = 448;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mSarNum;
    private int mSarDen;
    /**
     * Last setting value exchanged: the param of reply 1 or the choice returned from
     * DialogActivity; it is shared by the handler, onActivityResult and the refresh code.
     */
    private String option = "";
    /**
     * 524288 is 512 × 1024; handler case 5 clears CameraApplication.isOk when spaceFree falls
     * below it, and that blocks the shutter in onClick.
     */
    private long minSize = 524288L; // 剩余空间下限
    /**
     * Formats the time stamp stored in each UploadOperationCollect record.
     */
    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    /**
     * Posted by the videoCompress watcher thread when ffmpeg stops without a cancel; the handler
     * then opens the editor activity.
     */
    private static final int VIDEO_DEAL_COMPLETED = 100;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
        @SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
                // Countdown tick that re-posts itself one second later while time remains:
                // starting from 3, it shows 3s, 2s and 1s, then the start message once
                // daoJiShiTime reaches 0.
                case 10086:
                    if (daoJiShiTime > 0 ) {
                        ToastManager.showText(mContext, daoJiShiTime + "s");
                        daoJiShiTime --;
                        MyHandler.sendMessage(10086, null, 1000, handler);
                    } else {
                        ToastManager.showText(mContext, "开始拍照");
                    }
                    break;
                // For setType 2 the resolution is re-read from setInfo; for setType 3 the option
                // is translated through getRString, the raw value is shown when that yields no
                // text, and the shown text is saved into setInfo.
                case 1:// 获取设置值回调
                    switch (setType) {
                        case 2:
                            setResolution();
                            break;
                        case 3:
                            String optionText = LanguageStringUtil.getRString(mContext, option);
                            if(optionText.equals("")) {
                                delay_text.setText(option);
                            }else {
                                delay_text.setText(optionText);
                            }
                            ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
                            break;
                    }
                    break;
                // setType 1 follows a mode change or capture: it becomes 3 and the timed option is
                // requested, so the next case 1 reply refreshes delay_text with the camera's
                // value.
                case 2:// 设置完成回调
                    switch (setType) {
                        case 1:
                            setType = 3;
                            setResolution();
                            mCommandHelper.sendGetSetting(optionTimeParam);
                            break;
                        case 2:
                            setResolution();
                            break;
                        case 3:
                            String optionString = LanguageStringUtil.getRString(mContext, option);
                            if(optionString.equals("")) {
                                delay_text.setText(option);
                            }else {
                                delay_text.setText(optionString);
                            }
                            ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
                            break;
                    }
                    break;
                // Posted by the onResume flag poller when a capture or recording has finished; it
                // restarts the stream if it stopped and returns the shutter and flags to idle
                // through openPreview.
                case 111111:
                    if(!isPlaying())  {
                        startPlay(AppConstant.PlayUrl);
                    }
                    start.setImageResource(R.drawable.iv_video_start);
                    isRecording = false;
                    openPreview();
                    break;
                // Posted when the camera reports recording started, by initSetup or by the poller;
                // the timer only starts when the poster set isRec first.
                case 111112:
                    isRecording = true;
                    start.setImageResource(R.drawable.iv_video_stop);
                    if (isRec) {
                        record_time.setVisibility(View.VISIBLE);
                        getRecordTime();
                    }
                    break;
                // Stop-record reply. The player is always stopped and restarted to recover the
                // live stream, and in modes 7 and 8 the file path carried in msg.obj has FileHead
                // replaced by UrlHead to form the download URL before the user is asked whether to
                // edit.
                case 514:
                    start.setImageResource(R.drawable.iv_video_start);
                    isRecording = false;
				    isRec = false;
				    stopPlay();
				    startPlay(AppConstant.PlayUrl);
                    openPreview();
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.please_wait));
                    if (modeType == 7 || modeType == 8) {
                        String url = ((String) msg.obj).replace(AppConstant.FileHead, AppConstant.UrlHead);
                        showConfirmDialog(url);
					}
                    break;
                // Second half of Loading: removes the surface cover and the loading overlay.
                case 333333:
                    hideLoad();
                    break;
				// First half of Loading: shows the overlay with spinner and loading text.
				case 222222:
				    showLoad();
					break;
				// Posted when the poller sees a finished recording; if the screen is visible and
				// no capture is active, the viewfinder is stopped, reset and force-reset so the
				// preview stream comes back.
				case 666666:
				    if (isAlive) {
				        if (!isRec && !isPhoto) {
				            Loading();
                            mCommandHelper.sendStopVF();
                            mCommandHelper.sendResetVF();
				            mCommandHelper.sendForceResetVF();
                        }
                    }
					break;
				// Free-space probe from onResume; the camera is only asked while isOk is true, so
				// once case 5 or the zero check clears it, each further probe shows the no-card
				// toast instead.
				case 555555:
					if (CameraApplication.isOk) {
						mCommandHelper.sendGetSpace("free");
					} else {
						ToastManager.showText(mContext, MyResources.getString(mContext, R.string.no_sdcard));
					}
					break;
				// Example: a reply of 300000 is below 524288, so isOk becomes false and the
				// no-storage toast appears; later probes then show the no-card toast.
				case 5:
					if (spaceFree < minSize) {
						CameraApplication.isOk = false;
						ToastManager.showText(mContext, MyResources.getString(mContext, R.string.no_storage));
					}
					break;
				case 777777:
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.fail_get_pic));
					break;
				// Start-record reply: resets the timer text and starts polling for elapsed time.
				case 513:
					record_time.setText("00:00:00");
					getRecordTime();
					break;
				// Mode 7 stops itself once more than 9 s have passed and mode 8 once more than 119
				// s have passed; with recordingTime 10 in mode 7 the stop is sent and the timer
				// hidden, and showRecordTime still writes the new text.
				case 515:
					if (modeType == 7 && recordingTime > 9) {
                        mCommandHelper.sendStopRecord();
                        record_time.setVisibility(View.GONE);
                    } else if (modeType == 8 && recordingTime > 119) {
                        mCommandHelper.sendStopRecord();
                        record_time.setVisibility(View.GONE);
					}
					showRecordTime();
					break;
                // Posted when the poller sees the self-timer capture stop; returns the shutter to
                // idle and re-opens the preview.
                case 111113:
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.time_photo_stop));
                    start.setImageResource(R.drawable.iv_video_start);
                    isRecording = false;
                    openPreview();
                    break;
				// Bands: below 25 gives the empty icon plus a low-power toast, 25–49, 50–74 and
				// 75–100 give the next three icons, and a value above 100 leaves the icon
				// unchanged.
				case 13:
				    if (isAdapter) {
						power.setImageResource(R.drawable.battery_charging);
				    }else {
				        if (batteryLevel < 25 ) {
							power.setImageResource(R.drawable.battery_0_nor);
                            ToastManager.showText(mContext,MyResources.getString(mContext,R.string.low_power));
				        }else if (batteryLevel < 50 ) {
							power.setImageResource(R.drawable.battery_1_nor);
				        }else if (batteryLevel < 75 ) {
							power.setImageResource(R.drawable.battery_2_nor);
				        }else if (batteryLevel <= 100 ) {
							power.setImageResource(R.drawable.battery_3_nor);
				        }
				    }
					break;
                // Option list arrived: the dialog title and preselected value come from setType,
                // and for any other setType both stay empty. Nothing opens while
                // DialogActivity._instance is non-null; otherwise the result returns through
                // onActivityResult.
                case 9:
                    String optionStr = "";
                    String option_set = "";
                    switch (setType) {
                        case 2:
                            optionStr = optionResulutName;
                            option_set = optionResulutCurrentName;
                            break;
                        case 3:
                            optionStr = optionTimeName;
                            option_set = ConnectActivity.setInfo.getDelay_text();
                            break;
                    }
                    if (DialogActivity._instance != null) {
                        return;
                    }
                    Intent intent = new Intent(mContext, DialogActivity.class);
                    intent.putExtra(AppConstant.OPTION_NAME_KEY, optionStr);
                    intent.putExtra(AppConstant.OPTION_CURRENT_KEY, option_set);
                    intent.putExtra(AppConstant.SET_OPTION_KEY, (Serializable) dialogList);
                    startActivityForResult(intent, 1);
                    break;
                // Transcode percentage from the videoCompress watcher thread, carried in arg1.
                case DOWNLOAD_VIDEO_PROGRESS_NOTIFY:
                    WriteLogToDevice.writeLog("[Normal] -- PbVideoActivity", "receive DOWNLOAD_VIDEO_PROGRESS_NOTIFY progress = " + msg.arg1);
                    ingFrag.setProgress(msg.arg1);
                    break;
                // Download percentage from onProgressUpdate. When the bar reaches its max of 100,
                // the download dialog is swapped for the processing dialog and ffmpeg starts: mode
                // 7 re-encodes the video with libx264 and mode 8 copies the video stream.
                case 200:
                    String filename = (String) msg.obj;
                    int progress2 = msg.arg1;
                    LogManager.e("", "ingFrag.getProgress() = " + ingFrag.getProgress() + "," + "Max = " + ingFrag.getMax());
                    ingFrag.setProgress(progress2);
                    if (ingFrag.getProgress() == ingFrag.getMax()) {
						ingFrag.dismiss();
						showProgressDialog(R.string.video_deal_processing);
                        if (modeType == 7) {
							videoCompress(downloadingFilename, "libx264");
                        } else if (modeType == 8) {
							videoCompress(downloadingFilename, "copy");
						}
					}
                    break;
                // Sent on a download cancel or failure and on an ffmpeg cancel; closes the dialog
                // and restarts the live stream stopped by showConfirmDialog.
                case CANCEL_VIDEO_DOWNLOAD_SUCCESS:
                    ingFrag.dismiss();
                    if(!isPlaying()) {
                        startPlay(AppConstant.PlayUrl);
                    }
                    break;
                // ffmpeg finished: mode 7 opens MediaPreviewActivity and mode 8 opens
                // VideoNewCutActivity, both with the downloaded name and outPath; mode 8 also
                // passes the duration in ms, so recordingTime 45 gives 45000.
                case VIDEO_DEAL_COMPLETED:
                    ingFrag.dismiss();
                    Intent intent1 = new Intent();
                    if (modeType == 7) {
                        intent1.setClass(mContext, MediaPreviewActivity.class);
                        intent1.putExtra("file_name", fileName);
                        intent1.putExtra("path", outPath);

                    } else if (modeType == 8) {
                        intent1.setClass(mContext, VideoNewCutActivity.class);
                        intent1.putExtra("file_path", fileName);
                        intent1.putExtra("path", outPath);
                        intent1.putExtra("file_duration", Long.parseLong(recordingTime * 1000 + ""));
                    }
                    startActivity(intent1);
                    break;
			}
		}
	};

	/**
	 * Static nested listener holding the activity weakly, so the native player's reference does
	 * not keep the activity alive.
	 */
	private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		initialize();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		releasePlayer();
		unregisterReceiver(wifiSSReceiver);
		setContentView(R.layout.activity_preview);
		initBg();
		((RelativeLayout)findViewById(R.id.app_title_bg)).setBackgroundColor(getResources().getColor(CameraApplication.BgColorLight));
		initTitle();
		initView();
        initSetup();
        initPreview();
		refreshPreview();
		// createPlayer made a new MediaPlayer, so the surface must be attached again before
		// playback.
		vlcSetSurface(mSurfaceView);
		if (isRecording) {
			if (isPhoto) {
				closePreview(R.string.photoing);
				record_time.setVisibility(View.GONE);
			}else {
				if (isRecord) {
					closePreview(R.string.recording_time);
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
				}else {
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
					Loading();
				}
			}
			start.setImageResource(R.drawable.iv_video_stop);
		}else{
			// When idle, the viewfinder is reset; resolutions containing 120P also get a forced
			// reset, and the same sequence runs in onResume.
			if (!isRec) {
				Loading();
				// Without setInfo this returns before startPlay, so the stream is not restarted on
				// this path.
				if (ConnectActivity.setInfo == null) {
					return;
				}
                if (ConnectActivity.setInfo.getVideo_resolution().contains("120P")) {
                    mCommandHelper.sendResetVF();
                    mCommandHelper.sendForceResetVF();
                } else {
                    mCommandHelper.sendResetVF();
                }
            }
        }
        startPlay(AppConstant.PlayUrl);
        // Seeks to 1 right after play, the same as onResume does.
        mMediaPlayer.setTime(1);

	}


	/**
	 * Order matters: views are bound before the command helper and receivers can touch them, the
	 * camera clock is synced once, NetState.onReceive is called directly with a null intent so the
	 * current network is checked at once, and initUiPreview derives modeType from setInfo last.
	 */
	private void initialize() {
		mContext = this;
        CameraApplication.getInstance().addActivity(this);
		initBg();
		((RelativeLayout)findViewById(R.id.app_title_bg)).setBackgroundColor(getResources().getColor(CameraApplication.BgColorLight));
		initTitle();
		initView();
		dialogList = new ArrayList<String>();
        mCommandHelper = new AmbaCommandHelper(this);
		receiver = new NetState();
        // Sends the phone's current date to the camera's clock setting at start-up.
        mContext.mCommandHelper.sendSetSetting("camera_clock", MyGetDate.getdate());
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
		// onReceive ignores its intent and queries ConnectivityManager itself, so a null intent is
		// enough here.
		receiver.onReceive(this, null);
        initSetup();
        initPreview();
		initUiPreview();
	}

    private void initTitle() {
        title_back = (ImageView) findViewById(R.id.title_back);
		title_text = (TextView) findViewById(R.id.title_text);
		setting = (ImageView) findViewById(R.id.setting);
    }

    /**
     * Binds every widget field; it runs again after each re-inflation in onConfigurationChanged,
     * so the fields always point at the current layout.
     */
    private void initView() {
        video_resolution_btn = (ImageView) findViewById(R.id.video_resolution_btn);
		video_resolution_text = (TextView) findViewById(R.id.video_resolution_text);
		delay_status = (RelativeLayout) findViewById(R.id.delay_status);
		delay_btn = (ImageView) findViewById(R.id.delay_btn);
		delay_text = (TextView) findViewById(R.id.delay_text);
		wifi_level = (ImageView) findViewById(R.id.wifi_level);
		power = (ImageView) findViewById(R.id.power);
		image_list = (ImageView) findViewById(R.id.image_list);
		start = (ImageView) findViewById(R.id.start);
		iv_modle = (ImageView) findViewById(R.id.iv_modle);
		current_modle = (TextView) findViewById(R.id.current_modle);
        record_time = (TextView) findViewById(R.id.record_time);
        video_root = (RelativeLayout) findViewById(R.id.video_root);
		mSurfaceView = (SurfaceView) findViewById(R.id.main_surface);
		mLoadingView = findViewById(R.id.video_loading);
		video_loading_progress = (ProgressBar) findViewById(R.id.video_loading_progress);
		video_loading_text = (TextView) findViewById(R.id.video_loading_text);
    }

    /**
     * If the camera already reports record status, isRec is set and 111112 posted, so the handler
     * shows the stop icon and starts the timer. The saved SSID has every double-quote character
     * removed before it becomes the title, and all buttons route to onClick.
     */
    private void initSetup() {
        if (ConnectActivity.setInfo != null && ConnectActivity.setInfo.getApp_status().equals("record")) {
            isRec = true;
            MyHandler.sendMessage(111112, "", handler);
        }
		IntentFilter ssFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
		wifiSSReceiver = new WifiSSReceiver();
		registerReceiver(wifiSSReceiver, ssFilter); // 注册一个receiver,用于wifi信号变化的接收
        String ssid = getSharedPreferences(AppConstant.CAMERAINFO, Context.MODE_PRIVATE).getString("ssid", "");
		delay_status.setVisibility(View.GONE); // 隐藏延时摄影模式下的模式文字和延时时间
		ssid = ssid.replaceAll("\"", "");
		title_text.setText(ssid);
	    title_back.setOnClickListener(this); //返回
		video_resolution_btn.setOnClickListener(this); //分辨率设置
		delay_btn.setOnClickListener(this); //延迟拍摄的时间(仅仅在延时模式下才可见)
		setting.setOnClickListener(this); //设置
		image_list.setOnClickListener(this); // 图库
		start.setOnClickListener(this);// 拍摄
        iv_modle.setOnClickListener(this); //模式设置
    }

	/**
	 * Creating the player here also releases any earlier one through releasePlayer.
	 */
	private void initPreview() {
        createPlayer();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.setting: //设置
				if (isRecording) {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.recording));
                    return;
                }
                startActivity(new Intent(mContext, SettingActivity.class));
				break;
			case R.id.video_resolution_btn:
				if (isRecording) {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.recording));
                    return;
                }
				// Chooses the setting key by isVideoMode and requests its option list; setType 2
				// routes the reply through handler case 9 to the resolution dialog.
				if (isVideoMode) {
					optionResulutParam = "video_resolution";
					optionResulutName = "video_resolution";
					optionResulutCurrentName = ConnectActivity.setInfo.getVideo_resolution();
				}else {
					optionResulutParam = "photo_size";
                    optionResulutName = "photo_size";
					optionResulutCurrentName = ConnectActivity.setInfo.getPhoto_size();
				}
				setType = 2;
				mCommandHelper.sendGetSingleSettingOptions(optionResulutParam);
				break;
			case R.id.delay_btn:
				if (isRecording) {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.recording));
                    return;
                }
				// In timelapse mode the option list is only requested when the video resolution
				// contains 30P or 60P.
				setType = 3;
				if(optionTimeParam.equals("record_timelapse")) {
					if(!ConnectActivity.setInfo.getVideo_resolution().contains("30P")
							&& !ConnectActivity.setInfo.getVideo_resolution().contains("60P")) {
                        ToastManager.showText(mContext, MyResources.getString(mContext, R.string.timelapse_limit2));
						return;
					}
				}
				mCommandHelper.sendGetSingleSettingOptions(optionTimeParam);
				break;
			case R.id.image_list: //图库
				if (isRecording) {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.recording));
                    return;
                }
				startActivity(new Intent(mContext, MovieListActivity.class));
				break;
			// Shutter: needs isOk. Modes 3 to 6 are refused at 120P or 240P. While recording, mode
			// 7 can't be stopped by hand, mode 8 only after 30 s, and modes 3, 5 and 6 ignore the
			// tap. Otherwise isRecording is toggled before startRecording, so that call sees the
			// new state.
			case R.id.start: //开始
			    if (CameraApplication.isOk) {
                    if (modeType > 2 && modeType < 7) {
                        if (ConnectActivity.setInfo.getVideo_resolution().contains("120P") ||
                                ConnectActivity.setInfo.getVideo_resolution().contains("240P") ) {
                            ToastManager.showText(mContext, MyResources.getString(mContext, R.string.hight_resolution));
                            return;
                        }
                    }
					if (isRecording) {
                        if (modeType == 7) {
                            ToastManager.showText(mContext, MyResources.getString(mContext, R.string.video_short_recording));
                            return;
                        }
                        if (modeType == 8 && recordingTime < 30) {
                            ToastManager.showText(mContext, MyResources.getString(mContext, R.string.video_free_recording));
                            return;
						}
                        if (modeType == 3 ||
                                modeType == 5 || modeType == 6) {
                            return;
                        }
                        isRecording = false;
                        start.setImageResource(R.drawable.iv_video_start);
                        openPreview();
                    }else {
                        isRecording = true;
                        start.setImageResource(R.drawable.iv_video_stop);
                    }
					startRecording();
				} else {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.no_sdcard));
                }
				break;
			case R.id.iv_modle:
				if (isRecording) {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.recording));
                    return;
				}
				// Passes the current mode and delay text to SelectModeActivity; the choice returns
				// through onActivityResult with SELECT_MODE_CODE.
				Intent mIntent = new Intent(this, SelectModeActivity.class);
				mIntent.putExtra("selectmode", modeType);
				mIntent.putExtra("delaytime", delay_text.getText().toString());
				startActivityForResult(mIntent, AppConstant.SELECT_MODE_CODE);
				break;
			case R.id.title_back:
			    if (isRecording) {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.recording));
                    return;
				}
				// Ends the camera session before leaving for UploadActivity, the same as the exit
				// dialog does.
				mCommandHelper.stopSession();
				intent.setClass(mContext, UploadActivity.class);
				startActivity(intent);
				finish();
				break;
		}
	}

    /**
     * The countdown comes from the characters of delay_text before its first space, so the text
     * must begin with a number followed by a space; for "10 s" it gives 10, and the first tick is
     * posted one second later.
     */
    private void showDaoJiShi() {
        String time = delay_text.getText().toString();
        if (time == null) {
            daoJiShiTime = 3;
        } else {
            daoJiShiTime = Integer.valueOf(time.substring(0, time.indexOf(" ")));
        }
        MyHandler.sendMessage(10086, null, 1000, handler);
    }

    /**
     * Runs after onClick has already toggled isRecording, so recordCommand starts on true and
     * stops on false. Modes 1, 7 and 8 cover the preview while recording at 120P and re-open it on
     * stop. Mode 2 always covers it and sets isRecord, and photo modes send a capture.
     */
    private void startRecording() {
        collectOprationCollect();
		switch (modeType) {
		case 1:
            if (video_resolution_text.getText().toString().contains("120P")) {
                if (isRecording) {
                    closePreview(R.string.hight_resolution_recording);
                }else {
                    openPreview();
                }
            }
			recordCommand();
			break;
		case 3:
			photoCommand();
			mCommandHelper.sendTakePhoto();
			break;
		case 5:
            showDaoJiShi();
            photoCommand();
            sleep(1000);
			mCommandHelper.sendTakePhoto();
			break;
		case 4:
            photoCommand();
			mCommandHelper.sendTakePhoto();
			break;
		case 6:
            photoCommand();
			mCommandHelper.sendTakePhoto();
			break;
        case 2:
            isRecord = true;
            closePreview(R.string.recording_time);
            recordCommand();
            break;
        case 7:
            if (video_resolution_text.getText().toString().contains("120P")) {
                if (isRecording) {
                    closePreview(R.string.hight_resolution_recording);
                }else {
                    openPreview();
                }
            }
            recordCommand();
            break;
        case 8:
            if (video_resolution_text.getText().toString().contains("120P")) {
                if (isRecording) {
                    closePreview(R.string.hight_resolution_recording);
                }else {
                    openPreview();
                }
            }
            recordCommand();
            break;
		default:
			break;
		}
    }

    /**
     * Current local time in sDateFormat's pattern, for the upload record.
     */
    private String getCurrentTime() {
		String time = sDateFormat.format(new Date());
		return time;
	}

	/**
	 * Skips unless message upload is on. Maps the mode to an operation code, where 1 and 3 share
	 * one code, 7 and 8 share another and unknown modes leave 0. It then appends a record with the
	 * time and the current video resolution to ConnectActivity.upMsgC, creating the list when it
	 * is null.
	 */
	private void collectOprationCollect() {
		if (!CameraApplication.isOpenMsgUpload) {
				return;
			}
		int operationType = 0;
        switch (modeType) {
            case 1:
            case 3:
                operationType = 101;
                break;
            case 2:
                operationType =202;
                break;
            case 4:
                operationType = 104;
                break;
            case 5:
                operationType = 103;
                break;
            case 6:
                operationType = 102;
                break;
            case 7:
            case 8:
                operationType = 204;
                break;
            default:
                break;
		}
        UploadOperationCollect upOperationC = new UploadOperationCollect();
		String currentTime = getCurrentTime();
		upOperationC.setUseTime(currentTime);
		upOperationC.setOperType(operationType);
		upOperationC.setPicSize(ConnectActivity.setInfo.getVideo_resolution());
		upOperationC.setPositionGPS("");
        List<UploadOperationCollect> lists = ConnectActivity.upMsgC.getUpOperationC();
        if(lists == null) {
			lists = new ArrayList<>();
        }
        lists.add(upOperationC);
        ConnectActivity.upMsgC.setUpOperationC(lists);

	}

    /**
     * Covers the preview and sets isPhoto only while isRecording is true, that is, for a capture
     * started from the shutter; setType 1 makes the completion reply refresh the timed option.
     */
    private void photoCommand() {
		setType = 1;
		if (isRecording) {
			isPhoto = true;
			closePreview(R.string.photoing);
		}
    }

    /**
     * Starting shows the timer from 00:00:00 and begins polling; stopping hides it, and the 514
     * reply then restores the preview.
     */
    private void recordCommand() {
		setType = 1;
		if (isRecording) {
			mCommandHelper.sendStartRecord();
			record_time.setVisibility(View.VISIBLE);
            record_time.setText("00:00:00");
            getRecordTime();
        } else {
			mCommandHelper.sendStopRecord();
			record_time.setVisibility(View.GONE);
        }
    }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == AppConstant.SELECT_OPTION_CODE) {
			option = data.getStringExtra(AppConstant.OPTION_KEY);
			if(setType == 3) {
				mCommandHelper.sendSetSetting(optionTimeParam, option);
			}else {
				if (isVideoMode) {
					// The condition reduces to mode 2 with a choice containing neither 30P nor
					// 60P; such a choice is refused before setInfo or the camera is changed.
					if (ConnectActivity.setInfo != null
							&& modeType == 2
                            && (modeType != 2
							|| (!option.contains("30P") && !option.contains("60P")))
							) {
                        ToastManager.showText(mContext, MyResources.getString(mContext, R.string.video_resolution_limit));
                        return;
                    }
					ConnectActivity.setInfo.setVideo_resolution(option);
					
				}else {
					ConnectActivity.setInfo.setPhoto_size(option);
				}
				mCommandHelper.sendSetSetting(optionResulutParam, option);
			}
		}
		if (resultCode == AppConstant.SELECT_MODE_CODE){
			// A missing extra gives 0, which falls to the default and changes nothing else. Each
			// case updates the label, sets setType 1 so the completion reply triggers a
			// timed-option read, and sends system_mode plus rec_mode or capture_mode. Modes 1, 7
			// and 8 all send modeArr[0] and differ only on the phone.
			modeType = data.getIntExtra(AppConstant.MODE_KEY, 0);
			switch (modeType) {
				case 1:
                case 7:
                case 8:
					current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[modeType - 1]));
					setType = 1;
					isVideoMode = true;
					delay_status.setVisibility(View.GONE);
					mCommandHelper.sendSetSetting("system_mode", "record");
					mCommandHelper.sendSetSetting("rec_mode", LanguageStringUtil.modeArr[0]);
                    ConnectActivity.setInfo.setTimelapse_video("off");
					break;
                case 2:
                    current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[1]));
                    setType = 1;
                    isVideoMode = true;
                    optionTimeParam = "record_timelapse";
                    optionTimeName = MyResources.getString(mContext, R.string.time_timelapse_video);
                    delay_status.setVisibility(View.VISIBLE);
                    mCommandHelper.sendSetSetting("system_mode", "record");
                    mCommandHelper.sendSetSetting("rec_mode", LanguageStringUtil.modeArr[1]);
                    break;
				case 3:
					current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[2]));
					setType = 1;
					isVideoMode = false;
					delay_status.setVisibility(View.GONE);
					mCommandHelper.sendSetSetting("system_mode", "capture");
					mCommandHelper.sendSetSetting("capture_mode", LanguageStringUtil.modeArr[2]);
					break;
				case 4:
					current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[3]));
					setType = 1;
					isVideoMode = false;
					optionTimeParam = "precise_cont_time";
                    optionTimeName = MyResources.getString(mContext, R.string.time_precise_cont_time);
					delay_status.setVisibility(View.VISIBLE);
					mCommandHelper.sendSetSetting("system_mode", "capture");
					mCommandHelper.sendSetSetting("capture_mode", LanguageStringUtil.modeArr[3]);
					break;
				case 5:
					current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[4]));
					setType = 1;
					isVideoMode = false;
					optionTimeParam = "precise_selftime";
					optionTimeName = MyResources.getString(mContext, R.string.time_precise_selftime);
					delay_status.setVisibility(View.VISIBLE);
					mCommandHelper.sendSetSetting("system_mode", "capture");
					mCommandHelper.sendSetSetting("capture_mode", LanguageStringUtil.modeArr[4]);
					break;
				case 6:
					current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[5]));
					setType = 1;
					isVideoMode = false;
					optionTimeParam = "burst_capture_number";
                    optionTimeName = MyResources.getString(mContext, R.string.time_burst_capture_number);
					delay_status.setVisibility(View.VISIBLE);
					mCommandHelper.sendSetSetting("system_mode", "capture");
					mCommandHelper.sendSetSetting("capture_mode", LanguageStringUtil.modeArr[5]);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onReceiveMessage(CameraMessage msg, JSONObject json) {
		if (json != null) {
			switch (msg.getCommand()) {
				case 1: // 获取设置值
                    option = json.optString("param");
					MyHandler.sendMessage(1, null, handler);
					break;
				case 2: // 设置完成
                    MyHandler.sendMessage(2, null, handler);
					break;
				// Options containing 240P or "480 120P" are left out; the list is cleared only
				// when an options array is present, and without one the previous list is shown
				// again.
				case 9: // 设置选项集合
                    try {
                        JSONArray jsonArr = json.optJSONArray("options");
                        if (jsonArr != null) {
                            dialogList.clear();
                            for (int i = 0; i < jsonArr.length(); i ++) {
                                String s = jsonArr.opt(i).toString();
                                if (!s.contains("240P") && !s.contains("480 120P")) {
                                    dialogList.add(s);
                                }
                            }
                        }
						MyHandler.sendMessage(9, dialogList, handler);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
					break;
                case 5: //剩余的磁盘空间
                    // optLong yields 0 when param is missing, which the case 5 check treats as too
                    // little space.
                    spaceFree = json.optLong("param");
                    MyHandler.sendMessage(5, null, handler);
                    break;
                case 13: //电池容量水平
                    batteryLevel = json.optInt("param");
                    String type = json.optString("type");
					// Any type other than adapter counts as battery power.
					if(type.equals("adapter")) {
						isAdapter = true;
					}else{
						isAdapter = false;
					}
					MyHandler.sendMessage(13, "", handler);
                    break;
				case 513: // 开始录像回调
					MyHandler.sendMessage(513, null, handler);
					break;
				case 514: // 停止录像回调
                    MyHandler.sendMessage(514, json.optString("param"), handler);
					break;
                case 515: //解析录制的时间
                    recordingTime = json.optLong("param");
                    MyHandler.sendMessage(515, null, handler);
                    break;
			}
		}
	}

	/**
	 * Sends one time request at once, then a new thread repeats it every 300 ms while isRecord or
	 * isRec stays true. Each call starts another thread, and openPreview clearing both flags ends
	 * them all; the replies come back as 515.
	 */
	private void getRecordTime() { // 录像时间显示
		mCommandHelper.sendGetRecordTime();
		new Thread() {
			public void run() {
				super.run();
				while (isRecord || isRec) {
					try {
						Thread.sleep(300);
						mCommandHelper.sendGetRecordTime();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Splits seconds into zero-padded fields: 3725 gives 1 hour, 125 % 60... in full, 3725 / 3600
	 * = 1, 125 / 60 = 2 and 125 % 60 = 5, shown as 01:02:05.
	 */
	private void showRecordTime() {
		int hh = (int) (recordingTime / 3600);
        int mm = (int) ((recordingTime % 3600) / 60);
        int ss = (int) ((recordingTime % 3600) % 60);
		String a = "" + hh;
		String b = "" + mm;
		String c = "" + ss;
		if (hh < 10)
			a = "0" + hh;
		if (mm < 10)
			b = "0" + mm;
		if (ss < 10)
			c = "0" + ss;
		record_time.setText("" + a + ":" + b + ":" + c);
	}

    /**
     * Video values are parsed around their first P and first colon: for "1080 30P 16:9" the three
     * characters before P give 30, and the text between P and the colon and after it gives
     * setLayout(16, 9). Only 120 or 240 raise the close-preview toast. Photo values use two
     * characters before the colon and the text up to ")", so "VGA (640×480 4:3)" gives
     * setLayout(4, 3). Number parse errors are caught and leave the layout as it was.
     */
    private void setResolution() {
		String value = "";
		if (isVideoMode) {
			try {
				value = ConnectActivity.setInfo.getVideo_resolution();
				if(value != null) {
					video_resolution_text.setText(value);
					int pIndex = value.indexOf("P");
					int muIndex = value.indexOf(":");
					int i = Integer.parseInt(value.substring(pIndex - 3, pIndex).trim());
					switch (i) {
						case 120:
						case 240:
							ToastManager.showText(mContext, MyResources.getString(mContext, R.string.close_preview));
							break;
						default: break;
					}

					if (muIndex > 0) {
						int width = Integer.valueOf(value.substring(pIndex + 1, muIndex).trim()).intValue();
						int height = Integer.valueOf(value.substring(muIndex + 1).trim()).intValue();
						setLayout(width, height);
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}else {
			try {
				if (CameraApplication.a7PhotoSizeIsVGA) {
					value = "VGA (640×480 4:3)";
				} else {
					if (ConnectActivity.setInfo != null) {
						value = ConnectActivity.setInfo.getPhoto_size();
					}
				}
				if(value != null) {
					video_resolution_text.setText(value);
					int index = value.indexOf(":");
					int mIndex = value.indexOf(")");
					if (index > 0) {
						int width = Integer.valueOf(value.substring(index - 2, index).trim()).intValue();
						int height = Integer.valueOf(value.substring(index + 1, mIndex).trim()).intValue();
						setLayout(width, height);
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	// 预览画面的缩放比例
	private static float scaleX = 1.037037f;
    private static float scaleY = 1.075f;

	/**
	 * 根据视频比例调整SurfaceView的大小,使显示出来的视频比例正确
	 */
	private void setLayout(int sourceWidth, int sourceHeight) {
	    // Portrait uses integer math: a 16:9 source on a 1080 px wide screen gives 9 × 1080 / 16 =
	    // 607 for the container, and the surface is 1.075 × 607, about 652, so it is taller than
	    // its container. Landscape gives the container the full screen height and lets the surface
	    // fill it.
	    int height = sourceHeight * ScreenUtils.getScreenWidth(mContext) / sourceWidth;
        float layoutWidth = scaleX * ScreenUtils.getScreenWidth(mContext);
        float layoutHeight = scaleY * height;
        int screenHeight = ScreenUtils.getScreenHeight(mContext);
        float videoRootLayoutWidth = PreviewActivity.scaleY;
        int orientation = getResources().getConfiguration().orientation;
        boolean isScreenOrientationPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isScreenOrientationPortrait) {
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams((int) layoutWidth, height);
            video_root.setLayoutParams(rootParams);
            RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams((int) layoutWidth, (int) layoutHeight);
            mSurfaceView.setLayoutParams(previewParams);
        } else {
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams((int) layoutWidth, screenHeight);
            video_root.setLayoutParams(rootParams);
            RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mSurfaceView.setLayoutParams(previewParams);
        }
	}

    @SuppressLint("NewApi")
    private void openPreview() {
		isPhoto = false;
		isRecord = false;
		isRec = false;
		record_time.setVisibility(View.GONE);
		hideLoad();
        Loading();
    }

    @SuppressLint("NewApi")
    private void closePreview(int mid) {
		mSurfaceView.setBackground(MyResources.getDrawable(mContext, R.color.black));
		mLoadingView.setVisibility(View.VISIBLE);
		video_loading_progress.setVisibility(View.GONE);
		video_loading_text.setText(MyResources.getString(mContext, mid));
	}

	/**
	 * Called only from handler case 222222, so it always runs on the handler's thread.
	 */
	private void showLoad(){
		mLoadingView.setVisibility(View.VISIBLE);
		video_loading_progress.setVisibility(View.VISIBLE);
		video_loading_text.setText(MyResources.getString(mContext, R.string.video_layout_loading));
	}

	@SuppressLint("NewApi")
	private void hideLoad(){
		mSurfaceView.setBackground(null);
		mLoadingView.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isAlive = true;
		mSurfaceView.setKeepScreenOn(true);
        vlcSetSurface(mSurfaceView);
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            public void run() {
                CameraApplication.isOk = true;
                MyHandler.sendMessage(555555, null, handler);
                sleep(1000);
                if (spaceFree == 0L) {
                    CameraApplication.isOk = false;
                    MyHandler.sendMessage(555555, null, handler);
                }
                while (isAlive) {
                    sleep(30000);
                    MyHandler.sendMessage(555555, null, handler);
                }
            }
        });
		if (isRecording) {
			if (isPhoto) {
				closePreview(R.string.photoing);
				record_time.setVisibility(View.GONE);
			}else {
				if (isRecord) {
					closePreview(R.string.recording_time);
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
				}else {
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
					Loading();
				}
			}
			start.setImageResource(R.drawable.iv_video_stop);
		}else {
			if (!isRec) {
				Loading();
				if (ConnectActivity.setInfo == null) {
					return;
				}
                if (ConnectActivity.setInfo.getVideo_resolution().contains("120P")) {
                    mCommandHelper.sendResetVF();
                    mCommandHelper.sendForceResetVF();
                } else {
                    mCommandHelper.sendResetVF();
                }
            }
        }
        startPlay(AppConstant.PlayUrl);
        mMediaPlayer.setTime(1);
		if (ConnectActivity.setInfo!=null && SettingActivity.result!=null) {
			if (SettingActivity.result.contains("P")) {
				ConnectActivity.setInfo.setVideo_resolution(SettingActivity.result);
			} else if (SettingActivity.result.contains("M")) {
				ConnectActivity.setInfo.setPhoto_size(SettingActivity.result);
			}
			setResolution();
			SettingActivity.result = null;
		}
        // Asks the camera for battery level now and then after each pause while isAlive; replies
        // arrive as command 13.
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            public void run() {
                while (isAlive) {
                    mCommandHelper.sendGetBatteryLevel();
                    sleep(60000);
                }
            }
        });
		// Polls static AppConstant flags while the activity is visible. Each flag is cleared
		// before its message is posted, so one event yields one message: completion posts 111111,
		// plus 666666 for video; a start posts 111112, setting isRec for video; a self-capture
		// stop posts 111113.
		new Thread() {
            public void run() {
                super.run();
                while (isAlive) {
                    if (AppConstant.BURSTCOMPLETE || AppConstant.PHOTOTAKEN || AppConstant.PRECISECONTCOMPLETA ||AppConstant.VIDEORECORDCOMPLETE) {
                        AppConstant.BURSTCOMPLETE = false;
						AppConstant.PHOTOTAKEN = false;
						AppConstant.PRECISECONTCOMPLETA = false;
						if (AppConstant.VIDEORECORDCOMPLETE) {
                            isRec = false;
							MyHandler.sendMessage(666666, null, handler);
						}
						AppConstant.VIDEORECORDCOMPLETE = false;
                        MyHandler.sendMessage(111111, "", handler);
                    }
					if (AppConstant.STARTPHOTOCAPTURE || AppConstant.STARTVIDEORECORD) {
						if (AppConstant.STARTVIDEORECORD) {
							isRec = true;
						}
                        AppConstant.STARTPHOTOCAPTURE = false;
						AppConstant.STARTVIDEORECORD = false;
						MyHandler.sendMessage(111112, "", handler);
                    }
					if (AppConstant.SELFCAPTURESTOP) {
						AppConstant.SELFCAPTURESTOP = false;
						MyHandler.sendMessage(111113, "", handler);
					}

				}
			}
		}.start();

	}

	/**
	 * Repeats initUiPreview's per-mode setup, but is driven by the existing static modeType rather
	 * than setInfo, so the screen rebuilt in onConfigurationChanged keeps the mode; modes 1, 7 and
	 * 8 use modeArr[modeType - 1].
	 */
	private void refreshPreview() {
		String current_option = "";
		switch (modeType) {
		case 1:
        case 7:
		case 8:
			current_option = LanguageStringUtil.modeArr[modeType - 1];
			break;
        case 2:
			current_option = LanguageStringUtil.modeArr[1];
			optionTimeParam = "record_timelapse";
			optionTimeName = MyResources.getString(mContext, R.string.time_timelapse_video);
			option = ConnectActivity.setInfo.getTimelapse_video();
			delay_status.setVisibility(View.VISIBLE);
			String str = LanguageStringUtil.getRString(mContext, option);
			if(str.equals("")) {
				delay_text.setText(option);
			}else {
				delay_text.setText(str);
			}
			ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
			break;
		case 3:
			current_option = LanguageStringUtil.modeArr[2];
			break;
		case 4:
			current_option = LanguageStringUtil.modeArr[3];
			optionTimeParam = "precise_cont_time";
			optionTimeName =  MyResources.getString(mContext, R.string.time_precise_cont_time);
			option = ConnectActivity.setInfo.getPrecise_cont_time();
			delay_status.setVisibility(View.VISIBLE);
			String str1 = LanguageStringUtil.getRString(mContext, option);
			if(str1.equals("")) {
				delay_text.setText(option);
			}else {
				delay_text.setText(str1);
			}
			ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
			break;
		case 5:
			current_option = LanguageStringUtil.modeArr[4];
			optionTimeParam = "precise_selftime";
            optionTimeName =  MyResources.getString(mContext, R.string.time_precise_selftime);
			option = ConnectActivity.setInfo.getPrecise_selftime();
			delay_status.setVisibility(View.VISIBLE);
			String str2 = LanguageStringUtil.getRString(mContext, option);
			if(str2.equals("")) {
				delay_text.setText(option);
			}else {
				delay_text.setText(str2);
			}
			ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
			break;
		case 6:
			current_option = LanguageStringUtil.modeArr[5];
			optionTimeParam = "burst_capture_number";
            optionTimeName = MyResources.getString(mContext, R.string.time_burst_capture_number);
            option = ConnectActivity.setInfo.getBurst_capture_number();
			delay_status.setVisibility(View.VISIBLE);
			String str3 = LanguageStringUtil.getRString(mContext, option);
			if(str3.equals("")) {
				delay_text.setText(option);
			}else {
				delay_text.setText(str3);
			}
			ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
			break;
		default:
			break;
		}
		current_modle.setText(LanguageStringUtil.getRString(mContext, current_option));
		setResolution();
	}

	/**
	 * Derives modeType from setInfo's system_mode and its capture or record mode by matching
	 * modeArr[0] to modeArr[5]; only values 1 to 6 are set, and without a match the static
	 * modeType keeps its old value. Any exception, such as a null setInfo, is logged, and the
	 * label and resolution are still refreshed.
	 */
	private void initUiPreview() {
		String current_option = "";
        try {
            if (ConnectActivity.setInfo.getSystem_mode().equals("capture")) {
                isVideoMode = false;
                current_option = ConnectActivity.setInfo.getCapture_mode();
            }else if (ConnectActivity.setInfo.getSystem_mode().equals("record")) {
                isVideoMode = true;
                current_option = ConnectActivity.setInfo.getRec_mode();
            }
            if(current_option.equals(LanguageStringUtil.modeArr[0])) {
                modeType = 1;
            }else if(current_option.equals(LanguageStringUtil.modeArr[1])) {
                modeType = 2;
                optionTimeParam = "record_timelapse";
                optionTimeName = MyResources.getString(mContext, R.string.time_timelapse_video);
                option = ConnectActivity.setInfo.getTimelapse_video();
                delay_status.setVisibility(View.VISIBLE);
                String str = LanguageStringUtil.getRString(mContext, option);
                if(str.equals("")) {
                    delay_text.setText(option);
                }else {
                    delay_text.setText(str);
                }
                ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
            }else if(current_option.equals(LanguageStringUtil.modeArr[2])) {
                modeType = 3;
            }else if(current_option.equals(LanguageStringUtil.modeArr[3])) {
                modeType = 4;
                optionTimeParam = "precise_cont_time";
                optionTimeName =  MyResources.getString(mContext, R.string.time_precise_cont_time);
                option = ConnectActivity.setInfo.getPrecise_cont_time();
                delay_status.setVisibility(View.VISIBLE);
                String str1 = LanguageStringUtil.getRString(mContext, option);
                if(str1.equals("")) {
                    delay_text.setText(option);
                }else {
                    delay_text.setText(str1);
                }
				ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
			}else if(current_option.equals(LanguageStringUtil.modeArr[4])) {
				modeType = 5;
				optionTimeParam = "precise_selftime";
                optionTimeName = MyResources.getString(mContext, R.string.time_precise_selftime);
                option = ConnectActivity.setInfo.getPrecise_selftime();
				delay_status.setVisibility(View.VISIBLE);
				String str2 = LanguageStringUtil.getRString(mContext, option);
				if(str2.equals("")) {
					delay_text.setText(option);
				}else {
					delay_text.setText(str2);
				}
				ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
			}else if(current_option.equals(LanguageStringUtil.modeArr[5])) {
				modeType = 6;
				optionTimeParam = "burst_capture_number";
                optionTimeName =  MyResources.getString(mContext, R.string.time_burst_capture_number);
                option = ConnectActivity.setInfo.getBurst_capture_number();
				delay_status.setVisibility(View.VISIBLE);
				String str3 = LanguageStringUtil.getRString(mContext, option);
				if(str3.equals("")) {
					delay_text.setText(option);
				}else {
					delay_text.setText(str3);
				}
				ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
			}
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.e("", "Exception " + e.getMessage());
        }
		current_modle.setText(LanguageStringUtil.getRString(mContext, current_option));
		setResolution();
	}

	/**
	 * Shows the loading overlay, waits 1200 on a pool thread, then hides it, so the spinner covers
	 * the stream while it restarts.
	 */
	private void Loading() {
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            public void run() {
                MyHandler.sendMessage(222222, "", handler);
                sleep(1200);
                MyHandler.sendMessage(333333, "", handler);
            }
        });
    }

    /**
	 * vlc control
	 */

    private void createPlayer() {
        // Releases any earlier instance first. The options turn off audio, frame dropping and
        // frame skipping and raise log verbosity. On failure only a toast is shown and
        // mMediaPlayer is not replaced.
        releasePlayer();
        try {
            ArrayList<String> options = new ArrayList<>();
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

    /**
     * Detaches before attaching, so it can be called again, as onResume and onConfigurationChanged
     * do; registers this activity for VLC vout callbacks.
     */
    public void vlcSetSurface(SurfaceView surfaceView) {
		IVLCVout vlcVout = mMediaPlayer.getVLCVout();
		vlcVout.detachViews();
		vlcVout.setVideoView(surfaceView);
		vlcVout.addCallback(this);
		vlcVout.attachViews();
	}

    /**
     * Returns early until createPlayer has succeeded; libvlc is set to null afterwards, so a
     * repeated call also returns at once.
     */
    private void releasePlayer() {
        if (libvlc == null)
            return;
		stopPlay();
        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
		vlcVout.removeCallback(this);
		vlcVout.detachViews();
        libvlc.release();
        libvlc = null;

    }

    /**
     * False when the player was never created, so callers can use it before startPlay.
     */
    protected boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    protected void stopPlay() {
    	Log.e("", "vlc stopPlay");
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
    }

    /**
     * Stops any current playback, wraps the URL in a new Media with 300 ms file and network
     * caching and software decoding, then plays; it needs createPlayer to have succeeded, since
     * mMediaPlayer and libvlc are used directly.
     */
    protected void startPlay(String uri) {
    	Log.e("", "vlc startPlay uri:" + uri);
		if(mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	    Uri streamUri = Uri.parse(uri);
	    Media media = new Media(libvlc, streamUri);
		media.addOption(":file-caching=" + 300);
		media.addOption(":network-caching=" + 300);
		media.setHWDecoderEnabled(false, false);
	    mMediaPlayer.setMedia(media);
	    mMediaPlayer.play();
    }

    /**
     * Same setup as the String version, but current playback is not stopped first.
     */
    protected void startPlay(Uri uri) {
		Log.e("", "vlc startPlay Uri:" + uri.toString());
	    Media media = new Media(libvlc, uri);
	    media.setHWDecoderEnabled(false, false);
		media.addOption(":file-caching=" + 300);
		media.addOption(":network-caching=" + 300);
	    mMediaPlayer.setMedia(media);
	    mMediaPlayer.play();
    }

	/**
	 * On EndReached the live URL is started again, so an ended stream reconnects; if the activity
	 * was already collected the event is dropped, and other events are only logged.
	 */
	private static class MyPlayerListener implements MediaPlayer.EventListener {
		private WeakReference<PreviewActivity> mOwner;

		public MyPlayerListener(PreviewActivity owner) {
			mOwner = new WeakReference<>(owner);
		}

		@Override
		public void onEvent(MediaPlayer.Event event) {
			PreviewActivity player = mOwner.get();
			Log.e("", "vlc onEvent type:" + event.type);
			switch (event.type) {
				case MediaPlayer.Event.EndReached:
					// 播放结束后重新拉取实时流
					if (player == null) {
						return;
					}
					if (player.isPlaying()) {
						player.stopPlay();
					}
					player.startPlay(AppConstant.PlayUrl);
					break;
				default:
					break;

			}
		}
	}

    @Override
    public void onPause() {
    	super.onPause();
		isAlive = false;
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		mSurfaceView.setKeepScreenOn(false);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
        releasePlayer();
        unregisterReceiver(receiver);
		unregisterReceiver(wifiSSReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键弹出断开连接确认框
			showExitConfirmDialog();
		}
		return false;
	}

    /**
     * Confirm ends the camera session, opens UploadActivity and finishes; Cancel only closes the
     * dialog.
     */
    private void showExitConfirmDialog() {
        new AlertDialog.Builder(mContext)
				.setMessage(MyResources.getString(mContext, R.string.stop_camera_connect))
                .setPositiveButton(MyResources.getString(mContext, R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCommandHelper.stopSession();
                        Intent intent = new Intent(mContext, UploadActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(MyResources.getString(mContext, R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    /**
     * Yes stops the live player, waits 200 ms on the calling thread, cancels any running download
     * and starts a fresh DownloadFileFromURL on the given URL; No leaves the stream stopped by the
     * 514 handler restart as it is.
     */
    private void showConfirmDialog(final String path) {
		new AlertDialog.Builder(mContext)
                .setTitle(R.string.hint)
                .setMessage(R.string.msg_start_edit)
                .setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mMediaPlayer.stop();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (downloadFileFromURL != null) {
                            downloadFileFromURL.cancle();
                            downloadFileFromURL = null;
                        }
                        downloadFileFromURL = new DownloadFileFromURL();
                        downloadFileFromURL.execute(path);
                    }
                })
                .setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create().show();
    }

    /**
     * arg1 of this message carries the ffmpeg progress percentage.
     */
    public static final int DOWNLOAD_VIDEO_PROGRESS_NOTIFY = 99;

    /**
     * Builds a new non-cancelable dialog each call. Downloading uses a 0–100 bar whose cancel sets
     * isCancelled, so the read loop breaks at its next chunk, and posts 88. Processing uses the
     * same bar, but its cancel sets isCancleDeal, kills ffmpeg task "0" and posts 88.
     */
    public void showProgressDialog(int progressId) {
        ingFrag = new ProgressDialog(PreviewActivity.this);
        ingFrag.setCancelable(false);
        ingFrag.setTitle(progressId);
        if (progressId == R.string.dialog_deleting) {
            ingFrag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else if (progressId == R.string.downloading) {
            ingFrag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            ingFrag.setProgress(0);
            ingFrag.setMax(100);
            ingFrag.setButton(getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isCancelled = true;
                    handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS, 0, 0, null).sendToTarget();
                }
            });

        } else if (progressId == R.string.video_deal_processing) {
            ingFrag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            ingFrag.setProgress(0);
            ingFrag.setMax(100);
            ingFrag.setButton(getResources().getString(R.string.gallery_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isCancleDeal = true;
                    UtilityAdapter.FFmpegKill("0");
                    handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS, 0, 0, null).sendToTarget();
                }
            });
        }
        ingFrag.show();
    }
    
    /**
     * The icon is set on construction and on each RSSI change: the RSSI is mapped to 8 levels and
     * two levels share each icon, so level 5 gives the third one. Without a BSSID the no-wifi
     * image is shown.
     */
    private class WifiSSReceiver extends BroadcastReceiver {
    	private WifiManager wifi = (WifiManager) CameraApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        public WifiSSReceiver() {
            changeWifiStatusIcon();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            changeWifiStatusIcon();
        }

        private void changeWifiStatusIcon() {
        	WifiManager wifiManager = (WifiManager) CameraApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE); // 获取Wifi服务
            WifiInfo info = wifiManager.getConnectionInfo();
			if(info.getBSSID() != null) {
                int strength = WifiManager.calculateSignalLevel(info.getRssi(), 8); // 得到信号强度
                WriteLogToDevice.writeLog("Main", "SS: " + strength);
                switch (strength) {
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
                }
            } else {
				wifi_level.setImageResource(R.drawable.no_wifi);
            }
        }
    }
    
    /**
     * With mobile network info present, both mobile and wifi must be down to trigger; without it,
     * wifi alone decides. Each such broadcast shows a new dialog whose OK opens ConnectActivity.
     */
    private class NetState extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mobNetInfo != null) {
                if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(MyResources.getString(mContext, R.string.camera_connect_stop));
					builder.setPositiveButton(MyResources.getString(mContext, R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							startActivity(new Intent(mContext, ConnectActivity.class));
                        }
                    }).show();
                }
            } else {
                if (!wifiNetInfo.isConnected()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(MyResources.getString(mContext, R.string.camera_connect_stop));
					builder.setPositiveButton(MyResources.getString(mContext, R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    startActivity(new Intent(mContext, ConnectActivity.class));
                                }
                            }).show();
                }
            }
        }
    }


	/**
	 * ffmpeg state: cmd holds the last command line, isDeal stays true while task "0" runs, and
	 * isCancleDeal is set by the processing dialog's cancel.
	 */
	String cmd;
	boolean isDeal;
	boolean isCancleDeal;
    /**
     * Name part of the download URL after its last slash, passed on to the editor activity.
     */
    String fileName = null;
    /**
     * Computed once when the activity is built, so every transcode during its life writes to this
     * same path.
     */
    private String outPath = CameraApplication.Cpath + "/compress" + System.currentTimeMillis() + CameraApplication.fileAddMP4;


	/**
	 * Downloads a recorded clip on a worker thread while onPreExecute and onProgressUpdate drive
	 * the progress dialog; the 100 % update is what starts videoCompress, through handler case
	 * 200.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         **/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(R.string.downloading);
        }

        /**
         * Downloading file in background thread
         **/
        @Override
        protected String doInBackground(String... f_url) {
            int i;

            // The local copy goes to a fixed folder under DCIM on external storage, under the same
            // file name.
            fileName = f_url[0].substring(f_url[0].lastIndexOf("/") + 1);
            downloadingFilename = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/DCIM/GoAction/" + fileName;

            // Reset here, so a cancel from an earlier task does not stop this one.
            isCancelled = false;

            File f = new File(downloadingFilename);

            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                // The first connection only reads the content length and is closed; the data
                // itself comes from a second request through openStream.
                conection.connect();

                // getting file length
                int lenghtOfFile = conection.getContentLength();
                conection.getInputStream().close();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(downloadingFilename);

                byte data[] = new byte[1024];

                long total = 0;

                // The cancel flag is checked after each read, so a cancel drops that chunk and
                // ends the loop.
                while ((i = input.read(data)) != -1) {
                    if (isCancelled) {
                        break;
                    }
                    // Percent uses long math, so 2560 of 10240 bytes gives 25. Values of 100 are
                    // held back until the streams are closed, because handler case 200 starts
                    // transcoding as soon as the bar hits its max.
                    total += i;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    String progress = "" + (int) ((total * 100) / lenghtOfFile);
                    // The full 100 percent is published only after the file is closed.
                    if ((total * 100) / lenghtOfFile < 100) {
                        publishProgress(progress);
                    }

                    // writing data to file
                    output.write(data, 0, i);
                }


                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // A cancelled download never reports 100, so the transcode step is not started for
                // it.
                if (!isCancelled) {
                    publishProgress("100");
                }

                // Makes the saved clip visible to other apps through the media store.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{downloadingFilename}, null, null);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any failure returns null, which onPostExecute turns into a cancel message that
                // restores the stream.
                Log.e("Error: ", String.valueOf(e.getMessage()), e);
                return null;
            }

            return "success";
        }

        /**
         * Updating progress bar
         **/
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            Message b = Message.obtain();
            // Runs on the main thread as AsyncTask's progress callback and forwards the percent as
            // message 200 in arg1.
            b.what = 200;
            b.arg1 = Integer.parseInt(progress[0]);
            handler.sendMessage(b);
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Marks the task finished; a null result means the download failed, so the cancel
            // message restores the stream.
            isCancelled = true;
            if (file_url == null) {
                handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS, 0, 0, null).sendToTarget();
            }
        }

        /**
         * Sets the shared flag so the read loop breaks, then interrupts the task unless AsyncTask
         * already marked it cancelled; isCancelled() here is AsyncTask's own state, not the field
         * of the same name.
         */
        public void cancle() {
            isCancelled = true;
            if (!isCancelled()) {
                this.cancel(true);
            }
        }
    }

    /**
     * Full local path of the current download, set in doInBackground and read by handler case 200
     * as videoCompress's input.
     */
    public String downloadingFilename;
    private boolean isCancelled;
    DownloadFileFromURL downloadFileFromURL;
    /**
     * Clip duration × 1000 from FFmpegVideoGetInfo, used as the denominator of the ffmpeg
     * progress.
     */
    int dealLenMax;
    public long downloadProcess;

    /**
     * Posted on a download cancel or failure and on an ffmpeg cancel; the handler closes the
     * dialog and restarts the stream.
     */
    public static final int CANCEL_VIDEO_DOWNLOAD_SUCCESS = 88;

    /**
     * Reads the duration from FFmpegVideoGetInfo's JSON and multiplies it by 1000, so 12.5 becomes
     * 12500. It builds a command with the given video codec, ultrafast preset, CRF 24, stereo AAC
     * at 44100 Hz and 96k, and 640x352 output, then starts it as task "0". If the JSON cannot be
     * read, dealLenMax keeps its earlier value.
     */
    private void videoCompress(String pathV, String compress_code) {
        isDeal = true;
        isCancleDeal = false;
        String info = UtilityAdapter.FFmpegVideoGetInfo(pathV);
        try {
            JSONTokener jsonParser = new JSONTokener(info);
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            String duration = jsonObject.getString("duration");
            float du = Float.valueOf(duration);
			int i = (int) (du * 1000.0);
			dealLenMax = i;
        } catch (JSONException e) {
        }
        cmd = "ffmpeg -i " + pathV + " -strict -2 -vcodec " + compress_code + " -preset ultrafast -crf 24 -acodec aac -ar 44100 -ac 2 -b:a 96k -s 640x352 -aspect 16:9 " + outPath;
        UtilityAdapter.FFmpegRun("0", cmd);
        new Thread(new Runnable() {
			public void run() {
				// Progress is transTime / dealLenMax × 100, so 6250 of 12500 posts 50 as message
				// 99; polling repeats after each pause until FFmpegIsRunning reports false or a
				// cancel is set, and only a run without cancel posts VIDEO_DEAL_COMPLETED.
				while (isDeal && !isCancleDeal) {
					int time = UtilityAdapter.FFmpegVideoGetTransTime(0);
					float p = (float) time / (float) dealLenMax * 100.0f;
					int ip = (int) p;
					handler.obtainMessage(DOWNLOAD_VIDEO_PROGRESS_NOTIFY, ip, 0).sendToTarget();
					sleep(200);
					isDeal = UtilityAdapter.FFmpegIsRunning("0");
				}
                if(!isCancleDeal){
                    handler.obtainMessage(VIDEO_DEAL_COMPLETED, 0, 0).sendToTarget();
                }
            }
        }).start();
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vlcVout) {

    }

    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    }

	@Override
	public void onSurfacesCreated(IVLCVout vlcVout) {
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vlcVout) {
	}

	@Override
	public void onReceiveErrorMessage(CameraMessage msg, JSONObject json) {
    }

	@Override
	public void onReceiveNotification(JSONObject json) {

    }
}
