/*
 * Holds the values the screens share, as static fields. Most are plain keys and names. The AMBA
 * address is read once from a system property when the class loads, and the ports and every AMBA
 * URL are derived from it in declaration order, so each field depends on the ones above it.
 */
package com.zenvitor.util;

import com.suncoamba.goaction.R;

/**
 * Constants shared by the screens: Intent extra keys, result codes, preference names, the AMBA
 * camera's paths and URLs, and the flags set when the AMBA camera sends a notification.
 */
public class AppConstant {

	/** Colour resources of a selected row and a normal row in the setting and option lists. */
	public static int TEXT_COLOR_SELECT = R.color.text_color_select;
	/**
	 * These are colour resource ids, not colours, so they must be resolved through the app's
	 * resources before use.
	 */
	public static int TEXT_COLOR_DEFAULT = R.color.text_color_default;

	/** Result codes of SelectModeActivity and DialogActivity; SELECT_MODE_CODE is also a request code. */
	public static int SELECT_MODE_CODE = 2;
	public static int SELECT_OPTION_CODE = 3;

	/** Intent extra keys. */
	public static String MODE_KEY = "mode";
	/**
	 * Sending and receiving screens must use these same strings, because extras are looked up by
	 * key.
	 */
	public static String OPTION_KEY = "option";
	public static String OPTION_INDEX = "option_index";
	public static String OPTION_NAME_KEY = "option_name";
	public static String OPTION_CURRENT_KEY = "option_current";
	public static String SET_OPTION_KEY = "set_option";
	public static String OPTION_COLOR_KEY = "option_color";
	public static String WIFI_NAME_KEY = "wifi_name";
	public static String WIFI_PWD_KEY = "wifi_pwd";

	/** Size suffixes. */
	public static String MB = "MB";
	public static String KB = "KB";

	/** SharedPreferences names and keys. */
	public static String IMAGE_CACHE = "image_cache";
	public static String CAMERAINFO = "camera_info";
	public static String APPBGCOLOR = "app_bg_color";
	public static String APPBGKEY = "app_bg";
	public static String APPBGKEYLIGHT = "app_bg_light";

	/**
	 * The AMBA camera's address (host[:port]): the setting goaction.amba.host, by default the
	 * camera's own 192.168.42.1. Every AMBA URL below is built from it.
	 */
	public static final String AMBA_HOST = System.getProperty("goaction.amba.host", "192.168.42.1");

	/**
	 * AMBA_HOST split: the host, the command channel's port (the camera's 7878) and the data
	 * channel's port (the camera's 8787). A port in the setting carries every AMBA service, these
	 * two and the RTSP and HTTP URLs below.
	 */
	public static final String AMBA_IP = AMBA_HOST.replaceAll(":\\d+$", "");
	public static final int AMBA_PORT = AMBA_IP.equals(AMBA_HOST) ? 7878 : Integer.parseInt(AMBA_HOST.substring(AMBA_IP.length() + 1));
	/**
	 * With a port in the setting, commands and data share it: 8080 gives 8080 for both.
	 */
	public static final int AMBA_DATA_PORT = AMBA_IP.equals(AMBA_HOST) ? 8787 : AMBA_PORT;

	/** Live view of the a7 camera. */
	public static String PlayUrl = "rtsp://" + AMBA_HOST + "/live";

	/** a7 listing: the camera folder, the folder each directory name is appended to, and its HTTP form. */
	public static String FileHead = "/tmp/fuse_d/DCIM/";
	public static String FileDirectory = "/tmp/fuse_d/DCIM/";
	/**
	 * Built from AMBA_HOST including any port, so the HTTP listing follows the same setting.
	 */
	public static String UrlHead = "http://" + AMBA_HOST + "/DCIM/";

	/** a12 listing, the same scheme; FileUrlHeadA12 is the prefix of the path the camera notifies. */
	public static String FileHeadA12 = "/tmp/SD0/DCIM/";
	public static String FileDirectoryA12 = "/tmp/SD0/DCIM/";
	public static String UrlHeadA12 = "http://" + AMBA_HOST + "/SD0/DCIM/";
	public static String FileUrlHeadA12 = "/tmp/SD0/DCIM/";

	/** Set when the AMBA camera notifies the event; the preview polls and clears them. */
	public static volatile boolean STARTPHOTOCAPTURE = false;
	/**
	 * volatile makes a flag set on the notification thread visible to the polling thread without a
	 * lock. Two events arriving before one poll look like a single event.
	 */
	public static volatile boolean STARTVIDEORECORD = false;
	public static volatile boolean STARTAUTOPHOTO = false;
	public static volatile boolean HEARTSO35 = false;
	public static volatile boolean BURSTCOMPLETE = false;
	public static volatile boolean PHOTOTAKEN = false;
	public static volatile boolean PRECISECONTCOMPLETA = false;
	public static volatile boolean VIDEORECORDCOMPLETE = false;
	public static volatile boolean PHOTOBURSTCOMPLETE = false;
	public static volatile boolean PHOTOAUTOCOMPLETE = false;
	public static volatile boolean SELFCAPTURESTOP = false;

	/** The "param" of the last completion notification. */
	public static volatile String COMPLETEFILEPATH;
}
