/*
 * Shared constants for the browser, Wi-Fi and download code: link kinds, click timing, file
 * suffixes, network-name prefixes, timeouts, screen and dialog codes, two lock objects and a small
 * path-selection holder. Several groups reuse the same small integers, so a value only means
 * something together with the group it is compared against. Nearly all fields are static final.
 * The two FILEBROESER_TYPE fields are the exceptions.
 */
package com.brasalix.dv.biz;

public class HiDefine {

	/** 内网 */
	public static final int INTERNET_LINK = 1;

	/** DV设备链接 */
	public static final int DV_DEVICE_LINK = 2;

	/** 普通点击 */
	public static final int SHORT_CLICK = 1;

	/** 长按 */
	public static final int LONG_CLICK = 2;

	/** 快速连续点击时长 */
	public static final int DOUBLE_CLICK_TIME = 350;

	/** 是拖动超过误差范围时触发 */
	public static final int ERROR_TOUCH_MOVE = 10;

	public static final int RELOAD_OP = 1;

	public static final int RENAME_OP = 2;

	public static final int SKIP_OP = 3;
	
	public static final int WIFI_CONNECT = 2;

	/** DV设备 */
	public static final String DV_NETWORK_PREFIX = "3516A";
	
	public static final String DV_NETWORK_PREFIX2 = "YUTUPRO";
	
	/**
	 * Folder name for downloads; HiDownloadFile builds the same "/download/" folder with its own
	 * literal rather than this field.
	 */
	public static final String DOWNLOAD_PATH = "download";
	
	public static final String DOWNLOAD_APK_PATH = "apk";
	
	/**
	 * Folder under localDataPath where GetLocalPath builds its per-SSID cache paths; the name is
	 * used exactly as spelled.
	 */
	public static final String CHACH_PATH = "cache";

	public static final String FILE_SUFIX_MP4 = ".MP4";
	
	/**
	 * Suffixes are upper case and other classes match them with endsWith, so type checks on file
	 * names are case-sensitive.
	 */
	public static final String FILE_SUFIX_JPG = ".JPG";
	
	public static final String FILE_SUFFIX_THM = ".THM";
	
	public static final String FILE_SUFIX_LRV = ".LRV";
	
	/** 链接超时（毫秒） */
	public static final int DOWNLOAD_CONNECT_TIMEOUT = 5 * 1000;
	/** 读取超时（毫秒） */
	public static final int DOWNLOAD_READ_TIMEOUT = 6 * 1000;
	
	/**
	 * Process-wide monitor objects; they must stay final so that every user synchronizes on the
	 * same instance.
	 */
	public static final Object mFileListLock = new Object();
	public static final Object mBmpAbsLock = new Object();
	/** wifi未配置 */
	public static final int WIFI_NO_CONFIG = -1;
	/** 配置正常 */
	public static final int WIFI_NO_ERROR = 0;
	/** 没有扫描结果 */
	public static final int WIFI_NO_SCAN = -2;
	/** SSID不存在 */
	public static final int WIFI_NO_SSID = -3;
	
	/** 撤销上次操作 */
	public static final int WIFI_UNDO = 1;

	/** 忽略该SSID */
	public static final int WIFI_FORGET = 3;
	/** 重新校验 */
	public static final int WIFI_REVERIFY = 4;

	public static final int TYPE_NO_NULL = 0;
	/** 本地文件 */
	public static int FILEBROESER_TYPE_PHONE = 1;
	/** DV端文件 */
	public static int FILEBROESER_TYPE_DV = 2;
	
	public static final int VIDEO_TIME_TEXT_ID = 1;
	public static final int SELECT_STATUS_IMG_ID = 2;
	public static final int SHOW_PICTURE_IMG_ID = 3;
	public static final int SELECT_MASK_LAYER_ID = 4;
	public static final int PLAY_ICON_ID = 5;

	public static final int BROWSER_MENU = 0;
	public static final int POPUP_MENU = 1;
	public static final int MENU_SHOW_TIME = 10;
	public static final int DOWNLOAD = 3;
	public static final int HIDE_TOOLBAR = 3;
	/** 下一页 */
	public static final int NEXT_PAGE = 2;
	/** 上一页 */
	public static final int BACK_PAGE = 1;
	
	/** 未链接 */
	public static final int NOT_CONNECT = 2; 
	/** 不是DV相机 */
	public static final int NOT_DV = 1; 
	
	/**操作wifi断开 */
	public static final int OPERATE_WIFI_DISCONNECT = 1;
	/**操作wifi连接 */
	public static final int OPERATE_WIFI_CONNECT = 2;
	
	/**下拉刷新 */
	public static final int REFRESH_HEAD = 2;
	
	/**
	 * The PREVIEW codes derive from this base and come out as 5, 6, 7, 8 and 10; changing the base
	 * shifts all of them.
	 */
	public static final int PREVIEW_GET_FILE_LIST = 7;
	public static final int PREVIEW_GET_REMAINDER_FILE = PREVIEW_GET_FILE_LIST - 2;
	public static final int PREVIEW_PULL_TO_REFRESH = PREVIEW_GET_FILE_LIST - 1;
	public static final int PREVIEW_GET_SD_STATE = PREVIEW_GET_FILE_LIST + 1;
	public static final int PREVIEW_SWITCH_TO_WIFI = PREVIEW_GET_SD_STATE + 2;
	
	/**
	 * 创建删除文件确认
	 */
	public static final int DLG_POPUP_FOR_WINDOW = 1;
	/** 下载时或者切换允许或者不允许替换显示dialog */
	public static final int DLG_SWITCH_IMAGE = 2; 
	/** 删除是创建确认删除文件对话框 */
	public static final int DLG_FOR_DELETE_CONFIRM = 3;
	/** 创建下载或者删除文件进度对话框 */
	public static final int DLG_FOR_PROGRESS_PATH_LIST = 4;
	/** 创建下载遇到有重复文件需要替换对话框 */
	public static final int DLG_FOR_DOWNLOAD_EXCEPTION = 5;
	
	public static final int PROGRESS_DELETE = 1;
	
	public static final int PROGRESS_DOWNLOAD = 2;
	/**
	 * File action codes TYPE_DELETE through TYPE_EDIT run from 1 to 6.
	 */
	public static final int TYPE_DELETE = 1;
	
	public static final int TYPE_SHARE = 2;
	
	public static final int TYPE_DOWNLOAD = 3;
	
	public static final int TYPE_FILEINFO = 4;
	
	public static final int TYPE_DLNA_PUSH = 5;
	
	public static final int TYPE_EDIT = 6;
	
	/**
	 * Pairs a path with an id and a selection flag; bSelect starts false and strPath starts null.
	 */
	public static class PathConnection {
		public int nPathID;
		public boolean bSelect = false;
		public String strPath;
	}

}
