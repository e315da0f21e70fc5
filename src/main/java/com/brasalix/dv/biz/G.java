/*
 * Holds one shared DV that stands for the connected camera and turns each command into a CGI
 * request through fetch, then parse, then call, ok or request. Every command reads ip and the host
 * setting at call time, so setIP redirects all later calls. Replies become ordered key maps. The
 * status readers cache their results in DV's fields, while the setters change only the camera and
 * leave prefer and modeConfig to be refreshed by loadRemotePreferences. Every call blocks on
 * network I/O, so the services and dialogs make these calls from worker threads.
 */
package com.brasalix.dv.biz;

import android.util.Log;

import com.brasalix.dv.net.HttpProxy;
import com.brasalix.dv.net.HttpResult;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Global state of the connected camera and its command layer.
 *
 * Protocol: every request is GET http://&lt;ip&gt;:&lt;port&gt;/cgi-bin/hi3510/&lt;cmd&gt;.cgi?k=v&amp;...
 * built from the current ip at call time. The reply is text/plain, one key=value per line,
 * starting with result=0 on success, or result=-1 followed by errcode=&lt;signed int&gt;.
 * Commands: getledstate (led), getsdcardinfo (sdstate,total,used), getbatteryinfo
 * (capacity,ac,charging), getdeviceattr (type,name,softversion), getconfig (every field of
 * Prefer and WorkModeConfig by its Java name, plus bitRate and wifiChannel), setconfig (field=value
 * pairs, same names; booleans 1/0), setworkmode (mode), setparameter (workmode,configid,value),
 * getcapability (workmode,configid -&gt; values), command (cmd), getfilecount (count),
 * getfilelist (start,end -&gt; file=NAME lines, oldest first), getfileinfo (name -&gt; time,create,size),
 * deletefile (name), formatsdcard, settime (time=yyyyMMddHHmmss), restore, upgrade, sleep, wakeup,
 * setwifi (ssid,password), setwifista (ssid,password), setwifiap, getmessage (mode,state,event,
 * pasttime or nothing). Files are served at http://&lt;ip&gt;:&lt;port&gt;/sd/&lt;name&gt;.
 */
public class G {
	private static final String TAG = "G";

	/**
	 * Declared before DEFAULTE_IP because static fields initialise in order, and DEFAULTE_IP calls
	 * dv.getDefaultIP(), which needs dv to exist already.
	 */
	public static final DV dv = new DV();
	public static String DEFAULTE_IP = dv.getDefaultIP();
	public static File localDataPath;

	/** The vendor player has no native libraries in this build; nothing to load. */
	public static void loadLibrarys() {
	}

	public static class Prefer {
		public int burstTime = 1, burstCount = 3, timelapseInterval = 3, timerCountDown = 3, recordTimelapse = 1;
		public int screenAutoSleep = 0, screenBrightness = 0, powerOnUiMode = 0;
		public boolean audioCodec, imageUpsidedown, spotMetering, timeTag, ledFlicker, buzzerPrompt, soundPrompt = true;
		public String videoResolution = "", frameRate = "30", fieldOfView = "0", videoMode = "NTSC", autoShutdown = "0",
				bootAction = "none", downloadVideo = "small", previewVideo = "small", wifiSSID = "", dvName = "";
	}

	public static class DV {
		public String ip;
		public String macAddress;
		public volatile boolean isSleeping;
		/**
		 * Changed by setWorkMode only after the camera accepts the new mode.
		 */
		public int mode = 20;
		public int workState = 3;
		public int[] slaveWorkMode = new int[4];
		public Common.DeviceAttr deviceAttr = new Common.DeviceAttr();
		public Prefer prefer = new Prefer();
		public WorkModeConfig modeConfig = new WorkModeConfig();
		/**
		 * Null until the first successful getSdCardInfo. Each success replaces it with a fresh
		 * object, and a failure keeps the previous one.
		 */
		public Common.SdCardInfo sdCardInfo;
		/**
		 * Follows the same rule as sdCardInfo, through getBatteryInfo.
		 */
		public Common.BatteryInfo batteryInfo;

