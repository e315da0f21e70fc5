/*
 * Defines a media player contract. Callers register a listener, set a data source, prepare, drive
 * playback with play, pause, seek and stop, and finally release. The listener receives errors,
 * progress, volume, buffering and transport state changes.
 */
package com.brasalix.dv.player;

public interface HiDVPlayerInterface {
	
	public enum HiDVMediaType {
		PICTURE,
		VIDEO
	}
	
	public enum HiDVPlayerType {
		LOCAL_FILE_PLAYER,
		REMOTE_FILE_PLAYER,
		DMR_PLAYER
	}
	
	/**
	 * These are the phases of buffering after a seek. The remote file player passes -1 as the
	 * percent with the start and end phases.
	 */
	public enum HiDVPlayerSeekStatus {
		SEEK_START,
		SEEK_MID,
		SEEK_END
	}
	
	public enum HiDVPlayerStatus {
		PREPARED,
		PLAYING,
		PAUSED,
		STOPED,
		RELEASE,
		ERROR
	}
	
	public interface HiDVPlayerListener {
		
		public void onError(String reason);
		
		public void onUpdateProgress(int progress,int total);
		
		public void onUpdateVolume(int volume);
		
		public void onBufferring(int percent);
		
		public void onMediaChanged(String url);
		
		public void onTransportStateChange(HiDVPlayerStatus status);
		
		public void onSeekBufferringState(HiDVPlayerSeekStatus seekstatus,int percent);
	}
	
	public HiDVPlayerStatus getStatus();
	
	public void registerListener(HiDVPlayerListener playerListener);
	
	public void unRegisterListener(HiDVPlayerListener playerListener);
	
	/**
	 * Returns false when the source is not accepted; the remote file player accepts only VIDEO.
	 */
	public boolean setDataSource(String url,HiDVMediaType mediaType);
	
	public boolean prepare();
	
	public boolean play();
	
	public boolean pause();
	
	public boolean stop();
	
	public boolean seek(int offset);
	
	public int getCurrentPosition();
	
	public int getDuration();
	
	public int getVideoWidth();
	
	public int getVideoHeight();
	
	public void release();
	
	public boolean setVolume(int volume);
	
	public HiDVPlayerType getType();
}
