/*
 * Runs the live-preview screen for a Wi-Fi camera. It streams the camera view through libVLC into
 * a SurfaceView, sends camera commands through AmbaCommandHelper, and receives replies in
 * onReceiveMessage, which stores values in fields and posts a code to handler so views are only
 * touched on the main thread. Camera settings live in the static ConnectActivity.setInfo, and
 * refreshPreview and setResolution derive modeType and the on-screen labels from whichever timed
 * option there is not "off". The start button goes through startRecording to photo or record
 * commands. Short-video modes then download the clip (DownloadFileFromURL), compress it with
 * FFmpeg (videoCompress) and open an editor screen, while lifecycle callbacks rebuild views,
 * re-attach the surface and restart polling threads.
 */
package com.ralvelix.a12;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

import com.ralvelix.a12.movielist.MovieListActivity;
import com.ralvelix.a12.setting.SettingActivity;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * One class takes camera command callbacks, view clicks and VLC output callbacks. Many flags are
 * static, so their values outlive a recreated instance of the screen in the same process.
 */
public class PreviewActivity extends BaseActivity implements
		CameraMessageCallback, View.OnClickListener, IVLCVout.Callback {

	/**
	 * Despite its name, this code carries compression progress: videoCompress's poll thread sends
	 * the FFmpeg percentage in arg1. Download progress travels under code 200 instead.
	 */
	public static final int DOWNLOAD_VIDEO_PROGRESS_NOTIFY = 99;
	/**
	 * Posted when the download or compression is cancelled from the dialog, or when the download
	 * fails. The handler dismisses the dialog and restarts the live stream.
	 */
	public static final int CANCEL_VIDEO_DOWNLOAD_SUCCESS = 88;

	/**
	 * Kept as this activity so inner classes, dialogs and the anonymous handlers can reach views
	 * and resources through one field.
	 */
	private PreviewActivity mContext;

	private NetState receiver;// 网络广播接收器

	/**
	 * True from onResume to onPause. The storage and battery polling loop started in onResume runs
	 * only while it is true, and handler code 666666 is ignored while it is false.
	 */
	private boolean isAlive;

	/**
	 * The libVLC instance and player are static, so MyPlayerListener and a rebuilt layout reach
	 * the same objects. createPlayer replaces both, and releasePlayer sets libvlc to null.
	 */
	private static LibVLC libvlc;
	private static SurfaceView mSurfaceView;
	private static MediaPlayer mMediaPlayer = null;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mVideoVisibleWidth;
	private int mVideoVisibleHeight;
	private int mSarNum;
	private int mSarDen;

	/**
	 * True while the camera records video or a timed photo sequence runs. Most buttons refuse with
	 * a "recording" toast while it is set, and it keeps getRecordTime's polling loop alive.
	 */
	private static boolean isRecording = false;// 记录当前是否正在录制
	public static boolean start_photo;// 记录当前是否正在拍照
	public static boolean stop_photo;// 记录当前是否正在拍照
	/**
	 * Set by photoCommand and cleared by openPreview. onResume and onConfigurationChanged read it
	 * to keep the "photoing" overlay instead of restarting the stream, and code 666666 is ignored
	 * while it is set.
	 */
	private static boolean isPhoto = false;// 是否在拍照
	/**
	 * True only for time-lapse (modeType 2). In that case the preview stays covered by the
	 * recording_time text instead of showing the stream while recording.
	 */
	private static boolean isRecord = false;// 是否在延时摄影
	/**
	 * Set by initSetup when the camera reports app_status "record" on entry. It keeps the
	 * record-time poll running, blocks code 666666 and is cleared by openPreview.
	 */
	private static boolean isRec = false;// 再次进入APP时候判断是不是录制模式
	/**
	 * Handler case 9 sets this just before launching DialogActivity and returns early while it is
	 * already true, so repeated option replies do not stack dialogs.
	 */
	public static boolean isClickOpen = false;// 是否已打开选项对话框
	private static boolean isVideoMode;// 是否是视频模式
	/**
	 * Tells handler cases 1, 2 and 9 how to read a camera reply: 1 after a mode change or capture,
	 * 2 for resolution or photo size, 3 for the timed option named by optionTimeParam.
	 */
	private int setType;// 设置参数类型

	/**
	 * Holds the last option value, either the "param" of a command 1 reply or the choice returned
	 * by DialogActivity. The handler writes it into delay_text and setInfo.
	 */
	private String option = "";
	private String optionResulutParam;// 参数
	private String optionResulutName;
	private String optionResulutCurrentName;
	private String optionTimeParam;// 参数
	private String optionTimeName;
	/**
	 * Countdown shown in the loading overlay for modes 4 and 5. Each 5151 tick decrements it, and
	 * startRecording and the mode 4 reload parse it from setInfo strings such as "3s".
	 */
	private int daojishi;// 定时拍照倒计时
	/**
	 * Free space from the command 5 reply. Compared with minSize (512 * 1024 = 524288); below that
	 * the start button shows no_storage instead of recording.
	 */
	private long spaceFree;
	private long minSize = 512 * 1024;
	private Bitmap thumbBitmap;
	private byte[] thumbByte;
	/**
	 * Sending Switch_mode to the camera only when this changes avoids re-sending the mode when the
	 * user picks another mode of the same family.
	 */
	private int current_mode = 0; // 0:video mode,1:photo mode
	// 1 = 普通视频,2 = 延时摄影,3 = 普通拍照,4 = 精确连摄,5 = 精确定时,6 = 多次连拍,7 = 短视频,8 = 自由小视频,
	// 10 = 循环录像
	private static int modeType;// 模式类型

	/**
	 * Filled from the "options" array of a command 9 reply and passed to DialogActivity as a
	 * Serializable extra.
	 */
	private List<String> dialogList;// dialog列表

	/**
	 * Only one countdown or poll task is kept. Before scheduling a new one the previous task is
	 * cancelled, and handler codes 5151, 111111 and 123321 also cancel it.
	 */
	TimerTask recordTimeTask;
	Timer recordTimer = new Timer();

	private TextView record_time;
	private ImageView setting;
	private TextView current_modle;
	private ImageView delay_btn;
	private TextView delay_text;
	private ImageView video_resolution_btn;
	private TextView video_resolution_text;
	private RelativeLayout delay_status;
	private ImageView power;
	private ImageView wifi_level;
	private ImageView image_list;
	private ImageView title_back;
	private WifiSSReceiver wifiSSReceiver;
	private static ImageView start;
	private ImageView iv_modle;
	private static View mLoadingView;
	private static ProgressBar video_loading_progress;
	private static TextView video_loading_text;
	private RelativeLayout video_root;
	private int geTimes;
	private int batteryLevel;
	private boolean isAdapter;

	/**
	 * One dialog shows both the download and the compression progress. showProgressDialog replaces
	 * it on every call, so handler code that reads it refers to the newest dialog.
	 */
	private ProgressDialog ingFrag;
	DownloadFileFromURL downloadFileFromURL;
	/**
	 * Local path the download writes to. After the download it becomes the input file of
	 * videoCompress.
	 */
	public String downloadingFilename;
	public long downloadProcess;
	/**
	 * Shared by the download loop and the download dialog's cancel button. The loop checks it
	 * before writing each chunk, and onPostExecute sets it when the task ends.
	 */
	private boolean isCancelled;

	private AmbaCommandHelper mCommandHelper;

	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	/**
	 * Seconds of recording from the command 515 reply. It drives showRecordTime, the automatic
	 * stop of short-video modes and, multiplied by 1000, the duration passed to the cutting
	 * editor.
	 */
	private long recordingTime;// 录像时间

	/**
	 * Posted by the compression poll thread once FFmpeg stops running without being cancelled.
	 */
	private static final int VIDEO_DEAL_COMPLETED = 100;
	boolean isCancleDeal;
	/**
	 * Clip duration in milliseconds from FFmpeg's info JSON. It is the denominator of the
	 * compression percentage.
	 */
	int dealLenMax;
	boolean isDeal;
	String cmd;

	private String TAG = "PreviewActivity";

	private static float scaleX = 1.037037f;
	private static float scaleY = 1.075f;

	/**
	 * Main-thread dispatcher for every view update. Camera callbacks, pool threads, timers and
	 * AsyncTask progress post numeric codes here, and each case reads fields that the sender set
	 * before posting.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Arrives from command 1, whose reply "param" was already stored in option before
			// posting.
			case 1:// 查询参数等于当前值
				switch (setType) {
				case 1:
					break;
				case 2:// 分辨率设置
					setResolution();
					break;
				case 3:// 定时拍照设置
					// When no translated label is found (the lookup returns an empty string), the
					// raw option value is shown instead.
					String title = LanguageStringUtil.getRString(mContext,
							option);
					if (title.equals("")) {
						delay_text.setText(option);
					} else {
						delay_text.setText(title);
					}
					ConnectActivity.setInfo.setDelay_text(delay_text.getText()
							.toString());
					ConnectActivity.setInfo.setDelay_text(delay_text.getText()
							.toString());
					LogManager.e("", "optionTimeParam1 = " + optionTimeParam
							+ ",option = " + option);
					// 参数不为空时保存到本地
					if (!option.equals("") && !option.equals(null)) {
						if (optionTimeParam.equals("photo_selfTimer")) {// 精确定时
							ConnectActivity.setInfo
									.setPrecise_selftime(option);
						} else if (optionTimeParam.equals("photo_autoShoot")) {// 精确连摄
							ConnectActivity.setInfo
									.setPrecise_cont_time(option);
						}
						if (optionTimeParam.equals("photo_burstRate")) {// 多次连拍
							ConnectActivity.setInfo
									.setBurst_capture_number(option);
						}
						if (optionTimeParam.equals("video_timelapse")) {// 延时录影
							ConnectActivity.setInfo.setTimelapse_video(option);
						}
						if (optionTimeParam.equals("Loop_Record")) {// 循环录像
							ConnectActivity.setInfo.setLoop_video(option);
						}
					}
					// refreshPreview re-derives modeType, the mode label and the delay text from
					// the updated setInfo.
					refreshPreview();
					break;
				}
				break;
			// Arrives from command 2 with no payload. After a mode change (setType 1), local
			// settings are aligned first, then the timed option is queried so its reply comes back
			// through the setType 3 branch.
			case 2:// 查询非默认参数
				LogManager.e("", "optionTimeParam = " + optionTimeParam
						+ ",option = " + option);
				switch (setType) {
				case 1:
					refreshUiPreview();
					// setType must change before the query is sent, otherwise the reply would run
					// the setType 1 branch again.
					setType = 3;
					mCommandHelper.sendGetSetting(optionTimeParam);
					break;
				case 2:// 分辨率设置
					setResolution();
					break;
				case 3:// 定时拍照设置
					String title = LanguageStringUtil.getRString(mContext,
							option);
					if (title.equals(""))
						delay_text.setText(option);
					else
						delay_text.setText(title);
					ConnectActivity.setInfo.setDelay_text(delay_text.getText()
							.toString());
					LogManager.e("", "optionTimeParam3 = " + optionTimeParam
							+ ",option = " + option);
					// 参数不为空时保存到本地
					if (!option.equals("") && !option.equals(null)) {
						if (optionTimeParam.equals("photo_selfTimer")) {// 精确定时
							ConnectActivity.setInfo
									.setPrecise_selftime(option);
						} else if (optionTimeParam.equals("photo_autoShoot")) {// 精确连摄
							ConnectActivity.setInfo
									.setPrecise_cont_time(option);
						}
						if (optionTimeParam.equals("photo_burstRate")) {// 多次连拍
							ConnectActivity.setInfo
									.setBurst_capture_number(option);
						}
						if (optionTimeParam.equals("video_timelapse")) {// 延时录影
							ConnectActivity.setInfo.setTimelapse_video(option);
						}
						if (optionTimeParam.equals("Loop_Record")) {// 循环录像
							ConnectActivity.setInfo.setLoop_video(option);
						}
					}
					refreshPreview();
					break;
				}
				break;
			// spaceFree was stored by onReceiveMessage before this code was posted. A low value
			// also clears CameraApplication.isOk, which blocks the start button.
			case 5:// 获取sd卡容量
				setSdText();
				if (spaceFree < minSize) {// 容量不足
					CameraApplication.isOk = false;
					ToastManager.showText(mContext,
							MyResources.getString(mContext, R.string.no_storage));
				}
				break;
			// Chooses the dialog title and current value by setType: resolution names for 2, the
			// timed option name and stored delay text for 3.
			case 9:// 查询可选参数
				String name = "";
				String currentName = "";
				switch (setType) {
				case 2:// 分辨率设置
					name = optionResulutName;
					currentName = optionResulutCurrentName;
					break;
				case 3:// 定时拍照设置
					name = optionTimeName;
					currentName = ConnectActivity.setInfo.getDelay_text();
					break;
				}
				if (isClickOpen)
					return;
				isClickOpen = true;
				if (DialogActivity._instance != null)
					return;
				// The viewfinder is stopped before the option dialog opens. Its choice returns
				// through onActivityResult with request code 1.
				mCommandHelper.sendStopVF();
				Intent intent = new Intent(mContext, DialogActivity.class);
				intent.putExtra(AppConstant.OPTION_NAME_KEY, name);
				intent.putExtra(AppConstant.OPTION_CURRENT_KEY, currentName);
				intent.putExtra(AppConstant.SET_OPTION_KEY, (Serializable) dialogList);
				startActivityForResult(intent, 1);
				break;
			// When on the adapter the charging icon wins. Otherwise battery levels 2 to 5 map to
			// four icons, for example 4 gives battery_2_nor, and only level 2 also shows the
			// low_power toast. Other levels leave the icon unchanged.
			case 13:// 查询电量
				if (isAdapter) {
					power.setImageResource(R.drawable.battery_charging);
				} else {
					if (batteryLevel == 2) {// 电量2格显示
						power.setImageResource(R.drawable.battery_0_nor);
						ToastManager.showText(mContext,
								MyResources.getString(mContext, R.string.low_power));
					} else if (batteryLevel == 3) {// 电量3格显示
						power.setImageResource(R.drawable.battery_1_nor);
					} else if (batteryLevel == 4) {// 电量4格显示
						power.setImageResource(R.drawable.battery_2_nor);
					} else if (batteryLevel == 5) {// 电量5格显示
						power.setImageResource(R.drawable.battery_3_nor);
					}
				}
				break;
			// Posted after a command 769 reply outside modeType 4. It ends the recording state,
			// restores the start icon, restarts the stream if it stopped and reopens the preview.
			case 111111:
				if (recordTimeTask != null)
					recordTimeTask.cancel();
				isRecording = false;
				start.setImageResource(R.drawable.iv_video_start);
				if (!isPlaying())
					startPlay(AppConstant.PlayUrl);
				openPreview();
				break;
			// Codes 222222 and 333333 are posted by Loading three seconds apart, so the spinner
			// overlay shows and then hides.
			case 222222:
				showLoad();
				break;
			case 333333:
				hideLoad();
				break;
			// Ignored while the screen is paused or a restored recording or photo is in progress.
			// Otherwise it shows the spinner and asks the camera to stop, reset and force-reset
			// the viewfinder in that order.
			case 666666:
				if (!isAlive || isRec || isPhoto) {
					return;
				} else {
					Loading();
					mCommandHelper.sendStopVF();
					mCommandHelper.sendResetVF();
					mCommandHelper.sendForceResetVF();
				}
				break;
			// Posted by onResume's polling thread. It asks for free space only while isOk holds,
			// otherwise it reports a missing card.
			case 555555:
				if (CameraApplication.isOk) {
					mCommandHelper.sendGetSpace("free");
				} else {
					ToastManager.showText(mContext,
							MyResources.getString(mContext, R.string.no_sdcard));
				}
				break;
			case 777777:
				ToastManager.showText(mContext,
						MyResources.getString(mContext, R.string.fail_get_pic));
				break;
			// Start-of-recording reply: the counter is reset and record-time polling begins.
			case 513:// 开始录制视频回调
				record_time.setText("00:00:00");
				getRecordTime();
				break;
			// msg.obj is the camera file path. For modes 7 and 8 the camera path prefix is swapped
			// for the HTTP prefix and backslashes become slashes, so "dir\clip.mp4" ends as
			// "dir/clip.mp4", and the user is asked whether to edit the clip.
			case 514:// 停止录制视频回调
				ToastManager.showText(mContext, MyResources.getString(mContext, R.string.please_wait));
				switch (modeType) {
				case 2:// 延时摄影
					mCommandHelper.sendResetVF();
					break;
				case 7:// 短视频
				case 8:
					String filePath = (String) msg.obj;
					LogManager.e("", "filePath = " + filePath);
					filePath = filePath.replace(AppConstant.FileUrlHeadA12,
							AppConstant.UrlHeadA12);
					filePath = filePath.replace("\\", "/");
					LogManager.e("", "filePath urlFile = " + filePath);
					start.setImageResource(R.drawable.iv_video_start);
					showConfirmDialog(filePath);
					break;
				}
				break;
			// Short modes stop themselves: mode 7 once recordingTime exceeds 9 (at 10 s), mode 8
			// once it exceeds 119 (at 120 s). Clearing isRecording first also ends getRecordTime's
			// loop unless isRec is set.
			case 515:// 录制时间回调
				showRecordTime();
				switch (modeType) {
				case 7:// 小视频录制
					if (recordingTime > 9) {// 录制时间超过10秒
						isRecording = false;
						mCommandHelper.sendStopRecord();
						record_time.setVisibility(View.INVISIBLE);
					}
					break;
				case 8:// 自由小视频
					if (recordingTime > 119) {// 录制时间超过120秒
						isRecording = false;
						mCommandHelper.sendStopRecord();
						record_time.setVisibility(View.INVISIBLE);
					}
					break;
				}
				break;
			// Hides the overlay and cancels any running countdown or poll task.
			case 123321:
				mLoadingView.setVisibility(View.GONE);
				if (recordTimeTask != null)
					recordTimeTask.cancel();
				break;
			// Posted by initSetup when the camera was already recording on entry. It restores the
			// recording state, covers the preview for time-lapse and restarts the counter when
			// isRec is set.
			case 111112:// 点击录制
				if (modeType == 2) {// 延时摄影
					isRecord = true;
					closePreview(R.string.recording_time);
				} else {
					isRecord = false;
				}
				isRecording = true;
				start.setImageResource(R.drawable.iv_video_stop);
				if (isRec) {
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
				}
				break;
			// Follows a command 259 reply, after onReceiveMessage has already restarted the stream
			// if it was stopped.
			case 259:
				start.setImageResource(R.drawable.iv_video_start);
				break;
			case 111113:
				ToastManager.showText(mContext, MyResources.getString(mContext, R.string.time_photo_stop));
				start.setImageResource(R.drawable.iv_video_start);
				isRecording = false;
				openPreview();
				break;
			// Timer tick, once per second after the first delay. In mode 5 the shown value is
			// decremented after the test, so starting at 2 the fourth tick hides the overlay and
			// cancels the timer. In mode 4, reaching 0 reloads the interval from precise_cont_time
			// ("3s" gives 3), so the countdown repeats until the start button clears isRecording.
			case 5151:// 倒计时
				if (isRecording) {
					video_loading_text.setText(daojishi + "");
					if (modeType == 5) {// 精确定时
						if (daojishi-- < 0) {
							mLoadingView.setVisibility(View.GONE);
							recordTimeTask.cancel();
						}
					} else {
						if (daojishi-- == 0) {
							if (!ConnectActivity.setInfo.getPrecise_cont_time()
									.equals("off")) {
								String time2 = ConnectActivity.setInfo
										.getPrecise_cont_time();
								if (time2.contains("s")) {
									time2 = time2.substring(0,
											time2.length() - 1);
								}
								daojishi = Integer.valueOf(time2);
							}
						}
					}
				} else {
					if (recordTimeTask != null)
						recordTimeTask.cancel();
				}
				break;
			// Compression percentage from videoCompress's poll thread, written into the
			// compression dialog.
			case DOWNLOAD_VIDEO_PROGRESS_NOTIFY:
				WriteLogToDevice.writeLog("[Normal] -- PbVideoActivity", "receive DOWNLOAD_VIDEO_PROGRESS_NOTIFY progress = " + msg.arg1);
				ingFrag.setProgress(msg.arg1);
				break;
			// modeType 7 opens the preview editor with the file name and compressed path. modeType
			// 8 opens the cutting editor with the duration in milliseconds, so 45 recorded seconds
			// pass 45000.
			case VIDEO_DEAL_COMPLETED:
				ingFrag.dismiss();
				Intent intent2 = new Intent();
				if (modeType == 7) {
					mCommandHelper.sendStopVF();
					intent2.setClass(PreviewActivity.this,
							MediaPreviewActivity.class);
					intent2.putExtra("file_name", fileName);
					intent2.putExtra("path", outPath);
				} else if (modeType == 8) {
					mCommandHelper.sendStopVF();
					intent2.setClass(PreviewActivity.this,
							VideoNewCutActivity.class);
					intent2.putExtra("file_path", fileName);
					intent2.putExtra("path", outPath);
					intent2.putExtra("file_duration", Long.parseLong(""
							+ recordingTime * 1000));
				}
				startActivity(intent2);
				break;
			// Shared cancel and failure path: drop the progress dialog and resume the live stream.
			case CANCEL_VIDEO_DOWNLOAD_SUCCESS:
				ingFrag.dismiss();
				startPlay(AppConstant.PlayUrl);
				break;
			// Download progress from onProgressUpdate. When it reaches the dialog maximum of 100,
			// the dialog is swapped for the compression dialog and FFmpeg starts: a libx264
			// re-encode for mode 7, a stream copy for mode 8.
			case 200:
				String target = (String) msg.obj;
				int step = msg.arg1;
				LogManager.e("", "ingFrag.getProgress() = " + ingFrag.getProgress() + ",Max = "  + ingFrag.getMax());
				ingFrag.setProgress(step);
				if (ingFrag.getProgress() == ingFrag.getMax()) {
					ingFrag.dismiss();
					showProgressDialog(R.string.video_deal_processing);
					if (modeType == 7) {// 小视频
						videoCompress(downloadingFilename, "libx264");
					} else if (modeType == 8) {// 自由小视频
						videoCompress(downloadingFilename, "copy");
					}
				}
				break;
			}
		};
	};
	
	/**
	 * Adds arg1 to the current progress dialog instead of setting an absolute value.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 下载处理
				LogManager.e("", "ingFrag.getProgress() mHandler = " + ingFrag.getProgress() + ",Max = "  + ingFrag.getMax());
				String url = (String) msg.obj;
				int progress = msg.arg1;
				ingFrag.incrementProgressBy(progress);
				int ori = ingFrag.getProgress();
				int max = ingFrag.getMax();
				break;
			}
		};
	};

	/**
	 * The listener holds this activity through a WeakReference, so the static player's listener
	 * does not keep a strong reference to the screen.
	 */
	private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(
			this);
	/**
	 * Set by the download from the last URL segment and passed to the editor screens.
	 */
	String fileName = null;
	/**
	 * Computed once when the instance is built, so every compression run in this instance writes
	 * to the same timestamped file.
	 */
	private String outPath = CameraApplication.Cpath + "/compress"
			+ System.currentTimeMillis() + CameraApplication.fileAddMP4;

	/**
	 * Views must be bound (initView) before initSetup attaches listeners and registers the Wi-Fi
	 * receiver, whose constructor paints wifi_level at once. mCommandHelper must exist before the
	 * clock is sent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		CameraApplication.getInstance().addActivity(this);
		mContext = this;
		initBg();
		initTitle();
		initView();
		dialogList = new ArrayList<String>();
		mCommandHelper = new AmbaCommandHelper(this);
		// On the first entry after connecting, the phone's current date is pushed to the camera
		// clock.
		if (ConnectActivity.isFirst) {
			mContext.mCommandHelper.sendSetSetting("camera_clock",
					MyGetDate.getdate());
		}
		// Hidden until refreshPreview decides whether the current mode has a timed option.
		delay_status.setVisibility(View.INVISIBLE);

		receiver = new NetState();
		IntentFilter intentFilter = new IntentFilter();// 创建意图过滤器
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 添加动作，监听网络
		registerReceiver(receiver, intentFilter);// 注册广播接收者
		// Calling onReceive directly checks connectivity at once. The method never reads its
		// intent, so null is accepted.
		receiver.onReceive(this, null);

		// The player is created here but the stream only starts in onResume or on a later restore
		// path.
		initSetup();
		initPreview();
	}

	/**
	 * 切换横竖屏
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		// The layout is rebuilt by hand: the old player is released and the Wi-Fi receiver
		// unregistered, because initSetup registers a fresh one and initPreview creates a new
		// player that is then attached to the new SurfaceView.
		super.onConfigurationChanged(config);
		stopPlay();
		releasePlayer();
		unregisterReceiver(wifiSSReceiver);
		setContentView(R.layout.activity_preview);
		initBg();
		initTitle();
		initView();
		initSetup();
		initPreview();

		refreshPreview();
		// 重新设置surface
		vlcSetSurface(mSurfaceView);

		// Same state restore as onResume: photo in progress keeps the photo overlay, time-lapse
		// keeps the recording text and counter, plain recording restarts the counter and stream.
		// When idle, the first entry loads defaults and later entries only reset the viewfinder.
		if (isRecording) {// 录制中或拍照中
			if (isPhoto) {// 拍照中
				closePreview(R.string.photoing);
				record_time.setVisibility(View.INVISIBLE);
			} else {
				if (isRecord) {// 延时摄影中
					closePreview(R.string.recording_time);
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
				} else {
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
					Loading();
					startPlay(AppConstant.PlayUrl);
				}
			}
			start.setImageResource(R.drawable.iv_video_stop);
		} else {// 未录制
			if (isRec) {// 再次进入界面时是录制状态
				if (ConnectActivity.isFirst) {
					ConnectActivity.isFirst = false;
					initUiPreview();
					startPlay(AppConstant.PlayUrl);
				}
			} else {
				if (ConnectActivity.isFirst) {
					ConnectActivity.isFirst = false;
					initUiPreview();
					startPlay(AppConstant.PlayUrl);
				} else {
					mCommandHelper.sendResetVF();
				}
			}
			Loading();
		}
	}

	private void initTitle() {
		title_back = (ImageView) findViewById(R.id.title_back);
		setting = (ImageView) findViewById(R.id.setting);
	}

	/**
	 * Static view fields such as start and mSurfaceView are reassigned here, so after a rebuild
	 * they point at the current layout.
	 */
	private void initView() {
		current_modle = (TextView) findViewById(R.id.current_modle);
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
		record_time = (TextView) findViewById(R.id.record_time);
		video_root = (RelativeLayout) findViewById(R.id.video_root);
		mSurfaceView  = (SurfaceView)findViewById(R.id.main_surface);
		mLoadingView = findViewById(R.id.video_loading);
		video_loading_progress = (ProgressBar) findViewById(R.id.video_loading_progress);
		video_loading_text = (TextView) findViewById(R.id.video_loading_text);
	}

	/**
	 * If the camera reports app_status "record", isRec is set and code 111112 restores the
	 * recording UI. The RSSI receiver keeps the signal icon current, and every button routes to
	 * onClick.
	 */
	private void initSetup() {
		if (ConnectActivity.setInfo != null) {
			if (ConnectActivity.setInfo.getApp_status().equals("record")) {
				isRec = true;
				MyHandler.sendMessage(111112, "", handler);
			}
		}
		IntentFilter itFilter = new IntentFilter("android.net.wifi.RSSI_CHANGED");
		wifiSSReceiver = new WifiSSReceiver();
		registerReceiver(wifiSSReceiver, itFilter);

		title_back.setOnClickListener(this);
		video_resolution_btn.setOnClickListener(this);
		delay_btn.setOnClickListener(this);
		setting.setOnClickListener(this);
		image_list.setOnClickListener(this);
		start.setOnClickListener(this);
		iv_modle.setOnClickListener(this);
	}

	private void initPreview() {
		createPlayer();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.title_back:
			if (isRecording) {
				ToastManager.showText(mContext,
						MyResources.getString(mContext, R.string.recording));
			} else {
				// The camera session is stopped before returning to the connect screen.
				mCommandHelper.stopSession();
				intent = new Intent(mContext, ConnectActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.setting:
			if (isRecording) {
				ToastManager.showText(mContext,
						MyResources.getString(mContext, R.string.recording));
			} else {
				intent = new Intent(mContext, SettingActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.image_list:
			if (isRecording) {
				ToastManager.showText(mContext,
						MyResources.getString(mContext, R.string.recording));
			} else {
				intent = new Intent(mContext, MovieListActivity.class);
				startActivity(intent);
			}
			break;
		// Picks the video_resolution or photo_size setting by isVideoMode. setType 2 makes the
		// later options reply (command 9) open the dialog with those names.
		case R.id.video_resolution_btn:
			if (isRecording) {
				ToastManager.showText(mContext,
						MyResources.getString(mContext, R.string.recording));
			} else {
				if (isVideoMode) {
					optionResulutParam = "video_resolution";
					optionResulutName = "video_resolution";
					optionResulutCurrentName = ConnectActivity.setInfo
							.getVideo_resolution();
				} else {
					optionResulutParam = "photo_size";
					optionResulutName = "photo_size";
					optionResulutCurrentName = ConnectActivity.setInfo
							.getPhoto_size();
				}
				setType = 2;
				mCommandHelper.sendGetSingleSettingOptions(optionResulutParam);
			}
			break;
		// setType 3 routes the options reply to the timed-option dialog. Time-lapse intervals may
		// only be chosen when the resolution contains "30P" and not "SuperView"; otherwise the
		// timelapse_limit toast shows.
		case R.id.delay_btn:
			if (isRecording) {
				ToastManager.showText(mContext,
						MyResources.getString(mContext, R.string.recording));
			} else {
				setType = 3;
				if (optionTimeParam.equals("video_timelapse")) {
					if (!ConnectActivity.setInfo.getVideo_resolution()
							.contains("30P")
							|| ConnectActivity.setInfo.getVideo_resolution()
									.contains("SuperView")) {
						ToastManager.showText(mContext, MyResources.getString(mContext, R.string.timelapse_limit));
					} else {
						mCommandHelper.sendGetSingleSettingOptions(optionTimeParam);
					}
				} else {
					mCommandHelper.sendGetSingleSettingOptions(optionTimeParam);
				}
			}
			break;
		// Capture requires CameraApplication.isOk. Otherwise the toast picks no_storage when
		// spaceFree is under minSize and no_sdcard in every other case.
		case R.id.start:
			if (CameraApplication.isOk) {
				// Manual stop rules: mode 7 can never be stopped by hand, mode 8 only after 30 s,
				// and time-lapse only after at least one interval, parsed from delay_text.
				if (isRecording && !isPhoto) {// 录制中
					if (modeType == 7) {
						LogManager.e(TAG, "10秒小视频录制中");
						ToastManager.showText(mContext,
								MyResources.getString(mContext, R.string.video_short_recording));
						return;
					}
					if (modeType == 8 && recordingTime < 30) {
						ToastManager.showText(mContext,
								MyResources.getString(mContext, R.string.video_free_recording));
						return;
					}
					if (modeType == 2) {
						// Interval parse: "5s" drops the trailing s to give 5, while "0.5s" is cut
						// at the dot to give "0", so 0 is compared with recordingTime.
						String time2 = delay_text.getText().toString().trim();
						int timeInt = 0;
						int xiaoshuPos = time2.indexOf(".");
						if (xiaoshuPos > 0) {
							time2 = time2.substring(0, xiaoshuPos);
						} else {
							if (time2.contains("s")) {
								time2 = time2.substring(0, time2.length() - 1);
							}
						}
						timeInt = Integer.valueOf(time2.trim());
						if (recordingTime < timeInt) {
							ToastManager.showText(mContext, MyResources.getString(mContext, R.string.please_wait));
							return;
						}
					}
					// Clearing isRecording before startRecording makes recordCommand take its stop
					// branch.
					isRecording = false;
					start.setImageResource(R.drawable.iv_video_start);
					startPlay(AppConstant.PlayUrl);
					openPreview();
				} else {
					// A second press during continuous capture (mode 4) ends it: the countdown
					// stops because 5151 sees isRecording false, the UI resets, a take-photo
					// command is sent, and the method returns without calling startRecording.
					if (isRecording && modeType == 4) {// 精确连摄
						isRecording = false;
						start.setImageResource(R.drawable.iv_video_start);
						video_loading_text.setText("");
						video_loading_text.setVisibility(View.GONE);
						photoCommand();
						mCommandHelper.sendTakePhoto();
						startPlay(AppConstant.PlayUrl);
						openPreview();
						return;
					}
					// Setting isRecording first makes recordCommand take its start branch and
					// photoCommand choose its overlay.
					isRecording = true;
					start.setImageResource(R.drawable.iv_video_stop);
				}
				startRecording();
			} else {
				if (spaceFree < minSize) {// 容量不足
					ToastManager.showText(mContext,
							MyResources.getString(mContext, R.string.no_storage));
				} else {
					ToastManager.showText(mContext,
							MyResources.getString(mContext, R.string.no_sdcard));
				}
			}
			break;
		// The viewfinder stops while SelectModeActivity is shown. The chosen mode returns through
		// onActivityResult with SELECT_MODE_CODE.
		case R.id.iv_modle:// 选择模式
			if (isRecording) {
				ToastManager.showText(mContext,
						MyResources.getString(mContext, R.string.recording));
			} else {
				mCommandHelper.sendStopVF();
				Intent intent2 = new Intent(PreviewActivity.this,
						SelectModeActivity.class);
				intent2.putExtra("selectmode", modeType);
				startActivityForResult(intent2, AppConstant.SELECT_MODE_CODE);
			}
			break;
		}
	}

	/**
	 * 开始录制（录制或拍照）
	 */
	private void startRecording() {
		// Dispatches on modeType. Video modes call recordCommand, which starts or stops based on
		// isRecording. Photo modes call photoCommand and then the take-photo command, and modes 4
		// and 5 also start an on-screen countdown.
		collectOprationCollect();// 收集操作信息
		switch (modeType) {
		case 1:// 普通视频
			isRecord = false;
			recordCommand();
			break;
		case 2:// 延时摄影
			isRecord = true;
			closePreview(R.string.recording_time);
			recordCommand();
			break;
		case 3:// 普通拍照
			photoCommand();
			mCommandHelper.sendTakePhoto();
			break;
		// The interval comes from precise_cont_time ("3s" gives 3). The first tick comes after
		// 1500 ms and later ticks every 1000 ms, and a previous task is cancelled first.
		case 4:// 精确连摄
			photoCommand();
			mCommandHelper.sendTakePhoto();
			video_loading_progress.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
			if (!ConnectActivity.setInfo.getPrecise_cont_time().equals("off")) {
				String time2 = ConnectActivity.setInfo.getPrecise_cont_time();
				if (time2.contains("s")) {
					time2 = time2.substring(0, time2.length() - 1);
				}
				daojishi = Integer.valueOf(time2);
				if (recordTimeTask != null)
					recordTimeTask.cancel();
				video_loading_text.setText(daojishi + "");
				video_loading_text.setVisibility(View.VISIBLE);
				recordTimeTask = new TimerTask() {
					@Override
					public void run() {
						MyHandler.sendMessage(5151, "", handler);
					}
				};
				recordTimer.schedule(recordTimeTask, 1500, 1000);
			}
			break;
		// The self-timer countdown starts from precise_selftime, with the first tick after 500 ms.
		case 5:// 精确定时
			photoCommand();
			mCommandHelper.sendTakePhoto();
			video_loading_progress.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
			if (!ConnectActivity.setInfo.getPrecise_selftime().equals("off")) {
				String time2 = ConnectActivity.setInfo.getPrecise_selftime();
				if (time2.contains("s")) {
					time2 = time2.substring(0, time2.length() - 1);
				}
				daojishi = Integer.valueOf(time2);
				if (recordTimeTask != null)
					recordTimeTask.cancel();
				video_loading_text.setText(daojishi + "");
				recordTimeTask = new TimerTask() {
					@Override
					public void run() {
						MyHandler.sendMessage(5151, "", handler);
					}
				};
				recordTimer.schedule(recordTimeTask, 500, 1000);
			}
			break;
		case 6:// 多次连拍
			photoCommand();
			mCommandHelper.sendTakePhoto();
			break;
		case 7:// 短视频
			isRecord = false;
			recordCommand();
			break;
		case 8:// 自由小视频
			isRecord = false;
			recordCommand();
			break;
		case 10:// 循环录像
			isRecord = false;
			recordCommand();
			break;
		}
	}

	private String getCurrentTime() {
		return sDateFormat.format(new Date());
	}

	/**
	 * Runs only when message upload is enabled. modeType maps to an operation tag (modes 7 and 8
	 * both give 204, a mode with no case gives 0), and the record is appended to
	 * ConnectActivity.upMsgC, creating the list when it is null.
	 */
	private void collectOprationCollect() {
		if (!CameraApplication.isOpenMsgUpload)
			return;
		int tag = 0;
		switch (modeType) {
		case 1:
		case 3:
			tag = 101;
			break;
		case 2:
			tag = 202;
			break;
		case 4:
			tag = 104;
			break;
		case 5:
			tag = 103;
			break;
		case 6:
			tag = 102;
			break;
		case 7:
		case 8:
			tag = 204;
			break;
		case 10:
			tag = 203;
			break;
		}
		UploadOperationCollect opc = new UploadOperationCollect();
		opc.setUseTime(getCurrentTime());
		opc.setOperType(tag);
		opc.setPicSize(ConnectActivity.setInfo.getVideo_resolution());
		opc.setPositionGPS("");
		List<UploadOperationCollect> opcs = ConnectActivity.upMsgC.getUpOperationC();
		if (opcs == null) {
			opcs = new ArrayList<UploadOperationCollect>();
		}
		opcs.add(opc);
		ConnectActivity.upMsgC.setUpOperationC(opcs);
	}

	/**
	 * 点击拍照
	 */
	@SuppressLint("NewApi")
	private void photoCommand() {
		setType = 1;
		if (mMediaPlayer != null)
			stopPlay();
		if (isRecording
				&& (modeType == 3 || modeType == 6)) {
			isPhoto = true;
			closePreview(R.string.photoing);
		} else {
			isPhoto = true;
			mSurfaceView.setBackground(MyResources.getDrawable(mContext, R.color.black));
			mLoadingView.setVisibility(View.VISIBLE);
			video_loading_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * 点击录视频
	 */
	private void recordCommand() {
		setType = 1;
		if (isRecording) {
			mCommandHelper.sendStartRecord();// 开始录制视频
			record_time.setVisibility(View.VISIBLE);
			record_time.setText("00:00:00");
			getRecordTime();
		} else {
			mCommandHelper.sendStopRecord();// 停止录制视频
			record_time.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == AppConstant.SELECT_OPTION_CODE) {//设置参数
			option = data.getStringExtra(AppConstant.OPTION_KEY);
			if (setType == 3) {// 设置定时拍照
				mCommandHelper.sendSetSetting(optionTimeParam, option);
			} else {// 设置分辨率
				if (isVideoMode) {
					ConnectActivity.setInfo.setVideo_resolution(option);
				} else {
					ConnectActivity.setInfo.setPhoto_size(option);
				}
				mCommandHelper.sendSetSetting(optionResulutParam, option);
			}
		}
		if (resultCode == AppConstant.SELECT_MODE_CODE) {//设置模式
			// An intent without the key gives 0, which matches no case, so nothing else changes.
			modeType = data.getIntExtra(AppConstant.MODE_KEY, 0);
			switch (modeType) {
			case 1:// 普通视频
			case 7:// 短视频
			case 8:// 自由小视频
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[modeType-1]));
				setType = 1;
				isVideoMode = true;
				delay_status.setVisibility(View.INVISIBLE);
				if (current_mode == 1) {
					current_mode = 0;
					mCommandHelper.sendSetSetting("Switch_mode", "video");
				}
				// Only the first non-"off" conflicting option is switched off per selection. When
				// none is set, local settings are refreshed directly instead of waiting for a
				// camera reply.
				if (!ConnectActivity.setInfo.getTimelapse_video().equals(
						"off")) {
					mCommandHelper.sendSetSetting("video_timelapse", "off");
				} else if (!ConnectActivity.setInfo.getLoop_video().equals(
						"off")) {
					mCommandHelper.sendSetSetting("Loop_Record", "off");
				} else {
					refreshUiPreview();
				}
				break;
			case 2://延时摄影
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[1]));
				setType = 1;
				isVideoMode = true;
				delay_status.setVisibility(View.VISIBLE);
				optionTimeParam = "video_timelapse";
				optionTimeName = MyResources.getString(mContext, R.string.time_timelapse_video);
				if (current_mode == 1) {
					current_mode = 0;
					mCommandHelper.sendSetSetting("Switch_mode", "video");
				}
				// When time-lapse is off on the camera, default interval values are sent and the
				// replies refresh the UI; otherwise the local settings are refreshed at once. The
				// other timed modes below follow the same pattern.
				if (ConnectActivity.setInfo.getTimelapse_video().equals("off")) {
					mCommandHelper.sendSetSetting("video_timelapse", "1");
					mCommandHelper.sendSetSetting("video_timelapse", "1s");
				} else {
					refreshUiPreview();
				}
				break;
			case 10://循环录像
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[9]));
				setType = 1;
				isVideoMode = true;
				optionTimeParam = "Loop_Record";
				delay_status.setVisibility(View.VISIBLE);
				optionTimeName = MyResources.getString(mContext, R.string.setting_video_loop);
				if (current_mode == 1) {
					current_mode = 0;
					mCommandHelper.sendSetSetting("Switch_mode", "video");
				}
				if (ConnectActivity.setInfo.getLoop_video().equals("off")) {
					mCommandHelper.sendSetSetting("Loop_Record", "60");
					mCommandHelper.sendSetSetting("Loop_Record", "60s");
				} else {
					refreshUiPreview();
				}
				break;
			case 3://普通拍照
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[2]));
				setType = 1;
				isVideoMode = false;
				delay_status.setVisibility(View.INVISIBLE);
				if (current_mode == 0) {
					current_mode = 1;
					mCommandHelper.sendSetSetting("Switch_mode", "photo");
				}
				if (!ConnectActivity.setInfo.getPrecise_cont_time().equals("off")) {
					mCommandHelper.sendSetSetting("photo_autoShoot", "off");
				} else if (!ConnectActivity.setInfo.getPrecise_selftime().equals("off")) {
					mCommandHelper.sendSetSetting("photo_selfTimer", "off");
				} else if (!ConnectActivity.setInfo.getBurst_capture_number().equals("off")) {
					mCommandHelper.sendSetSetting("photo_burstRate", "off");
				} else {
					refreshUiPreview();
				}
				break;
			case 4:// 精确连摄
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[3]));
				setType = 1;
				isVideoMode = false;
				optionTimeParam = "photo_autoShoot";
				delay_status.setVisibility(View.VISIBLE);
				optionTimeName = MyResources.getString(mContext, R.string.time_precise_cont_time);
				if (current_mode == 0) {
					current_mode = 1;
					mCommandHelper.sendSetSetting("Switch_mode", "photo");
				}
				if (ConnectActivity.setInfo.getPrecise_cont_time().equals("off")) {
					mCommandHelper.sendSetSetting("photo_autoShoot", "3");
					mCommandHelper.sendSetSetting("photo_autoShoot", "3s");
				} else {
					refreshUiPreview();
				}
				break;
			case 5:// 精确定时
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[4]));
				setType = 1;
				isVideoMode = false;
				optionTimeParam = "photo_selfTimer";
				delay_status.setVisibility(View.VISIBLE);
				optionTimeName = MyResources.getString(mContext, R.string.time_precise_selftime);
				if (current_mode == 0) {
					current_mode = 1;
					mCommandHelper.sendSetSetting("Switch_mode", "photo");
				}
				if (ConnectActivity.setInfo.getPrecise_selftime().equals("off")) {
					mCommandHelper.sendSetSetting("photo_selfTimer", "2");
					mCommandHelper.sendSetSetting("photo_selfTimer", "2s");
				} else {
					refreshUiPreview();
				}
				break;
			case 6:// 多次连拍
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[5]));
				setType = 1;
				isVideoMode = false;
				optionTimeParam = "photo_burstRate";
				delay_status.setVisibility(View.VISIBLE);
				optionTimeName = MyResources.getString(mContext, R.string.time_burst_capture_number);
				if (current_mode == 0) {
					current_mode = 1;
					mCommandHelper.sendSetSetting("Switch_mode", "photo");
				}
				if (ConnectActivity.setInfo.getBurst_capture_number().equals(
						"off")) {
					mCommandHelper.sendSetSetting("photo_burstRate", "3p");
				} else {
					refreshUiPreview();
				}
				break;
			}
		}
	}

	@Override
	public void onReceiveMessage(CameraMessage msg, JSONObject result) {
		// Runs for every camera reply. Values are stored in fields and a code is posted so the
		// handler can update views. A null result is ignored.
		if (result == null)
			return;
		switch (msg.getCommand()) {
		case 1:// 查询参数回调
			option = result.optString("param");
			MyHandler.sendMessage(1, null, handler);
			break;
		case 2:
			MyHandler.sendMessage(2, null, handler);
			break;
		case 5:// 查询剩余容量回调
			spaceFree = result.optLong("param");
			MyHandler.sendMessage(5, null, handler);
			break;
		case 9:// 查询到可设置参数回调
			try {
				// The options are converted to strings. dialogList is cleared only when the array
				// is present, so a reply without options reopens the previous list.
				JSONArray option = result.optJSONArray("options");
				if (option != null) {
					dialogList.clear();
					for (int i = 0; i < option.length(); i++) {
						String str = option.opt(i).toString();
						dialogList.add(str);
					}
				}
				MyHandler.sendMessage(9, dialogList, handler);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		case 13:// 查询到电量级别回调
			batteryLevel = result.optInt("param");
			if (result.optString("type").equals("adapter")) {
				isAdapter = true;
			} else {
				isAdapter = false;
			}
			MyHandler.sendMessage(13, "", handler);
			break;
		// Restart the stream if it stopped before the handler resets the start icon.
		case 259:
			if(!isPlaying())
				startPlay(AppConstant.PlayUrl);
			MyHandler.sendMessage(259, "", handler);
			break;
		case 260:
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
			}
			break;
		case 513:
			MyHandler.sendMessage(513, null, handler);// 录制视频或延时摄影
			break;
		case 514:// 停止录制，参数为文件路径
			String filePath = result.optString("param");
			MyHandler.sendMessage(514, filePath, handler);
			break;
		case 515:// 查询到录制时间回调
			recordingTime = result.optLong("param");
			MyHandler.sendMessage(515, null, handler);
			break;
		// Outside continuous capture (mode 4) the end of capture returns the screen to live
		// preview. Mode 4 keeps its repeating countdown.
		case 769:
			if (modeType != 4) {// 精确连摄模式以外恢复预览
				MyHandler.sendMessage(111111, "", handler);
			}
			break;
		}
	}

	@Override
	public void onReceiveErrorMessage(CameraMessage arg0, JSONObject arg1) {
	}

	@Override
	public void onReceiveNotification(JSONObject arg0) {
		
	}

	/**
	 * 按当前模式更新本地参数
	 */
	private void refreshUiPreview() {
		switch (modeType) {
		case 1:
		case 7:
		case 8:
			ConnectActivity.setInfo.setLoop_video("off");
			ConnectActivity.setInfo.setTimelapse_video("off");
			break;
		case 2:
			ConnectActivity.setInfo.setLoop_video("off");
			if (ConnectActivity.setInfo.getTimelapse_video().equals("off")) {
				ConnectActivity.setInfo.setTimelapse_video("1");
			}
			break;
		case 3:
			ConnectActivity.setInfo.setPrecise_cont_time("off");
			ConnectActivity.setInfo.setPrecise_selftime("off");
			ConnectActivity.setInfo.setBurst_capture_number("off");
			break;
		case 4:
			if (ConnectActivity.setInfo.getPrecise_cont_time().equals("off")) {
				ConnectActivity.setInfo.setPrecise_cont_time("3");
			}
			ConnectActivity.setInfo.setPrecise_selftime("off");
			ConnectActivity.setInfo.setBurst_capture_number("off");
			break;
		case 5:
			if (ConnectActivity.setInfo.getPrecise_selftime().equals("off")) {
				ConnectActivity.setInfo.setPrecise_selftime("2");
			}
			ConnectActivity.setInfo.setPrecise_cont_time("off");
			ConnectActivity.setInfo.setBurst_capture_number("off");
			break;
		case 6:
			if (ConnectActivity.setInfo.getBurst_capture_number().equals("off")) {
				ConnectActivity.setInfo.setBurst_capture_number("3p");
			}
			ConnectActivity.setInfo.setPrecise_cont_time("off");
			ConnectActivity.setInfo.setPrecise_selftime("off");
			break;
		case 10:
			ConnectActivity.setInfo.setTimelapse_video("off");
			if (ConnectActivity.setInfo.getLoop_video().equals("off")) {
				ConnectActivity.setInfo.setLoop_video("60s");
			}
			break;
		}
		setResolution();
	}

	/**
	 * modeType is re-derived first. In video mode time-lapse gives 2 and loop gives 10, and
	 * otherwise the value is kept so 1, 7 and 8 survive. In photo mode burst gives 6, continuous
	 * 4, self-timer 5, and otherwise 3.
	 */
	private void setResolution() {
		// 根据非默认参数确定模式
		if (isVideoMode) {
			if (!ConnectActivity.setInfo.getTimelapse_video().equals("off")) {
				modeType = 2;
			} else if (!ConnectActivity.setInfo.getLoop_video().equals("off")) {
				modeType = 10;
			}
		} else {
			if (!ConnectActivity.setInfo.getBurst_capture_number()
					.equals("off")) {
				modeType = 6;
			} else if (!ConnectActivity.setInfo.getPrecise_cont_time().equals(
					"off")) {
				modeType = 4;
			} else if (!ConnectActivity.setInfo.getPrecise_selftime().equals(
					"off")) {
				modeType = 5;
			} else {
				modeType = 3;
			}
		}

		// The aspect ratio is read between 'P' and ':' and after ':'. For example "1080P16:9"
		// gives 16 and 9. A text without 'P' or ':' falls back to 16:9, and unparsable numbers are
		// caught and leave the layout unchanged.
		if (isVideoMode) {
			try {
				String result = ConnectActivity.setInfo.getVideo_resolution();
				if (result != null) {
					video_resolution_text.setText(result);
					if (result.contains("SuperView")) {
						setLayout(16, 9);
					} else {
						int p = result.indexOf("P");
						int colon = result.indexOf(":");
						if (p == -1 || colon == -1) {
							setLayout(16, 9);
						} else {
							if (colon > 0) {
								int tvShow = Integer.valueOf(result.substring(
										p + 1, colon).trim());
								int bvShow = Integer.valueOf(result.substring(
										colon + 1).trim());
								setLayout(tvShow, bvShow);
							}
						}
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			// Photo sizes take the two characters before ':' and the text up to ')'. For example
			// "8M (16:9)" gives 16 and 9.
			try {
				String result = ConnectActivity.setInfo.getPhoto_size();
				if (result != null) {
					video_resolution_text.setText(result);
					int colon = result.indexOf(":");
					int bracket = result.indexOf(")");
					if (colon > 0) {
						int tvShow = Integer.valueOf(result.substring(
								colon - 2, colon).trim());
						int bvShow = Integer.valueOf(result.substring(
								colon + 1, bracket).trim());
						setLayout(tvShow, bvShow);
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sizes come from the screen. In portrait the box is full width with height width * 9 / 16
	 * (1080 wide gives 607). In landscape it fills the screen height and the surface matches its
	 * parent.
	 */
	private void setLayout(int tvShow, int bvShow) {
		int width = ScreenUtils.getScreenWidth(mContext);
		int height = width * 9 / 16;
		int screenHeight = ScreenUtils.getScreenHeight(mContext);
		// 判断当前横竖屏，进行画面绘制
		boolean isPort = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (isPort) {
			video_root.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(-1,
					height));
		} else {
			video_root.setLayoutParams(new LinearLayout.LayoutParams(width,
					screenHeight));
			mSurfaceView
					.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		}
	}

	@SuppressLint("NewApi")
	private void openPreview() {
		isPhoto = false;
		isRecord = false;
		isRec = false;
		record_time.setVisibility(View.INVISIBLE);
		hideLoad();
		Loading();
	}

	@SuppressLint("NewApi")
	private void closePreview(int resId) {
		mSurfaceView.setBackground(MyResources.getDrawable(mContext, R.color.black));
		mLoadingView.setVisibility(View.VISIBLE);
		video_loading_progress.setVisibility(View.GONE);
		video_loading_text.setText(MyResources.getString(mContext, resId));
	}

	@SuppressLint("NewApi")
	private void showLoad() {
		mSurfaceView.setBackground(MyResources.getDrawable(mContext, R.color.black));
		mLoadingView.setVisibility(View.VISIBLE);
		video_loading_progress.setVisibility(View.VISIBLE);
		video_loading_text.setText(MyResources.getString(mContext, R.string.video_layout_loading));
	}

	@SuppressLint("NewApi")
	private void hideLoad() {
		mSurfaceView.setBackground(null);
		mLoadingView.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// 再次进入界面时候重新预览视频
		geTimes = 0;
		isAlive = true;
		mSurfaceView.setKeepScreenOn(true);
		vlcSetSurface(mSurfaceView);
		
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				// 获取剩余空间
				CameraApplication.isOk = true;
				MyHandler.sendMessage(555555, null, handler);
				sleep(1000);
				if (spaceFree == 0) {
					CameraApplication.isOk = false;
					MyHandler.sendMessage(555555, null, handler);
				}
				while (isAlive) {// 界面可见时定时查询容量和电量
					sleep(20000);
					MyHandler.sendMessage(555555, null, handler);
					sleep(10000);
					mCommandHelper.sendGetBatteryLevel();
				}
			}
		});

		// Restores what was on screen for an ongoing capture, then handles the idle first-entry
		// and return cases as in onConfigurationChanged.
		if (isRecording) {// 录制中或拍照中
			if (isPhoto) {// 拍照中
				closePreview(R.string.photoing);
				record_time.setVisibility(View.INVISIBLE);
			} else {
				if (isRecord) {// 延时摄影中
					closePreview(R.string.recording_time);
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
				} else {
					record_time.setVisibility(View.VISIBLE);
					getRecordTime();
					Loading();
					startPlay(AppConstant.PlayUrl);
				}
			}
			start.setImageResource(R.drawable.iv_video_stop);
		} else {// 未录制
			if (isRec) {// 再次进入界面时是录制状态
				if (ConnectActivity.isFirst) {
					ConnectActivity.isFirst = false;
					initUiPreview();
					startPlay(AppConstant.PlayUrl);
				}
			} else {
				if (ConnectActivity.isFirst) {
					ConnectActivity.isFirst = false;
					initUiPreview();
					startPlay(AppConstant.PlayUrl);
				} else {
					mCommandHelper.sendResetVF();
				}
			}
			Loading();
		}
		// A value left in SettingActivity.result is applied once. Text containing "P" is taken as
		// a video resolution, and text containing "M" as a photo size. The field is then reset to
		// null.
		if (ConnectActivity.setInfo != null) {
			String str = SettingActivity.result;
			if (str != null) {
				if (str.contains("P")) {
					ConnectActivity.setInfo.setVideo_resolution(SettingActivity.result);
				} else if (str.contains("M")) {
					ConnectActivity.setInfo.setPhoto_size(SettingActivity.result);
				}
				refreshPreview();
				SettingActivity.result = null;
			}
		}
	}

	/**
	 * 加载UI默认值
	 */
	private void initUiPreview() {
		if (ConnectActivity.setInfo.getSystem_mode().equals("capture")) {
			current_mode = 1;
		} else if (ConnectActivity.setInfo.getSystem_mode().equals("record")) {
			current_mode = 0;
		}
		if (ConnectActivity.setInfo.getSystem_mode().equals("capture")) {
			isVideoMode = false;
		} else if (ConnectActivity.setInfo.getSystem_mode().equals("record")) {
			isVideoMode = true;
		}
		refreshPreview();
	}

	/**
	 * 刷新UI界面
	 */
	private void refreshPreview() {
		if (isVideoMode) {
			if (!ConnectActivity.setInfo.getTimelapse_video().equals("off")) {
				modeType = 2;
				delay_status.setVisibility(View.VISIBLE);
				delay_text.setText(ConnectActivity.setInfo.getTimelapse_video());
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[1]));
			} else if (!ConnectActivity.setInfo.getLoop_video().equals("off")) {
				modeType = 10;
				delay_status.setVisibility(View.VISIBLE);
				delay_text.setText(ConnectActivity.setInfo.getLoop_video());
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[9]));
			} else {
				delay_status.setVisibility(View.INVISIBLE);
				if (modeType == 7) {
					current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[modeType-1]));
				} else if (modeType == 8) {
					current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[modeType-1]));
				} else {
					modeType = 1;
					current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[0]));
				}
			}
		} else {
			if (!ConnectActivity.setInfo.getBurst_capture_number().equals("off")) {
				modeType = 6;
				delay_status.setVisibility(View.VISIBLE);
				delay_text.setText(ConnectActivity.setInfo.getBurst_capture_number());
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[5]));
			} else if (!ConnectActivity.setInfo.getPrecise_selftime().equals("off")) {
				modeType = 5;
				delay_status.setVisibility(View.VISIBLE);
				delay_text.setText(ConnectActivity.setInfo.getPrecise_selftime());
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[4]));
			} else if (!ConnectActivity.setInfo.getPrecise_cont_time().equals("off")) {
				modeType = 4;
				delay_status.setVisibility(View.VISIBLE);
				delay_text.setText(ConnectActivity.setInfo.getPrecise_cont_time());
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[3]));
			} else {
				modeType = 3;
				delay_status.setVisibility(View.INVISIBLE);
				current_modle.setText(LanguageStringUtil.getRString(mContext, LanguageStringUtil.modeArr[2]));
			}
		}

		switch (modeType) {
		case 2:
			optionTimeParam = "video_timelapse";
			optionTimeName = MyResources.getString(mContext, R.string.time_timelapse_video);
			break;
		case 4:
			optionTimeParam = "photo_autoShoot";
			optionTimeName = MyResources.getString(mContext, R.string.time_precise_cont_time);
			break;
		case 5:
			optionTimeParam = "photo_selfTimer";
			optionTimeName = MyResources.getString(mContext, R.string.time_precise_selftime);
			break;
		case 6:
			optionTimeParam = "photo_burstRate";
			optionTimeName = MyResources.getString(mContext, R.string.time_burst_capture_number);
			break;
		case 10:
			optionTimeParam = "Loop_Record";
			optionTimeName = MyResources.getString(mContext, R.string.setting_video_loop);
			break;
		}

		ConnectActivity.setInfo.setDelay_text(delay_text.getText().toString());
		setResolution();
	}

	/**
	 * 延时加载
	 */
	private void Loading() {
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				MyHandler.sendMessage(222222, "", handler);
				sleep(3000);
				MyHandler.sendMessage(333333, "", handler);
			}
		});
	}

	private void setSdText() {
	}

	// 获取录制时间
	private void getRecordTime() {
		mCommandHelper.sendGetRecordTime();
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				while (isRecording || isRec) {
					try {
						Thread.sleep(300);
						mCommandHelper.sendGetRecordTime();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 设置视频时间
	 */
	private void showRecordTime() {
		int h = (int) (recordingTime / 3600);
		int m = (int) (recordingTime % 3600 / 60);
		int s = (int) (recordingTime % 3600 % 60);
		String strTwoH = "" + h;
		String strTwoM = "" + m;
		String strTwoS = "" + s;
		if (h < 10)
			strTwoH = "0" + h;
		if (m < 10)
			strTwoM = "0" + m;
		if (s < 10)
			strTwoS = "0" + s;
		record_time.setText(strTwoH + ":" + strTwoM + ":" + strTwoS);
	}

	/**
	 * 创建视频播放器
	 */
	private void createPlayer() {
		releasePlayer();
		try {
			ArrayList<String> options = new ArrayList<String>();
			options.add("--no-audio");
			options.add("--no-drop-late-frames");// 不丢弃迟到的帧
			options.add("--no-skip-frames");// 禁止跳帧
			options.add("-vvv");
			
			libvlc = new LibVLC(this, options);
			// keep a reference on the player instance
			mMediaPlayer = new MediaPlayer(libvlc);
			// Attach event and rendering callbacks
			mMediaPlayer.setEventListener(mPlayerListener);
			mMediaPlayer.setAudioOutput("");// 输出空声音
		} catch (Exception e) {
			Toast.makeText(this, "Error creating player!",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Views are detached before the new SurfaceView is attached, so the same player can move to a
	 * rebuilt layout. This activity is registered for output callbacks.
	 */
	public void vlcSetSurface(SurfaceView mSurfaceView) {
		final IVLCVout ivlcVout = mMediaPlayer.getVLCVout();
		ivlcVout.detachViews();
		ivlcVout.setVideoView(mSurfaceView);
		ivlcVout.addCallback(this);
		ivlcVout.attachViews();
	}

	/**
	 * Release the media mMediaPlayer
	 */
	private void releasePlayer() {
		if (libvlc == null)
			return;
		stopPlay();
		final IVLCVout vout = mMediaPlayer.getVLCVout();
		vout.removeCallback(this);
		vout.detachViews();
		libvlc.release();
		libvlc = null;
	}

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
	 * Any current playback stops first. A Media is then built with 300 ms file and network caching
	 * and hardware decoding off. Nothing plays once libvlc has been released.
	 */
	protected void startPlay(String url) {
		Log.e("", "vlc startPlay uri:" + url);
		
		if (mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		
		if (libvlc == null) {
			return;
		}

		Uri uri = Uri.parse(url);
		Media media = new Media(libvlc, uri);
		media.addOption(":file-caching=" + 300);
		media.addOption(":network-caching=" + 300);
		media.setHWDecoderEnabled(false, false);
		mMediaPlayer.setMedia(media);
		mMediaPlayer.play();
	}

	protected void startPlay(Uri uri) {
		Log.e("", "vlc startPlay Uri:" + uri.toString());

		Media media = new Media(libvlc, uri);
		media.setHWDecoderEnabled(false, false);
		media.addOption(":file-caching=" + 300);
		media.addOption(":network-caching=" + 300);
		mMediaPlayer.setMedia(media);
		mMediaPlayer.play();
	}

	@Override
	public void onPause() {
		super.onPause();
		isAlive = false;
		stopPlay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
		unregisterReceiver(receiver);// 取消广播接收器
		unregisterReceiver(wifiSSReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showConfirmDialog();
		}
		return false;
	}

	/**
	 * 断开连接提示对话框
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(mContext);
		builer.setMessage(
				MyResources.getString(mContext, R.string.stop_camera_connect))
				.setPositiveButton(
						MyResources.getString(mContext, R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mCommandHelper.stopSession();// 停止连接
								Intent intent = new Intent(mContext,
										UploadActivity.class);
								startActivity(intent);
								finish();
							}

						}).setNegativeButton(
						MyResources.getString(mContext, R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	/**
	 * 视频转换文件提示对话框--编辑与播放
	 */
	private void showConfirmDialog(final String url) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.hint)
				.setMessage(
						R.string.msg_start_edit)
				.setPositiveButton(R.string.setting_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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
								downloadFileFromURL.execute(url);
							}
						}).setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
	}

	/**
	 * 显示进度对话框
	 * 
	 * @param countTitle 对话框标题资源
	 */
	public void showProgressDialog(int countTitle) {
		int progressStyle = ProgressDialog.STYLE_SPINNER;
		ingFrag = new ProgressDialog(this);
		ingFrag.setCancelable(false);
		ingFrag.setTitle(countTitle);
		if (countTitle == R.string.dialog_deleting) {
			progressStyle = ProgressDialog.STYLE_SPINNER;
			ingFrag.setProgressStyle(progressStyle);
		} else if (countTitle == R.string.downloading) {
			progressStyle = ProgressDialog.STYLE_HORIZONTAL;
			ingFrag.setProgressStyle(progressStyle);
			ingFrag.setProgress(0);
			ingFrag.setMax(100);
			ingFrag.setButton(getResources().getString(R.string.gallery_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int sumthin) {
							isCancelled = true;
							handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS,  0, 0, null)
									.sendToTarget();
						}
					});
		} else if (countTitle == R.string.video_deal_processing) {
			progressStyle = ProgressDialog.STYLE_HORIZONTAL;
			ingFrag.setProgressStyle(progressStyle);
			ingFrag.setProgress(0);
			ingFrag.setMax(100);
			ingFrag.setButton(getResources().getString(R.string.gallery_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int sumthin) {
							isCancleDeal = true;
							UtilityAdapter.FFmpegKill("0");
							handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS,  0, 0, null)
									.sendToTarget();
						}
					});
		}
		ingFrag.show();
	}

	/* 下载视频并处理
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Runs on the main thread before the background work, so the download dialog exists before
		 * any progress arrives.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.downloading);
		}

		@Override
		protected String doInBackground(String... f_url) {
			// The last URL segment becomes the file name, so ".../VID_0001.MP4" saves as
			// "VID_0001.MP4" under a fixed folder in the external DCIM directory.
			fileName = f_url[0].substring(f_url[0].lastIndexOf("/") + 1);
			downloadingFilename = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/DCIM/GoAction/" + fileName;
			isCancelled = false;
			File file = new File(downloadingFilename);
			long total = 0;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				// The first connection is only used to read the content length and is closed. The
				// data is then read from a second stream with an 8 KB buffer.
				conection.connect();
				// this will be useful so that you can show a tipical 0-100% progress bar
				int lenghtOfFile = conection.getContentLength();
				conection.getInputStream().close();
				// download the file
				InputStream input = new BufferedInputStream(url.openStream(),8192);
				// Output stream
				OutputStream output = new FileOutputStream(downloadingFilename);
				byte data[] = new byte[1024];
				int count;
				// Reads 1 KB chunks until end of stream or cancel. The percentage is total * 100 /
				// length, so 512000 of 1024000 gives 50. Values of 100 or more are held back until
				// the streams are closed, then "100" is published unless cancelled, and that value
				// starts compression in handler case 200.
				while ((count = input.read(data)) != -1 && (!isCancelled)) {
					total += count;
					// publishing the progress.... The full 100 percent is published only after the
					// file is closed.
					if ((total * 100) / lenghtOfFile < 100) {
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					}
					output.write(data, 0, count);
				}
				// flushing output
				output.flush();
				// closing streams
				output.close();
				input.close();
				if (!isCancelled) {
					publishProgress("100");
				}
				
				//扫描下载的文件，使其能在相册中马上显示
				MediaScannerConnection.scanFile(PreviewActivity.this.getApplicationContext(), new String[] {downloadingFilename}, null, null);
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()), e);
				return null;
			}
			return "success";
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the main thread and forwards the percentage as handler code 200.
			Message msg = Message.obtain();
			msg.what = 200;
			msg.arg1 = Integer.parseInt(progress[0]);
			handler.sendMessage(msg);
		}

		@Override
		protected void onPostExecute(String file_url) {
			// isCancelled is set once the task ends. A null result means an exception, which posts
			// the cancel code to dismiss the dialog and resume the stream.
			isCancelled = true;
			if (file_url == null) {
				handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS, 0, 0, null)
						.sendToTarget();
			}
		}

		/**
		 * The flag stops the download loop at its next chunk. The AsyncTask is then cancelled too
		 * unless it already was.
		 */
		public void cancle() {
			isCancelled = true;
			if (!isCancelled())
				cancel(true);
		}
	}

	/**
	 * Duration in seconds comes from FFmpeg's info JSON, so 12.5 gives dealLenMax 12500. If the
	 * JSON cannot be read, the previous value stays. The command re-encodes or copies the video to
	 * 640x352 16:9 with AAC stereo audio at 44100 Hz and 96k.
	 */
	private void videoCompress(String inPath, String codec) {
		isDeal = true;
		isCancleDeal = false;
		String videoInfo = UtilityAdapter.FFmpegVideoGetInfo(inPath);
		try {
			JSONTokener jsonTokener = new JSONTokener(videoInfo);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			// 视频时长（秒）
			float fenzhi = Float.valueOf(jsonObject.getString("duration"));
			dealLenMax = (int) (fenzhi * 1000);
		} catch (JSONException e) {}

		// 压缩为 640x352、16:9，音频 aac 44100Hz 双声道 96k
		cmd = "ffmpeg -i " + inPath + " -strict -2 -vcodec " + codec + " -preset ultrafast -crf 24 -acodec aac -ar 44100 -ac 2 -b:a 96k -s 640x352 -aspect 16:9 " + outPath;
		// Task id "0" is the same id polled by FFmpegIsRunning and killed by the compression
		// dialog's cancel button.
		UtilityAdapter.FFmpegRun("0", cmd);
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				// Every 200 ms the transcoded time is turned into a percentage, so 6250 of 12500
				// gives 50. The loop ends when FFmpeg stops or the user cancels, and completion is
				// only posted without a cancel.
				while (isDeal && !isCancleDeal) {
					int progress = (int) (((float) UtilityAdapter.FFmpegVideoGetTransTime(0) / dealLenMax) * 100);
					handler.obtainMessage(DOWNLOAD_VIDEO_PROGRESS_NOTIFY, progress, 0).sendToTarget();
					sleep(200);
					isDeal = UtilityAdapter.FFmpegIsRunning("0");
				}

				if (!isCancleDeal) {
					handler.obtainMessage(VIDEO_DEAL_COMPLETED, 0, 0)
							.sendToTarget();
				}
			}
		});
	}

	/**
	 * When the stream ends, the live URL is played again so preview resumes. If the activity has
	 * already been collected, the event is ignored.
	 */
	private static class MyPlayerListener implements MediaPlayer.EventListener {

		private WeakReference<PreviewActivity> mOwner;

		public MyPlayerListener(PreviewActivity activity) {
			mOwner = new WeakReference<PreviewActivity>(activity);
		}

		@Override
		public void onEvent(MediaPlayer.Event event) {
			PreviewActivity player = mOwner.get();
			Log.e("", "vlc onEvent type:" + event.type);

			switch (event.type) {
			case MediaPlayer.Event.EndReached:// 播放结束后重新拉流
				if (player == null)
					break;
				if (player.isPlaying())
					player.stopPlay();
				player.startPlay(AppConstant.PlayUrl);
				break;
			}
		}
	}

	/**
	 * VLC播放回调
	 *
	 * @param vout
	 * @param width
	 * @param height
	 * @param visibleWidth
	 * @param visibleHeight
	 * @param sarNum
	 * @param sarDen
	 */
	@Override
	public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
	}

	@Override
	public void onSurfacesCreated(IVLCVout vout) {
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vout) {

	}

	@Override
	public void onHardwareAccelerationError(IVLCVout vout) {
	}

	/**
	 * 广播接收器 NetState:内部类 功能：监听网络改变
	 */
	private class NetState extends BroadcastReceiver {

		/**
		 * Shows the disconnect dialog only when Wi-Fi is not connected and mobile data is absent
		 * or disconnected. Confirming opens ConnectActivity. The intent argument is never read.
		 */
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);// 获得系统服务--连接管理器
			NetworkInfo networkINfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);// 获得手机网络状态
			NetworkInfo wifiNetworkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);// 获得wifi网络状态
			if (networkINfo != null) {// 手机可用
				if (!networkINfo.isConnected()) {// 手机网络为断开
					if (!wifiNetworkInfo.isConnected()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);// 创建对话框对象，this是当前的activity
						builder.setMessage(
								MyResources.getString(mContext,
										R.string.camera_connect_stop))
								.setPositiveButton(
										MyResources.getString(mContext, R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												Intent intent = new Intent(
														PreviewActivity.this,
														ConnectActivity.class);
												startActivity(intent);
											}
										}).show();
					}
				}
			} else {// 手机网络不可用
				if (!wifiNetworkInfo.isConnected()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);// 创建对话框对象，this是当前的activity
					builder.setMessage(
							MyResources.getString(mContext,
									R.string.camera_connect_stop))
							.setPositiveButton(
									MyResources.getString(mContext, R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent intent = new Intent(
													PreviewActivity.this,
													ConnectActivity.class);
											startActivity(intent);
										}
									}).show();
				}
			}
		}
	}
	
	/**
	 * Reacts to RSSI changes. calculateSignalLevel with 8 levels gives 0–7, and each pair maps to
	 * one of four icons, so level 5 gives wifi_signal_3. With no BSSID the no_wifi image is set.
	 * The constructor paints once, so wifi_level must already be bound.
	 */
	private class WifiSSReceiver extends BroadcastReceiver {

		private WifiManager wifi;

		public WifiSSReceiver() {
			wifi = (WifiManager) CameraApplication.getContext()
					.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			changeWifiStatusIcon();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			changeWifiStatusIcon();
		}

		private void changeWifiStatusIcon() {
			WifiManager wifiManager = (WifiManager) CameraApplication.getContext()
					.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wiI = wifiManager.getConnectionInfo();
			if (wiI.getBSSID() != null) {
				int level = WifiManager.calculateSignalLevel(wiI.getRssi(), 8);
				WriteLogToDevice.writeLog("Main", "SS: " + level);
				switch (level) {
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

	/**
	 * Logs when the garbage collector finalizes an instance of this screen.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		LogManager.e(TAG, "安霸a12的PreviewActivity没有内存泄露");
	}

}