		DV() {
			// Starts at the host part of the setting, and setIP can replace it later.
			ip = getDefaultIP();
		}

		/** The one place the camera address setting is read: goaction.brasalix.host = host[:port]. */
		private static String hostSetting() {
			// The default applies when the property is unset. The value may carry a port after a
			// colon, which getDefaultIP and getPort split apart.
			return System.getProperty("goaction.brasalix.host", "192.168.0.1");
		}

		public String getDefaultIP() {
			String h = hostSetting();
			int i = h.indexOf(':');
			// Takes the text before the first colon, so host:port gives host.
			return i < 0 ? h : h.substring(0, i);
		}

		/** The camera's HTTP port. */
		public int getPort() {
			String h = hostSetting();
			int i = h.indexOf(':');
			// Without a colon the port is 80. Otherwise the text after the first colon is parsed,
			// so host:8080 gives 8080.
			return i < 0 ? 80 : Integer.parseInt(h.substring(i + 1));
		}

		public void setIP(String ip) {
			this.ip = ip;
		}

		private String base() {
			return "http://" + ip + ":" + getPort();
		}

		public String getVideoRtspURL() {
			// Unlike base(), this URL carries no port, so the stream uses the RTSP default port
			// whatever the host setting says.
			return "rtsp://" + ip + "/livestream/12";
		}

		public String getDownloadPath() {
			// Ends with a slash, so a file name can be appended directly.
			return base() + "/sd/";
		}

		public boolean isDownloadBigVideo() {
			// Any value other than exactly big, null included, counts as small.
			return "big".equals(prefer.downloadVideo);
		}

		public boolean supportWorkMode() {
			return true;
		}

		public boolean supportWakeSleep() {
			return true;
		}

		/** Sends one CGI request; returns the reply's text, or null without an answer. */
		private String fetch(String cmd, String... kv) {
			// Built fresh on every call, so a changed ip or host setting takes effect at once.
			StringBuilder url = new StringBuilder(base()).append("/cgi-bin/hi3510/").append(cmd).append(".cgi");
			try {
				// Reads kv as key, value pairs, and drops a trailing key that has no value. For
				// example, fetch with getfilelist, start 0, end 9 yields
				// getfilelist.cgi?start=0&end=9.
				for (int i = 0; i + 1 < kv.length; i += 2) {
					// Only the value is URL-encoded, and a null value becomes empty. Keys are sent
					// as given.
					url.append(i == 0 ? '?' : '&').append(kv[i]).append('=')
							.append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
				}
			} catch (java.io.UnsupportedEncodingException e) {
				return null;
			}
			HttpResult r = HttpProxy.doHttpGetForContent(url.toString());
			// Any status other than HTTP_OK counts as no answer, including the exception code
			// HttpProxy sets. Callers therefore get null here just as they do for a timeout.
			if (r.statusCode != HttpResult.HTTP_OK || r.content == null) {
				Log.d(TAG, cmd + " failed: " + r.statusCode);
				return null;
			}
			return r.content;
		}

		/** Parses a reply into its key=value pairs; repeated file= lines become file0, file1, ... */
		public static Map<String, String> parse(String content) {
			// Returning null for null lets a failed fetch reach every caller as a null map.
			if (content == null) return null;
			Map<String, String> map = new LinkedHashMap<String, String>();
			ArrayList<String> files = new ArrayList<String>();
			// Accepts both LF and CRLF line ends.
			for (String line : content.split("\r?\n")) {
				int i = line.indexOf('=');
				// Skips lines without '=' and lines that start with it, which would give an empty
				// key. Only the first '=' splits the line, so a=b=c gives key a and value b=c.
				if (i <= 0) continue;
				String k = line.substring(0, i).trim(), v = line.substring(i + 1).trim();
				// A repeated key other than file keeps only its last value.
				if (k.equals("file")) files.add(v); else map.put(k, v);
			}
			// File names go in after all other keys, numbered from 0 in reply order. For example,
			// result=0, file=A, file=B gives result=0, file0=A, file1=B.
			for (int i = 0; i < files.size(); i++) map.put("file" + i, files.get(i));
			return map;
		}

