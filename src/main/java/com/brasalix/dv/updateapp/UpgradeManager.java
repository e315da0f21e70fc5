/*
 * Manages firmware and app updates for a connected device. It lists local ".sw" firmware files in
 * an "upgrade" folder under the app data path, reads a file listing from the server, and queues
 * downloads into that folder through the system DownloadManager. It also pushes a chosen file to
 * the device as a hand-built multipart HTTP POST over a raw socket. The static helpers share only
 * the folder from getUpgradePath and the base URL from serverBaseUrl. Uploads are per instance: a
 * listener set beforehand gets progress and the outcome, stopUpload raises a flag that the send
 * loop polls, and a 200 reply makes G.dv start the upgrade.
 */
package com.brasalix.dv.updateapp;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.brasalix.dv.biz.Common;
import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.Utility;
import com.brasalix.dv.net.HttpProxy;
import com.brasalix.dv.net.HttpResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {
	private static final String TAG = "UpgradeManager";
	
	/** The update server follows the setting goaction.update.host (host:port). */
	private static String serverBaseUrl() {
		// The result always ends in "/firmware/", so callers append a bare file name such as
		// SERVER_INFO_FILE or a name taken from the server list.
		return "http://" + System.getProperty("goaction.update.host", "203.0.113.10:8041") + "/firmware/";
	}
	private static final String SERVER_INFO_FILE = "info.json";
	
	private UploadListener mUploadListener;
	/**
	 * Reset to false at the start of every uploadFirmware call and checked before each chunk read,
	 * so stopUpload takes effect at the next 1024-byte boundary.
	 */
	private boolean bCancelUpload = false;
	
	public void setUploadListener(UploadListener listener) {
		mUploadListener = listener;
	}
	
	public void stopUpload() {
		bCancelUpload = true;
	}
	
	/**
	 * Callbacks run on whichever thread calls uploadFirmware.
	 */
	public interface UploadListener {
		public void onUploading(int totalSize, int uploadedSize);
		public void onUploadSuccess();
		public void onUploadFailed();
		public void onUploadCanceled();
	}
	
	/**
	 * Returns bare names, not paths; File.list gives null if the folder cannot be read.
	 */
	public static String[] getLocalAllFirmware(Context context) {
		String path = getUpgradePath(context);
		
		return new File(path).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".sw"))
					return true;
				return false;
			}
		});
	}
	
	/**
	 * The chip match is a case-sensitive substring test anywhere in the name.
	 */
	public static String[] getLocalFirmwareByChip(Context context, final String chip) {
		String path = getUpgradePath(context);
		
		return new File(path).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".sw") && filename.contains(chip))
					return true;
				return false;
			}
		});
	}
	
	public static String[] getLocalFirmwareByPrefix(Context context, final String prefix) {
		String path = getUpgradePath(context);
		
		return new File(path).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith(prefix) && filename.endsWith(".sw"))
					return true;
				return false;
			}
		});
	}
	
	/**
	 * Creates the folder on first use, and the returned path always ends with "/", so callers
	 * concatenate file names directly.
	 */
	public static String getUpgradePath(Context context) {
		File pathFile = Utility.getLocalDataPath(context);
		String path = pathFile.getAbsolutePath() + "/upgrade/";
		
		File file = new File(path);
		if (!file.exists())
			file.mkdirs();
		return path;
	}
	
	public static boolean exists(Context context, String fileName) {
		String filePath = getUpgradePath(context) + fileName;
		File file = new File(filePath);
		if (file.exists())
			return true;
		return false;
	}
	
	/*
	 *  比较服务器端的固件包版本日期是否是最新的
	 */
	public static boolean serverHaveLatestAPK(Context context, String serverFirmwareName) {
		// The local date is the last 8 characters of versionName, taken only when a '-' appears
		// after the first character. Both dates parse as yyyyMMdd, and any failure, including an
		// empty local date, returns true so the server build counts as newer. Equal dates return
		// false.
		try {
			PackageManager manager = context.getPackageManager();
			String apkVersionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
			String localApkDate = "";
			if (apkVersionName.indexOf('-') > 0) {
				localApkDate = apkVersionName.substring(apkVersionName.length() - 8);
			}
			
			String serverApkDate = ApkInfo.getApkInfoFromName(serverFirmwareName).buildDate;
			
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			Date localDate = format.parse(localApkDate);
			Date serverDate = format.parse(serverApkDate);
			if (serverDate.after(localDate)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}
	
	public static String[] getMatchedFirmware(Context context, Common.DeviceAttr deviceAttr) {
		String[] fwList = null;
		// "BrasaLix" is 8 characters long, so substring(8, 12) takes the four characters right
		// after it as the chip id. A softVersion shorter than 12 characters throws.
		if (deviceAttr.softVersion.startsWith("BrasaLix")) { // chip id follows the "BrasaLix" prefix
			fwList = getLocalFirmwareByChip(context, deviceAttr.softVersion.substring(8, 12));
		} else if (deviceAttr.name.startsWith("himc")) {
			// The prefix comes from the name of G.dv's deviceAttr, not the deviceAttr argument.
			String prefix = G.dv.deviceAttr.name + "_";
			fwList = getLocalFirmwareByPrefix(context, prefix);
		} else {
			fwList = getLocalAllFirmware(context);
		}
		
		// Names are returned in ascending order. If the listing returned null, Arrays.sort throws.
		Arrays.sort(fwList);
		return fwList;
	}
	
	public void uploadFirmware(String ip, String firmwarePath) {
		bCancelUpload = false;
		// The device's configured port is used, while the Host header below takes G.dv.ip rather
		// than the ip argument.
		final int port = G.dv.getPort();
		long fileSize = 0;
		long uploadedSize = 0;
		boolean uploadOk = false;
		Socket socket = null;
		BufferedInputStream in = null;
		InputStream fin = null;
		OutputStream outputStream = null;
		File file = new File(firmwarePath);
		if (!file.exists() || !file.isFile() || !file.canRead()) {
			Log.d(TAG, "uploadFirmware() file is wrong");
			if (mUploadListener != null) { mUploadListener.onUploadFailed(); }
			return;
		}
		try {
            Log.d(TAG, "upload file " + firmwarePath);
            fileSize = file.length();
            
			socket = new Socket(ip, port);
	        fin = new FileInputStream(file);
	        // The 6-second timeout bounds the response reads below. A stalled device ends in an
	        // exception that the catch block logs.
	        socket.setSoTimeout(6000);
			outputStream = socket.getOutputStream();
        	
			// A fresh UUID per upload serves as the multipart boundary.
			String BOUNDARY = UUID.randomUUID().toString();
			 //首先组拼文本类型的参数
			StringBuilder reqSb = new StringBuilder();
			reqSb.append("POST /cgi-bin/hi3510/fileupload.cgi HTTP/1.1\r\n");
			reqSb.append("Charset: utf-8\r\n");
			reqSb.append("connection: keep-alive\r\n");
			reqSb.append("Content-Type: multipart/form-data;boundary="+ BOUNDARY + "\r\n");
			reqSb.append("User-Agent: " + Build.MODEL + "\r\n");
	        reqSb.append("Host: " + G.dv.ip + "\r\n");
	        reqSb.append("Accept-Encoding: gzip\r\n");
			
			StringBuilder midSb = new StringBuilder();
	        midSb.append("name=\"sd\"; filename=\"" + file.getName() + "\"\r\n");
	        midSb.append("--" + BOUNDARY + "\r\n\r\n");
	        
	        StringBuilder endSb = new StringBuilder();
	        endSb.append("\r\n--" + BOUNDARY + "--\r\n");
	        // Content-Length covers only the body, which is the file plus midSb and endSb. The
	        // request line and headers in reqSb come before the body and are not counted.
	        long contentLen = fileSize + midSb.length() + endSb.length();
	        reqSb.append("Content-Length:" + contentLen + "\r\n\r\n");
	        
	        reqSb.append(midSb);
	        outputStream.write(reqSb.toString().getBytes());
	        
	        // write file
	        byte[] buffer = new byte[1024];
	        int len = 0;
	        // Cancellation is checked before each read, and progress is reported after each
	        // written chunk with both sizes cast to int.
	        while ((!bCancelUpload) && ((len = fin.read(buffer)) != -1)) {
	            outputStream.write(buffer, 0, len);
	            uploadedSize += len;
	            if (mUploadListener != null) {
	            	mUploadListener.onUploading((int)fileSize, (int)uploadedSize);
	            }
	        }
	        // A cancel returns before the closing boundary is sent. The finally block still closes
	        // everything, and because bCancelUpload is true it reports no failure.
	        if (bCancelUpload) { // upload cancel
	        	if (mUploadListener != null) { mUploadListener.onUploadCanceled(); }
	        	return;
	        }
	        
	        // write boundary
	        outputStream.write(endSb.toString().getBytes());
	        
	        // read response
	        in = new BufferedInputStream(socket.getInputStream());
	        // Only the first read is inspected. For "HTTP/1.1 200 OK", " 200" starts at index 8,
	        // so only a status line of that exact form counts as success.
	        int n = in.read(buffer);
	        String status = n > 0 ? new String(buffer, 0, n) : "";
	        Log.d(TAG, status);
	        uploadOk = status.startsWith("HTTP/1.") && status.indexOf(" 200") == 8;
	        // Drains the rest until the device closes or the timeout fires. A timeout jumps to the
	        // catch block, but uploadOk is already set, so a 200 reply still counts as success.
	        while (in.read(buffer) != -1) {
	        	Log.d(TAG, buffer.toString());
	        }
		} catch (Exception e) {
			Log.d(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			// Streams and socket are closed before any callback, so the connection is released
			// before onUploadSuccess and G.dv.upgrade run.
			try {
				if (in != null) {
					in.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (fin != null) {
					fin.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException io) {
				io.printStackTrace();
			}
			
			if (uploadOk) {
				if (mUploadListener != null) {
					mUploadListener.onUploadSuccess();
				}
				
				// let the device begin the upgrade
				G.dv.upgrade();
			} else if (!bCancelUpload) {
				if (mUploadListener != null) {
					mUploadListener.onUploadFailed();
				}
			}
		}
    }
	
	/**
	 * Returns null unless the status is 200. The raw body is the input that parseServerFileList
	 * expects.
	 */
	public static final String getServerInfo() {
		String content = null;
		String url = serverBaseUrl() + SERVER_INFO_FILE;
		
		HttpResult result = HttpProxy.doHttpGetForContent(url);
		if (result.statusCode == HttpURLConnection.HTTP_OK) {
			content = result.content;
		} else {
			Log.d(TAG, "getServerInfo() failed");
		}
		
		return content;
	}
	
	/**
	 * Expects a JSON array of objects that each carry "name". Malformed JSON or a missing "name"
	 * stops parsing there and returns the names gathered so far, possibly none, never null.
	 */
	public static List<String> parseServerFileList(String strJson) {
		List<String> list = new ArrayList<String>();
		
		try {
			JSONArray array = new JSONArray(strJson);
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String name = object.getString("name");
					if (name != null)
						list.add(name);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	@SuppressLint("NewApi")
	public static long download(Context context, String fileName) {
		// The same fileName forms both the URL and the destination, so a finished download appears
		// in the local firmware listings.
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		String url = serverBaseUrl() + fileName;
		Log.d(TAG, "download() from " + url);
		Uri uri = Uri.parse(url);
		Request request = new Request(uri);
		
		String filePath = getUpgradePath(context) + fileName;
		File dstFile = new File(filePath);
		Log.d(TAG, "download() to " + filePath);
		// Any existing copy is deleted first so the new download replaces it under the same name.
		if (dstFile.exists()) {
			dstFile.delete();
		}
		
		request.setDestinationUri(Uri.fromFile(dstFile));
		
		// This id is the handle later passed to getDownloadProgress and cancelDownload.
		long id = downloadManager.enqueue(request);
		Log.d(TAG, "download() id: " + id);
		
		return id;
	}
	
	public static int[] getDownloadProgress(Context context, long id) {
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		Query query = new Query();
		query.setFilterById(id);
		
		// If the id is not found, the defaults {0, 100} come back. The total column can be -1
		// while the size is still unknown.
		int[] progress = {0, 100};
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				progress[0] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				progress[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return progress;
	}
	
	public static int cancelDownload(Context context, long id) {
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Returns the number of downloads removed, 1 for a known id and 0 otherwise.
		return downloadManager.remove(id);
	}
	
	public static void installAPK(Context context, Uri uri) {
		String path = uri.getEncodedPath();
		// Only paths ending in ".apk" open the installer; any other uri is ignored.
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
		if (path.endsWith(".apk")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
}
