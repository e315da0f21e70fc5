/*
 * Keeps two lists of HiDefine.PathConnection entries: one of remote files listed through G.dv, and
 * one of local files in the download folder under G.localDataPath. The remote list is filled on
 * background threads. getImageUrl posts the newest page to mHandler as message 7, then
 * getAllFileList pages through the rest while bStopRunning and mGetFilelist coordinate stopping.
 * refresh runs getLastFile, which compares the file count and newest entry, then either clears the
 * list or fetches what remains. Entries carry selection flags and ascending nPathID values that
 * splitHalfSort relies on. setHandler must come before refresh, and the listener before any clear,
 * because both are used there without a null check.
 */
package com.brasalix.dv.biz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvitor.util.LogManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Media文件管理类
 */
public class FileListManager {
	// 文件类型
	public static final int				FILE_IMAGE			= 1;								// 图片文件
	/**
	 * In getImageUrl, FILE_VIDEO matches every path that does not end in ".JPG", not only video
	 * extensions.
	 */
	public static final int				FILE_VIDEO			= 2;								// 视频文件
	public static final int				FILE_ALL			= 3;								// 所有文件
	// TAG
	private static final String			TAG					= "FileListManager";
	// DV上路径组链接
	private ArrayList<HiDefine.PathConnection>	mstrDVListFile		= new ArrayList<HiDefine.PathConnection>();
	// 手机上路径组链接
	private ArrayList<HiDefine.PathConnection>	mstrPhotoListFile	= new ArrayList<HiDefine.PathConnection>();
	// 文件路径
	private String						strFilePath			= null;
	// 获取文件信息保存信息
	private Map<String, String>			mapFileInfo			= null;
	// 刷新Handler
	private Handler						mHandler;
	// 是否获取所有列表
	private boolean						bGetAllFileList		= false;
	// 是否停止获取
	private boolean						bStopRunning		= true;
	// 获取文件列表线程
	private Thread						mGetFilelist		= null;
	// 刷新状态
	private int							mFreshState			= -1;
	// DV每页请求最新文件数目
	private static final int			PAGE_FILE_COUNT		= 100;
	// 列表刷新监听
	private FileListManagerListener		mFilelistManagerListen;
	// DV文件路径ID计数
	private int mDVPathID ;
	/**
	 * -1 means the count is not yet known; getImageUrl and getLastFile then fetch it from
	 * G.dv.getFileCount().
	 */
	private int	mFileCount			= -1;								// 文件数目

	/**
	 * 文件模式监听接口
	 */
	public static interface FileListManagerListener {
		/**
		 * 删除提示
		 */
		public void onRemoveBitmap(int nIndex);

		/**
		 * 全部删除提示
		 */
		public void onRemoveAllBitmap();
	}

	/**
	 * 文件管理构造
	 */
	public FileListManager() {
		mDVPathID  = 0 ;
	}