		private Map<String, String> request(String cmd, String... kv) {
			return parse(fetch(cmd, kv));
		}

		/** 0 when the camera answered result=0, else -1. */
		private int call(String cmd, String... kv) {
			Map<String, String> m = request(cmd, kv);
			// Drops the reply body and the errcode; only executeCommand keeps the error code.
			return m != null && "0".equals(m.get("result")) ? 0 : -1;
		}

		private static int toInt(String s, int def) {
			try {
				// Null input throws inside trim and is caught, so a missing key yields def just as
				// text that is not a number does.
				return Integer.parseInt(s.trim());
			} catch (Exception e) {
				return def;
			}
		}

		private static String b(boolean v) {
			return v ? "1" : "0";
		}

		private Map<String, String> ok(String cmd, String... kv) {
			Map<String, String> m = request(cmd, kv);
			// Unlike call, this hands back the whole map, but only for result=0, so null covers
			// both no answer and a refusal.
			return m != null && "0".equals(m.get("result")) ? m : null;
		}

		// ---- files ----
		public int getFileCount() {
			Map<String, String> m = ok("getfilecount");
			// Gives -1 both when the camera fails and when count is missing or is not a number.
			return m == null ? -1 : toInt(m.get("count"), -1);
		}

		/**
		 * Appends to out without clearing it and returns how many names were added. On failure it
		 * returns -1 and leaves out untouched.
		 */
		public int getFileList(int start, int end, ArrayList<String> out) {
			Map<String, String> m = ok("getfilelist", "start", "" + start, "end", "" + end);
			if (m == null) return -1;
			int n = 0;
			// parse numbers the file keys without gaps, so this walk collects every file line in
			// reply order.
			while (m.containsKey("file" + n)) {
				out.add(m.get("file" + n));
				n++;
			}
			return n;
		}

		public int getFileInfo(String name, Map<String, String> info) {
			Map<String, String> m = ok("getfileinfo", "name", name);
			if (m == null) return -1;
			// Removes the status key so info gets only file data such as time, create and size.
			// Entries already in info with the same keys are overwritten.
			m.remove("result");
			info.putAll(m);
			return 0;
		}

		/** Deletes a camera file given by its name or by its full URL. */
		public int deleteFile(String name) {
			int i = name.lastIndexOf('/');
			// A URL ending in /sd/A.MP4 becomes A.MP4, and a plain name passes through unchanged.
			return call("deletefile", "name", i < 0 ? name : name.substring(i + 1));
		}

		// ---- status ----
		public String getLedState() {
			Map<String, String> m = ok("getledstate");
			// Null means no answer, while an answer without led gives an empty string. A non-null
			// result therefore proves the camera replied, which KeepAliveService relies on.
			return m == null ? null : (m.get("led") == null ? "" : m.get("led"));
		}

		public int getSdCardInfo() {
			Map<String, String> m = ok("getsdcardinfo");
			if (m == null) return -1;
			Common.SdCardInfo info = new Common.SdCardInfo();
			// A missing or malformed sdstate defaults to 2, the value Common.SdCardInfo documents
			// as no card.
			info.sdState = toInt(m.get("sdstate"), 2);
			info.total = toInt(m.get("total"), 0);
			info.used = toInt(m.get("used"), 0);
			// Assigned only after every field is set, and only on success.
			sdCardInfo = info;
			return 0;
		}

