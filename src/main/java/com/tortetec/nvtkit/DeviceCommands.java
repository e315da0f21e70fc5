/*
 * Maps each camera operation to a numbered command sent as a query on the camera's base URL, and
 * turns the XML reply into a status, a value, a map or a bitmap. Nearly every method goes through
 * send() and then one of the status, value or string helpers, which turn every failure into null.
 * A few methods parse the XML here with the DOM parser instead. Separately, setWifiEventListener
 * keeps a background socket to the camera's notification port and forwards Status codes to a
 * Handler. All state is static: the handler and its thread, plus the host read from Util on each
 * call.
 */
package com.tortetec.nvtkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.tortetec.util.FileItem;
import com.tortetec.util.ParseRecSizeResult;
import com.tortetec.util.ParseResult;
import com.tortetec.util.Util;
import com.welrira.entity.SendCmdParseEntity;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The NTK camera's commands: each is one HTTP GET of http://<camera>/?custom=1&cmd=NNNN[&par=N][&str=S]
 * (sent through SendCmdParseEntity / WXClient), answered in XML. Setters and actions return the
 * reply's Status, queries the reply's Value (or String); all return null when the camera gives no
 * usable reply.
 */
public class DeviceCommands {

	/** Port on which the camera pushes its notifications (e.g. &lt;Status&gt;6&lt;/Status&gt;), 3333 beside HTTP port 80. */
	private static final int NOTIFY_PORT = 3333;
	/** Message.what of a notification; Message.obj is its code as text. */
	private static final int MSG_NOTIFY = 3020;

	/**
	 * Volatile because the notify thread reads it without a lock; it is written only inside the
	 * synchronized setWifiEventListener.
	 */
	private static volatile Handler eventHandler;
	/**
	 * Read and replaced only inside the synchronized setWifiEventListener.
	 */
	private static Thread eventThread;

	// ---- transport ----

	private static String send(int cmd, String args) {
		// Every command goes to the base URL from Util.url(), so a changed host setting applies to
		// the next call. The numeric cmd is passed to sendCommand as well as placed in the query.
		// Arguments must already carry their leading '&', as par() and str() produce.
		return SendCmdParseEntity.sendCommand(Util.url() + "?custom=1&cmd=" + cmd + args, cmd);
	}

