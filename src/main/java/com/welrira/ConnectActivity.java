/*
 * Drives the phone's connection to an action camera over Wi-Fi and then opens the preview screen
 * that matches the camera family it found. A tap on the connect button picks a family code (from
 * preferences keyed by the access point's BSSID, or guessed from the BSSID) and starts that
 * family's handshake. Each handshake reports through mHandler, as CONNECT_SUCCESS or
 * CONNECT_FAILED. A failure rotates to the next family, up to five times, and then runs an
 * internet check to choose an error dialog. Every successful path ends in uploadMsgWrite, which
 * gathers phone and camera details, saves the family under the BSSID and starts the next activity.
 */
package com.welrira;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.ralvelix.a7.PreviewActivity;
import com.ralvelix.lib.lib.AmbaCommandHelper;
import com.ralvelix.lib.lib.CameraMessage;
import com.ralvelix.lib.lib.CameraMessageCallback;
import com.zenvitor.activity.FeedbackFragmentActivity;
import com.zenvitor.activity.LocalAlbumActivity;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyGetDate;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.MySP;
import com.zenvitor.util.PhoneUtil;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.WifiAdminTool;
import com.zenvitor.util.WriteLogToDevice;
import com.zenvitor.view.MyDialogFragment;
import com.zenvitor.view.SlidingMenu;
import com.brasalix.dv.biz.G;
import com.brasalix.dv.live.MainActivity;
import com.icatch.wificam.customer.ICatchWificamLog;
import com.icatch.wificam.customer.type.ICatchLogLevel;
import com.live.CreateLiveActivity;
import com.ly.GlobalApp.ExitApp;
import com.ly.GlobalApp.GlobalInfo;
import com.ly.Log.AppLog;
import com.ly.MyCamera.MyCamera;
import com.ly.SdkApi.CameraFixedInfo;
import com.ly.SdkApi.CameraProperties;
import com.ly.SystemInfo.MWifiManager;
import com.tortetec.example.LocalFileActivity;
import com.tortetec.example.VideoActivity;
import com.tortetec.util.ParseResult;
import com.welrira.entity.PreviewSetInfo;
import com.welrira.entity.SendCmdParseEntity;
import com.welrira.entity.UploadCameraCollect;
import com.welrira.entity.UploadMsgCollect;
import com.welrira.entity.UploadPhoneCollect;
import com.softwinner.un.tool.domain.IOCtrlMessage;
import com.softwinner.un.tool.domain.IOCtrlReturnMsg;
import com.softwinner.un.tool.domain.UNDevice;
import com.softwinner.un.tool.util.UNIOCtrlDefs;
import com.softwinner.un.tool.util.UNTool;
import com.suncoamba.goaction.R;
import com.un.activity.CameraMain;
import com.un.activity.FileEntity;
import com.un.activity.MovieListActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CameraMessageCallback so that the AmbaCommandHelper created in initialize, which is
 * given this activity, delivers AMBA replies to onReceiveMessage.
 */
public class ConnectActivity extends BaseActivity implements CameraMessageCallback{
	private Context mContext;
	private ImageView btnBack;
	private TextView btnConnect;
	/** 反馈未读数 */
	private TextView tvFankuiCount;
	private TextView tvDownload;
	private ProgressBar connectLoading;
	private TextView tvConnectInfo;
	private boolean allowClickButton = true;
	private AmbaCommandHelper mCommandHelper;
	private ProgressDialog progressDialog;
	private Timer connectTimer;
	private TimerTask task;
	private WifiAdminTool wifiAdmin;
	private WifiManager mWifiManager;

	private MyCamera currentCamera;


	private TextView version;
	/**
	 * wifiBssid is the upper-cased BSSID captured in onResume; the connect button uses it as the
	 * preferences key for a remembered camera family.
	 */
	private String wifiName, wifiBssid;

	/**
	 * Static, so it outlives this instance; connectionSuccess recreates it, onReceiveMessage fills
	 * it, and uploadMsgWrite reads its firmware version for AMBA cameras.
	 */
	public static PreviewSetInfo setInfo;
	boolean isAppInited = false;

	private boolean wifiConnected = false;
	private boolean cameraConnected = false;
	/**
	 * Counts family fallbacks since the last reset; CONNECT_FAILED tries another family only while
	 * this is below 5.
	 */
	private int allTryCnt = 0;

	/**
	 * Tick counter shared by the AMBA and UN timers; each start method zeroes it before scheduling
	 * its task.
	 */
	private int reconnectTime = 0;/* 开启定时器后到发命令所经历的时间 */
	private int connectTimes = 0;/* 已经连接不上摄像头的次数 */
	private boolean shouldWifiConfig = false;

	public static int cameraType;// 1:UN, 5/7/10:AMBA, 8:NTK, 30/60:SunPlus, 100:BrasaLix
	private List<ScanResult> cameraWifiList = new ArrayList<ScanResult>();
	private String app_status = "";

	private String date;
	/**是否是第一次拉取服务器的相机配置信息*/
	public static boolean isFirst = false;
	
	private RelativeLayout rlFankui;
	private RelativeLayout rlLocalAlbum;
	private SlidingMenu sliding_menu;

	/**
	 * Static UN device record, set only by respSearchDevice; refreshDevice and connectSuccess
	 * treat null as "no device found".
	 */
	public static UNDevice unDevice;

	/** ----------------相机上传到服务器的信息--------------- */
	private String firewareVersion;
	private String cameraModel;
	/**
	 * Rebuilt on every uploadMsgWrite; collectPhoneMsg must run before collectCameraMsg, because
	 * both store into this object.
	 */
	public static UploadMsgCollect upMsgC;
	/**
	 * Set only on a tap with no remembered family, to the upper-cased BSSID or "" when none is
	 * known.
	 */
	public static String curBSSID = "";
    private ImageButton ibLive;
	private ImageView ivMenuRed;
    @Override
    protected void onStart() {
    	super.onStart();
    	// Registers with ExitApp on every start so that backExit can include this screen when it
    	// asks ExitApp to exit.
    	ExitApp.getInstance().addActivity(this);
    }
	/**
	 * Message codes for mHandler. SEARCH_FAILED is -1, the same value the UN callback uses to mean
	 * "do not forward", so that callback can never raise it.
	 */
	public static final int CONNECTING_CAMERA = 2;// 连接摄像头
	public static final int SEARCHING_WIFI = 0;
	public static final int SEARCH_FAILED = -1;
	public static final int CONNECT_FAILED = -2;
	public static final int CONNECT_SUCCESS = 1;
	public static final int APP_STATUS = 3;
	public static final int APP_OK = 4;
	public static final int APP_ALL_SET = 5;
	/** 刷新设备 */
    private static final int OPT_REFRESH_DEVICE = 100;
	/** 搜索设备 */
    private static final int SEND_SEARCH_DEVICE = 101;
	/** 连接设备 */
    private static final int SEND_CONNECT_DEVICE = 102;
	/** 发送ioctrl消息 */
    private static final int SEND_IOCTRL_MSG = 103;
    /**
     * Posts an empty message with the given code, so its case runs later on the handler's thread
     * and never inside the caller.
     */
    private void sendHandleMsg(int msgCode){
    	mHandler.obtainMessage(msgCode).sendToTarget();
    }
	/** 搜索设备成功 */
    private static final int RESP_SEARCH_DEVICE = 201;
	/** 连接设备成功 */
    private static final int RESP_CONNECT_DEVICE_SUCCESS = 202;
	/** 连接设备失败 */
    private static final int RESP_CONNECT_DEVICE_FAIL = 203;
    /**
     * Created on the main thread with the default Looper, so every case runs there; the worker
     * threads, timers and SDK callbacks all report back through this handler.
     */
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCHING_WIFI:
				tvConnectInfo.setVisibility(View.VISIBLE);
				tvConnectInfo.setText(MyResources.getString(mContext,R.string.searching_camera));
				break;

