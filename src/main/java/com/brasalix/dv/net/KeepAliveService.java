/*
 * Runs one polling thread per service instance and uses getLedState as the liveness probe, because
 * it returns null only when the camera did not answer.
 */
package com.brasalix.dv.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brasalix.dv.biz.G;

/**
 * Checks every 3 s that the camera answers. After MAX_MISSES checks without an answer it
 * broadcasts com.brasalix.dv.DV_ISALIVE_ACTION with extra "isAlive"=false, once per loss.
 * No checks are made while the camera sleeps.
 */
public class KeepAliveService extends Service {
	public static final String DV_ISALIVE_ACTION = "com.brasalix.dv.DV_ISALIVE_ACTION";
	private static final int MAX_MISSES = 3;
	private volatile boolean running;
	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Further start requests reuse the thread that is already running.
		if (thread == null) {
			running = true;
			thread = new Thread("BrasaLix KeepAliveService") {
				@Override
				public void run() {
					int misses = 0;
					while (running) {
						// While the camera sleeps, the miss count is kept rather than reset.
						if (!G.dv.isSleeping) {
							if (G.dv.getLedState() != null) {
								misses = 0;
							} else if (++misses == MAX_MISSES && running) {
								Intent i = new Intent(DV_ISALIVE_ACTION);
								i.putExtra("isAlive", false);
								sendBroadcast(i);
							}
						}
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			};
			thread.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		// interrupt wakes the sleep so the thread exits at once.
		if (thread != null) thread.interrupt();
		thread = null;
		super.onDestroy();
	}
}
