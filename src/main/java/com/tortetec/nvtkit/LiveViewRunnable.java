/*
 * Runnable that first makes sure the shared Util live-view links are filled, then starts playback
 * of the movie link. PhotoCaptureRunnable reuses its two static helpers with the photo link. The
 * links and the player sit in static fields, so all runners share them.
 */
package com.tortetec.nvtkit;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.tortetec.util.Util;
import com.welrira.entity.SendCmdParseEntity;

import org.videolan.libvlc.VideoInterface;

import java.util.Map;

/**
 * Plays the camera's movie live view on NVTKitModel.mVlcEngine; the link is the one the camera
 * names in its 2019 reply (asked for here when not known yet).
 */
class LiveViewRunnable implements Runnable {
	private final SurfaceHolder holder;
	private final Handler handler;
	private final VideoInterface surface;

	LiveViewRunnable(SurfaceHolder holder, Handler handler, VideoInterface surface) {
		this.holder = holder;
		this.handler = handler;
		this.surface = surface;
	}

	/** Fills Util.movie_url / photo_url from the camera's 2019 reply if they are still unknown. */
	static void qryLiveViewLinks() {
		// The camera is asked only while either link is missing; once both are set they are
		// reused.
		if (Util.movie_url != null && Util.photo_url != null) {
			return;
		}
		try {
			Map links = SendCmdParseEntity.getLiveViewFMT(
					SendCmdParseEntity.sendCommand(Util.url() + "?custom=1&cmd=2019", 2019));
			if (links != null && links.get("MovieLiveViewLink") != null) {
				Util.movie_url = links.get("MovieLiveViewLink").toString();
				Util.photo_url = links.get("PhotoLiveViewLink").toString();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	static void play(String url, SurfaceHolder holder, Handler handler, VideoInterface surface) {
		// With no known link or no engine, it returns quietly and nothing plays.
		if (url == null || NVTKitModel.mVlcEngine == null) {
			return;
		}
		// The player is created for the url first, and only then given the holder's surface.
		NVTKitModel.mVlcEngine.createPlayer(url, holder, false, handler);
		NVTKitModel.mVlcEngine.attachSurface(holder.getSurface(), surface);
	}

	@Override
	public void run() {
		qryLiveViewLinks();
		play(Util.movie_url, holder, handler, surface);
	}
}
