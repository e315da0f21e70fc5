/*
 * Checks two app-store web pages for a newer build of this app, downloads the APK and passes it to
 * the system installer once its signatures match the installed app. checkUpdate starts a
 * HandlerThread whose handler runs the network check and the download; results come back as
 * messages to mHandler, which runs on the thread that created this object and moves a single
 * dialog between states through showLoadingDialog. The flags cancelUpdate, isShowCheck and
 * isStartInstall are shared by both threads and the dialog's dismiss listener. Setting
 * cancelUpdate stops the page-read and download loops and makes both handlers ignore further
 * messages. Installation starts only after a finished download once the dialog closes, from the
 * dismiss listener for a manual check or from stopUpdateApp for a silent one.
 */
package com.brasalix.dv.updateapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasalix.dv.biz.HiWifiManager;
import com.brasalix.dv.biz.Utility;
import com.suncoamba.goaction.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateManager implements View.OnClickListener {
	private static String TAG = "UpdateManager";

	/**
	 * SUCCESS and FAILURE travel in Message.arg1 of CHECK_UPDATE_FINISH, while the codes below
	 * travel in Message.what, so DOWNLOAD_START sharing the value 0 with SUCCESS does not clash.
	 */
	private static final int SUCCESS = 0;

	private static final int FAILURE = -1;

	private static final int DOWNLOAD_PERCENT = 01;

	private static final int DOWNLOAD_START = 0;

	private static final int DOWNLOAD_FINISH = 2;

	private static final int DOWNLOAD_FAIL = 3;
	
	private static final int CHECK_UPDATE = 4;
	
	private static final int CHECK_UPDATE_FINISH = 5; 
	
	private static final int CHECK_UPDATE_FAIL = 6; 

	/** app 的名字，用于下载保存的时候叫什么名字 */
	private static final String APK_ORIGINA_NAME = "ActionCameraDLNA";

	/**
	 * Set by the version check and read by the 800 ms deadline in checkUpdate, where null means no
	 * newer-version URL has arrived yet; cleared after an install or by stopUpdateApp.
	 */
	private String apkDownloadUrl;
	/**
	 * Built from the version number parsed out of the URL; it names both the file the download
	 * writes and the file installApk opens, so an existing file with this name is reused without
	 * downloading again.
	 */
	private String apkName;

	private Context mContext;

	private ConnectivityManager mConnectivity;

	private NetworkInfo info;

	/**
	 * Set by any dialog dismissal, by stopUpdateApp and by a silent check failure; only
	 * checkUpdate resets it to false.
	 */
	private boolean cancelUpdate = false;
	
	/**
	 * True when the user asked for the check, so the checking and failure states are shown; false
	 * for a silent check, which only reports to dialogDismissListener.
	 */
	private boolean isShowCheck = false;
	
	private String APP_UPDATE_THREAD = "app_update_thread";

	private HandlerThread appUpdateThread;
	private Handler appUpdateHandler;

	private Dialog mLoadingDialog;
	private View vUpdateAppDialog;

	private TextView txtDialogUpdateMessage;

	private RelativeLayout relDownloadPercent;

	private TextView txtDialogUpdatePercent;

	private Button btnDialogCancel;
	private Button btnDialogOK;

	// 下载保存路径
	private String mSavePath;

	/**
	 * Written on the worker thread during download and read on mHandler's thread when
	 * DOWNLOAD_PERCENT arrives.
	 */
	private int progress;

	/** 是否需要等对话提示框消失后再开始用户安装点击安装APK之后应该关闭欢迎页面（如果欢迎页还在的话） */
	private boolean isStartInstall = false;

	public UpdateManager(Context context) {
		mContext = context;
		mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		vUpdateAppDialog = inflater.inflate(R.layout.dialog_app_update, null, true);

		txtDialogUpdateMessage = (TextView) vUpdateAppDialog.findViewById(R.id.txtDialogUpdateMessage);

		relDownloadPercent = (RelativeLayout) vUpdateAppDialog.findViewById(R.id.relDownloadPercent);

		txtDialogUpdatePercent = (TextView) vUpdateAppDialog.findViewById(R.id.txtDialogUpdatePercent);
		btnDialogCancel = (Button) vUpdateAppDialog.findViewById(R.id.btnDialogCancel);
		btnDialogOK = (Button) vUpdateAppDialog.findViewById(R.id.btnDialogOK);
		btnDialogCancel.setOnClickListener(this);
		btnDialogOK.setOnClickListener(this);
		
		btnDialogOK.setTag(FAILURE);
		
		if (mLoadingDialog == null) {
			mLoadingDialog = new Dialog(mContext, R.style.ott_process_dialog);
			mLoadingDialog.setContentView(vUpdateAppDialog);
			// Every dismissal runs this, whether from the cancel button, a finished download or
			// stopUpdateApp, so setting cancelUpdate here makes both handlers drop any messages
			// still queued.
			mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					android.util.Log.i(TAG, "333333333333333 set cancelUpdate is true");
					cancelUpdate = true;
					if (dialogDismissListener != null) {
						android.util.Log.i(TAG, "mLoadingDialog dismiss finish welcome");
						dialogDismissListener.dialogDismissListener();
					}
					if (isStartInstall && isShowCheck) {
						// 用户没有取消安装 开启安装进程
						installApk();
						isStartInstall = false;
						apkDownloadUrl = null;
					}
				}
			});
		}
	}

	/**
	 * The listener is called when the dialog is dismissed and when a silent check fails, letting
	 * the caller continue once the update step is over.
	 */
	public void registerAppUpdateDialogDismissListener(IAppUpdateDialogDismissListener dialogDismissListener) {
		this.dialogDismissListener = dialogDismissListener;
	}

	public void unRegisterAppUpdateDialogDismissListener() {
		dialogDismissListener = null;
	}

	/** 更新的dialog消失后回调  */
	private IAppUpdateDialogDismissListener dialogDismissListener;

	public interface IAppUpdateDialogDismissListener {
		public void dialogDismissListener();
	}
	
	/**
	 * Dropping the dialog reference makes every later showLoadingDialog call return early; for a
	 * silent check a finished download is installed here instead of in the dismiss listener.
	 */
	public void stopUpdateApp() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
			android.util.Log.i(TAG, "2222222222222222 set cancelUpdate is true");
			cancelUpdate = true;
			apkDownloadUrl = null;
		}
		
		if (isStartInstall && !isShowCheck) {
			// 用户没有取消安装 开启安装进程
			installApk();
			isStartInstall = false;
			apkDownloadUrl = null;
		}
		
		// appUpdateHandler exists only once checkUpdate has started the worker thread, so both
		// queues are cleared only in that case.
		if (appUpdateHandler != null) {
			appUpdateHandler.removeCallbacksAndMessages(null);
			mHandler.removeCallbacksAndMessages(null);
		}
		stopAppUpdateHandler();
	}
	
	/**
	 * Creates a new thread whenever none exists or the previous one was quit, so checkUpdate can
	 * run again after stopUpdateApp.
	 */
	private void startAppUpdateHandler() {
		if (appUpdateThread == null || !appUpdateThread.isAlive()) {
			appUpdateThread = new HandlerThread(APP_UPDATE_THREAD);
			appUpdateThread.start();
			appUpdateHandler = new Handler(appUpdateThread.getLooper(), new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					android.util.Log.i(TAG, "--------------------------appUpdateHandler msg="+msg.what);
					
					// Messages still queued after a cancel are consumed without doing any network
					// work.
					if (cancelUpdate) {
						return true;
					}
					
					switch (msg.what) {
					case DOWNLOAD_START:
						onlineDownloadApk();
						break;
						
					case CHECK_UPDATE:
						onlineCheckAppVersion();
						break;

					default:
						break;
					}
					return true;
				}
			});
		} 
	}

	/**
	 * quit discards queued messages; a download already running keeps going until its loop sees
	 * cancelUpdate.
	 */
	private void stopAppUpdateHandler() {
		if (appUpdateThread != null) {
			appUpdateThread.quit();
		}
	}
	
	/**
	 * <pre>
	 * Desc  显示 提示dialog 
	 * </pre>
	 * @param show true 显示dialog，false 隐藏dialog
	 * @param status 当前的更新状态
	 */
	private void showLoadingDialog(boolean show, int status) {
		// Widgets are set for the status first; the visibility decision below may still skip
		// showing them.
		switch (status) {
		case DOWNLOAD_START:
			txtDialogUpdateMessage.setVisibility(View.GONE);
			relDownloadPercent.setVisibility(View.VISIBLE);
			txtDialogUpdatePercent.setText("");
			btnDialogCancel.setVisibility(View.VISIBLE);
			btnDialogOK.setVisibility(View.GONE);
			btnDialogCancel.setText(R.string.soft_update_cancle);
			break;
			
		case DOWNLOAD_FINISH:
			// DOWNLOAD_FINISH only arms installation; it is passed show=false, so the dialog
			// closes and the dismiss listener or stopUpdateApp performs the install.
			isStartInstall = true;
			break;
			
		case DOWNLOAD_FAIL:
			txtDialogUpdateMessage.setText(R.string.soft_update_download_fail);
			txtDialogUpdateMessage.setVisibility(View.VISIBLE);
			relDownloadPercent.setVisibility(View.GONE);
			btnDialogCancel.setVisibility(View.VISIBLE);
			btnDialogOK.setVisibility(View.GONE);
			btnDialogCancel.setText(R.string.soft_update_ok);
			break;
			
		case CHECK_UPDATE:
			txtDialogUpdateMessage.setText(R.string.soft_update_checking);
			txtDialogUpdateMessage.setVisibility(View.VISIBLE);
			relDownloadPercent.setVisibility(View.GONE);
			btnDialogCancel.setVisibility(View.VISIBLE);
			btnDialogOK.setVisibility(View.GONE);
			btnDialogCancel.setText(R.string.soft_update_cancle);
			break;
			
		case CHECK_UPDATE_FINISH:
			// The network is read again so the prompt can use the wifi or mobile-data wording.
			info = mConnectivity.getActiveNetworkInfo();
			// 1. 检测到有新版本  并且是wifi情况下  提示用户
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
				txtDialogUpdateMessage.setText(R.string.soft_update_info_wifi);
			} else {
				txtDialogUpdateMessage.setText(R.string.soft_update_info_gprs);
			}
			
			txtDialogUpdateMessage.setVisibility(View.VISIBLE);
			relDownloadPercent.setVisibility(View.GONE);
			btnDialogCancel.setVisibility(View.VISIBLE);
			btnDialogOK.setVisibility(View.VISIBLE);
			btnDialogCancel.setText(R.string.soft_update_later);
			btnDialogOK.setText(R.string.soft_update_updatebtn);
			break;
			
		case CHECK_UPDATE_FAIL:
			txtDialogUpdateMessage.setText(R.string.soft_update_no);
			txtDialogUpdateMessage.setVisibility(View.VISIBLE);
			relDownloadPercent.setVisibility(View.GONE);
			btnDialogCancel.setVisibility(View.VISIBLE);
			btnDialogOK.setVisibility(View.GONE);
			btnDialogCancel.setText(R.string.soft_update_ok);
			break;
			
		default:
			break;
		}
		
		android.util.Log.i(TAG, "status="+status+" cancelUpdate="+cancelUpdate
				+" isShowCheck="+isShowCheck+" mLoadingDialog is null="+(mLoadingDialog == null));
		// Nothing is shown when there is no dialog, the update was cancelled, or a silent check is
		// in its checking or failed state.
		if (mLoadingDialog == null || cancelUpdate || 
				(status == CHECK_UPDATE && !isShowCheck) || 
				(status == CHECK_UPDATE_FAIL && !isShowCheck)) {
			// For example, checkUpdate(false) with no network reaches here with CHECK_UPDATE_FAIL:
			// cancelUpdate becomes true and the listener fires once, and any later failure message
			// returns quietly because cancelUpdate is already set.
			if (status == CHECK_UPDATE_FAIL && !cancelUpdate && !isShowCheck) {
				android.util.Log.i(TAG, "11111111111111 set cancelUpdate is true");
				cancelUpdate = true;
				isStartInstall = false;
				if (dialogDismissListener != null) {
					android.util.Log.i(TAG, "CHECK_UPDATE_FAIL finish welcome");
					dialogDismissListener.dialogDismissListener();
				}
			}
			return;
		}
		
		if (show) {
			if (!mLoadingDialog.isShowing()) {
				mLoadingDialog.setCanceledOnTouchOutside(false);
				mLoadingDialog.show();
			}
		} else {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	
	/**
	 * <pre>
	 * Desc   检查是否有新版本
	 * </pre>
	 * @param isShowCheckDialog true 显示checking 
	 */
	public void checkUpdate(boolean isShowCheckDialog) {
		android.util.Log.i(TAG, "--------------------------checkUpdate start isShowCheckDialog="+isShowCheckDialog);
		isShowCheck = isShowCheckDialog;
		cancelUpdate = false;
		
		HiWifiManager wifi = new HiWifiManager(mContext);
		String wifiName = wifi.getConnectWifiName();
		info = mConnectivity.getActiveNetworkInfo();
		android.util.Log.i(TAG, "------wifiName="+wifiName);
		// With no active network and no wifi name, or with a wifi whose name Utility.isCameraWifi
		// accepts, the check fails at once without starting the worker thread.
		if (info == null && ((TextUtils.isEmpty(wifiName) || Utility.isCameraWifi(wifiName)))) {
			// 没有网络 或者不是连接的非用户其他wifi
			showLoadingDialog(true, CHECK_UPDATE_FAIL);
			return;
		}
		
		startAppUpdateHandler();
		
		// For a silent check this shows nothing, because showLoadingDialog skips CHECK_UPDATE when
		// isShowCheck is false.
		showLoadingDialog(true, CHECK_UPDATE);
		appUpdateHandler.sendEmptyMessage(CHECK_UPDATE);
		
		// For a silent check with a listener registered, if no URL has arrived after 800 ms a
		// FAILURE result is posted; it becomes CHECK_UPDATE_FAIL, which cancels and notifies the
		// listener, so a later real result is dropped by mHandler.
		if (!isShowCheck) {
			// 不是手动升级 800毫秒内检测是否有新版本  超时需要发消息通知welcome
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (dialogDismissListener != null && apkDownloadUrl == null) {
						// 此时还没有拿到新版本的下载地址
						Message message = new Message();
						message.arg1 = FAILURE;
						message.what = CHECK_UPDATE_FINISH;
						mHandler.sendMessage(message);
					}
				}
			}, 800);
		}
	}

	/**
	 * <pre>
	 * Desc  检查最新版本
	 * </pre>
	 */
	private void onlineCheckAppVersion() {
		// Runs on the worker thread; getVersionCode returns 0 when the package lookup fails.
		int oldVersion = getVersionCode(mContext);
		int newVersion = FAILURE;
		try {
			apkDownloadUrl = getOnlineVersionInfo();
			android.util.Log.i(TAG, "-------------apkDownloadUrl="+apkDownloadUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (apkDownloadUrl != null) {
			// 如果前面检测到版本  说明有网络  
			int index = apkDownloadUrl.lastIndexOf("_") + 1;
			int startIndex = apkDownloadUrl.lastIndexOf(".");
			// Requires an underscore and a dot after it; otherwise the result is FAILURE.
			boolean isValidate = index >= 1 && startIndex >= index ? true : false;
			if (isValidate) {
				try {
					newVersion = Integer.parseInt(apkDownloadUrl.substring(index, startIndex));
					apkName = APK_ORIGINA_NAME + "_" + newVersion +".apk";
					// With installed versionCode 41 and parsed 42 the result is SUCCESS (0); equal
					// or lower gives FAILURE, and a parse error leaves the initial FAILURE.
					if (newVersion > oldVersion) {
						newVersion = SUCCESS;
					} else {
						newVersion = FAILURE;
					}

				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "apkDownloadUrl format exception");
				newVersion = FAILURE;
			}
		} else {
			newVersion = FAILURE;
		}

		// mHandler turns arg1 0 into the update offer and any other value into the failure state.
		Message message = new Message();
		message.arg1 = newVersion;
		message.what = CHECK_UPDATE_FINISH;
		mHandler.sendMessage(message);
	}

	/**
	 * <pre>
	 * Desc  获取版本号
	 * </pre>
	 * @param context
	 * @return
	 */
	private int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * <pre>
	 * Desc   下载apk 到 指定地址里
	 * </pre>
	 */
	private void onlineDownloadApk() {
		// Runs on the worker thread after the user presses the update button.
		android.util.Log.i(TAG, "--------------------------onlineDownloadApk start");
		FileOutputStream fileoutput = null;
		InputStream isStream = null;
		HttpURLConnection httpURLConnection = null;
		// 最后一次读取的字节数，大于0说明没有读完
		int isCode = 0;
		progress = 0;
		File apkFile = null;
		try {
			mSavePath = Utility.getLocalDataPath(mContext).getAbsolutePath() + "/download/";
			URL myurl = new URL(apkDownloadUrl);
			android.util.Log.i(TAG, "mSavePath="+mSavePath+" apkName="+apkName);
			httpURLConnection = (HttpURLConnection) myurl.openConnection();
			httpURLConnection.setConnectTimeout(800);
			httpURLConnection.connect();

			// 获取InputStream
			int size = httpURLConnection.getContentLength();
			isStream = httpURLConnection.getInputStream();
			// 创建file 根据传过来的路径来判断是否存在
	        File newFile = new File(mSavePath);
	        if (!newFile.exists() && !newFile.mkdirs()) {
	        	Log.d(TAG, newFile.getAbsolutePath() + " mkdirs failed");
	        }

	        mSavePath += "/apk/";
	        File newFile2 = new File(mSavePath);
			if (!newFile2.exists() && !newFile2.mkdirs()) {
				Log.d(TAG, newFile2.getAbsolutePath() + " mkdirs failed");
			}

			apkFile = new File(mSavePath, apkName);
			// An existing file with the same name counts as a complete download and goes straight
			// to DOWNLOAD_FINISH.
			if (!apkFile.exists()) {
				// 创建文件
				fileoutput = new FileOutputStream(apkFile);
				byte[] buf = new byte[1024];
				int downloadCount = 0;
				// 写入文件
				while (true) {
					isCode = isStream.read(buf);
					downloadCount += isCode;
					progress = (int) (((float) downloadCount / size) * 100);
					mHandler.sendEmptyMessage(DOWNLOAD_PERCENT);
					// A read of 0 or less marks the end of the stream, so isCode is no longer
					// positive and the file is kept.
					if (isCode <= 0) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						break;
					} else {
						fileoutput.write(buf, 0, isCode);
						// Cancel is checked only after a chunk is written, so the partial file is
						// removed in finally.
						if (cancelUpdate) {
							break;
						}
					}
				}
			} else {
				//文件存在
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
			android.util.Log.i(TAG, "--------------------------onlineDownloadApk end");
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the file is deleted so a broken download is not later taken for a
			// complete one.
			if (apkFile != null) {
				if (!apkFile.delete()) {
					Log.d(TAG, apkFile.getAbsolutePath() + " delete failed");
				}
				android.util.Log.i(TAG, "--------------------------onlineDownloadApk  exception end");
			}
			mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
		} finally {
			try {
				if (fileoutput != null) {
					fileoutput.close();
				}
				if (isStream != null) {
					isStream.close();
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}

				if (isCode > 0 && apkFile != null) {
					// 没有下载完成则删除文件
					if (!apkFile.delete()) {
						Log.d(TAG, apkFile.getAbsolutePath() + " delete failed");
					}
					android.util.Log.i(TAG, "--------------------------onlineDownloadApk  not finish download apk end");
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Created on the thread that constructs this object, so all dialog updates run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// After a cancel even DOWNLOAD_FINISH is dropped, so a cancelled download is never
			// installed.
			if (cancelUpdate) {
				// cancel了更新则不需要在处理了
				return;
			}
			
			switch (msg.what) {
			case DOWNLOAD_PERCENT:
				txtDialogUpdatePercent.setText(progress + "%");
				break;

			case DOWNLOAD_FINISH:
				showLoadingDialog(false, DOWNLOAD_FINISH);
				break;

			case DOWNLOAD_FAIL:
				showLoadingDialog(true, DOWNLOAD_FAIL);
				break;
				
			case CHECK_UPDATE_FINISH:
				if (msg.arg1 == 0) {
					showLoadingDialog(true, CHECK_UPDATE_FINISH);
				} else {
					showLoadingDialog(true, CHECK_UPDATE_FAIL);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * <pre>
	 * Desc  启动apk安装
	 * </pre>
	 */
	private void installApk() {
		android.util.Log.i(TAG, "--------------------------installApk start");
		// Uses the path and name left by the last download; a missing file ends the install
		// silently.
		File apkfile = new File(mSavePath, apkName);
		if (!apkfile.exists()) {
			return;
		}
		// A file with other signatures is deleted; otherwise the next download would reuse it
		// because the file already exists.
		if (!hasSameSignatures(apkfile)) {
			Log.d(TAG, apkfile.getAbsolutePath() + " signature mismatch");
			if (!apkfile.delete()) {
				Log.d(TAG, apkfile.getAbsolutePath() + " delete failed");
			}
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Opens the file through a file URI with the APK MIME type so the system installer handles
		// it.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * Compares the signatures as sets, so order does not matter; returns false when either side
	 * has none or the own package lookup fails.
	 */
	private boolean hasSameSignatures(File apkFile) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
				return false;
			}
			PackageInfo ownInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (ownInfo.signatures == null || ownInfo.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * First page fetched, with the key whose value holds the download URL in the page's script
	 * data.
	 */
	private final static String ONLINE_360_GET_APP_INFO_URL = "http://zhushou.360.cn/detail/index/soft_id/2716804";
	private final static String ONLINE_360_GET_VERSION_KEY = "downloadUrl";
	
	/**
	 * Fallback page, with the attribute that marks the HTML tag describing this package.
	 */
	private final static String ONLINE_BAIDU_GET_APP_INFO_URL = "http://shouji.baidu.com/soft/item?docid=7566824";
	private final static String ONLINE_BAIDU_GET_VERSION_KEY = "data_package=\"com.brasalix.dv\"";
	
	private String getOnlineVersionInfo() {
		// The fallback page is read only when the first page yields null or an empty string.
		String versionInfo = get360ActionCamVersion();
		
		if (TextUtils.isEmpty(versionInfo)) {
			versionInfo = getbaiduActionVersion();
		}
		
		return versionInfo;
	}
	
	private String get360ActionCamVersion() {
		android.util.Log.i(TAG, "get360ActionCamVersion start");
		String htmlSource = getHtmlContent(ONLINE_360_GET_APP_INFO_URL,"UTF-8");
		if (TextUtils.isEmpty(htmlSource)) {
			return null;
		}
		
		// Splitting on '{' isolates object literals; the first one containing the key is cut at
		// its first '}' and its single quotes removed.
		String[] urlInfoArray = htmlSource.split("\\{");
		String urlStr = "";
		for (int i = 0; i < urlInfoArray.length; i++) {
			boolean findUrl = urlInfoArray[i].contains(ONLINE_360_GET_VERSION_KEY);
			if (findUrl) {
				urlStr = urlInfoArray[i];
				int endIndex = urlStr.indexOf("}");
				urlStr = urlStr.substring(0, endIndex).trim();
				urlStr = urlStr.replace("'", "");
				break;
			}
		}
		
		// Each comma-separated pair is split at its first colon only, so the URL value keeps its
		// own scheme colon; if no literal matched, the single empty pair has no colon and null is
		// returned.
		String[] urlInfoArray1 = urlStr.split(",");
		for (int i = 0; i < urlInfoArray1.length; i++) {
			int index = urlInfoArray1[i].indexOf(":");
			if (index < 0) {
				continue;
			}
			String key = urlInfoArray1[i].substring(0, index).trim();
			if (key.equals(ONLINE_360_GET_VERSION_KEY)) {
				return urlInfoArray1[i].substring(index+1).trim();
			}
		}
		
		return null;
	}
	
	private String getbaiduActionVersion() {
		android.util.Log.i(TAG, "getbaiduActionVersion start");
		String htmlSource = getHtmlContent(ONLINE_BAIDU_GET_APP_INFO_URL,"UTF-8");
		if (TextUtils.isEmpty(htmlSource)) {
			return null;
		}
		// Splitting on '<' gives one element per tag; the first tag carrying this package's
		// attribute is kept with its double quotes removed.
		String[] urlInfoArray = htmlSource.split("<");
		String versionStr = "";
		for (int i = 0; i < urlInfoArray.length; i++) {
			boolean findUrl = urlInfoArray[i].contains(ONLINE_BAIDU_GET_VERSION_KEY);
			if (findUrl) {
				versionStr = urlInfoArray[i];
				versionStr = versionStr.replace("\"", "");
				break;
			}
		}
		
		android.util.Log.i(TAG, "------------version="+versionStr);
		if (TextUtils.isEmpty(versionStr)) {
			return null;
		}
		// Splitting on "data_" separates the tag's data attributes, so a piece such as url=X gives
		// key url and returns X.
		urlInfoArray = versionStr.split("data_");
		for (int i = 0; i < urlInfoArray.length; i++) {
			int index = urlInfoArray[i].indexOf("=");
			String key = urlInfoArray[i].substring(0, index).trim();
			if (key.equals("url")) {
				return urlInfoArray[i].substring(index+1).trim();
			}
		}
		
		return null;
	}
	
	private String getHtmlContent(URL url, String encoding) {
		android.util.Log.i(TAG, "--------------------------url="+url);
		// Lines are joined without line breaks, which the '{' and '<' splitting in the callers
		// does not need.
		StringBuffer sb = new StringBuffer();
		String readHTMLCode = null;
		
		BufferedReader bufferedReader = null;  
		InputStream stream = null;
		HttpURLConnection conn = null;
		try {  
		    conn = (HttpURLConnection) url.openConnection();  
			conn.setRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");  
		    conn.setConnectTimeout(1000);  
		    stream = conn.getInputStream();
		    InputStreamReader bufferedReader1 = new InputStreamReader(stream,encoding);
		    bufferedReader = new BufferedReader(bufferedReader1);  
		    android.util.Log.i(TAG, "--------------------------read html start");
		    
		    String line = null;  
		    // A cancel stops reading early and returns the text read so far.
		    while ((line = bufferedReader.readLine()) != null && !cancelUpdate) {  
		        sb.append(line);  
		    }  
		    android.util.Log.i(TAG, "--------------------------read html end");
		} catch (SocketTimeoutException e) {  
		    Log.e(TAG, e.getMessage());  
		} catch (IllegalArgumentException e) {  
		    Log.e(TAG, e.getMessage());  
		} catch (IOException e) {  
		    e.printStackTrace();  
		    sb = null;  
		} finally {  
		    try {
				if (bufferedReader != null) {  
				    bufferedReader.close();  
				}  
				if (stream != null) {  
				    stream.close();  
				}  
				if (conn != null) {  
				    conn.disconnect();  
				}
			} catch (Exception e) {
			}
		}  
		if (sb == null) {
			return null;
		}
		readHTMLCode = sb.toString();
		
		android.util.Log.i(TAG, "--------------------------html="+readHTMLCode);
		return readHTMLCode;
	}
	
	 private String getHtmlContent(String httpUrl, String encoding) {

		 // Returns null without any network access once the update is cancelled; a malformed URL
		 // also gives null.
		 if (cancelUpdate) {
			 return null;
		 }
		 
	        URL url;
	        String html = null;
	        try {
	            url = new URL(httpUrl);
	            html = getHtmlContent(url, encoding);
	        }catch(Exception e) {
	                e.printStackTrace();
	                html = null;
	        }
	     
	        return html;
	 } 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDialogCancel:
			// FAILURE matches no status case, so this only hides the dialog; the dismiss listener
			// then sets cancelUpdate.
			showLoadingDialog(false, FAILURE);
			break;
			
		case R.id.btnDialogOK:
			// 点击升级
			showLoadingDialog(true, DOWNLOAD_START);
			appUpdateHandler.sendEmptyMessage(DOWNLOAD_START);
			break;

		default:
			break;
		}
	}
	
}
