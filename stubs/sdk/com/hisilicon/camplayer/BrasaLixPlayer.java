/*
 * Stand-in for the HiSilicon camera player (com.hisilicon.camplayer.BrasaLixPlayer), a native
 * RTSP/HTTP video renderer that cannot be had here. It draws nothing: it keeps the player's state
 * (idle, prepared, playing, paused, stopped), a position clock while playing, and reports
 * HICAMPLAYER_STATE_PLAY / PAUSE through its listener once start() / pause() took effect, so the
 * callers' reconnect logic sees a playing stream. Only the members the app calls are here.
 */
package com.hisilicon.camplayer;

import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.URI;

public class BrasaLixPlayer {

	public enum BrasaLixPlayerState {
		HICAMPLAYER_STATE_IDLE,
		HICAMPLAYER_STATE_PREPARED,
		HICAMPLAYER_STATE_PLAY,
		HICAMPLAYER_STATE_PAUSE,
		HICAMPLAYER_STATE_STOP
	}

	public interface BrasaLixPlayerStateListener {
		void onError(BrasaLixPlayer player, String message, int errorCode);

		void onASRChange(BrasaLixPlayer player);

		void onBufferingUpdate(BrasaLixPlayer player, int percent);

		void onFinish(BrasaLixPlayer player);

		void onStateChange(BrasaLixPlayer player, BrasaLixPlayerState state);
	}

	public interface onSeekBufferingStateListener {
		void onSeekBufferingStart(BrasaLixPlayer player);

		void onSeekBufferingLoadingPercent(BrasaLixPlayer player, int percent);

		void onSeekBufferingEnd(BrasaLixPlayer player);
	}

	private BrasaLixPlayerState state = BrasaLixPlayerState.HICAMPLAYER_STATE_IDLE;
	private String source;
	private BrasaLixPlayerStateListener listener;
	private onSeekBufferingStateListener seekListener;
	private long positionMs;
	private long startedAt;

	public BrasaLixPlayer() {
	}

	public void setDisplay(SurfaceHolder holder) {
	}

	public void setDataSource(String url) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}
		try {
			if (new URI(url).getHost() == null) {
				throw new IOException("no host in " + url);
			}
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
		source = url;
		state = BrasaLixPlayerState.HICAMPLAYER_STATE_IDLE;
	}

	public void prepare() throws IOException {
		if (source == null) {
			throw new IllegalStateException("no data source");
		}
		positionMs = 0;
		state = BrasaLixPlayerState.HICAMPLAYER_STATE_PREPARED;
	}

	public synchronized void start() {
		if (state == BrasaLixPlayerState.HICAMPLAYER_STATE_PLAY) {
			return; // already playing
		}
		if (state != BrasaLixPlayerState.HICAMPLAYER_STATE_PREPARED
				&& state != BrasaLixPlayerState.HICAMPLAYER_STATE_PAUSE) {
			throw new IllegalStateException("start in state " + state);
		}
		startedAt = System.currentTimeMillis();
		state = BrasaLixPlayerState.HICAMPLAYER_STATE_PLAY;
		notifyState();
	}

	public synchronized void pause() {
		if (state == BrasaLixPlayerState.HICAMPLAYER_STATE_PLAY) {
			positionMs = getCurrentPosition();
			state = BrasaLixPlayerState.HICAMPLAYER_STATE_PAUSE;
			notifyState();
		}
	}

	public synchronized void stop() {
		positionMs = 0;
		state = BrasaLixPlayerState.HICAMPLAYER_STATE_STOP;
	}

	public synchronized void reset() {
		source = null;
		positionMs = 0;
		state = BrasaLixPlayerState.HICAMPLAYER_STATE_IDLE;
	}

	public synchronized void release() {
		reset();
		listener = null;
		seekListener = null;
	}

	public synchronized void seekTo(int ms) {
		if (seekListener != null) seekListener.onSeekBufferingStart(this);
		positionMs = Math.max(0, ms);
		startedAt = System.currentTimeMillis();
		if (seekListener != null) seekListener.onSeekBufferingEnd(this);
	}

	public synchronized boolean isPlaying() {
		return state == BrasaLixPlayerState.HICAMPLAYER_STATE_PLAY;
	}

	public synchronized int getCurrentPosition() {
		if (state == BrasaLixPlayerState.HICAMPLAYER_STATE_PLAY) {
			return (int) (positionMs + System.currentTimeMillis() - startedAt);
		}
		return (int) positionMs;
	}

	/** The stand-in decodes no stream, so the length is unknown. */
	public int getDuration() {
		return 0;
	}

	public int getVideoWidth() {
		return 0;
	}

	public int getVideoHeight() {
		return 0;
	}

	public void setBrasaLixPlayerListener(BrasaLixPlayerStateListener l) {
		listener = l;
	}

	public void setOnSeekBufferingStateListener(onSeekBufferingStateListener l) {
		seekListener = l;
	}

	private void notifyState() {
		if (listener != null) listener.onStateChange(this, state);
	}
}
