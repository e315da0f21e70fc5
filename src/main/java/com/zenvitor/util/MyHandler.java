/*
 * Takes a pooled Message from the handler and queues it, either now or after a delay in
 * milliseconds. The handler's own thread runs handleMessage, so callers on worker threads can
 * reach views through it.
 */
package com.zenvitor.util;

import android.os.Handler;
import android.os.Message;

/**
 * Sends a message with what and obj to a handler, from any thread.
 */
public class MyHandler {

	public static void sendMessage(int what, Object obj, Handler handler) {
		Message msg = handler.obtainMessage(what, obj);
		handler.sendMessage(msg);
	}

	public static void sendMessage(int what, Object obj, long delayMillis, Handler handler) {
		Message msg = handler.obtainMessage(what, obj);
		handler.sendMessageDelayed(msg, delayMillis);
	}
}
