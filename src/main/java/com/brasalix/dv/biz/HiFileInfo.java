/*
 * Builds the file details screen, passing name, storage path, modification time and a scaled size
 * to FileInfoActivity as formatted strings. For paths containing G.dv.getDownloadPath(), time and
 * size come from FileListManager's "create" and "size" values. For other paths they come from the
 * local File. formatDateTime turns a 14-character yyyyMMddHHmmss stamp into yyyy/MM/dd HH:mm:ss.
 * stringToLong parses size strings of ten or more digits.
 */
package com.brasalix.dv.biz;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brasalix.dv.dlg.FileInfoActivity;
import com.suncoamba.goaction.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HiFileInfo {

	private static final String TAG = "HiFileInfo";

	public static void fileInfoDialog(Context context, String strPath) {
		if (strPath == null || context == null) {
			return;
		}

		Intent intent = new Intent(context, FileInfoActivity.class);
		String filename = strPath.substring(strPath.lastIndexOf("/") + 1);
		intent.putExtra("Filename",
				String.format(context.getString(R.string.filename), filename));
		intent.putExtra(
				"StoragePath",
				String.format(context.getString(R.string.storage_path),
						strPath));
		

		String strModifyTime = "";
		long nSize = 0;
		if (strPath.contains(G.dv.getDownloadPath())) {
			try {
				Map<String, String> mapInfo = new HashMap<String, String>();
				FileListManager m_FileListGetter = new FileListManager();
				// 文件属性 创建时间(create),文件大小(size)
				m_FileListGetter.getFileInfo(strPath, mapInfo);

				strModifyTime = mapInfo.get("create");
				strModifyTime = formatDateTime(strModifyTime);
				String strSize = mapInfo.get("size");
				if (strSize != null) {
					// Ten digits can exceed int range (2147483647 is itself ten digits), so those
					// strings go through stringToLong; shorter ones fit in an int.
					if (strSize.length() >= 10) {
						Log.d(TAG, strSize);
						nSize = stringToLong(strSize);
					} else {
						nSize = Integer.parseInt(strSize);
					}
				}
				mapInfo.clear();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			File file = new File(strPath);
			Date date = new Date(file.lastModified());
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			strModifyTime = formatter.format(date);
			nSize = file.length();

		}

		intent.putExtra("ModifyTime",
				String.format(context.getString(R.string.ibmodifyTime),
						strModifyTime));
		// The unit is picked by threshold, e.g. 2500000 bytes is at least 1024*1024 and below
		// 1024*1024*1024, so it shows as about 2.38 MB.
		if (nSize < 1024) {
			intent.putExtra("FileSize", String.format(
					context.getString(R.string.filesize_bytes), nSize)
					+ " B");
		} else if (nSize < 1024 * 1024) {
			float filesize = nSize / 1024f;
			intent.putExtra("FileSize", String.format(
					context.getString(R.string.filesize), filesize) + " KB");
		} else if (nSize < 1024 * 1024 * 1024) {
			float filesize = nSize / 1024f / 1024;
			intent.putExtra("FileSize", String.format(
					context.getString(R.string.filesize), filesize) + " MB");
		} else {
			float filesize = nSize / 1024f / 1024 / 1024;
			intent.putExtra("FileSize", String.format(
					context.getString(R.string.filesize), filesize) + " GB");
		}

		context.startActivity(intent);
	}

	private static String formatDateTime(String originalTime) {
		String time = "";
		if (originalTime == null) {
			return time;
		}

		// Strings that already contain "/" and ":", or are not 14 characters long, are returned
		// unchanged.
		if (originalTime.contains("/") && originalTime.contains(":")) {
			return originalTime;
		}

		if (originalTime.length() != 14) {
			return originalTime;
		}

		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat outputFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");

		time = originalTime;
		try {
			Date date = inputFormat.parse(originalTime);
			if (date != null) {
				time = outputFormat.format(date);
			}
			return time;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Builds the value digit by digit: for "123" the steps are 1, 12, 123.
	 */
	private static long stringToLong(String str) {
		long nResult = 0;

		for (int i = 0; i < str.length(); i++) {
			nResult = nResult * 10 + (str.charAt(i) - '0');
		}

		return nResult;
	}

}
