/*
 * Runs the same two steps as LiveViewRunnable.run but plays Util.photo_url. The shared query fills
 * both links at once, so whichever runner goes first saves the other a request.
 */
package com.tortetec.nvtkit;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.tortetec.util.Util;

import org.videolan.libvlc.VideoInterface;

/**
 * Plays the camera's photo-mode live view on NVTKitModel.mVlcEngine (PhotoLiveViewLink of the
 * 2019 reply).
 */
class PhotoCaptureRunnable implements Runnable {
	private final SurfaceHolder holder;
	private final Handler handler;
	private final VideoInterface surface;

	PhotoCaptureRunnable(SurfaceHolder holder, Handler handler, VideoInterface surface) {
		this.holder = holder;
		this.handler = handler;
		this.surface = surface;
	}

	@Override
	public void run() {
		LiveViewRunnable.qryLiveViewLinks();
		LiveViewRunnable.play(Util.photo_url, holder, handler, surface);
	}
}
