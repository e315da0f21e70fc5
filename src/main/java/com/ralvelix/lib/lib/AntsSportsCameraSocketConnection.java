/*
 * Keeps one TCP command connection to the camera and runs a strict request-reply exchange over it.
 * Callers queue CameraMessage objects with sendMessage. A single background thread sends the head
 * of the queue only after the previous request has been answered, and polls the socket for text at
 * other times. Incoming text is cut into JSON objects, which set shared AppConstant flags and are
 * routed to the current message's callback or to registered handlers. start must run before
 * sendMessage, because the queue exists only between start and close, and a successful session
 * start reply stores the token that later requests carry.
 */
package com.ralvelix.lib.lib;

import android.util.Log;

import com.ralvelix.lib.lib.util.Logger;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LogManager;
import com.welrira.CameraApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AntsSportsCameraSocketConnection implements CameraCommandHandler {

	private static AntsSportsCameraSocketConnection instance;
	private static boolean debugMode = true;

	private final static String filter = "msg_id";

	public static boolean sessionStart = false;
	private static final int connection_timeout = 10000;
	private static final int command_port = AppConstant.AMBA_PORT;
	private static final String default_host = AppConstant.AMBA_IP;
	private static final int buffer_size = 1024 * 16;
	private static final int so_timeout = 2000;
	private static final long sleep_timeout = 100;

	/**
	 * Handlers registered here receive every msg_id 7 notification; the list is wrapped as
	 * synchronized because the handler thread reads it while other threads may change it.
	 */
	private List<CameraMessageCallback> mHandlerList;
	private List<CameraMessageCallback> mNotificationList;

	/**
	 * The request sent last and still awaiting its reply; replies are matched against its command,
	 * and it is null between sessions.
	 */
	private CameraMessage mCurrentMessage;

	private LinkedBlockingQueue<CameraMessage> mMessageQueue;

	private ConnectionController mController;

	private MessageHandleThread mMessageHandlerThread;
	/**
	 * Gate for the send loop: it is false from the moment a request is sent until a matching reply
	 * or an error arrives, so at most one queued request is outstanding. Error paths set it true
	 * so a lost reply does not stall the queue.
	 */
	private boolean isReceivedResponse = true;
	/**
	 * Once forceSendStopSessionMessage runs, sendMessage drops every message for the life of this
	 * instance; stop clears the singleton, so getInstance then builds a fresh one with this flag
	 * false.
	 */
	private boolean isStopSet = false;

	/**
	 * Lazily creates the shared instance; after stop has cleared it, the next call builds a new
	 * one with empty handler lists and no bound controller.
	 */
	public static AntsSportsCameraSocketConnection getInstance() {
		if (instance == null) {
			syncInit();
		}
		return instance;
	}

	static private void syncInit() {
		if (instance == null) {
			instance = new AntsSportsCameraSocketConnection();
		}
	}

	public AntsSportsCameraSocketConnection() {
		mHandlerList = Collections.synchronizedList(new ArrayList<CameraMessageCallback>());
		mNotificationList = Collections.synchronizedList(new ArrayList<CameraMessageCallback>());
	}

	public void bindController(ConnectionController controller) {
		mController = controller;
	}

	private void addMessage(CameraMessage msg) {

		// CameraMessage equality rests on the command id alone, so contains is true for any queued
		// message with the same id, whatever its parameters.
		if (!mMessageQueue.contains(msg)) {
			mMessageQueue.add(msg);
			Log.d("req_add", msg.toString());
		} else if (msg.getCommand() != 515) {
			// an equal message is already queued; only command 515 is not queued twice
			mMessageQueue.add(msg);
			if (debugMode)
				Log.d("req_add", msg.toString());
		}

	}

	public void clearMessageQueue() {
		if (mMessageQueue != null)
			mMessageQueue.clear();
	}

	/**
	 * Setting stop ends the run loop, and closing the socket makes a pending read or write fail so
	 * the thread sees the flag. Nulling the queue turns sendMessage into a no-op until start runs
	 * again, and resetting the gate lets the next session send at once.
	 */
	private void close() {

		AmbaCameraDataConnection.closeOldDataSocket();
		if (mMessageHandlerThread != null && mMessageHandlerThread.isAlive()) {
			mMessageHandlerThread.stop = true;

			mMessageHandlerThread.closeSocket();
			mMessageHandlerThread = null;
		}

		if (mMessageQueue != null) {
			mMessageQueue.clear();
			mMessageQueue = null;
		}

		isReceivedResponse = true;

		mCurrentMessage = null;
		sessionStart = false;
	}

	/**
	 * Writes straight to the socket through the thread's sendCommand, bypassing both the queue and
	 * the one-outstanding-request gate; nothing is sent if no thread is alive.
	 */
	public void forceSendStopSessionMessage(CameraMessage stopSessionMessage) {

		if (mMessageHandlerThread != null && mMessageHandlerThread.isAlive()) {
			mMessageHandlerThread.sendCommand(stopSessionMessage);
			isStopSet = true;
		}

	}

	public void notifyAllController(int what) {
		if (mController != null) {
			mController.onConnectionNotify(what);
		}
	}

	/**
	 * Adds a handler for msg_id 7 notifications; null and duplicate callbacks are ignored.
	 */
	public void registerNotificationHandler(CameraMessageCallback callback) {
		if (callback != null) {
			if (!mHandlerList.contains(callback)) {
				mHandlerList.add(callback);
			}
		}
	}

	/**
	 * Drops the message when start has not run, after close, or once a forced stop session has
	 * been sent.
	 */
	public void sendMessage(CameraMessage message) {

		if (mMessageQueue != null && !isStopSet) {
			addMessage(message);
		}

	}

	/**
	 * Delegates to the handler thread, starting one first if none is alive.
	 */
	@Override
	public byte[] recv(int bytes_length) {
		if (mMessageHandlerThread == null || !mMessageHandlerThread.isAlive()) {
			mMessageHandlerThread = new MessageHandleThread();
			mMessageHandlerThread.start();
		}
		return mMessageHandlerThread.recv(bytes_length);
	}

	/**
	 * Closes any earlier session first, so calling start again discards queued messages and
	 * reconnects with a new thread.
	 */
	public void start() {
		close();
		if (mMessageQueue == null) {
			mMessageQueue = new LinkedBlockingQueue<CameraMessage>();
		}
		if (mMessageHandlerThread == null || !mMessageHandlerThread.isAlive()) {
			mMessageHandlerThread = new MessageHandleThread();
			mMessageHandlerThread.start();
		}

	}

	public void stop() {
		close();

		instance = null;

	}

	public void unBindController(ConnectionController controller) {
		mController = null;
	}

	public void unRegisterNotificationHandler(CameraMessageCallback callback) {
		if (callback != null) {
			if (mHandlerList.contains(callback)) {
				mHandlerList.remove(callback);
			}
		}
	}

	/**
	 * Owns the socket, its reader and writer, and the receive buffer for one session; close
	 * discards it and start creates a new one.
	 */
	class MessageHandleThread extends Thread {

		private Logger logger;

		private char[] cbuf;
		private boolean stop;
		private StringBuilder strBuilder;
		private Socket socket;
		private InputStreamReader receiver;
		private OutputStreamWriter sender;
		private Pattern pattern;
		/**
		 * Session token from the session start reply; it stays -1 until then and is attached to
		 * every request except session start.
		 */
		private int token = -1;
		/**
		 * Matches a brace-delimited object whose body may hold flat nested objects and arrays
		 * containing one flat object; deeper nesting is not matched as one unit.
		 */
		private static final String regex = "\\{[^\\{\\}]*(\\{[^\\{\\}]*\\}[^\\{\\}]*)*(\\[\\{[^\\{\\}]*\\}\\][^\\{\\}]*)*" + "\\}";

		/**
		 * The matcher runs on a snapshot of the buffer while deletions hit strBuilder itself,
		 * hence the offset shift. Example: two 20-char replies joined by \r\n; the first deletes
		 * 20 chars and sets consumed to 20, the second starts at 22 in the snapshot, so start is 2
		 * and 22 chars are deleted, emptying the buffer. A match without msg_id stops the scan and
		 * stays buffered along with everything after it.
		 */
		private void checkJson(String content) {
			Matcher m = pattern.matcher(content);
			if (debugMode) {
				Log.d("message", content);
			}
			int start = 0;
			int consumed = 0;
			String json = null;
			try {
				while (m.find()) {

					json = m.group();
					if (!json.contains(filter))
						return;

					// Offsets are shifted by what earlier matches already removed; text before the
					// match, such as line breaks between replies, is removed with it.
					start = m.start() - consumed;

					dispatchMessageResponse(json);

					strBuilder.delete(0, start + json.length());
					consumed = m.end();
				}
			} catch (JSONException e1) {
				// A reply that fails to parse is still removed so it is not parsed again, and the
				// gate is reopened so the queue does not wait on it.
				strBuilder.delete(0, start + json.length());
				isReceivedResponse = true;
				logger.log("error:", e1.getMessage());
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				isReceivedResponse = true;
				logger.log("error:", e.getMessage());
			}
		}

		private void closeSocket() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Parses one reply, records camera events in shared AppConstant flags, then decides
		 * whether it answers the current request and which callbacks get it.
		 */
		private void dispatchMessageResponse(String json) throws JSONException, IOException {

			// Returns early only when both are null. A non-null json with no current message
			// proceeds and is treated as not being a response further down.
			if ((json == null) && (mCurrentMessage == null)) {
				isReceivedResponse = true;
				return;
			}

			JSONObject ret = new JSONObject(json);
			if (debugMode)
				Log.d("req_response", json);
			logger.log("response:", json);

			LogManager.e("", "dispatchMessageResponse:" + json);

			// msg_id 5 with rval -1 clears the application-wide isOk flag.
			if (ret.optInt("msg_id") == 5) {
				if (ret.optInt("rval") == -1) {
					CameraApplication.isOk = false;
				}

			}

			// Event replies raise flags that other code polls; the completion events also store
			// their param as the finished file path.
			String type = ret.optString("type");;
			String param = ret.optString("param");
			if (type.equals("start_photo_capture")) {
				AppConstant.STARTPHOTOCAPTURE = true;
			} else if (type.equals("start_video_record")) {
				AppConstant.STARTVIDEORECORD = true;
			} else if (type.equals("start_timelapse_photo")) {
				AppConstant.STARTAUTOPHOTO = true;
			}

			if (type.equals("App_connecting")) {

				AppConstant.HEARTSO35 = true;

			} else if (type.equals("burst_complete")) {

				AppConstant.BURSTCOMPLETE = true;
				AppConstant.COMPLETEFILEPATH = param;

			} else if (type.equals("photo_taken")) {

				AppConstant.PHOTOTAKEN = true;
				AppConstant.COMPLETEFILEPATH = param;

			} else if (type.equals("precise_cont_complete")) {

				AppConstant.PRECISECONTCOMPLETA = true;
				AppConstant.COMPLETEFILEPATH = param;

			} else if (type.equals("video_record_complete")) {

				AppConstant.VIDEORECORDCOMPLETE = true;
				AppConstant.COMPLETEFILEPATH = param;

			} else if (type.equals("continue_burst_complete")) {
				AppConstant.PHOTOBURSTCOMPLETE = true;
			} else if (type.equals("complete_timelapse_photo")) {
				AppConstant.PHOTOAUTOCOMPLETE = true;
			}

			if (type.equals("self_capture_stop")) {
				AppConstant.SELFCAPTURESTOP = true;
			}

			int msgID = ret.optInt("msg_id");

			// answer message 1793 from the camera with rval 0
			if (msgID == 1793) {
				CameraMessage stopMessage = new CameraMessage(1793, null);
				stopMessage.put("rval", 0);
				sendMessage(stopMessage);

			}
			else if (mCurrentMessage == null || (mCurrentMessage.getCommand() != ret.optInt("msg_id")
					&& !ret.optString("type").startsWith("complete_")
					&& !ret.optString("type").startsWith("switch_to")
					&& !ret.optString("type").startsWith("continue_burst_")
					&& !ret.optString("type").startsWith("start_timelapse_photo"))) {

				// not a response to the current message

			} else {

				// Reached when the reply's msg_id equals the current command or its type starts
				// with one of the listed prefixes; reopening the gate lets the loop send the next
				// request.
				isReceivedResponse = true;

				if (mCurrentMessage.getCallBack() != null) {

					int msgId = ret.optInt("msg_id");
					if (msgId == 257) {
						// session start: "param" carries the session token
						if (ret.optInt("rval") < 0 || ret.optInt("param") < 0) {
							mCurrentMessage.getCallBack().onReceiveErrorMessage(mCurrentMessage, ret);
						} else {
							// On success it opens a fresh data socket, stores the token, reports
							// success and queues a keepalive (259) carrying the token; with rval 0
							// this branch also reaches onReceiveMessage below.
							initDataSocket();

							sessionStart = true;
							token = ret.optInt("param");
							notifyAllController(ConnectionController.CONNECTION_SUCCESS);
							CameraMessage keepAliveMessage = new CameraMessage(259, null);
							keepAliveMessage.put("token", token);
							keepAliveMessage.put("param", "none_force");
							sendMessage(keepAliveMessage);
						}

					} else {

						// dispatch notification message to the notification handlers
						if (msgId == 7) {
							if (mCurrentMessage.getCallBack() != null) {
								mCurrentMessage.getCallBack().onReceiveNotification(ret);
							}
							// The current callback is skipped here because it was notified just
							// above, so no handler gets the same notification twice.
							for (int i = 0; i < mHandlerList.size(); i++) {
								CameraMessageCallback handler = mHandlerList.get(i);
								if (handler != mCurrentMessage.getCallBack()) {
									handler.onReceiveNotification(ret);
								}
							}
						}
					}

					//dispatch the response from the command to the handlers who is set in message
					if (ret.optInt("rval") == 0) {
						// Replies with a nonzero rval reach no onReceiveMessage; session start is
						// the only case that reports through onReceiveErrorMessage.
						mCurrentMessage.getCallBack().onReceiveMessage(mCurrentMessage, ret);
					}
				}
			}
		}

		private void initDataSocket() {
			try {
				AmbaCameraDataConnection.closeOldDataSocket();
				AmbaCameraDataConnection.getDataSocket();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Each socket timeout uses up one of five attempts; any other exception waits 1000 ms (100
		 * * 10) and retries without using one, so the loop ends only on success, five timeouts or
		 * stop.
		 */
		private boolean initialize() {

			int attemp = 5;
			while (attemp > 0 && !stop) {
				try {
					socket = new Socket();
					SocketAddress localAddr = new InetSocketAddress(InetAddress.getByName(default_host), command_port);
					socket.setTcpNoDelay(true);
					socket.setTrafficClass(0x14);
					socket.setKeepAlive(true);
					socket.setPerformancePreferences(0, 1, 1);
					// Reads block for at most 2 s; connect waits up to 10 s.
					socket.setSoTimeout(so_timeout);

					// 16384 / 4 gives a 4096-byte send buffer.
					socket.setSendBufferSize(buffer_size / 4);
					socket.setReuseAddress(true);

					socket.connect(localAddr, connection_timeout);

					receiver = new InputStreamReader(socket.getInputStream());
					sender = new OutputStreamWriter(socket.getOutputStream());
					pattern = Pattern.compile(regex);
					// Receive buffer of 16384 chars, filled at most once per poll.
					cbuf = new char[buffer_size];

					strBuilder = new StringBuilder();

					// Set after connecting so the first queued request goes out without waiting.
					isReceivedResponse = true;

					logger = new Logger(debugMode);

					return true;
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					attemp--;
					continue;
				} catch (Exception e) {
					e.printStackTrace();
					// retry connect
					try {
						TimeUnit.MILLISECONDS.sleep(sleep_timeout * 10);
						continue;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

				}
			}

			return false;
		}

		@Override
		public synchronized void start() {
			super.start();
		}

		/**
		 * Reads only when the reader is ready; otherwise it sleeps 50 ms (100 / 2) so the loop
		 * does not spin.
		 */
		private void receiveMessage() {

			try {

				socket.getInputStream().available();

				if (receiver.ready()) {
					int len = receiver.read(cbuf);

					if (len != -1 && !stop) {
						strBuilder.append(cbuf, 0, len);

						// Parses only when the buffer starts with { and ends with }, so a reply
						// split across reads waits for its closing part.
						if (strBuilder.charAt(0) == '{'
								&& strBuilder.charAt(strBuilder.length() - 1) == '}') {
							checkJson(strBuilder.toString());
						}
					}

				} else {
					TimeUnit.MILLISECONDS.sleep(sleep_timeout / 2);
				}

			} catch (IOException e) {

				e.printStackTrace();
				isReceivedResponse = true;

			} catch (InterruptedException e) {

				e.printStackTrace();

			}
		}

		@Override
		public void run() {
			super.run();
			if (initialize()) {
				while (!stop) {

					if (mMessageQueue.size() > 0 && isReceivedResponse) {
						final CameraMessage msg = mMessageQueue.poll();

						mCurrentMessage = msg;
						isReceivedResponse = false;

						sendCommand(msg);
					} else {
						receiveMessage();
					}
				}
			} else {
				// Reported when initialize gave up, either after five timeouts or because stop was
				// set.
				notifyAllController(ConnectionController.CONNECTION_FAILD);
			}
		}

		public byte[] recv(final int bytes_length) {
			return null;
		}

		/**
		 * Synchronized because forceSendStopSessionMessage calls it from another thread while the
		 * loop may be writing; it returns without sending until initialize has set up the writer.
		 * Each request goes out as one JSON line ending in \r\n.
		 */
		public synchronized void sendCommand(CameraMessage msg) {
			if (sender == null || logger == null) {
				return;
			}
			try {
				if (msg.getCommand() == 257) {
					// session start is sent before a token exists
					msg.put("token", 0);
				}
				else if (msg.getCommand() == 1793) {
					// The 1793 reply expects no answer, so the gate is reopened as it is sent.
					msg.put("token", token);
					isReceivedResponse = true;

				} else {
					msg.put("token", token);
				}

				JSONObject content = msg.toJsonObject();

				String command = content.toString() + "\r\n";
				sender.write(command);
				sender.flush();

				logger.log("req:", content.toString());
				if (debugMode)
					Log.d("req", content.toString());

			} catch (IOException e) {

				// A write failure reopens the gate and reports a connection failure to the bound
				// controller.
				isReceivedResponse = true;

				logger.log("error:", e.getMessage());

				notifyAllController(ConnectionController.CONNECTION_FAILD);

				msg.put("token", token);

				e.printStackTrace();
			}
		}

	}

}
