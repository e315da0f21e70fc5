/*
 * Prepares a download of remote files into localDataPath/download/. downloadExceptionDlg works out
 * which file names already exist there. It keeps the full list and the missing ones. Then it
 * either opens a dialog with the duplicate count or goes straight to downloadFileDialg with option
 * 1. downloadFileDialg hands a list to CameraApplication and opens the progress screen, and option
 * 3 sends only the files not present yet. Both lists survive activity recreation through the save
 * and restore methods.
 */
package com.brasalix.dv.biz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brasalix.dv.dlg.DlgForProcessActivity;
import com.brasalix.dv.dlg.DownloadExceptionActivity;
import com.welrira.CameraApplication;

import java.io.File;
import java.util.ArrayList;

/*
 * 
 * 下载
 * 
 * */
public class HiDownloadFile {
	
	private final String TAG = "HiDownloadFile" ;
	
	private ArrayList<String> mListPath;
	
	/**
	 * Paths from the last check whose file name is absent locally; option 3 downloads only these.
	 */
	private ArrayList<String> mNoExistList = new ArrayList<String>();
	
	
	public void onSaveInstanceState(Bundle outState){
		outState.putStringArrayList("mListPath", mListPath);
		outState.putStringArrayList("mNoExistList", mNoExistList);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		mListPath = savedInstanceState.getStringArrayList("mListPath");
		mNoExistList = savedInstanceState.getStringArrayList("mNoExistList");
	}
	
	/** 检查本地是否已经有相同文件 */
	public void downloadExceptionDlg(ArrayList<String> listPath,
			String strSSID,Activity activity) {
		// Without a data root nothing is checked and no dialog opens.
		if(G.localDataPath== null) {
			return;
		}
		
		mNoExistList.clear();
		
		String downloadPath = G.localDataPath.getAbsolutePath() + "/download/";
		File dirTemp = new File(downloadPath);
		if (!dirTemp.exists()) {
			if (!dirTemp.mkdirs()) {
				Log.d(TAG, dirTemp.getAbsolutePath() + " mkdirs() failed");
			}
		}

		int nSameMumber = 0;

		for (int i = 0; i < listPath.size(); i++) {
			// Existence is judged by file name alone, so ".../A/X.MP4" and ".../B/X.MP4" both
			// check download/X.MP4.
			int nIndex = listPath.get(i).lastIndexOf("/");
			String strName = listPath.get(i).substring(nIndex + 1);
			File fileTemp = new File(downloadPath + strName);
			if (fileTemp.exists()) {
				nSameMumber++;
			} else {
				mNoExistList.add(listPath.get(i));
			}
		}
	
		mListPath = listPath;
		
		// For example, with three paths and one already local, nSameMumber is 1, mNoExistList
		// holds two, and the duplicate dialog opens.
		if (nSameMumber > 0) {
			// 开启对话框显示相同文件个数
			Intent intent = new Intent(activity,
					DownloadExceptionActivity.class);
			intent.putExtra("SameFileCount", nSameMumber);
			activity.startActivityForResult(intent, 0);
		} else {
			downloadFileDialg(activity ,strSSID ,1);
		}
	}
	
	/** 新增下载进度对话框 */
	public void downloadFileDialg(Activity activity, String strSSID ,int option) {
		Intent intent = new Intent(activity,
				DlgForProcessActivity.class);
	
		
		if(option==3) {
			// Nothing new to fetch, so it returns without opening the progress screen.
			if(mNoExistList.size()==0) {
				return ;
			}
			((CameraApplication)activity.getApplication()).setPathList(mNoExistList);	
		}else {
			((CameraApplication)activity.getApplication()).setPathList(mListPath);
		}
		
		intent.putExtra("progressType", HiDefine.PROGRESS_DOWNLOAD);
		intent.putExtra("option", option);
		intent.putExtra("SSID", strSSID);
		activity.startActivityForResult(intent, 0);
	}

	
}