		public int getBatteryInfo() {
			Map<String, String> m = ok("getbatteryinfo");
			if (m == null) return -1;
			Common.BatteryInfo info = new Common.BatteryInfo();
			info.capactiy = toInt(m.get("capacity"), 0);
			// Only the exact text 1 means true, and a missing key means false.
			info.bAC = "1".equals(m.get("ac"));
			info.bCharging = "1".equals(m.get("charging"));
			batteryInfo = info;
			return 0;
		}

		public int getDeviceAttr(Common.DeviceAttr attr) {
			Map<String, String> m = ok("getdeviceattr");
			if (m == null) return -1;
			// type keeps its old value when the reply lacks it, but name and softVersion become
			// null in that case.
			attr.type = m.get("type") != null ? m.get("type") : attr.type;
			attr.name = m.get("name");
			attr.softVersion = m.get("softversion");
			return 0;
		}

		/** Fills prefer and modeConfig from getconfig, whose keys are the fields' names. */
		public int loadRemotePreferences() {
			Map<String, String> m = ok("getconfig");
			if (m == null) return -1;
			// Each key is tried on prefer first and then on modeConfig, so a name found in both
			// lands only in prefer. Keys that match neither, such as result, bitRate and
			// wifiChannel, are ignored without error.
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (!setField(prefer, e.getKey(), e.getValue()))
					setField(modeConfig, e.getKey(), e.getValue());
			}
			return 0;
		}

		/**
		 * Looks up a public field of o by its exact Java name, stores the reply text in it, and
		 * reports whether the value was taken.
		 */
		private static boolean setField(Object o, String name, String v) {
			try {
				Field f = o.getClass().getField(name);
				// An int that does not parse keeps the field's current value. A boolean is true
				// for 1 or for true in any case, and false otherwise. Any other field type gets
				// the raw string.
				if (f.getType() == int.class) f.setInt(o, toInt(v, f.getInt(o)));
				else if (f.getType() == boolean.class) f.setBoolean(o, "1".equals(v) || "true".equalsIgnoreCase(v));
				else f.set(o, v);
				return true;
			} catch (Exception e) {
				// A missing field, or a field type that cannot hold a string, ends up here and
				// reports false so the caller can try the next target.
				return false;
			}
		}

		private int getConfigInt(String key) {
			// Fetches the whole config on every call, and returns -1 when the camera fails or the
			// key is missing.
			Map<String, String> m = ok("getconfig");
			return m == null ? -1 : toInt(m.get(key), -1);
		}

		// ---- modes and commands ----
		public int setWorkMode(int m) {
			int r = call("setworkmode", "mode", "" + m);
			// Keeps the cached mode matching the camera, since a refused change leaves it as it
			// was.
			if (r == 0) mode = m;
			return r;
		}

		public int setParameter(int workMode, int configId, String value) {
			return call("setparameter", "workmode", "" + workMode, "configid", "" + configId, "value", value);
		}

		public String getCapability(int workMode, int configId) {
			Map<String, String> m = ok("getcapability", "workmode", "" + workMode, "configid", "" + configId);
			return m == null ? null : m.get("values");
		}

		public Common.Result executeCommand(int cmd) {
			Common.Result result = new Common.Result();
			Map<String, String> m = request("command", "cmd", "" + cmd);
			if (m != null && "0".equals(m.get("result"))) {
				result.returnCode = 0;
			} else {
				result.returnCode = -1;
				// Set to -1 when there is no reply or the reply has no errcode line.
				result.errorCode = m == null ? -1 : toInt(m.get("errcode"), -1);
			}
			return result;
		}

		public int setRecordTimelapseInfo(int s) {
			// Like every setconfig setter below, this changes only the camera. prefer keeps its
			// old value until loadRemotePreferences runs again.
			return call("setconfig", "recordTimelapse", "" + s);
		}

		public int setTimelapseInfo(int s) {
			return call("setconfig", "timelapseInterval", "" + s);
		}