	/**
	 * A RuntimeException from sending or parsing and a null parse result both come back as null,
	 * so callers cannot tell a network failure from an unreadable reply.
	 */
	private static String status(int cmd, String args) {
		try {
			ParseResult result = SendCmdParseEntity.qryResult(send(cmd, args));
			return result == null ? null : result.getStatus();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Handles failures the same way as status(), but reads the reply's Value through
	 * qryResultValue.
	 */
	private static String value(int cmd, String args) {
		try {
			ParseResult result = SendCmdParseEntity.qryResultValue(send(cmd, args));
			return result == null ? null : result.getValue();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Same as value() for commands whose answer is in String; it never sends arguments.
	 */
	private static String string(int cmd) {
		try {
			ParseResult result = SendCmdParseEntity.qryResultString(send(cmd, ""));
			return result == null ? null : result.getString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String par(String value) {
		return "&par=" + value;
	}

	private static String par(boolean on) {
		return on ? "&par=1" : "&par=0";
	}

	/**
	 * Encodes the text as UTF-8 form data, e.g. 'my cam' becomes '&str=my+cam'. If encoding
	 * throws, the raw text is sent unencoded.
	 */
	private static String str(String value) {
		try {
			return "&str=" + URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "&str=" + value;
		}
	}

	// ---- Wi-Fi ----

	public static void netReConnect() {
		// The reply is neither parsed nor returned.
		send(3018, "");
	}

	public static String netRemoveLast() {
		return status(3023, "");
	}

	public static String netSetSSID(String ssid) {
		return status(3003, str(ssid));
	}

	public static String netSetPassword(String password) {
		return status(3004, str(password));
	}

	public static String send_hotspot_ssid_pwd(String ssid, String password) {
		// Both values travel in one str argument joined by ':', e.g. 'Cam' and 'pw1' send
		// 'Cam:pw1'. str() then percent-encodes the colon as %3A.
		return status(3032, str(ssid + ":" + password));
	}

	public static String set_station_mode(boolean isAP) {
		// The flag is inverted: isAP true sends par=0, false sends par=1.
		return status(3033, par(!isAP));
	}

	/**
	 * Hands the camera's notifications to handler (null stops them): a thread keeps a connection
	 * to the camera's notification port and posts each Status code it receives.
	 */
	public static synchronized void setWifiEventListener(Handler handler) {
		// The field is set before the early return, so an already running thread adopts the new
		// handler on its next read of the field.
		eventHandler = handler;
		// At most one notify thread runs. A null handler starts nothing, and a live thread is left
		// running.
		if (handler == null || (eventThread != null && eventThread.isAlive())) {
			return;
		}
		eventThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Captures only the signed number inside a Status element and tolerates spaces,
				// e.g. '<Status> -3 </Status>' yields '-3'.
				Pattern code = Pattern.compile("<Status>\\s*(-?\\d+)\\s*</Status>");
				// Both loops recheck eventHandler, so passing null ends the thread at its next
				// check. A read already blocked waiting for data sees the change only once data,
				// end of stream or an error arrives.
				while (eventHandler != null) {
					// the setting host[:port]: the notification port keeps its distance from the HTTP port
					String host = Util.host();
					int colon = host.lastIndexOf(':');
					int port = NOTIFY_PORT;
					Socket socket = null;
					try {
						if (colon > 0) {
							// The notification port keeps the same offset from the configured HTTP
							// port. For example 'host:8080' gives 3333 - 80 + 8080 = 11333;
							// without a colon the port stays 3333.
							port = NOTIFY_PORT - 80 + Integer.parseInt(host.substring(colon + 1));
							host = host.substring(0, colon);
						}
						socket = new Socket(host, port);
						InputStream in = socket.getInputStream();
						StringBuilder text = new StringBuilder();
						byte[] buf = new byte[1024];
						int n;
						while (eventHandler != null && (n = in.read(buf)) != -1) {
							text.append(new String(buf, 0, n, "UTF-8"));
							Matcher m = code.matcher(text);
							// end marks the close of the last complete element, and only text
							// before it is deleted. An element split across reads, e.g.
							// '<Status>6</Sta' then 'tus>', is therefore matched once it is whole.
							int end = 0;
							while (m.find()) {
								// Re-reads the volatile field, so a handler swapped mid-read gets
								// the message and a null one gets nothing.
								Handler h = eventHandler;
								if (h != null) {
									h.sendMessage(Message.obtain(h, MSG_NOTIFY, m.group(1)));
								}
								end = m.end();
							}
							text.delete(0, end);
						}
					} catch (Exception e) {
						// camera not reachable: try again below
					} finally {
						try {
							if (socket != null) {
								socket.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// The pause also follows a normal end of stream, so an absent or
						// restarting camera costs one connection attempt every three seconds. An
						// interrupt ends the thread.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "ntk-notify");
		// As a daemon thread it does not keep the VM alive.
		eventThread.setDaemon(true);
		eventThread.start();
	}

	// ---- queries ----

	/** Current settings (3014): Cmd -> Status. */
	public static Map qryDeviceStatus() {
		List<ParseResult> list;
		try {
			list = SendCmdParseEntity.qryDeviceStatusListResult(send(3014, ""));
		} catch (RuntimeException e) {
			return null;
		}
		if (list == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (ParseResult result : list) {
			// If the same Cmd appears twice, the later Status wins.
			map.put(result.getCmd(), result.getStatus());
		}
		return map;
	}

	public static String qryDiskSpace() {
		return value(3017, "");
	}

	/** Movie sizes (3030) as Index -> Name (or Size when the Name is empty). */
	public static ParseResult qryDeviceRecSizeList() {
		List<ParseRecSizeResult> list;
		try {
			list = SendCmdParseEntity.qryRecSizeListResult(send(3030, ""));
		} catch (RuntimeException e) {
			return null;
		}
		if (list == null) {
			return null;
		}
		// The TreeMap orders keys by their Index text, so '10' sorts before '2'.
		Map<String, String> map = new TreeMap<String, String>();
		for (ParseRecSizeResult size : list) {
			map.put(size.getIndex(), size.getName() == null || size.getName().equals("") ? size.getSize() : size.getName());
		}
		// The map is returned wrapped in a new ParseResult with Cmd '3030', not as a bare Map.
		ParseResult result = new ParseResult();
		result.setCmd("3030");
		result.setDeviceStatusMap(map);
		return result;
	}

	public static String qryCardStatus() {
		return value(3024, "");
	}

	public static String qryRecTime() {
		return value(2016, "");
	}

	/** Camera Wi-Fi name and password (3029): SSID, PASSPHRASE. */
	public static Map qrySSID() {
		ParseResult result;
		try {
			result = SendCmdParseEntity.qryWifiResult(send(3029, ""));
		} catch (RuntimeException e) {
			return null;
		}
		if (result == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("SSID", result.getSSID());
		map.put("PASSPHRASE", result.getPASSPHRASE());
		return map;
	}

	public static String qryFWVersion() {
		return string(3012);
	}

	/** The camera's menu (3031): Cmd -> (option Index -> option text). */
	public static TreeMap qryMenuItemList() {
		String xml = send(3031, "&str=11223344");
		try {
			// Malformed XML or an Item without a Cmd element makes the whole menu null rather than
			// partial.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			TreeMap<String, Map<String, String>> menu = new TreeMap<String, Map<String, String>>();
			NodeList items = doc.getElementsByTagName("Item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				NodeList index = item.getElementsByTagName("Index");
				NodeList id = item.getElementsByTagName("Id");
				Map<String, String> options = new TreeMap<String, String>();
				// Index and Id are paired by position, and extra entries of the longer list are
				// dropped, e.g. three Index and two Id give two options.
				for (int j = 0; j < index.getLength() && j < id.getLength(); j++) {
					options.put(index.item(j).getTextContent(), id.item(j).getTextContent());
				}
				// If two Items share a Cmd, the later Item's options replace the earlier ones.
				menu.put(item.getElementsByTagName("Cmd").item(0).getTextContent(), options);
			}
			return menu;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String qryBatteryStatus() {
		return value(3019, "");
	}

	public static String qryMaxRecSec() {
		return value(2009, "");
	}

	public static String qryMaxPhotoNum() {
		return value(1003, "");
	}

	public static String qryDeviceCapForTVOut() {
		return value(3022, "");
	}

	/** Details of one file (4005), as the camera's reply text. */
	public static String getFileInfoFromUrl(String url) {
		// The command goes to the file's own URL, not to Util.url(). An empty reply is reported as
		// null.
		String reply = SendCmdParseEntity.sendCommand(url + "?custom=1&cmd=4005", 4005);
		return reply.equals("") ? null : reply;
	}

	// ---- capture ----

	public static String changeMode(int mode) {
		// The mode number is sent in decimal as par.
		return status(3001, par(String.valueOf(mode)));
	}

	/** Takes a photo (1001): NAME, FPATH and FREEPICNUM of the new picture. */
	public static Map takePhoto() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(send(1001, ""))));
			Map<String, String> map = new HashMap<String, String>();
			for (String tag : new String[] {"NAME", "FPATH", "FREEPICNUM"}) {
				// The first occurrence of each tag is taken. A missing tag makes item(0) null and
				// throws, which the catch turns into a null result.
				map.put(tag, doc.getElementsByTagName(tag).item(0).getTextContent());
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** "1" starts recording, "0" stops it. */
	public static String record(String onOff) {
		return status(2001, par(onOff));
	}

	public static String takePictureOnRecord() {
		return status(2017, "");
	}

	// ---- files ----

	/** Deletes one file, given by its URL (http://<camera>/CARDV/...) or its camera path (A:\...). */
	public static String delFileFromUrl(String url) {
		String path = url;
		if (path.startsWith("http://")) {
			int slash = path.indexOf('/', "http://".length());
			path = "A:" + path.substring(slash).replace("/", "\\");
		}
		try {
			// The camera path is percent-encoded as ISO-8859-1, so each backslash is sent as %5C.
			return status(4003, "&str=" + URLEncoder.encode(path, "ISO-8859-1"));
		} catch (Exception e) {
			return null;
		}
	}

	public static String delAllDeviceFile() {
		return status(4004, "");
	}

	public static ParseResult getFileList() {
		try {
			// Unlike the other queries, this returns the parser's ParseResult whole, with its file
			// list.
			return SendCmdParseEntity.qryFileListResult(send(3015, ""));
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static Bitmap getScreenImageFromURL(String url) {
		// 4002 asks for the screen-sized image of the file at this URL, 4001 for its thumbnail.
		return image(url + "?custom=1&cmd=4002");
	}

	public static Bitmap getThumbnailImageFromURL(String url) {
		return image(url + "?custom=1&cmd=4001");
	}

	private static Bitmap image(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode, so a null result here can
				// also mean an unreadable body.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// ---- settings ----

	/** Sends "NNNN[&par=..]" as given and returns the camera's reply text. */
	public static String customFunctionForCommand(String command) {
		// Passes 0 as the cmd because the command number is inside the caller's text. The text is
		// sent unencoded, so it must already be URL-safe.
		String reply = SendCmdParseEntity.sendCommand(Util.url() + "?custom=1&cmd=" + command, 0);
		return reply.equals("") ? null : reply;
	}

	public static String setPhotoSize(String value) {
		return status(1002, par(value));
	}

	public static String setMovieWDR(boolean isOpen) {
		return status(2004, par(isOpen));
	}

	public static String setMovieDTOSD(boolean ison) {
		return status(2008, par(ison));
	}

	public static String setMovieEV(String ev) {
		return status(2005, par(ev));
	}

	public static String setMovieCyclicRec(String number) {
		return status(2003, par(number));
	}

	public static String setMovieGSensorSens(String number) {
		return status(2011, par(number));
	}

	public static String setMovieAudio(boolean ison) {
		return status(2007, par(ison));
	}

	public static String setMovieMotionDet(boolean ison) {
		return status(2006, par(ison));
	}

	public static String setMovieRecordSize(String value) {
		return status(2002, par(value));
	}

	public static String setMovieRecOnConnect(boolean isConnect) {
		return status(2012, par(isConnect));
	}

	public static String setMovieTime(String hour, String minute, String second) {
		// The parts are joined as given, without encoding, e.g. '09', '05', '00' sends
		// '&str=09:05:00'. The caller supplies any zero-padding.
		return status(3006, "&str=" + hour + ":" + minute + ":" + second);
	}

	public static String setMovieDate(String year, String month, String day) {
		// Year, month and day are joined with '-' in that order, unencoded, as the time is.
		return status(3005, "&str=" + year + "-" + month + "-" + day);
	}

	public static String setPowerOffTime(String time) {
		return status(3007, par(time));
	}

	public static String setTVFormat(String format) {
		return status(3009, par(format));
	}

	public static String setDeviceLanguage(String lan) {
		return status(3008, par(lan));
	}

	// ---- device ----

	public static String devSaveAllSettings() {
		return status(3021, "");
	}

	public static String devExeFWUpdate() {
		return status(3013, "");
	}

	public static String devQryFWUploadURL() {
		return string(3026);
	}

	public static String devSysReset() {
		return status(3011, "");
	}

	public static String devFormatStorage(String storageType) {
		return status(3010, par(storageType));
	}
}
