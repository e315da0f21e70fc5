/*
 * Stand-in for the HiSilicon camera player (com.hisilicon.camplayer.BrasaLixPlayer), a native
 * RTSP/HTTP video renderer that cannot be had here. It draws nothing: it keeps the player's state
 * (idle, prepared, playing, paused, stopped), a position clock while playing, and reports
 * HICAMPLAYER_STATE_PLAY / PAUSE through its listener once start() / pause() took effect, so the
 * callers' reconnect logic sees a playing stream. prepare() opens an http clip and reads its length
 * from its movie header (isoparser); the clock stops at that length and onFinish is told. An rtsp
 * live stream is not opened and has no length. Only the members the app calls are here.
 */
package com.hisilicon.camplayer;

import android.view.SurfaceHolder;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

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
	private int durationMs;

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
		durationMs = source.startsWith("http") ? length(source) : 0;
		positionMs = 0;
		state = BrasaLixPlayerState.HICAMPLAYER_STATE_PREPARED;
	}

	/** The clip's length in ms, from the movie header of the file at url. */
	private static int length(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		InputStream in = c.getInputStream();
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
			MovieBox moov = new IsoFile(new MemoryDataSourceImpl(b.toByteArray())).getMovieBox();
			if (moov == null) throw new IOException("no movie in " + url);
			return (int) (moov.getMovieHeaderBox().getDuration() * 1000 / moov.getMovieHeaderBox().getTimescale());
		} finally {
			in.close();
		}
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
		if (durationMs > 0) playOut();
	}

	/** While it plays, the clock runs to the clip's end; there the player stops and tells onFinish. */
	private void playOut() {
		new Thread("BrasaLixPlayer") {
			@Override
			public void run() {
				BrasaLixPlayerStateListener l;
				synchronized (BrasaLixPlayer.this) {
					while (state == BrasaLixPlayerState.HICAMPLAYER_STATE_PLAY && getCurrentPosition() < durationMs) {
						try {
							BrasaLixPlayer.this.wait(50);
						} catch (InterruptedException e) {
							return;
						}
					}
					if (state != BrasaLixPlayerState.HICAMPLAYER_STATE_PLAY) return;
					positionMs = durationMs;
					state = BrasaLixPlayerState.HICAMPLAYER_STATE_STOP;
					l = listener;
				}
				if (l != null) l.onFinish(BrasaLixPlayer.this);
			}
		}.start();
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

	/** The clip's length read at prepare(); 0 for a live stream. */
	public int getDuration() {
		return durationMs;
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
