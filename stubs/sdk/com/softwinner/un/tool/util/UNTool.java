/*
 * Stand-in for the Allwinner "UN" camera SDK's UNTool (com.softwinner.un.tool): LAN search, connect
 * and ioctrl exchange with a UN camera, replies handed to one UNToolCallbackListener.
 *
 * Where: the camera is reached at System property "goaction.un.host" (host[:port], default
 * 192.168.100.1:80, the camera's HTTP address; the camera serves its files over TCP on that port and
 * answers this protocol over UDP on the same port number).
 *
 * Protocol: one UDP datagram per frame, all ints 4-byte little-endian:
 *     int type, int sid, int flags, int len, byte[len] payload
 * Each request is sent from a fresh socket; the camera answers to the sender with one or more reply
 * frames, flags bit 0 set on every frame but the last of that reply ("more follows").
 *     search   type 12321, sid -1, no payload -> 12322 with N LanSearchInfo records (UID[20] IP[16])
 *     connect  type 12288, sid -1, payload uid[20] password[20] -> 12289 (sid = new session) or 12290
 *     ioctrl   type T, the session's sid, the message's payload -> the camera's reply frames (T+1 ...)
 * Payload layouts are those of UNIOCtrlDefs. A search with no answer within TIMEOUT_MS is reported as
 * 12322 with no record, a connect with no answer as 12290; an unanswered ioctrl gives no reply.
 * Requests run one at a time in the order sent; each reply frame is delivered once, in order, on the
 * main looper, until deInitTool.
 */
package com.softwinner.un.tool.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.softwinner.un.tool.domain.IOCtrlMessage;
import com.softwinner.un.tool.domain.IOCtrlReturnMsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UNTool {

	public interface UNToolCallbackListener {
		void handleUNToolCallback(IOCtrlReturnMsg returnMsg);
	}

	private static final String TAG = "UNTool";
	public static final String HOST_PROPERTY = "goaction.un.host";
	private static final String DEFAULT_HOST = "192.168.100.1:80";
	private static final int TYPE_SEARCH = 12321;
	private static final int TYPE_SEARCH_RESP = 12322;
	private static final int TYPE_CONNECT = 12288;
	private static final int TYPE_CONNECT_FAIL = 12290;
	private static final int HEADER_SIZE = 16;
	private static final int FLAG_MORE = 1;
	private static final int TIMEOUT_MS = 1000;

	private static UNTool instance;

	private volatile UNToolCallbackListener listener;
	private volatile boolean inited;
	private ExecutorService worker;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized UNTool getInstance() {
		if (instance == null) {
			instance = new UNTool();
		}
		return instance;
	}

	public synchronized void initTool(Context context) {
		if (worker == null || worker.isShutdown()) {
			worker = Executors.newSingleThreadExecutor();
		}
		inited = true;
	}

	public void setCallbackListener(UNToolCallbackListener listener) {
		this.listener = listener;
	}

	public void sendSearchDevice() {
		submit(TYPE_SEARCH, -1, new byte[0], TYPE_SEARCH_RESP);
	}

	public void sendConnectDevice(String uid, String password) {
		Charset utf8 = Charset.forName("UTF-8");
		byte[] payload = new byte[40];
		byte[] u = uid.getBytes(utf8);
		byte[] p = password.getBytes(utf8);
		System.arraycopy(u, 0, payload, 0, Math.min(u.length, 20));
		System.arraycopy(p, 0, payload, 20, Math.min(p.length, 20));
		submit(TYPE_CONNECT, -1, payload, TYPE_CONNECT_FAIL);
	}

	public void sendIOCtrlMsg(IOCtrlMessage msg) {
		if (msg == null) {
			return;
		}
		submit(msg.getIOCTRLType(), msg.getSid(), msg.getData(), -1);
	}

	public void unBindUNService(Context context) {
	}

	public synchronized void deInitTool(Context context) {
		inited = false;
		if (worker != null) {
			worker.shutdownNow();
			worker = null;
		}
	}

	private synchronized void submit(final int type, final int sid, final byte[] payload, final int noAnswerType) {
		if (!inited || worker == null) {
			Log.w(TAG, "not initialised, dropped type " + type);
			return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				exchange(type, sid, payload, noAnswerType);
			}
		});
	}

	private void exchange(int type, int sid, byte[] payload, int noAnswerType) {
		String host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST).trim();
		int port = 80;
		int colon = host.lastIndexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		DatagramSocket socket = null;
		boolean answered = false;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT_MS);
			byte[] frame = ByteBuffer.allocate(HEADER_SIZE + payload.length).order(ByteOrder.LITTLE_ENDIAN)
					.putInt(type).putInt(sid).putInt(0).putInt(payload.length).put(payload).array();
			socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(host), port));
			byte[] buf = new byte[65536];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if (packet.getLength() < HEADER_SIZE) {
					continue;
				}
				ByteBuffer in = ByteBuffer.wrap(buf, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				int rType = in.getInt();
				int rSid = in.getInt();
				int flags = in.getInt();
				int len = Math.max(0, Math.min(in.getInt(), in.remaining()));
				byte[] data = Arrays.copyOfRange(buf, HEADER_SIZE, HEADER_SIZE + len);
				answered = true;
				deliver(new IOCtrlReturnMsg(rType, rSid, data));
				if ((flags & FLAG_MORE) == 0) {
					break;
				}
			}
		} catch (SocketTimeoutException e) {
			Log.w(TAG, "no answer from " + host + ":" + port + " to type " + type);
		} catch (Exception e) {
			Log.w(TAG, "exchange of type " + type + " failed: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		if (!answered && noAnswerType != -1) {
			deliver(new IOCtrlReturnMsg(noAnswerType, -1, new byte[0]));
		}
	}

	private void deliver(final IOCtrlReturnMsg msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				UNToolCallbackListener l = listener;
				if (inited && l != null) {
					l.handleUNToolCallback(msg);
				}
			}
		});
	}
}