		public int setTimerInfo(int s) {
			return call("setconfig", "timerCountDown", "" + s);
		}

		public int setBurstInfo(int time, int count) {
			// Sends both values in one request, which gets a single result.
			return call("setconfig", "burstTime", "" + time, "burstCount", "" + count);
		}

		// ---- power ----
		public int sleep() {
			return call("sleep");
		}

		public int wakeup() {
			return call("wakeup");
		}

		// ---- link settings ----
		public int getBitRate() {
			return getConfigInt("bitRate");
		}

		public int setBitRate(int v) {
			return call("setconfig", "bitRate", "" + v);
		}

		public int getWifiChannel() {
			return getConfigInt("wifiChannel");
		}

		public int setWifiChannel(int v) {
			return call("setconfig", "wifiChannel", "" + v);
		}

		// ---- camera settings ----
		public int setVideoInfo(String res, int fps) {
			return call("setconfig", "videoResolution", res, "frameRate", "" + fps);
		}

		public int setViewField(int v) {
			return call("setconfig", "fieldOfView", "" + v);
		}

		public int setVideoMode(String v) {
			return call("setconfig", "videoMode", v);
		}

		public int setAudioEncode(boolean v) {
			// Booleans go as 1 or 0 through b(), the form setField reads back.
			return call("setconfig", "audioCodec", b(v));
		}

		public int setFlip(boolean v) {
			return call("setconfig", "imageUpsidedown", b(v));
		}

		public int setSpotMeter(boolean v) {
			return call("setconfig", "spotMetering", b(v));
		}

		public int setTimeOsd(boolean v) {
			return call("setconfig", "timeTag", b(v));
		}

		public int setAutoShutdown(int v) {
			return call("setconfig", "autoShutdown", "" + v);
		}

		public int setBootAction(String v) {
			return call("setconfig", "bootAction", v);
		}

		public int setScreenAutoSleep(int v) {
			return call("setconfig", "screenAutoSleep", "" + v);
		}

		public int setScreenBrightness(int v) {
			return call("setconfig", "screenBrightness", "" + v);
		}

		public int setPowerOnUiMode(int v) {
			return call("setconfig", "powerOnUiMode", "" + v);
		}

		public int setLedState(boolean v) {
			return call("setconfig", "ledFlicker", b(v));
		}

		public int setBuzzerState(boolean v) {
			return call("setconfig", "buzzerPrompt", b(v));
		}

		// ---- card, clock, reset, upgrade ----
		public int formatSdCard(String path) {
			// A null path sends no path parameter at all rather than an empty one.
			return path == null ? call("formatsdcard") : call("formatsdcard", "path", path);
		}

		public int setPhoneTime2Camera() {
			// Uses the phone's default time zone. Locale.US keeps the digits ASCII, giving
			// fourteen digits for year, month, day, hour, minute and second run together.
			return call("settime", "time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
		}

		public int restoreFactorySettings() {
			return call("restore");
		}

		public int upgrade() {
			return call("upgrade");
		}

		// ---- Wi-Fi ----
		public int setWifiSsidPassword(String ssid, String pwd) {
			// ssid and password are URL-encoded into the query string.
			return call("setwifi", "ssid", ssid, "password", pwd);
		}

		public int setWifiToSta(String ssid, String pwd) {
			return call("setwifista", "ssid", ssid, "password", pwd);
		}

		public int setWifiToAp() {
			return call("setwifiap");
		}

		/** The text of one pending camera message (getmessage), "" when there is none, null without an answer. */
		public String getMessage() {
			String s = fetch("getmessage");
			Map<String, String> m = parse(s);
			if (m == null || !"0".equals(m.get("result"))) return null;
			// Returns the raw reply rather than the map so receivers can parse it themselves. A
			// result=0 reply without mode means no message is waiting.
			return m.containsKey("mode") ? s : "";
		}
	}
}