	/**
	 * 退出
	 */
	public void exit() {
		// The flag is raised before join so the paging loop exits after its current page instead
		// of fetching every remaining file.
		bStopRunning = true;
		try {
			if (mGetFilelist != null) {
				mGetFilelist.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mGetFilelist = null;
	}

	/**
	 * 设置监听
	 */
	public void setFileListManagerListen(FileListManagerListener mListen) {
		mFilelistManagerListen = mListen;
	}

	/**
	 * onSaveInstanceState
	 *
	 */
	public void onSaveInstanceState(Bundle outState) {
		// Each entry is stored under its index, such as "DVListFile0"/"DVSelect0", with the sizes
		// saved so onRestoreInstanceState knows how many keys to read.
		outState.putInt("fileCount", mFileCount);
		outState.putInt("photo_size", mstrPhotoListFile.size());
		outState.putInt("DV_size", mstrDVListFile.size());
		outState.putBoolean("bGetAllFileList", bGetAllFileList);
		for (int i = 0; i < mstrPhotoListFile.size(); i++) {
			outState.putString("photoListFile" + i, mstrPhotoListFile.get(i).strPath);
			outState.putBoolean("photoSelect" + i, mstrPhotoListFile.get(i).bSelect);
		}
		for (int i = 0; i < mstrDVListFile.size(); i++) {
			outState.putString("DVListFile" + i, mstrDVListFile.get(i).strPath);
			outState.putBoolean("DVSelect" + i, mstrDVListFile.get(i).bSelect);
		}
	}

	/**
	 * onRestoreInstanceState
	 */
	public void onRestoreInstanceState(Bundle bundle) {
		// Entries are appended to the current lists, not replacing them; remote entries get fresh
		// IDs from mDVPathID, while photo IDs reuse the index, as getImageUrl does for local
		// files.
		mFileCount = bundle.getInt("fileCount");
		int DV_size = bundle.getInt("DV_size");
		int photo_size = bundle.getInt("photo_size");
		bGetAllFileList = bundle.getBoolean("bGetAllFileList");
		for (int i = 0; i < DV_size; i++) {
			HiDefine.PathConnection mPC = new HiDefine.PathConnection();
			mPC.bSelect = bundle.getBoolean("DVSelect" + i);
			mPC.strPath = bundle.getString("DVListFile" + i);
			mPC.nPathID = mDVPathID ++ ;
			mstrDVListFile.add(mPC);
		}
		Log.d(TAG, mstrDVListFile.size() + ":");
		for (int i = 0; i < photo_size; i++) {
			HiDefine.PathConnection mPC = new HiDefine.PathConnection();
			mPC.bSelect = bundle.getBoolean("photoSelect" + i);
			mPC.strPath = bundle.getString("photoListFile" + i);
			mPC.nPathID = i ;
			mstrPhotoListFile.add(mPC);
		}
		Log.d(TAG, mstrPhotoListFile.size() + ":");
	}

	/**
	 * 设置刷新Handler
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 刷新磁盘
	 * 
	 * @param nType
	 *            ：刷新消息类型
	 */
	public void refresh(int nType) {
		// The type is kept so the background check in getLastFile can tag its result message with
		// it.
		mFreshState = nType;
		getLastFile();
	}

	/**
	 * 清空DV文件列表
	 * 
	 */
	private void clearFileList() {
		// 停止获取文件列表
		bStopRunning = true;
		// Waiting for the paging thread keeps it from adding entries after the list is cleared
		// below; bStopRunning is then lowered so a later getAllFileList loop can run.
		try {
			if (mGetFilelist != null)
				mGetFilelist.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mGetFilelist = null;
		bStopRunning = false;
		// 删除Adapter缓存
		mFilelistManagerListen.onRemoveAllBitmap();
		synchronized (HiDefine.mFileListLock) {
			mstrDVListFile.clear();// 删除缓存
		}
		mFileCount = -1;
		bGetAllFileList = false;
	}

	/**
	 * 设置某一类文件List全部选中
	 * 
	 * @param nType
	 *            : 文件类型...
	 * @param bSelect
	 *            :是否选择
	 * @return int 列表文件数目
	 **/
	public int setSelectStatusAll(int nType, boolean bSelect) {
		// Any type other than FILEBROESER_TYPE_DV acts on the local photo list.
		if (nType == HiDefine.FILEBROESER_TYPE_DV) {
			for (int i = 0; i < mstrDVListFile.size(); i++) {
				mstrDVListFile.get(i).bSelect = bSelect;
			}
			return mstrDVListFile.size();
		} else {
			Log.d(TAG, " mstrPhotoListFile.size() = " + mstrPhotoListFile.size());
			for (int i = 0; i < mstrPhotoListFile.size(); i++) {
				mstrPhotoListFile.get(i).bSelect = bSelect;
			}
			return mstrPhotoListFile.size();
		}
	}

	/**
	 * 删除选中的List列表
	 * 
	 * @param nType
	 *            :文件类型...
	 * @return void
	 **/
	public void deleteSelectFile(int nType) {
		if (nType == HiDefine.FILEBROESER_TYPE_DV) {
			for (int i = mstrDVListFile.size() - 1; i >= 0; i--) {
				if (mstrDVListFile.get(i).bSelect) {
					new File(mstrDVListFile.get(i).strPath).deleteOnExit();
				}
			}
		} else {
			Log.d(TAG, "mstrPhotoListFile.size() = " + mstrPhotoListFile.size());
			// Walks backward so remove(i) never shifts an index still to be visited; the listener
			// gets the index before the entry is removed.
			for (int i = mstrPhotoListFile.size() - 1; i >= 0; i--) {
				if (mstrPhotoListFile.get(i).bSelect) {
					File pf = new File(mstrPhotoListFile.get(i).strPath);
					if (pf.exists()) {
						if (!pf.delete()) {
							Log.d(TAG, pf.getAbsolutePath() + " delete failed");
						}
					}
					// Swaps the last four characters for ".THM", so ".../A001.JPG" gives
					// ".../A001.THM"; a path shorter than four characters would throw.
					String thm = mstrPhotoListFile.get(i).strPath.substring(0, mstrPhotoListFile.get(i).strPath.length()
							- ".THM".length())
							+ ".THM";
					pf = new File(thm);
					if (pf.exists()) {
						if (!pf.delete()) {
							Log.d(TAG, pf.getAbsolutePath() + " delete failed");
						}
					}
					if (mFilelistManagerListen != null) {
						mFilelistManagerListen.onRemoveBitmap(i);
					}
					mstrPhotoListFile.remove(i);
				}
			}
		}
	}

	/**
	 * 选中List路径
	 * 
	 * @param nType
	 *            :文件类型...
	 * @return ArrayList<String>:路径序列
	 **/
	public ArrayList<String> getSelectPath(int nType, boolean bCancel, ArrayList<Integer> pathIds) {
		// Each selected entry's flag is overwritten with bCancel, so passing false clears the
		// selection while collecting; pathIds, when given, gets each nPathID in the same order as
		// the paths.
		ArrayList<String> strPathArray = new ArrayList<String>();
		if (nType == HiDefine.FILEBROESER_TYPE_DV) {
			for (int i = 0; i < mstrDVListFile.size(); i++) {
				if (mstrDVListFile.get(i).bSelect) {
					strPathArray.add(mstrDVListFile.get(i).strPath);
					if (pathIds != null) {
						pathIds.add(mstrDVListFile.get(i).nPathID);
					}
					mstrDVListFile.get(i).bSelect = bCancel;
				}
			}
		} else {
			for (int i = 0; i < mstrPhotoListFile.size(); i++) {
				if (mstrPhotoListFile.get(i).bSelect) {
					strPathArray.add(mstrPhotoListFile.get(i).strPath);
					if (pathIds != null) {
						pathIds.add(mstrPhotoListFile.get(i).nPathID);
					}
					mstrPhotoListFile.get(i).bSelect = bCancel;
				}
			}
		}
		return strPathArray;
	}

	/**
	 * 设置ID文件选择状态
	 * 
	 **/
	public void setSelectStatus(int nPosition, boolean bDV, boolean status) {
		if (bDV) {
			// nPosition is looked up as a path ID, not a list index.
			int nIndex = splitHalfSort(mstrDVListFile, nPosition);
			if(nIndex == -1){		//没找到
				return ;
			}
			mstrDVListFile.get(nIndex).bSelect = status;
		} else {
			int nIndex = splitHalfSort(mstrPhotoListFile, nPosition);
			if(nIndex == -1){		//没找到
				return ;
			}
			mstrPhotoListFile.get(nIndex).bSelect = status;
		}
	}
	
	/**
	 * 按路径ID二分查找列表下标，找不到返回-1
	 */
	private int splitHalfSort(ArrayList<HiDefine.PathConnection> mList , int nId){
		// Relies on IDs ascending with index and never smaller than their index, so ID n sits at
		// index n or earlier; the search bound is min(nId, size-1).
		int nHigh = 0 ;
		
		if(mList.size() - 1 < nId){
			nHigh  =  mList.size() - 1 ;
		}else{
			nHigh = nId ;
		}
		// An empty list gives a bound of -1.
		if(nHigh < 0 ){
			return -1 ;
		}
		// Hit when no earlier entry was removed. Example: IDs 0,1,2,4,5,6,7,8 with nId 7 gives
		// bound 7 holding ID 8, and the binary search below finds ID 7 at index 6.
		if(mList.get(nHigh).nPathID == nId){
			return nHigh ;
		}
		int nLow = 0 ;
		
		Log.d(TAG , nId - (mList.get(nHigh).nPathID - nId) + ":" + nId + ":" + mList.get(nHigh).nPathID);
		while(nLow <= nHigh ){
			int nMid = (nHigh + nLow) / 2;
			if(mList.get(nMid).nPathID == nId ){
				return nMid ;
			}else if(mList.get(nMid).nPathID < nId){
				nLow = nMid + 1 ;
			}else{
				nHigh = nMid - 1 ;
			}
		}
		
		return  -1;
	}

	/**
	 * Only the first entry with an equal path is changed.
	 */
	public void setSelectStatus(String strPath, boolean bDV, boolean status) {
		if (strPath == null) {
			return;
		}
		if (bDV) {
			for (int i = 0; i < mstrDVListFile.size(); i++) {
				if (strPath.equals(mstrDVListFile.get(i).strPath)) {
					mstrDVListFile.get(i).bSelect = status;
					break;
				}
			}
		} else {
			for (int i = 0; i < mstrPhotoListFile.size(); i++) {
				if (strPath.equals(mstrPhotoListFile.get(i).strPath)) {
					mstrPhotoListFile.get(i).bSelect = status;
					break;
				}
			}
		}
	}

	/**
	 * 获取路径列表用于选中显示
	 */
	public ArrayList<HiDefine.PathConnection> getPathList(int nType) {
		// Returns the live list, so changes by the caller and later background adds are shared.
		if (nType == HiDefine.FILEBROESER_TYPE_DV) {
			return mstrDVListFile;
		} else {
			return mstrPhotoListFile;
		}

	}

	/**
	 * 清除缓存
	 */
	public static int clearDownloadCache() {
		// Returns the bytes removed from the cache folder, or -1 when it cannot be listed.
		return clearCache("cache");
	}

	/**
	 * 清除预览缓存
	 */
	public void clearDownloadCache(String str) {
		clearCache("cache" + "/" + str);
	}

	/**
	 * 清除缓存
	 * 
	 * @param strCachePath
	 *            缓存路径
	 * @return int 删除文件总大小，失败返回-1
	 **/
	private static int clearCache(String strCachePath) {
		int nTotal = 0;
		File localDataPath = G.localDataPath;
		if (localDataPath == null)
			return -1;
		String cachePath = localDataPath.getAbsolutePath() + "/" + strCachePath;// 备份文件路径
		File cachePathFile = new File(cachePath);
		// Every name ends with "", so this filter accepts every entry in a subfolder, just as the
		// no-argument filter does at the top level.
		String[] fileExtension = new String[] { "" };
		String files[] = cachePathFile.list(new fileFilter());
		if (files == null)
			return -1;
		for (int i = 0; i < files.length; i++) {
			File pFileFile = new File(cachePath + "/" + files[i]);
			// list() gives null for a plain file, so top-level files are deleted without being
			// counted; folders have their direct children counted and deleted first.
			String subFile[] = pFileFile.list(new fileFilter(fileExtension));
			if (subFile == null) {
				if (pFileFile.exists()) {
					if (!pFileFile.delete()) {
						Log.d(TAG, pFileFile.getAbsolutePath() + " delete failed");
					}
				}
				continue;
			}
			for (int j = 0; j < subFile.length; j++) {
				File subFileFile = new File(cachePath + "/" + files[i] + "/" + subFile[j]);
				if (subFileFile.exists()) {
					nTotal += subFileFile.length();
					if (!subFileFile.delete()) {
						Log.d(TAG, subFileFile.getAbsolutePath() + " delete failed");
					}
				}
			}
			if (pFileFile.exists()) {
				if (!pFileFile.delete()) {
					Log.d(TAG, pFileFile.getAbsolutePath() + " delete failed");
				}
			}
		}
		return nTotal;
	}

	/**
	 * 获取所有文件列表
	 */
	private void getAllFileList() {
		// Paging runs only once a positive count is known.
		if (mFileCount > 0) {
			Log.d(TAG, "getAllFileList:" + mFileCount);
			mGetFilelist = new Thread() {
				@Override
				public void run() {
					// Remaining files are the total minus those already fetched; for example 250
					// total with 100 listed leaves 150.
					int nFileCount = mFileCount - mstrDVListFile.size();
					if (nFileCount <= 0) {
						return;
					}
					ArrayList<String> strUrlList = new ArrayList<String>(); // 列表文件
					// Starts at 2 only so the loop runs at least once.
					int nStart = 2;
					String serverPathURL = G.dv.getDownloadPath(); // url路径
					boolean bDownLoadBigVideo = G.dv.isDownloadBigVideo(); // 是否下载大文件

					bStopRunning = false;
					// Trace for 150 remaining: nStart is 51, the call uses (51, 150), and 100
					// returned files bring nFileCount to 50; next nStart is -49, clamped to 1, so
					// the call uses (1, 50) and the loop ends.
					while (nStart > 1) {
						nStart = nFileCount - PAGE_FILE_COUNT + 1;
						if (nStart < 1) {
							nStart = 1;
						}
						int nFileCounts = G.dv.getFileList(nStart, nFileCount, strUrlList);
						if (nFileCounts == -1) {
							Log.d(TAG, "getAllFileList:getFileList is failed");
							break;
						}
						for (int i = nFileCounts - 1; i >= 0; i--) {
							String strFilePath = strUrlList.get(i);
							// Without big-video download, the last four characters are swapped, so
							// "X.MP4" becomes "X.LRV".
							if (!bDownLoadBigVideo && strUrlList.get(i).endsWith(".MP4")) {
								strFilePath = strUrlList.get(i).substring(0, strUrlList.get(i).length() - ".LRV".length())
										+ ".LRV";
							}
							HiDefine.PathConnection mTemp = new HiDefine.PathConnection();
							mTemp.strPath = serverPathURL + strFilePath;
							mTemp.nPathID = mDVPathID ++ ;
							synchronized (HiDefine.mFileListLock) {
								mstrDVListFile.add(mTemp);
							}
						}
						strUrlList.clear();
						nFileCount -= nFileCounts;
						// Checked after each page, so exit or clearFileList waits for at most one
						// page.
						if (bStopRunning) {
							break;
						}
					}
					// Marks the loop idle so getRemainderFileList can start another.
					bStopRunning = true;
				}
			};
			mGetFilelist.start();
		}
	}

	/**
	 * 获取ImageUrl
	 * 
	 * @param nType
	 *            :图片类型...
	 * @return ArrayList<String> 列表url
	 **/
	public ArrayList<String> getImageUrl(int nType, ArrayList<HiDefine.PathConnection> mstrUrlFile, int nDVPhoto) {
		ArrayList<String> stArrayList = new ArrayList<String>();
		for (int i = 0; i < mstrUrlFile.size(); i++) {
			String strDVListFileUrl = mstrUrlFile.get(i).strPath;
			// Matching is case-sensitive on ".JPG"; an nDVPhoto other than the three constants
			// yields an empty list.
			switch (nDVPhoto) {
			case FILE_IMAGE:
				if (strDVListFileUrl.endsWith(".JPG")) {
					stArrayList.add(mstrUrlFile.get(i).strPath);
				}
				break;

			case FILE_VIDEO:
				if (!strDVListFileUrl.endsWith(".JPG")) {
					stArrayList.add(mstrUrlFile.get(i).strPath);
				}
				break;

			case FILE_ALL:
				stArrayList.add(mstrUrlFile.get(i).strPath);
				break;
			}
		}
		return stArrayList;
	}

	/**
	 * 获取ImageUrl
	 * 
	 * @param nType
	 *            :图片类型...
	 * @return ArrayList<PathConnection> 列表url
	 **/
	public ArrayList<HiDefine.PathConnection> getImageUrl(int nType) {
		if (nType == HiDefine.FILEBROESER_TYPE_DV) {
			if (mFileCount > 0) {
				// The first page (100 entries) or the whole list is already present, so no fetch
				// starts; bGetAllFileList lets only the first call on a partial list start one.
				if (PAGE_FILE_COUNT <= mstrDVListFile.size() || mstrDVListFile.size() == mFileCount) {
					return mstrDVListFile;
				}
				if (bGetAllFileList) {
					return mstrDVListFile;
				}
				bGetAllFileList = true;
				Log.d(TAG, "mstrDVListFile.size = " + mstrDVListFile.size());
			}
			// The list returns at once while this thread fills it; callers learn of the update
			// through message 7, whose obj is this same list.
			new Thread() {
				@Override
				public void run() {
					if (mFileCount < 0) {
						mFileCount = G.dv.getFileCount();
						// A count of zero or less posts message 7 with the list still empty.
						if (mFileCount <= 0) {
							if (mHandler != null) {
								Message msg = mHandler.obtainMessage();
								msg.what = 7;
								msg.obj = mstrDVListFile;
								mHandler.sendMessage(msg);
							}
							return;
						}
					}
					ArrayList<String> strUrlList = new ArrayList<String>(); // 列表文件
					// Asks for the newest page; with 30 files nStart is -69 and the call starts at
					// 1.
					int nStart = mFileCount - PAGE_FILE_COUNT + 1;
					Log.d(TAG, "nStart:" + nStart);
					int nFileCount = G.dv.getFileList(nStart <= 0 ? 1 : nStart, mFileCount - mstrDVListFile.size(),
							strUrlList);
					if (nFileCount != -1) {
						Log.d(TAG, "nFileCount:" + nFileCount);
						String serverPathURL = G.dv.getDownloadPath();
						for (int i = nFileCount - 1; i >= 0; i--) {
							String strFilePath = strUrlList.get(i);
							if (!G.dv.isDownloadBigVideo() && strUrlList.get(i).endsWith(".MP4")) {
								strFilePath = strUrlList.get(i).substring(0, strUrlList.get(i).length() - ".LRV".length())
										+ ".LRV";
							}

							HiDefine.PathConnection mTemp = new HiDefine.PathConnection();
							mTemp.strPath = serverPathURL + strFilePath;
							mTemp.nPathID = mDVPathID ++ ;
							synchronized (HiDefine.mFileListLock) {
								mstrDVListFile.add(mTemp);
							}
						}
						if (mHandler != null) {
							Message msg = mHandler.obtainMessage();
							msg.what = 7;
							msg.obj = mstrDVListFile;
							mHandler.sendMessage(msg);
							// The rest is fetched only when a handler is set and there are more
							// than 100 files.
							if (mFileCount > PAGE_FILE_COUNT) {
								getAllFileList();
							}
						}
					}
					strUrlList.clear();
				}
			}.start();
			LogManager.e(TAG, "文件管理器:" + mstrDVListFile.size());
			return mstrDVListFile;
		} else {
			// Rebuilt from scratch each call, with IDs 0..n-1 in File.list order, so splitHalfSort
			// finds each ID at its own index until removals occur.
			mstrPhotoListFile.clear();
			File localDataPath = G.localDataPath;
			if (localDataPath == null)
				return mstrPhotoListFile;
			String downloadPath = localDataPath.getAbsolutePath() + "/download";// 备份文件路径:
			File fp = new File(downloadPath);
			if (!fp.exists()) {
				if (!fp.mkdir()) {
					Log.d(TAG, fp.getAbsolutePath() + " mkdir failed");
				}
			}
			// The filter lowercases names, so ".JPG", ".MP4" and ".LRV" files also match.
			String[] fileExtension = new String[] { ".mp4", ".jpg", ".lrv" };
			String[] files = fp.list(new fileFilter(fileExtension));
			if (files == null)
				return mstrPhotoListFile; // 文件列表
			downloadPath = fp.getAbsolutePath();
			for (int j = 0; j < files.length; j++) {
				HiDefine.PathConnection mTemp = new HiDefine.PathConnection();
				mTemp.strPath = downloadPath + "/" + files[j];
				mTemp.nPathID = j ;
				mstrPhotoListFile.add(mTemp);
			}
			return mstrPhotoListFile;
		}
	};

	/**
	 * 删除缓存文件
	 */
	public void deletePhotoFileList(String strFilePath) {
		for (int i = 0; i < mstrPhotoListFile.size(); i++) {
			if (strFilePath.equals(mstrPhotoListFile.get(i).strPath)) {
				mstrPhotoListFile.remove(i);
				break;
			}
		}
	}
	
	/**
	 * 删除缓存文件
	 */
	public void deletePhotoFileList(int nId) {
		int index = splitHalfSort(mstrPhotoListFile, nId);
		if(index != -1 ){
			 mstrPhotoListFile.remove(index);
		}
	}

	/**
	 * 删除缓存文件
	 */
	public void deleteDVFileList(String strFilePath) {
		Log.d(TAG, strFilePath);
		synchronized (HiDefine.mFileListLock) {
			for (int i = 0; i < mstrDVListFile.size(); i++) {
				if (strFilePath.equals(mstrDVListFile.get(i).strPath)) {
					mstrDVListFile.remove(i);
					// The count drops with the list, so getRemainderFileList's size comparison
					// stays consistent.
					mFileCount -- ;
					break;
				}
			}
		}
	}

	/**
	 * 删除缓存文件
	 */
	public void deleteDVFileList(int nId) {
		
		int nDVID = splitHalfSort(mstrDVListFile, nId);
		if(nDVID != -1){
			if (mFilelistManagerListen != null) {
				// The listener gets the index before removal, while it still refers to this entry.
				mFilelistManagerListen.onRemoveBitmap(nDVID);
			}
			Log.d(TAG, "删除成功:" + mstrDVListFile.get(nDVID).strPath);
			mstrDVListFile.remove(nDVID);
			mFileCount -- ;
		}
	}

	/**
	 * 获取上次录像文件
	 */
	private void getLastFile() {
		new Thread() {
			@Override
			public void run() {
				int nFileCount = G.dv.getFileCount();
				Message message = mHandler.obtainMessage();
				message.what = mFreshState;
				// A failed count, or one that differs from the stored count, clears the list and
				// posts obj true; the list is then refilled from empty.
				if (nFileCount < 0) {
					clearFileList();
					message.obj = true;
					mHandler.sendMessage(message);
					return;
				} else {
					if (mFileCount != nFileCount) {
						message.obj = true;
						clearFileList();
						mHandler.sendMessage(message);
						return;
					}
				}
				ArrayList<String> strList = new ArrayList<String>();
				if (mFileCount > 0) {
					G.dv.getFileList(mFileCount, mFileCount, strList);
					// Fetches only the newest file; if exactly one does not come back, or the list
					// is empty, nothing is posted.
					if (strList.size() != 1 || mstrDVListFile.size() <= 0) {
						return;
					}
					if (!G.dv.isDownloadBigVideo() && strList.get(0).endsWith(".MP4")) {
						// Drops the last three characters, so "X.MP4" becomes "X.", which still
						// matches the head entry stored as ".../X.LRV".
						String sTmp = strList.get(0).substring(0, strList.get(0).length() - 3);
						if (mstrDVListFile.get(0).strPath.contains(sTmp)) {
							message.obj = false;
							getRemainderFileList();
							mHandler.sendMessage(message);
							return;
						}
					}

					// The head is the newest entry; if it still matches, obj false keeps the list
					// and only missing pages are fetched, otherwise the list is cleared.
					if (mstrDVListFile.get(0).strPath.contains(strList.get(0))) {
						message.obj = false;
						getRemainderFileList();
					} else {
						message.obj = true;
						clearFileList();
					}
					mHandler.sendMessage(message);
				} else {
					message.obj = false;
					getRemainderFileList();
					mHandler.sendMessage(message);
				}
			};
		}.start();
	}

	/**
	 * 获取剩余文件列表
	 */
	private void getRemainderFileList() {
		// Starts paging only when the list is short of the count and no paging thread is running.
		if (mFileCount > mstrDVListFile.size() && bStopRunning)
			getAllFileList();
	}

	/**
	 * 获取文件信息
	 * 
	 * @param strFilePath
	 *            :文件路径...
	 * @param FileInfo
	 *            :文件信息...
	 */

	public void getFileInfo(String strFilePath, Map<String, String> FileInfo) {
		if (strFilePath == null || G.dv.getDownloadPath() == null) {
			return;
		}
		if (!strFilePath.contains(G.dv.getDownloadPath())) {
			return;
		}
		// Keeps the part after the download path; ".THM" and ".LRV" names are then mapped to
		// ".MP4", so "X.LRV" becomes "X.MP4".
		this.strFilePath = strFilePath.substring(G.dv.getDownloadPath().length());
		if (this.strFilePath == null) {
			return;
		}
		if (this.strFilePath.endsWith(".THM") || this.strFilePath.endsWith(".LRV")) {
			this.strFilePath = this.strFilePath.substring(0, this.strFilePath.length() - ".MP4".length())
					+ ".MP4";
		}
		Log.i(TAG, strFilePath);
		mapFileInfo = FileInfo;
		// Runs on a new thread but joins at once, so the caller blocks until fileInfo is filled;
		// the path and map pass through the strFilePath and mapFileInfo fields.
		Thread infor = new Thread() {
			@Override
			public void run() {
				getFileInfoThread(mapFileInfo);
			}
		};
		infor.start();
		try {
			infor.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取文件信息线程
	 * 
	 * @param fileInfo
	 *            :文件信息...
	 */
	private void getFileInfoThread(final Map<String, String> fileInfo) {
		Log.d(TAG, this.strFilePath);
		G.dv.getFileInfo(strFilePath, fileInfo);
	}

	/**
	 * 文件过滤类
	 */
	static class fileFilter implements FilenameFilter {
		/**
		 * The no-argument form accepts every name; the array form does a suffix match on the
		 * lowercased name, so its suffixes must be lowercase to match.
		 */
		private String[]	mtype;
		private boolean		bGetDir	= false;

		public fileFilter() {
			bGetDir = true;
		}

		public fileFilter(String[] s) {
			mtype = s;
		}

		@Override
		public boolean accept(File dir, String name) {
			if (bGetDir)
				return true;
			for (int i = 0; i < mtype.length; i++) {
				if (name.toLowerCase().endsWith(mtype[i]))
					return true;
			}
			return false;
		}
	}

}
