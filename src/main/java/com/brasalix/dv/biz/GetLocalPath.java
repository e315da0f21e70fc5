/*
 * Maps file paths to where their content lives locally, and reports media duration. getImagePath
 * leaves an existing path as it is. A missing path that contains G.dv.getDownloadPath() becomes a
 * path under localDataPath/cache/<SSID>/, and the folders are created as needed. getWifiName reads
 * the SSID from HiWifiManager once and keeps it in mStrSSID until setClearSSID empties it.
 * getFileAttr returns a duration in whole seconds: FileListManager supplies it for download-path
 * files and MediaMetadataRetriever for other paths.
 */
package com.brasalix.dv.biz;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GetLocalPath {

	private static final String TAG = "GetLocalPath";

	private Context mContext;
	/** 存放wifi 名称 */
	private String mStrSSID = "";

	public GetLocalPath(Context context) {
		this.mContext = context;
	}

	/**
	 * 成功获取预览图片、拍照图片的绝对路径
	 */
	public String getImagePath(String path) {
		File file = new File(path);
		// Only missing files whose path holds the download path are redirected; an existing file,
		// or a missing one elsewhere, comes back unchanged.
		if (!file.exists() && path.contains(G.dv.getDownloadPath())) {
			// Takes the name after the last slash, e.g. ".../x/ABC.MP4" gives "ABC.MP4".
			String name = path.substring(path.lastIndexOf("/") + 1);
			if (G.localDataPath != null) {
				String strCachePath = (G.localDataPath
						.getAbsolutePath() + "/" + HiDefine.CHACH_PATH + "/");
				File dirTemp = new File(strCachePath);
				// 如果cache文件夹不存在
				if (!dirTemp.exists()) {
					if (!dirTemp.mkdirs()) {
						Log.d(TAG, dirTemp.getAbsolutePath() + " mkdirs() failed");
					}
				}
				// With no known SSID, currentPath is empty and the result reads cache//name.
				String currentPath = getWifiName();
				String strTemp = strCachePath + currentPath + "/";
				dirTemp = new File(strTemp);
				// 如果ssid的文件夹不存在
				if (!dirTemp.exists()) {
					if (!dirTemp.mkdirs()) {
						Log.d(TAG, dirTemp.getAbsolutePath() + " mkdirs() failed");
					}
				}
				// Only the path is built here; the file itself is neither created nor checked.
				return (strTemp + name);
			} else {
				Log.d(TAG, "G.localDataPath is null");
			}
			// null tells the caller that no local data root is set.
			return null;
		}
		return path;

	}

	public String getStrSSID() {
		return getWifiName();
	}

	/**
	 * Makes the next getStrSSID or getImagePath call read the connected network name again.
	 */
	public void setClearSSID() {
		mStrSSID = "";
	}

	/**
	 * 获取对应文件的时长，0代表图片，大于0代表有时长
	 */
	public static int getFileAttr(String path) {
		// Null input and .JPG names give 0; endsWith is case-sensitive, so a ".jpg" name goes on
		// to the duration lookup.
		int nDuration = 0;
		if (null == path) {
			return nDuration;
		}

		if (path.endsWith(HiDefine.FILE_SUFIX_JPG)) {
			return nDuration;
		}

		if (path.contains(G.dv.getDownloadPath())) {

			if (!path.endsWith(HiDefine.FILE_SUFIX_JPG)) {

				nDuration = getDVFileAttr(path);
			}
		} else {
			if (!path.endsWith(HiDefine.FILE_SUFIX_JPG)) {
				try {
					MediaMetadataRetriever retr = new MediaMetadataRetriever();
					retr.setDataSource(path);
					String duration = retr
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if (duration != null) {
						// The metadata duration is in milliseconds, so 12500 becomes 12 seconds by
						// integer division.
						nDuration = Integer.parseInt(duration) / 1000;
					}
					retr.release();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return nDuration;
	}

	private static int getDVFileAttr(String path) {
		int nDuration = 0;

		if (null == path) {
			return nDuration;
		}

		try {
			Map<String, String> mapInfo = new HashMap<String, String>();
			FileListManager m_FileListGetter = new FileListManager();
			// 文件属性 时长(time)
			m_FileListGetter.getFileInfo(path, mapInfo);
			// The "time" value is parsed as it stands, without the /1000 applied to other files;
			// any failure leaves 0.
			if (mapInfo != null) {
				String time = mapInfo.get("time");
				if (time != null) {
					nDuration = Integer.parseInt(time);
				}
				mapInfo.clear();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return nDuration;
	}

	private String getWifiName() {
		if (mStrSSID == null || mStrSSID.equals("")) {
			HiWifiManager wifiManager = new HiWifiManager(mContext);
			mStrSSID = wifiManager.getConnectWifiName();
			if (mStrSSID == null) {
				mStrSSID = "";
				return mStrSSID;
			}

			// Strips one character at each end, so "\"CAM\"" becomes "CAM".
			if (mStrSSID.endsWith("\"") || mStrSSID.startsWith("\"")) {
				mStrSSID = mStrSSID.substring(1, mStrSSID.length() - 1);
			}
		}
		return mStrSSID;
	}
}
