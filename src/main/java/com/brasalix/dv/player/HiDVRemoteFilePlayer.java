/*
 * Wraps a BrasaLixPlayer so it can be driven through the player interface. Each control call
 * forwards to the wrapped player, logs any exception it throws and turns it into a false return.
 * The wrapped player's state, finish, error and seek buffering callbacks are translated into
 * listener events. Volume goes through the system AudioManager instead of the player.
 */
package com.brasalix.dv.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.hisilicon.camplayer.BrasaLixPlayer;
import com.hisilicon.camplayer.BrasaLixPlayer.BrasaLixPlayerState;
import com.hisilicon.camplayer.BrasaLixPlayer.BrasaLixPlayerStateListener;
import com.hisilicon.camplayer.BrasaLixPlayer.onSeekBufferingStateListener;

import java.io.IOException;

/**
 * Adapts BrasaLixPlayer to the player interface and forwards its callbacks to at most one listener; a
 * new registration replaces the old one.
 */
public class HiDVRemoteFilePlayer implements HiDVPlayerInterface,BrasaLixPlayerStateListener,onSeekBufferingStateListener {

	private String TAG = HiDVRemoteFilePlayer.class.getSimpleName();
	
	private BrasaLixPlayer player;
	
	private AudioManager audioManager;
	
	/**
	 * This single listener receives the translated events; while it is null, events are dropped.
	 */
	private HiDVPlayerListener mPlayerListeners;
	
	/**
	 * If BrasaLixPlayer creation or setDisplay throws IllegalStateException, the callbacks are never
	 * attached, so no listener events arrive from this player.
	 */
	public HiDVRemoteFilePlayer(Context context,SurfaceHolder mVideoSurfaceHolder) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
			player = new BrasaLixPlayer();
			player.setDisplay(mVideoSurfaceHolder);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		}
		player.setBrasaLixPlayerListener(this);
		player.setOnSeekBufferingStateListener(this);
	}
	
	@Override
	public void registerListener(HiDVPlayerListener playerListener) {
		synchronized(this){
			mPlayerListeners = playerListener;
		}
	}

	@Override
	public void unRegisterListener(HiDVPlayerListener playerListener) {
		synchronized(this){
			// The listener is cleared only when the argument equals the current one, so
			// unregistering a listener that was already replaced leaves the newer one in place.
			if(playerListener.equals(mPlayerListeners))
				mPlayerListeners = null;
		}
	}

	@Override
	public boolean setDataSource(String url, HiDVMediaType mediaType) {
		
		// The field stays null when the BrasaLixPlayer constructor threw, so every control then
		// returns false without acting.
		if(player == null) return false;

		// Only VIDEO sources reach the player; PICTURE returns false without touching it.
		if(mediaType == HiDVMediaType.VIDEO){
			try {
				// Illegal argument, illegal state and IO failures are each logged and reported as
				// false.
				player.setDataSource(url);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e(TAG, "reason="+e.getMessage());
				return false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "reason="+e.getMessage());
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "reason="+e.getMessage());
				return false;
			}
		}else{
			return false;
		}
		return true;
	}

	@Override
	public boolean prepare() {
		if(player == null ) return false;
		try {
			player.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "reason="+e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "reason="+e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean play() {
		if(player == null) return false;
		try {
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "reason="+e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean pause() {
		if(player == null) return false;
		try {
			player.pause();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "reason="+e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean stop() {
		if(player == null) return false;
		try {
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "reason="+e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean seek(int offset) {
		if(player == null) return false;
		// Unlike the other controls, seekTo is not wrapped in a try, so this returns true whenever
		// a player exists. Seek progress is reported through the seek buffering callbacks.
		player.seekTo(offset);
		return true;
	}

	@Override
	public int getCurrentPosition() {
		// Returns 0 when there is no player, the same value as a real position of 0.
		if(player == null) return 0;
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		if(player == null) return 0;
		return player.getDuration();
	}

	@Override
	public int getVideoWidth() {
		if(player == null) return 0;
		return player.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		if(player == null) return 0;
		return player.getVideoHeight();
	}

	@Override
	public void release() {
		if(player == null) return;
		try {
			// Exceptions are only logged, since release returns nothing to report them.
			player.release();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "reason="+e.getMessage());
		}
	}

	@Override
	public boolean setVolume(int volume) {
		if(audioManager == null) return false;
		// Sets the system-wide music stream volume, not a level for this player alone; a flags
		// value of 0 shows no volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		return true;
	}

	@Override
	public HiDVPlayerType getType() {
		return HiDVPlayerType.REMOTE_FILE_PLAYER;
	}

	@Override
	public void onASRChange(BrasaLixPlayer camPlayer) {
		
	}

	@Override
	public void onBufferingUpdate(BrasaLixPlayer camPlayer, int percent) {
		
	}

	@Override
	public void onError(BrasaLixPlayer camPlayer, String msg, int errorcode) {
		// Only the message is forwarded; the error code is not passed to the listener.
		if(mPlayerListeners != null){
			Log.i(TAG, "onError="+msg);
			mPlayerListeners.onError(msg);
		}
	}

	@Override
	public void onFinish(BrasaLixPlayer camPlayer) {
		if(mPlayerListeners != null){
			// Reaching the end of the media is reported as STOPED.
			mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.STOPED);
		}
	}

	@Override
	public void onStateChange(BrasaLixPlayer camPlayer, BrasaLixPlayerState state) {
		// Only the prepared, play and pause states are mapped; any other state produces no
		// listener event.
		switch (state) {
		case HICAMPLAYER_STATE_PREPARED:
			if(mPlayerListeners != null){
				mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PREPARED);
			}
			break;
		case HICAMPLAYER_STATE_PLAY:
			if(mPlayerListeners != null){
				mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PLAYING);
			}
			break;
		case HICAMPLAYER_STATE_PAUSE:
			if(mPlayerListeners != null){
				mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PAUSED);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onSeekBufferingEnd(BrasaLixPlayer camPlayer) {
		if(mPlayerListeners != null){
			// Start and end carry no progress, so -1 is passed as the percent; only SEEK_MID
			// passes a real value.
			mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_END,-1);
		}
	}

	@Override
	public void onSeekBufferingLoadingPercent(BrasaLixPlayer camPlayer, int percent) {
		if(mPlayerListeners != null){
			Log.i(TAG, "bufferingpercent="+percent);
			mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_MID, percent);
		}
	}

	@Override
	public void onSeekBufferingStart(BrasaLixPlayer camPlayer) {
		if(mPlayerListeners != null){
			mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_START,-1);
		}
	}

	@Override
	public HiDVPlayerStatus getStatus() {
		return null;
	}

}
