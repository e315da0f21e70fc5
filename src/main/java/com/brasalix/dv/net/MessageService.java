/*
 * Runs a single polling thread that reads messages through G.DV.getMessage and turns each one into
 * a broadcast. A sleeping camera is not polled.
 */
package com.brasalix.dv.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brasalix.dv.biz.G;

import java.util.Map;

/**
 * Polls the camera's message channel about once a second and broadcasts each message as
 * com.brasalix.dv.MESSAGE_ACTION with extras "data" (the message text) and "event" (int).
 * It stops itself when the camera has not answered for MAX_MISSES polls in a row.
 */
public class MessageService extends Service {
	public static final String MESSAGE_ACTION = "com.brasalix.dv.MESSAGE_ACTION";
	private static final int MAX_MISSES = 10;
	private volatile boolean running;
	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (thread == null) {
			running = true;
			thread = new Thread("BrasaLix MessageService") {
				@Override
				public void run() {
					int misses = 0;
					while (running) {
						// While the camera sleeps, the empty string counts as an answer, so sleep
						// resets the miss count and never stops the service.
						String text = G.dv.isSleeping ? "" : G.dv.getMessage();
						if (text == null) {
							// Ten null replies in a row, about ten seconds of silence, end the
							// loop.
							if (++misses >= MAX_MISSES) break;
						} else {
							misses = 0;
							if (text.length() > 0) {
								Map<String, String> m = G.DV.parse(text);
								Intent i = new Intent(MESSAGE_ACTION);
								i.putExtra("data", text);
								try {
									// A missing or non-numeric event throws and falls back to 0.
									i.putExtra("event", Integer.parseInt(m.get("event")));
								} catch (Exception e) {
									i.putExtra("event", 0);
								}
								sendBroadcast(i);
								// Skips the pause so queued messages are drained back to back.
								continue;
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
					// Calls stopSelf only when the loop ended on its own. After onDestroy, running
					// is false and nothing more happens.
					if (running) stopSelf();
				}
			};
			thread.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (thread != null) thread.interrupt();
		thread = null;
		super.onDestroy();
	}
}