			case SEARCH_FAILED:
				tvConnectInfo.setText(MyResources.getString(mContext,R.string.searching_camera_failed));

				dialog = new AlertDialog.Builder(ConnectActivity.this).setPositiveButton(
						R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setTitle(R.string.warning_title)
						.setMessage(R.string.dialog_timeout).create();
				dialog.show();
				break;

			case CONNECT_FAILED:
				// Example: starting at family 30 and failing each time, allTryCnt goes 0→1 (try
				// 7), 2 (try 1), 3 (try 8), 4 (try 100) and 5 (try 30 again); the sixth failure
				// finds 5 and gives up.
				if (allTryCnt < 5) {
					startTryNextConnect();
				} else {
					wifiConnected = false;
					cameraWifiList.clear();
					stopConnectTimer();
					// The ping result decides which dialog the user sees: reachable internet means
					// the phone is on some other network, unreachable gives the generic failure.
					pingBaidu();// 判断手机是否能上网
				}
				break;

			case CONNECT_SUCCESS:
				// Only cancels the timer, so a timer tick already running cannot later post
				// CONNECT_FAILED over this success.
				if (connectTimer != null) {
					connectTimer.cancel();
				}
				
				
				// Per-family success path: SunPlus goes straight to the next screen, initialising
				// app state once. AMBA first fetches all settings. UN first sends its start-up
				// ioctrl messages. NTK and BrasaLix never post CONNECT_SUCCESS; they call
				// uploadMsgWrite directly.
				if(cameraType == 30 || cameraType == 60){
					// SunPlus initialises the application objects once per resume; onResume clears
					// isAppInited again.
					if(!isAppInited){
						initApp();
					}
					redirectToMain();
				}else if(cameraType == 5 || cameraType == 7 || cameraType == 10){
					connectionSuccess();
				}else if(cameraType == 1){
					connectSuccess();
				}
				break;

			case CONNECTING_CAMERA:
				tvConnectInfo.setText(MyResources.getString(mContext,R.string.connect_camera));
				break;
			case APP_STATUS:
				// Reached when the settings reply used the system_mode keys; it sets the camera
				// clock to the phone's date, then moves on to APP_OK.
				@SuppressWarnings("deprecation")
				String date = MyGetDate.getdate();
				mCommandHelper.sendSetSetting("camera_clock", date);
				mHandler.obtainMessage(APP_OK).sendToTarget();
				break;
			case APP_OK:
				isFirst = true;//开始拉后台数据
				// Keeps the SSID without the quotes the Wi-Fi API wraps around it, so a value such
				// as "\"Cam\"" is stored as Cam.
				CameraApplication.CAMERA_FILTER = wifiAdmin.getSSID().replace("\"", "");
				uploadMsgWrite();
				break;
			// Same clock-setting step as APP_STATUS, for the sys_mode variant. Only the
			// system_mode path has stored app_status beforehand.
			case APP_ALL_SET:
				@SuppressWarnings("deprecation")
				String dates = MyGetDate.getdate();
				mCommandHelper.sendSetSetting("camera_clock", dates);
				mHandler.obtainMessage(APP_OK).sendToTarget();
				break;

				//AIMALL
			case OPT_REFRESH_DEVICE:
				refreshDevice();
				break;
			case SEND_SEARCH_DEVICE:
				// Skips the broadcast once a device has been found; delayed retries from
				// respSearchDevice and respConnectDevFail clear hasSearchedDev first.
				if(!hasSearchedDev){
					UNTool.getInstance().sendSearchDevice();
				}
				break;
			case SEND_CONNECT_DEVICE:
				sendConnectDevice((UNDevice)msg.obj);
				break;
			case SEND_IOCTRL_MSG:
				sendIOCtrlMsg((IOCtrlMessage)msg.obj);
				break;
			case RESP_SEARCH_DEVICE:
				respSearchDevice((IOCtrlReturnMsg)msg.obj);
				break;
			case RESP_CONNECT_DEVICE_SUCCESS:
				respConnectDevSuccess((IOCtrlReturnMsg)msg.obj);
				break;
			case RESP_CONNECT_DEVICE_FAIL:
				respConnectDevFail((IOCtrlReturnMsg)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	private AlertDialog dialog;
	private void showHintDialog() {
		tvConnectInfo.setText(MyResources.getString(mContext,R.string.searching_camera_failed));

		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.warning_title))
				.setMessage(getResources().getString(R.string.dialog_wifi_close))
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						}).create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initialize, because initView looks up the views in it.
		setContentView(R.layout.activity_connect_auto_new);
		mContext = this;
		initialize();
	}

	/**
	 * Order matters: initView fills the view fields before the listeners below use them, and the
	 * UN tool gets its callback before any search can be sent.
	 */
	private void initialize() {
		initBg();
		initializeTitle("", 0);
		initView();
		mCommandHelper = new AmbaCommandHelper(this);
		try {
			version.setText(getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Paired with unBindUNService and deInitTool in onDestroy.
		UNTool.getInstance().initTool(this);
		UNTool.getInstance().setCallbackListener(callbackListener);

		btnConnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checks run in order: Wi-Fi off shows a dialog; active mobile data on a major
				// Android release of 6 or higher shows the data dialog; only otherwise does the
				// connect attempt start.
				if (!wifiAdmin.isWifiEnabled()) {
					showPhoneUnOpenWifiDialog();
				} else if(isMobile(mContext)&&Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0])>=6){    

					showMoveData();
				} else
				{
					//首先确定是否已经连接过wifi
					cameraType = MySP.getInt(mContext,wifiBssid,-1);
					if(cameraType==-1)
					{
						allTryCnt = 0;
						curBSSID = wifiAdmin.getBSSID()==null? "":wifiAdmin.getBSSID().toUpperCase(Locale.getDefault());
						// Only on this path is allTryCnt reset, so with a remembered family the
						// fallback count carries over from earlier attempts.
						cameraType = wifiAdmin.isThiEYECamera(curBSSID);/* 判断BSSID是某个相机 */
					}
					Log.e("", "VideoActivity setOnClickListener " + cameraType);
					LogManager.e("", "Main.cameraType = " + cameraType);
					tvConnectInfo.setVisibility(View.VISIBLE);
					sendHandleMsg(CONNECTING_CAMERA);//正在连接相机...
					// Any family code outside these five starts nothing, leaving only the
					// "connecting" text on screen.
					if(cameraType == 30 || cameraType == 60){
						startConnectCamera();
					}else if(cameraType == 5 || cameraType == 7 || cameraType == 10){
						startConnectCameraAmba();
					}else if(cameraType == 1){
						startConnectCameraUN();
					}else if(cameraType == 8){
						isFirst = true;
						startConnectCameraNtk();
					}else if(cameraType == 100){
						startConnectCameraBrasaLix();
					}
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sliding_menu.toggle();
			}
		});
		tvDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConnectActivity.this,
						LocalFileActivity.class);
				startActivity(intent);
			}
		});
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}
	/**
	 * Runs "ping -c 1" against a public web host on a new thread, because waitFor blocks; both
	 * dialogs are posted back with runOnUiThread.
	 */
	private void pingBaidu() {
		new Thread(new Runnable() {  
			@Override
			public void run() {

				Runtime runtime = Runtime.getRuntime();
				Process proc = null;
				String result = null;
				try {
					proc = runtime.exec("ping -c 1 www.baidu.com");  
					// An exit status of 0 means a reply came back; any other status counts as no
					// internet.
					if (proc.waitFor() != 0) 
					{  
						result = "failed";  
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tvConnectInfo.setText("");
								showConnectFaliled();
							}
						});
					}  
					else  
					{  
						result = "success";  
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tvConnectInfo.setText(MyResources.getString(mContext,R.string.connect_camera_please));
								showConnectCamWifi();
							}
						});
					}
				} catch (IOException e) {
					// On IOException or InterruptedException only the result string is logged; no
					// dialog appears and the status text stays as it was.
					result = "IOException";
				} catch (InterruptedException e) {
					result = "InterruptedException";
				} finally {

					Log.d("----result---", "result = " + result);
				}  
			}
		}).start();
	}

	/**
	 * Not cancelable, so the user has to press OK; the button's listener is empty and the dialog
	 * closes itself on the click.
	 */
	private void showConnectFaliled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.connect_failed));
		builder.setMessage(getString(R.string.connect_failed_info));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	/**
	 * Uses the failure title with the "connect to the camera" message; this is what the user sees
	 * when the phone can reach the internet.
	 */
	private void showConnectCamWifi() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.connect_failed));
		builder.setMessage(getString(R.string.connect_camera_please));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	private void showPhoneUnOpenWifiDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.connect_failed));
		builder.setMessage(getString(R.string.photo_unopen_wifi));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	/**
	 * True only when an active network exists and its type is TYPE_MOBILE; with no active network
	 * it returns false.
	 */
	public static boolean isMobile(Context ctx) {
		boolean dataConnect = false;
		ConnectivityManager connectMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);		
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if(info==null)return false;
		if(ConnectivityManager.TYPE_MOBILE==info.getType()){
			dataConnect = true;
		}	
		return dataConnect;
	}
	//此处需要增加判断是否处于移动网络，如果处于移动网络需要提示开启WIFI 的对话框
	private void showMoveData() {
		// Not cancelable, so the user cannot dismiss the mobile-data prompt by tapping outside it
		// or pressing back.
		MyDialogFragment dataFragment = new MyDialogFragment();
		dataFragment.setCancelable(false);
		dataFragment.show(getFragmentManager(), "MyDialogFragment");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Acts only on request code 100 with RESULT_OK, and only logs the SCAN_RESULT extra.
			if (requestCode == 100) {
				String sn = data.getStringExtra("SCAN_RESULT");
				LogManager.e("QuanZhi", sn);
			}
		}
	}

	/**
	 * Uses the phone's own Wi-Fi address with the last octet replaced: a.b.c.d becomes a.b.c.1,
	 * which is then stored as both the device IP and the default IP.
	 */
	private void guessDeviceIP() {
		WifiManager wifiManager = (WifiManager) mContext
				.getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
		String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
		ip = ip.substring(0, ip.lastIndexOf('.'));
		ip = ip + ".1";
		G.dv.ip = ip;
		G.DEFAULTE_IP = ip;
	}


	private void startConnectCameraBrasaLix() {
		// BrasaLix is accepted only when the BSSID starts with this prefix; any other network counts
		// as a failed attempt and moves to the next type.
		if(wifiBssid!=null&&wifiBssid.startsWith("AC:83:F3")){
			// Resets the IP to its default first; guessDeviceIP then overwrites it. BrasaLix has
			// no handshake here and goes straight to uploadMsgWrite.
			G.dv.setIP(G.dv.getDefaultIP());
			guessDeviceIP();
			uploadMsgWrite();
		}else sendHandleMsg(CONNECT_FAILED);
	}

	/************ 跳转界面前相机及手机上传MSG ****************************/
	private void uploadMsgWrite() {
		// The loading indicator is shown and hidden with no waiting in between, because the
		// collection below runs synchronously.
		showLoadingUtil();
		upMsgC = new UploadMsgCollect();
		collectPhoneMsg();
		Log.e("", "VideoActivity uploadMsgWrite " + cameraType);
		hideLoadingUtil();
		Intent intent = new Intent();
		if(cameraType == 30 || cameraType == 60){
			// The SunPlus firmware version is read only when CameraProperties reports function
			// 20511; otherwise an empty string is sent.
			collectCameraMsg("SunPlus", CameraProperties.getInstance().hasFuction(
					20511) ? CameraFixedInfo
					.getInstance().getCameraVersion() : "", "1");
			intent.setClass(this, com.ly.View.Activity.PreviewActivity.class);
		}else if(cameraType == 5 || cameraType == 7 || cameraType == 10){
			collectCameraMsg("AMBA", setInfo.getSw_version(), "1");
			// isNotT5 picks the AMBA preview screen. onReceiveMessage sets it from the settings
			// keys, and onResume resets it to true.
			if(CameraApplication.isNotT5){
				intent.setClass(this, PreviewActivity.class);
				intent.putExtra("app_status", app_status);
			}else{
				intent.setClass(this, com.ralvelix.a12.PreviewActivity.class);
			}
		}
		else if(cameraType == 1)
		{
			// Nested null checks give "" when the UN config has not arrived or has no firmware
			// version.
			collectCameraMsg("UN", CameraApplication.configs != null ? CameraApplication.configs.firmware_version == null?"":CameraApplication.configs.firmware_version.toString():"", "1");
			intent.setClass(this, CameraMain.class);
		}
		else if(cameraType == 8)
		{
			// NTK fetches its firmware version with command 3012 off the main thread, then saves
			// the family and starts VideoActivity back on the UI thread.
			ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
				@Override
				public void run() {
					String str = SendCmdParseEntity.sendCommand(com.tortetec.util.Util.url()+"?custom=1&cmd=3012", 3012);
					ParseResult parseQryResultString = SendCmdParseEntity.qryResultString(str);//版本号
					String firmwareVersion = parseQryResultString.getString();
					collectCameraMsg("NTK", firmwareVersion, "1");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.setClass(mContext, VideoActivity.class);
							String curBSSID = wifiAdmin.getBSSID()==null? "":wifiAdmin.getBSSID().toUpperCase(Locale.getDefault());
							String bssid = curBSSID.toUpperCase(Locale.getDefault());
							MySP.saveInt(mContext, bssid, cameraType);
							startActivity(intent);
						}
					});
				}
			});
			// Returns early because the worker already saves the family and starts the activity;
			// the shared code below would do both a second time.
			return ;
		}else if(cameraType == 100)
		{
			collectCameraMsg("BrasaLix", "", "1");
			intent.setClass(this, MainActivity.class);
		}
		
		
		// Saves the family under the upper-cased BSSID, the same form onResume caches in
		// wifiBssid, so the next tap on this network skips detection.
		String curBSSID = wifiAdmin.getBSSID()==null? "":wifiAdmin.getBSSID().toUpperCase(Locale.getDefault());
		String bssid = curBSSID.toUpperCase(Locale.getDefault());
		MySP.saveInt(mContext, bssid, cameraType);
		startActivity(intent);// 跳转
	}

	/** -------手机信息收集上传--------- */
	private void collectPhoneMsg() {
		// Fills one UploadPhoneCollect from device, screen, OS and package data and attaches it to
		// upMsgC.
		UploadPhoneCollect upPhotoC = new UploadPhoneCollect();
		PhoneUtil phonetUtil = PhoneUtil.getInstance(this);

		upPhotoC.setBrand(PhoneUtil.getBrand());
		upPhotoC.setModel(PhoneUtil.getModel());
		upPhotoC.setVersion(PhoneUtil.getVersion());
		upPhotoC.setResolution(phonetUtil.getScreenWidth() + " x "
				+ phonetUtil.getScreenHeight());
		upPhotoC.setOs(android.os.Build.VERSION.RELEASE);

		// 手机Mac地址
		String phoneMac = "";
		upPhotoC.setPhoneMAC(phoneMac);
		upPhotoC.setBundleID(getPackageName());
		PackageManager manager = getPackageManager();
		try {
			PackageInfo packageInfo = manager.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			upPhotoC.setAppVersion(packageInfo.versionName);
			upPhotoC.setBundleVersion(packageInfo.versionCode + "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		upPhotoC.setBundleDisplayName((String) getPackageManager().getApplicationLabel(
				getApplicationInfo()));
		upPhotoC.setNetworkStatus(PhoneUtil.checkNetworkConnection(this));
		upMsgC.setUpPhotoC(upPhotoC);
	}

	/** --------相机信息收集上传-------- */
	private void collectCameraMsg(String cameraModel, String firewareVersion,
									String connectState) {
		// The camera MAC is the access point's BSSID, upper-cased, or "" when the Wi-Fi tool
		// reports none.
		String curBSSID = wifiAdmin.getBSSID()==null? "":wifiAdmin.getBSSID().toUpperCase(Locale.getDefault());
		
		UploadCameraCollect upCameraC = new UploadCameraCollect();
		upCameraC.setCameraMAC(curBSSID);
		upCameraC.setFirewareVersion(firewareVersion);
		upCameraC.setModel(cameraModel);

		String ssid = wifiAdmin.getSSID();
		// Strips the quotes around the SSID, as in APP_OK, before it is stored as the Wi-Fi name.
		if (ssid.contains("\"")) {
			ssid = ssid.replace("\"", "");
		}
		upCameraC.setWifiName(ssid);
		upCameraC.setConnectState(connectState);// 连接状态 1表示成功
		upMsgC.setUpCameraC(upCameraC);
	}

	/**
	 * Static helper: it takes a message from the handler's pool, so a handler the caller supplies,
	 * not mHandler, receives it.
	 */
	public static void sendMessage(int what, Object obj, Handler handler) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/** 尝试下一个要连接的相机类型 */
	private void startTryNextConnect() {
		allTryCnt++;
		Log.e("", "VideoActivity startTryNextConnect " + allTryCnt);
		if (cameraType == 1) {
			cameraType = 8;
			isFirst = true;
			startConnectCameraNtk();
		} else if (cameraType == 8) {
			cameraType = 100;
			startConnectCameraBrasaLix();
		} else if (cameraType == 100) {
			cameraType = 30;
			startConnectCamera();
		} else if (cameraType == 30 || cameraType == 60) {
			cameraType = 7;
			startConnectCameraAmba();
		} else if (cameraType == 5 || cameraType == 7 || cameraType == 10) {
			cameraType = 1;
			startConnectCameraUN();
		}
	}

	private void initView() {
		ibLive=(ImageButton)findViewById(R.id.ib_live);
		ivMenuRed=(ImageView)findViewById(R.id.iv_menu_red);
		tvFankuiCount=(TextView)findViewById(R.id.tv_fankui_count);
		version = (TextView) findViewById(R.id.version);
		btnBack = (ImageView) findViewById(R.id.title_back);
		btnConnect = (TextView) findViewById(R.id.wifi_connect);
		tvDownload = (TextView) findViewById(R.id.tvDownload);
		// The download entry is hidden here, so its click listener set in initialize is never
		// reachable from this layout.
		tvDownload.setVisibility(View.GONE);
		connectLoading = (ProgressBar) findViewById(R.id.connectLoading);
		tvConnectInfo = (TextView) findViewById(R.id.tvConnecting);
		btnConnect.setText(MyResources.getString(this, R.string.connect_to_camera));
		sliding_menu = (SlidingMenu) findViewById(R.id.sliding_menu);
		rlFankui = (RelativeLayout) findViewById(R.id.rl_fankui);
		rlLocalAlbum= (RelativeLayout) findViewById(R.id.rl_local_album);
		rlFankui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, FeedbackFragmentActivity.class));
			}
		});
		rlLocalAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, LocalAlbumActivity.class));
			}
		});
		ibLive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 创建直播
				startActivity(new Intent(mContext, CreateLiveActivity.class));
			}
		});
	}

	/**
	 * Safe to call repeatedly; nulling both fields lets the start methods build a fresh Timer
	 * every time.
	 */
	private void stopConnectTimer() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	/**
	 * Reads versionName from this app's own package; initialize catches a lookup failure and
	 * leaves the label unchanged.
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}
	/* 大陆相机连接 */
	private void initApp() {
		// Gives CameraApplication the application context and this activity, then sets up device
		// logging; isAppInited stops it running twice in one session.
		CameraApplication.getInstance().setAppContext(getApplicationContext());
		CameraApplication.getInstance().setCurrentApp(this);
		WriteLogToDevice.initConfiguration();
		isAppInited = true;
	}

	private void startConnectCamera() {
		GlobalInfo.getInstance().setCurrentApp(this);
		// The IP is read on the calling thread; the blocking session setup then runs on the pool
		// thread.
		final String ip = MWifiManager.getIp(mContext);
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				beginConnectCamera(0, ip);
			}
		});
	}

	private void beginConnectCamera(int myPosition, String ip) {
		AppLog.i("QuanZhi", "isWifiConnect() == true");
		currentCamera = new MyCamera();
		// A failed session preparation reports CONNECT_FAILED at once, and the Wi-Fi check is
		// skipped.
		boolean b = currentCamera.getSDKsession().prepareSession(ip);
		if (!b) {
			mHandler.obtainMessage(CONNECT_FAILED).sendToTarget();
			return;
		}
		if (currentCamera.getSDKsession().checkWifiConnection()) {
			GlobalInfo.getInstance().setCurrentCamera(currentCamera);
			currentCamera.initCamera();
			// Sets the camera's date only when CameraProperties reports function 20497.
			if (CameraProperties.getInstance().hasFuction(
					20497)) {
				CameraProperties.getInstance().setCameraDate();
			}
			currentCamera.setMyMode(1);
			String ssid = MWifiManager.getSsid(mContext);
			GlobalInfo.getInstance().setSsid(ssid);
			// GlobalInfo holds the camera and SSID before success is posted, because the SunPlus
			// preview screen started later reads them from there.
			mHandler.obtainMessage(CONNECT_SUCCESS).sendToTarget();

		} else {
			AppLog.i("QuanZhi", "..........checkWifiConnection  fail");
			mHandler.obtainMessage(CONNECT_FAILED).sendToTarget();
		}
	}

	/********* 大陆相机结束 *************/

	/** 国外相机发送Session */
	private void startConnectCameraAmba(){
		// The session is started first and the watchdog second. A command 257 reply in
		// onReceiveMessage posts CONNECT_SUCCESS, which cancels the watchdog.
		startSession();
		reconnectTime = 0;
		stopConnectTimer();
		connectTimer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				reconnectTime++;
				if (reconnectTime > 2) {
					stopConnectTimer();
					mHandler.obtainMessage(CONNECT_FAILED).sendToTarget();
				}
			}
		};
		// The first tick fires at once: reconnectTime becomes 1 at 0 s, 2 at 1 s and 3 at 2 s, and
		// the 2 s tick posts CONNECT_FAILED, about two seconds after the start.
		connectTimer.schedule(task, 0, 1000);
	}

	private void startSession() {
		mCommandHelper.startSession();
		LogManager.e("session", "------------Session started------------");
	}

	private void connectionSuccess() {
		LogManager.e("", "------------Camera Connect Success------------");
		// A fresh PreviewSetInfo is needed before the request, because the settings reply handled
		// in onReceiveMessage writes into it.
		setInfo = new PreviewSetInfo();// 这里来管理所有setting
		mCommandHelper.sendGetAllCurrentSetting();
	}

	@Override
	public void onReceiveMessage(CameraMessage msg, JSONObject json) {
		if (mHandler == null)
			return;
		if (json != null) {
			if (msg.getCommand() == 3) {
				try {
					JSONArray jsonArray = json.optJSONArray("param");
					// The key names choose the variant: system_mode sets isNotT5 true and sys_mode
					// sets it false. With neither key the flag keeps its onResume value and no
					// follow-up message is posted.
					if (jsonArray.toString().contains("system_mode")) {
						CameraApplication.isNotT5 = true;
					} else if (jsonArray.toString().contains("sys_mode")) {
						CameraApplication.isNotT5 = false;
					}
					// 然后架构开始区分型号
					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.optJSONObject(i);
							// Each array item is read as a single-key object; only its first key
							// and the string value stored under it are used.
							String key = item.keys().next().toString();
							String value = item.optString(item.keys().next()
									.toString());
							// Two key sets map onto the same PreviewSetInfo fields; for example
							// the timelapse setting comes from video_timelapse in one variant and
							// from record_timelapse in the other.
							if (!CameraApplication.isNotT5) {
								if (key.equals("sys_mode")) {
									setInfo.setSystem_mode(value);
								}
								if (key.equals("video_resolution")) {
									setInfo.setVideo_resolution(value);
								}
								if (key.equals("photo_size")) {
									setInfo.setPhoto_size(value);
								}
								if (key.equals("rec_mode")) {
									setInfo.setRec_mode(value);
								}
								if (key.equals("capture_mode")) {
									setInfo.setCapture_mode(value);
								}
								if (key.equals("video_timelapse")) {
									setInfo.setTimelapse_video(value);
								}
								if (key.equals("Loop_Record")) {
									setInfo.setLoop_video(value);
								}
								if (key.equals("photo_autoShoot")) {
									setInfo.setPrecise_cont_time(value);
								}
								if (key.equals("photo_selfTimer")) {
									setInfo.setPrecise_selftime(value);
								}
								if (key.equals("photo_burstRate")) {
									setInfo.setBurst_capture_number(value);
								}
								if (key.equals("app_status")) {
									setInfo.setApp_status(value);
								}
								if (key.equals("wifi_ssid")) {
									wifiName = value;
								}
								if (key.equals("sw_version")) {
									setInfo.setSw_version(value);
									firewareVersion = value;
								}
								if (key.equals("hw_version")) {
									cameraModel = value;
								}
							} else {
								if (key.equals("system_mode")) {
									setInfo.setSystem_mode(value);
								}
								if (key.equals("video_resolution")) {
									setInfo.setVideo_resolution(value);
								}
								if (key.equals("photo_size")) {
									setInfo.setPhoto_size(value);
								}
								if (key.equals("rec_mode")) {
									setInfo.setRec_mode(value);
								}
								if (key.equals("capture_mode")) {
									setInfo.setCapture_mode(value);
								}
								if (key.equals("record_timelapse")) {
									setInfo.setTimelapse_video(value);
								}
								if (key.equals("precise_cont_time")) {
									setInfo.setPrecise_cont_time(value);
								}
								if (key.equals("precise_selftime")) {
									setInfo.setPrecise_selftime(value);
								}
								if (key.equals("burst_capture_number")) {
									setInfo.setBurst_capture_number(value);
								}
								if (key.equals("app_status")) {
									setInfo.setApp_status(value);
								}
								if (key.equals("wifi_ssid")) {
									wifiName = value;
								}
								if (key.equals("sw_version")) {
									setInfo.setSw_version(value);
									firewareVersion = value;
								}
								if (key.equals("hw_version")) {
									cameraModel = value;
								}
							}
						}
						if (jsonArray.toString().contains("system_mode")) {
							// Stores the whole param array as a string, which uploadMsgWrite
							// passes to the preview activity as the app_status extra.
							app_status = json.optString("param");
							mHandler.obtainMessage(APP_STATUS).sendToTarget();
						} else if (jsonArray.toString().contains("sys_mode")) {
							mHandler.obtainMessage(APP_ALL_SET).sendToTarget();
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					LogManager.e("", "Exception0 " + e.getMessage());
				}
			} else if (msg.getCommand() == 257) {
				// Session-start acknowledgement; the CONNECT_SUCCESS case then calls
				// connectionSuccess to request all settings.
				mHandler.obtainMessage(CONNECT_SUCCESS).sendToTarget();
			}
		}
	}

	@Override
	public void onReceiveErrorMessage(CameraMessage msg, JSONObject json) {

	}

	@Override
	public void onReceiveNotification(JSONObject json) {
	}
	private void redirectToMain() {
		// Forces isNotT5 to true for SunPlus before the shared upload and redirect step.
		CameraApplication.isNotT5=true;
		uploadMsgWrite();
	}
	private void redirectToExit() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_timeout));
		builder.setPositiveButton(R.string.dialog_btn_exit,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ExitApp.getInstance().exit();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		Log.d("AppStart", "dialog.show()");
	}
	
	
	/************ AIMALL 开始 ****************/
	
	private UNTool.UNToolCallbackListener callbackListener = new UNTool.UNToolCallbackListener() {

		@Override
		public void handleUNToolCallback(IOCtrlReturnMsg returnMsg) {
			LogManager.d("QuanZhi", "handleUNToolCallback() type = "+returnMsg.getIOCTRLType());
			
			Message msg = mHandler.obtainMessage();
			msg.obj = returnMsg;	
			// -1 marks "handled here, nothing to forward".
			msg.what = -1;
			switch (returnMsg.getIOCTRLType()) {
			case 8196:
				CameraApplication.isRefresh = true;
				break;
			case 12289:			
				msg.what = RESP_CONNECT_DEVICE_SUCCESS;
				break;
			case 12290:
				msg.what = RESP_CONNECT_DEVICE_FAIL;
				break;
			case 12322:
				msg.what = RESP_SEARCH_DEVICE;
				// A search response cancels any pending search retry, so a reply and a delayed
				// re-search cannot overlap.
				if (mHandler.hasMessages(SEND_SEARCH_DEVICE)) {
					mHandler.removeMessages(SEND_SEARCH_DEVICE);
				}
				break;
			case 40962:
			case 40964:
			case 40966:
			case 40968:
			case 41029:
			case 41035:
			case 41037:
			case 41039:
			case 41049:
				CameraApplication.isSetValue = true;
				break;
			case 40992:
				CameraApplication.isRefresh = true;
				break;
			case 40998:
				respGetAllFile(returnMsg);
				break;
			case 41003: {
				// SD 卡容量
				UNIOCtrlDefs.AW_cdr_tf_capacity capacity = new UNIOCtrlDefs.AW_cdr_tf_capacity(returnMsg.getData());
				// Stores the free space from the capacity structure and raises the alive-refresh
				// flag, so other screens can pick up the new value.
				CameraApplication.isAliveRefresh = true;
				CameraApplication.sdFree = capacity.remain;
				LogManager.e("", "AW_cdr_cmd_resp sdfree = " + CameraApplication.sdFree + "," + capacity.total);
				break;
			}
			case 41005:
				CameraApplication.isRefresh = true;
				break;
			case 41012:
			case 41016:
			case 41017:
				break;
			case 41013:
				respGetConfig(returnMsg);
				break;
			case 41019:
				CameraApplication.isRefresh = true;
				break;
			case 41031:
				CameraApplication.isRefresh = true;
				break;
			case 41033:
				// The preview screen fills the thumbnail of the newest file, and otherwise the
				// movie list fills the entry at its thumbIndex.
				if (CameraMain.isPreview) {
					respGetNewFileThumb(returnMsg);
				}else {
					respGetFileThumb(returnMsg);
				}
				break;
			default:
				// Unlisted types are forwarded with the type as the message code; a type equal to
				// one of the handler's own codes would run that case instead.
				msg.what = returnMsg.getIOCTRLType();
				break;
			}
			
			// 只转发需要由 mHandler 处理的消息
			if (msg.what != -1) {
				mHandler.sendMessage(msg);
			}
			
		}
	};
	/**
	 * True once a search response has been accepted; it blocks further SEND_SEARCH_DEVICE
	 * broadcasts until a retry clears it.
	 */
	private boolean hasSearchedDev;
	private final String TAG = "QuanZhi";
	
	private void sendConnectDevice(UNDevice device) {
		LogManager.d(TAG, "sendConnectDevice() device = "+device);
		UNTool.getInstance().sendConnectDevice(device.getUid(), device.getPassword());
	}

	private void sendIOCtrlMsg(IOCtrlMessage ioctlMsg) {
		LogManager.d(TAG, "sendIOCtrlMsg() ioctlMsg = "+ioctlMsg);
		UNTool.getInstance().sendIOCtrlMsg(ioctlMsg);
	}
	

	private void refreshDevice() {
		// Called after the connect reply succeeded, so unDevice is normally set; if it is null,
		// the attempt is turned into a failure and the fallback cycle continues.
		LogManager.d(TAG, "refreshDevice devices = "+unDevice);
		if (unDevice != null) {
			mHandler.obtainMessage(CONNECT_SUCCESS).sendToTarget();
		}else {
			stopConnectTimer();
			mHandler.obtainMessage(CONNECT_FAILED).sendToTarget();
		}
	}
	
	private void respSearchDevice(IOCtrlReturnMsg returnMsg) {
		LogManager.d(TAG, "respSearchDevice()");
		
		// The device count is the payload length divided by one record's size; for a payload
		// holding exactly two records num is 2.
		int num = returnMsg.getLen()/UNIOCtrlDefs.LanSearchInfo.getTotalSize();
		LogManager.d(TAG, "the num of devices is "+num);
		// No device yet: a new search is scheduled for 1 s later, and the UN timer still gives up
		// after its 5 s window.
		if (num == 0) {
			LogManager.d(TAG, "respSearchDevice() returnMsg to num == 0!");
			hasSearchedDev = false;
			mHandler.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 1000);
			return ;
		}
		if (num == 1) {
			hasSearchedDev = true;
			if (mHandler.hasMessages(SEND_SEARCH_DEVICE)) {
				mHandler.removeMessages(SEND_SEARCH_DEVICE);
			}
		}
		
		// Only the record at offset 0 is parsed, whatever num is.
		UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(returnMsg.getData(), 0);
		LogManager.d(TAG, "respSearchDevice() info = "+info);
		
		String uid = null, ip = null;
		try {
			uid = new String(info.UID, "UTF-8").trim();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			uid = "";
			LogManager.d(TAG, "respSearchDevice() uid 2 String error!");
		}
		// An empty UID drops the response with no retry; the UN timer is left to report the
		// failure.
		if (uid == null || "".equals(uid)) {
			LogManager.d(TAG, "respSearchDevice() uid null error!");
			return ;
		}
		
		try {
			ip = new String(info.IP, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ip = "";
			LogManager.d(TAG, "respSearchDevice() ip 2 String error!");
		}
		// Builds the device from the discovered UID and IP with a fixed password literal, and
		// posts the connect request through the handler.
		unDevice = new UNDevice(uid,"12345", -1, ip, -1, 0);
		Message msg = mHandler.obtainMessage();
		msg.what = SEND_CONNECT_DEVICE;
		msg.obj = unDevice;
		mHandler.sendMessage(msg);
	}

	private void respConnectDevSuccess(IOCtrlReturnMsg returnMsg) {
		LogManager.d(TAG, "respConnectDevSuccess() rtnMsg = "+returnMsg);
		// Stores the session id that the connect reply carries, because every later IOCtrlMessage
		// to this device is addressed with it.
		unDevice.setSid(returnMsg.getSid());
		mHandler.sendEmptyMessage(OPT_REFRESH_DEVICE);
	}

	private void respConnectDevFail(IOCtrlReturnMsg returnMsg) {
		LogManager.d(TAG, "respConnectDevFail() rtnMsg = "+returnMsg);
		unDevice.setSid(returnMsg.getSid());
		// Clears the search flag and searches again after 1 s, so a failed connect starts over
		// from discovery.
		hasSearchedDev = false;
		mHandler.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 1000);
	}

	
	private void respGetNewFileThumb(IOCtrlReturnMsg returnMsg) {
		LogManager.d(TAG, "respGetNewFileThumb() rtnMsg = "+returnMsg);
		try {
			UNIOCtrlDefs.AW_cdr_handle_file file = new UNIOCtrlDefs.AW_cdr_handle_file(returnMsg.getData());
			String temp = new String(file.fileName, "UTF-8");
			// The name bytes may carry padding after the file name; everything from just past
			// ".bmp" onward is cut off, so "dir/a.bmp" followed by padding becomes "dir/a.bmp".
			temp = temp.substring(0, temp.indexOf(".bmp")+4);
			LogManager.d(TAG, "respGetNewFileThumb() config = "+temp);
			// Only the first list entry receives the thumbnail, and nothing happens when the list
			// is empty.
			if (CameraApplication.filesList.size()>0) {
				CameraApplication.filesList.get(0).setFileThumbUrl(CameraMain.getUnUrl() + temp);
			}
			CameraApplication.isRefresh = true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	private void respGetFileThumb(IOCtrlReturnMsg returnMsg) {
		LogManager.d(TAG, "respGetFileThumb() rtnMsg = "+returnMsg);
		try {
			UNIOCtrlDefs.AW_cdr_handle_file file = new UNIOCtrlDefs.AW_cdr_handle_file(returnMsg.getData());
			String temp = new String(file.fileName, "UTF-8");
			temp = temp.substring(0, temp.indexOf(".bmp")+4);
			LogManager.d(TAG, "respGetFileThumb() config = "+temp);
			// The bounds check skips a thumbnail whose index no longer fits the movie list.
			if (MovieListActivity.thumbIndex < MovieListActivity.listAll.size()) {
				MovieListActivity.listAll.get(MovieListActivity.thumbIndex).setFileThumbUrl(CameraMain.getUnUrl() + temp);
			}
			CameraApplication.isRefresh = true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the file-list pages as text until the last page arrives; it is cleared whenever
	 * page 0 comes in.
	 */
	String allFile = "";
	private void respGetAllFile(IOCtrlReturnMsg returnMsg) {
		LogManager.d(TAG, "respGetAllFile() rtnMsg = "+returnMsg);
		CameraApplication.files = new UNIOCtrlDefs.AW_cdr_get_file_list(returnMsg.getData());
		LogManager.d(TAG, "respGetAllFile() config = "+CameraApplication.files.toString());
		// While this screen is in front (isConnectMsg, set in onResume and cleared in onPause),
		// the list reply completes the connection instead of filling the list.
		if (CameraApplication.isConnectMsg) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			CameraApplication.isNotT5=true;
			uploadMsgWrite();
		}else {
			if (CameraApplication.files.currentIndex == 0) {
				allFile = "";
				CameraApplication.filesList.clear();
			}

			if (CameraApplication.files == null) {
				return;
			}
			LogManager.e("", "CameraApplication.files.filelist.length = "+CameraApplication.files.filelist.length);
			try {
				String temp = new String(CameraApplication.files.filelist, "UTF-8");
				allFile += temp;
				// currentIndex counts from 0, so with totalCnt 3 the text is parsed on the page
				// with index 2.
				if (CameraApplication.files.totalCnt == CameraApplication.files.currentIndex + 1) {
					if (allFile.trim().equals("") || allFile.length() <= 0) {
					} else {
						String[] fileArr = allFile.split(";");
						for (int i = 0; i < fileArr.length; i++) {
							LogManager.e("", "CameraApplication.fileArr[i] = "+fileArr[i]);
							// Entries are separated by ";" and have the form path:size; entries
							// without both ":" and "/" are skipped.
							if (fileArr[i].contains(":") && fileArr[i].contains("/")) {
								String path = fileArr[i].substring(0, fileArr[i].indexOf(":"));
								String byteSize = fileArr[i].substring(fileArr[i].indexOf(":") + 1);
								String url = CameraMain.getUnUrl() + path;
								String name = path.substring(path.lastIndexOf("/") + 1);
								FileEntity entity = new FileEntity();
								entity.setFileName(name);
								entity.setFilePath(path);
								entity.setFileUrl(url);
								// A size that fails to parse ends the whole loop through the catch
								// below, so the sort and the isRefresh flag are skipped for this
								// batch.
								entity.setFileBytes(Long.parseLong(byteSize));
								if (name.endsWith("jpg")
										|| name.endsWith("JPG")
										|| name.endsWith("png")
										|| name.endsWith("PNG")) {
									// Example: 3145728 bytes is 3072 KB, which is over 1024, so it
									// shows as 3.00 MB; 512000 bytes shows as 500 KB.
									double tmpByte = Double.valueOf(byteSize) / 1024;
									if (tmpByte > 1024) {
										entity.size = String.format("%.2f", tmpByte / 1024) + AppConstant.MB;
									} else {
										entity.size = (int) tmpByte + AppConstant.KB;
									}
									// The time label is simply the first eight characters of the
									// file name.
									entity.time = name.substring(0, 8);
								}
								CameraApplication.filesList.add(entity);
								
							}
						}
						
						//排序开始
						for (int i = 0; i < CameraApplication.filesList.size(); i++) {
							for (int j = i+1; j < CameraApplication.filesList.size(); j++) {
								String name1 = CameraApplication.filesList.get(i).getFileName();
								String name2 = CameraApplication.filesList.get(j).getFileName();
								if (name1.contains("20") && name2.contains("20")
										&& name1.length() >= name1.indexOf("20") + 15
										&& name2.length() >= name2.indexOf("20") + 15) {
									// The key is the 15 characters starting at the first "20";
									// with the underscore removed they leave 14 digits, compared
									// as a long.
									name1 = name1.substring(name1.indexOf("20"), name1.indexOf("20") + 15);
									name2 = name2.substring(name2.indexOf("20"), name2.indexOf("20") + 15);
									name1 = name1.replace("_", "");
									name2 = name2.replace("_", "");
									if (Long.valueOf(name1) < Long.valueOf(name2)) {
										// Swaps i and j: after removing i, the old j sits at j-1
										// and is inserted at i, the duplicate at j is removed, and
										// the saved item goes in at j.
										FileEntity file1 = CameraApplication.filesList.get(i);
										CameraApplication.filesList.remove(i);
										CameraApplication.filesList.add(i, CameraApplication.filesList.get(j - 1));
										CameraApplication.filesList.remove(j);
										CameraApplication.filesList.add(j, file1);
									}
								}
							}
						}
					}
					
					//排序结束
					CameraApplication.isRefresh = true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			LogManager.e("", "CameraApplication.filesList.size() = "+CameraApplication.filesList.size());
		}
	}

	private void respGetConfig(IOCtrlReturnMsg returnMsg) {
		LogManager.d(TAG, "respGetConfig() rtnMsg = "+returnMsg);
		// Stored globally; uploadMsgWrite reads the UN firmware version from it.
		CameraApplication.configs = new UNIOCtrlDefs.AW_cdr_net_config(returnMsg.getData());
		LogManager.d(TAG, "respGetConfig() config = "+CameraApplication.configs.toString());
		LogManager.e(TAG, "===respGetConfig=== ");
		if (CameraApplication.isConnectMsg) {
			try {
				// Waits 200 ms before leaving the screen, on whatever thread delivered the
				// callback.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			uploadMsgWrite();
		}else {
			CameraApplication.isRefresh = true;
		}
	}

	/** UN 相机连接 */
	private void startConnectCameraUN() {
		reconnectTime = 0;
		hasSearchedDev = false;
		stopConnectTimer();
		connectTimer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				reconnectTime++;
				if (reconnectTime<2) {
					mHandler.sendEmptyMessageDelayed(SEND_SEARCH_DEVICE, 0);
				} else {
					mHandler.sendEmptyMessage(CONNECT_FAILED);
					stopConnectTimer();
				}
			}
		};
		// The tick at 0 s searches, because reconnectTime becomes 1, and the tick at 5 s posts
		// CONNECT_FAILED; only a CONNECT_SUCCESS, which cancels the timer, comes in time.
		connectTimer.schedule(task, 0, 5000);
	}

	/* 连接相机成功，发送刷新所有 */
	private void connectSuccess() {
		LogManager.e("", "------------Camera Connect Success------------"+unDevice);

		if (unDevice != null) {
			// Two ioctrl requests are queued in order, both addressed with the session id. Later
			// replies are handled by respGetConfig (41013) and respGetAllFile (40998), which
			// finish the connection.
			IOCtrlMessage ioctlMsg = new IOCtrlMessage(unDevice.getSid(), 41022,
					UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(1), 4);
			Message tmpMsg = mHandler.obtainMessage();
			tmpMsg.what = SEND_IOCTRL_MSG;
			tmpMsg.obj = ioctlMsg;
			mHandler.sendMessage(tmpMsg);
			ioctlMsg = new IOCtrlMessage(unDevice.getSid(), 41012, null, 0);
			tmpMsg = mHandler.obtainMessage();
			tmpMsg.what = SEND_IOCTRL_MSG;
			tmpMsg.obj = ioctlMsg;
			mHandler.sendMessage(tmpMsg);
		}
	}
	/** NTK 相机连接，切换模式成功后跳转 */

	private void startConnectCameraNtk() {
		// Sends command 3001 with par=1 on a pool thread and treats a status other than null or
		// "fail" as success.
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				sleep(100);
				String status = null;
				try {
					String mJsonResult = SendCmdParseEntity.sendCommand(com.tortetec.util.Util.url()+"?custom=1&cmd=3001&par=1", 3001);
					ParseResult parseQryResult = SendCmdParseEntity.qryResult(mJsonResult);
					status = parseQryResult.getStatus();
				}catch (Exception e) {
					e.printStackTrace();
					sleep(500);
					String mJsonResult = SendCmdParseEntity.sendCommand(com.tortetec.util.Util.url()+"?custom=1&cmd=3001&par=1", 3001);
					ParseResult parseQryResult = SendCmdParseEntity.qryResult(mJsonResult);
					if(parseQryResult != null){
						status = parseQryResult.getStatus();
					}
				}
				if(status != null && !status.equals("fail")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							uploadMsgWrite();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Failure is posted from the UI thread, so the handler continues the
							// fallback cycle as it does for the other families.
							sendHandleMsg(CONNECT_FAILED);
						}
					});
					LogManager.e(TAG, "mode_change fail");
				}
			}
		});
	}
	/**
	 * Routes iCatch SDK logs to a folder on external storage, creates the folder when missing, and
	 * turns on system, file, RTP and PTP output at info level.
	 */
	public void enableSDKLog() {
		Log.d("AppStartAppStart", ".....................................");
		String fileLogPath ="";
		fileLogPath = Environment.getExternalStorageDirectory().toString() +"/IcatchWifiCamera_SDK_Log";
		Environment.getExternalStorageDirectory();
		ICatchWificamLog.getInstance().setFileLogPath(fileLogPath);
		Log.d("AppStart", "path: " + fileLogPath);

		if (fileLogPath != null) {
			File file = new File(fileLogPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		ICatchWificamLog.getInstance().setSystemLogOutput(true);
		ICatchWificamLog.getInstance().setFileLogOutput(true);
		ICatchWificamLog.getInstance().setRtpLog(true);
		ICatchWificamLog.getInstance().setPtpLog(true);
		ICatchWificamLog.getInstance().setRtpLogLevel(
				ICatchLogLevel.ICH_LOG_LEVEL_INFO);
		ICatchWificamLog.getInstance().setPtpLogLevel(
				ICatchLogLevel.ICH_LOG_LEVEL_INFO);

	}
	@Override
	protected void onResume() {
		super.onResume();
		//角标部分
		FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
			@Override
			public void onSuccess(final int count) {
				LogManager.e("QuanZhi","未读消息:"+count);
				if(count>0)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivMenuRed.setVisibility(View.VISIBLE);
							tvFankuiCount.setText(""+count);
							tvFankuiCount.setVisibility(View.VISIBLE);
						}
					});

				}else{

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivMenuRed.setVisibility(View.GONE);
							tvFankuiCount.setVisibility(View.GONE);
						}
					});
				}
			}

			@Override
			public void onError(final int code, final String msg) {
				LogManager.e("QuanZhi","错误信息:"+msg+"数量:"+code);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ivMenuRed.setVisibility(View.GONE);
						tvFankuiCount.setVisibility(View.GONE);
					}
				});
			}
		});
		
		Log.e("", "ConnectActivity onResume");
		tvConnectInfo.setText("");
		// Every resume resets the connection state, marks this screen as the one that receives the
		// UN connect replies, and defaults the AMBA variant to isNotT5.
		CameraApplication.isConnectMsg=true;
		CameraApplication.isNotT5 = true;
		allowClickButton = true;
		wifiConnected = false;
		cameraConnected = false;
		isAppInited = false;
		reconnectTime = 0;
		connectTimes = 0;
		shouldWifiConfig = false;

		// A fresh Wi-Fi tool and BSSID are read each time, so joining another camera network while
		// away is picked up when the user returns.
		wifiAdmin = new WifiAdminTool(this);
		String curBSSID = wifiAdmin.getBSSID()==null? "":wifiAdmin.getBSSID().toUpperCase(Locale.getDefault());
		wifiBssid = curBSSID;
		try {
			// Hashes each signing certificate of the app package with SHA and logs it in Base64;
			// lookup errors are ignored.
			PackageInfo info = getPackageManager().getPackageInfo("com.suncoamba.goaction", PackageManager.GET_SIGNATURES);
			for(Signature signature : info.signatures){
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("MY KEY HASH:",Base64.encodeToString(md.digest(),Base64.DEFAULT));
			}
		}catch (PackageManager.NameNotFoundException e){}
		catch (NoSuchAlgorithmException e){}

	}

	@Override
	protected void onPause() {
		// Clearing isConnectMsg makes later UN replies only raise refresh flags instead of
		// starting the next screen, and stopping the timer prevents a late CONNECT_FAILED.
		CameraApplication.isConnectMsg=false;
		stopConnectTimer();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("", "ConnectActivity onDestroy");
		// Releases the UN tool set up in initialize.
		UNTool.getInstance().unBindUNService(this);
		UNTool.getInstance().deInitTool(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves through backExit; Home is consumed and only logged; every other key goes to
		// the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Log.d("AppStart", "back");
				backExit();
				break;

			case KeyEvent.KEYCODE_HOME:
				Log.d("AppStart", "home");
				break;

			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	private void backExit() {
		// Finishes this activity and then asks ExitApp, where onStart registered it, to exit.
		finish();
		ExitApp.getInstance().exit();
	}

}
