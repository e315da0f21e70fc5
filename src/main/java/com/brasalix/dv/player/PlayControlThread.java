/*
 * Runs playback commands on a background handler thread and reports the results to a UI Handler.
 * handleMessage takes command codes such as VIDEO_PULL, VIDEO_PLAY or VIDEO_SEEK and drives the
 * one HiDVPlayerInterface held in mPlayer. Each reply carries a result code, with arg1 set to
 * CONTROL_SUCCESS or CONTROL_FAIL. Player callbacks become UPDATE_*, SEEK_BUFFERRING_* or
 * PLAY_ERROR messages for the same UI Handler. mPlayLock guards mPlayer across the command
 * handler, the getters and stopPlayer, and mBquit lets stopPlayer silence any command still
 * waiting. startPlayer must store the surface before VIDEO_PULL builds a player from it.
 */
package com.brasalix.dv.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

public class PlayControlThread extends HandlerThread implements Handler.Callback, HiDVPlayerInterface.HiDVPlayerListener
{
	private static final String TAG = "PlayControlThread";
	/**
	 * Seekbar scale used by VIDEO_SEEK: an incoming position is multiplied by the player's unit
	 * factor and then divided by this value.
	 */
	public static final int SEEKBAR_MAX = 100;
	private HiDVPlayerInterface 	mPlayer;
	private boolean 	bPlaying = false;
	private Handler   mUIHandler;
	private Context   mContext;
	private SurfaceHolder videoSurfaceHolder;
	/**
	 * Held by every method that reads or replaces mPlayer, so a release in stopPlayer or
	 * VIDEO_STOP cannot overlap a command or getter that uses the same player.
	 */
	private final Object mPlayLock = new Object();
	/**
	 * Volatile, so handleMessage sees a stopPlayer call made on another thread even before that
	 * call takes the lock.
	 */
	private volatile boolean mBquit = false;

	public static final int VIDEO_PULL = 12;
	public static final int VIDEO_PLAY = 13;
	public static final int VIDEO_STOP = 14;
	public static final int VIDEO_PAUSE = 15;
	public static final int VIDEO_SEEK = 16;
	public static final int SET_VOLUME = 17;
	public static final int IMAGE_PLAY = 103;

	public static final int CONTROL_SUCCESS = 100;
	public static final int CONTROL_FAIL = 101;
	public static final int UNSUPPORT_OPERATE = 200;
	public static final int UPDATE_POSITION = 201;
	public static final int UPDATE_VOLUME = 202;
	public static final int UPDATE_PLAY_STATE_PLAYING = 203;
	public static final int UPDATE_PLAY_STATE_PAUSED = 204;
	public static final int UPDATE_PLAY_STATE_STOPPED = 205;
	public static final int UPDATE_PLAY_STATE_NO_MEDIA_PRESENT = 206;
	public static final int PLAY_ERROR = 400;
	public static final int SEEK_BUFFERRING_START = 300;
	public static final int SEEK_BUFFERRING_LOAD = 301;
	public static final int SEEK_BUFFERRING_END = 302;

	/**
	 * Result codes are sent back as the reply's what: VIDEO_PLAY_RESULT works out to 22,
	 * IMAGE_PLAY_RESULT to 104, IMAGE_STOP_RESULT to 105 and LOCAL_PLAY_SET_URI_RESULT to 26.
	 */
	public static final int VIDEO_PLAY_RESULT = VIDEO_PLAY + 9;
	public static final int VIDEO_STOP_RESULT = 106;
	public static final int VIDEO_PAUSE_RESULT = 21;
	public static final int VIDEO_SEEK_RESULT = 23;
	public static final int SET_VOLUME_RESULT = 24;
	public static final int IMAGE_PLAY_RESULT = IMAGE_PLAY + 1;
	public static final int IMAGE_STOP_RESULT = IMAGE_PLAY_RESULT + 1;
	public static final int LOCAL_PLAY_SET_URI_RESULT = VIDEO_PULL + 14;

	public PlayControlThread(String name, Handler handler, Context context)
	{
		super(name);
		mUIHandler = handler;
		mContext = context;
	}

	public PlayControlThread(String name, Handler handler)
	{
		this(name, handler, null);
	}

	/**
	 * Sets mBquit before taking the lock, so a command blocked on mPlayLock returns at once. It
	 * then drops every queued UI message so no stale progress arrives, and stops, detaches and
	 * releases the player. With no player it only sets the flag and clears the queue.
	 */
	public void stopPlayer()
	{
		mBquit = true;
		mUIHandler.removeCallbacksAndMessages(null);
		synchronized (mPlayLock)
		{
			if (mPlayer != null)
			{
				mPlayer.stop();
				mPlayer.unRegisterListener(this);
				mPlayer.release();
				mPlayer = null;
			}
		}
	}

	/**
	 * Only records the surface for the next VIDEO_PULL and turns command handling back on after
	 * stopPlayer; no player is created here.
	 */
	public void startPlayer(SurfaceHolder videoSurfaceHolder)
	{
		this.videoSurfaceHolder = videoSurfaceHolder;
		mBquit = false;
	}

	@Override
	public synchronized void start()
	{
		super.start();
	}

	@Override
	public boolean quit()
	{
		unRegisterDeviceListener();
		return super.quit();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The reply starts as UNSUPPORT_OPERATE with flag false. A command that finds no player,
		// or an unknown code, therefore answers UNSUPPORT_OPERATE with CONTROL_FAIL.
		boolean flag = false;
		Message playMsg = mUIHandler.obtainMessage();
		playMsg.what = PlayControlThread.UNSUPPORT_OPERATE;

		synchronized (mPlayLock)
		{
			// After stopPlayer the command is dropped and no reply is sent.
			if (mBquit)
			{
				//通知释放资源，不在更新进度状态
				return true;
			}
			switch (msg.what)
			{
				case VIDEO_PLAY:
					if (mPlayer != null)
					{
						flag = mPlayer.play();
						bPlaying = flag;
						playMsg.what = VIDEO_PLAY_RESULT;
					}
					break;
				case VIDEO_PAUSE:
					if (mPlayer != null)
					{
						flag = mPlayer.pause();
						// A successful pause marks the thread as not playing, which stops
						// onUpdateProgress from forwarding positions.
						bPlaying = !flag;
						playMsg.what = VIDEO_PAUSE_RESULT;
					}
					break;
				case VIDEO_STOP:
					if (mPlayer != null)
					{
						// The listener is removed before stop and release, and the field is
						// cleared, so later commands see no player.
						mPlayer.unRegisterListener(this);
						flag = mPlayer.stop();
						mPlayer.release();
						mPlayer = null;
						bPlaying = !flag;
						playMsg.what = VIDEO_STOP_RESULT;
					}
					break;
				case VIDEO_SEEK:
					if (mPlayer != null)
					{
						// msg.obj must be a boxed Integer. For a remote file, 50 becomes
						// 50*1000/100 = 500. For other player types the factor stays 1, so 250
						// becomes 250/100 = 2 after integer division.
						int position = (int) msg.obj;
						int max = 1;
						if (mPlayer.getType() == HiDVPlayerInterface.HiDVPlayerType.REMOTE_FILE_PLAYER)
						{
							//HTTP文件需要转换为毫秒单位
							max = 1000;
						}
						position *= max;
						position /= SEEKBAR_MAX;
						flag = mPlayer.seek(position);
						playMsg.what = VIDEO_SEEK_RESULT;
					}
					break;
				// Replaces any current player with a new remote file player on the stored surface,
				// then sets the source, prepares and plays in one step.
				case VIDEO_PULL:
					if (mPlayer != null)
					{
						mPlayer.unRegisterListener(this);
						mPlayer.stop();
						mPlayer.release();
					}
					mPlayer = new HiDVRemoteFilePlayer(mContext, videoSurfaceHolder);
					mPlayer.registerListener(this);
					Log.i(TAG, "REMOTE DataSource=" + msg.obj);
					String address = msg.obj.toString();
					// For http addresses, every ".MP4" in the text is replaced with ".LRV" before
					// the address becomes the data source.
					if (address.startsWith("http://")) {
						address = address.replace(".MP4", ".LRV");
					}
					flag = mPlayer.setDataSource(address, HiDVPlayerInterface.HiDVMediaType.VIDEO);
					// The non-short-circuit &= still runs prepare and play after an earlier step
					// fails; flag ends true only if all three steps succeed.
					flag &= mPlayer.prepare();
					flag &= mPlayer.play();
					playMsg.what = LOCAL_PLAY_SET_URI_RESULT;
					bPlaying = flag;
					break;
				case SET_VOLUME:
					// The reply always carries SET_VOLUME_RESULT; with no player it reports
					// CONTROL_FAIL.
					if (mPlayer != null)
					{
						flag = mPlayer.setVolume((int) msg.obj);
					}
					playMsg.what = SET_VOLUME_RESULT;
					break;
				case IMAGE_PLAY:
					if (mPlayer != null)
					{
						flag = mPlayer.play();
						playMsg.what = IMAGE_PLAY_RESULT;
					}
					break;
				default:
					break;
			}
			Log.i(TAG, "operate:" + msg.what + (flag ? " success" : " failed"));
			playMsg.arg1 = flag ? CONTROL_SUCCESS : CONTROL_FAIL;
			// Checked again because stopPlayer sets mBquit before it waits for the lock, so the
			// flag can turn true while this command runs.
			if (!mBquit)
			{
				mUIHandler.sendMessage(playMsg);
			}
			return true;
		}
	}

	/**
	 * Each getter takes the lock so it never reads a player that is being released, and it returns
	 * 0 when no player exists.
	 */
	public int getVideoHeight()
	{
		synchronized (mPlayLock)
		{
			if (mPlayer != null)
			{
				return mPlayer.getVideoHeight();
			}
			return 0;
		}
	}

	public int getVideoWidth()
	{
		synchronized (mPlayLock)
		{
			if (mPlayer != null)
			{
				return mPlayer.getVideoWidth();
			}
			return 0;
		}
	}

	public int getDuration()
	{
		synchronized (mPlayLock)
		{
			if (mPlayer != null)
			{
				return mPlayer.getDuration();
			}
			return 0;
		}
	}

	public int getCurrentPosition()
	{
		synchronized (mPlayLock)
		{
			if (mPlayer != null)
			{
				return mPlayer.getCurrentPosition();
			}
			return 0;
		}
	}

	public void unRegisterPlayListener()
	{
		synchronized (mPlayLock)
		{
			if (mPlayer != null)
			{
				mPlayer.unRegisterListener(this);
			}
		}

	}

	public void unRegisterDeviceListener()
	{
	}

	/*mediaplayer*/
	@Override
	public void onMediaChanged(String uri)
	{

	}

	/**
	 * Mirrors the player's state into bPlaying and the UI; any other status is only logged.
	 */
	@Override
	public void onTransportStateChange(HiDVPlayerInterface.HiDVPlayerStatus status)
	{
		Log.d(TAG, "currentStatus=" + status.toString());
		switch (status)
		{
			case PLAYING:
				bPlaying = true;
				mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_PLAYING);
				Log.i(TAG, "onTransportStateChange: Playing");
				break;
			case PAUSED:
				bPlaying = false;
				mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_PAUSED);
				Log.i(TAG, "onTransportStateChange: Paused");
				break;
			case STOPED:
				bPlaying = false;
				mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_STOPPED);
				Log.i(TAG, "onTransportStateChange: Stoped");
				break;
		}
	}

	@Override
	public void onUpdateVolume(int percent)
	{

		Message message = mUIHandler.obtainMessage();
		message.what = UPDATE_VOLUME;
		message.arg1 = percent;
		mUIHandler.sendMessage(message);
	}

	/**
	 * Progress is forwarded only while bPlaying is true, with arg1 the current position and arg2
	 * the total as the player gives them.
	 */
	@Override
	public void onUpdateProgress(int current, int total)
	{
		//播放时开始计算进度,暂停、停止、无媒体，则不再更新
		if (bPlaying)
		{
			Message message = mUIHandler.obtainMessage();
			message.what = UPDATE_POSITION;
			message.arg1 = current;
			message.arg2 = total;
			mUIHandler.sendMessage(message);
		}
	}

	@Override
	public void onBufferring(int percent)
	{

	}

	/**
	 * Clears bPlaying so progress stops, and hands the error text to the UI in obj.
	 */
	@Override
	public void onError(String error)
	{
		bPlaying = false;
		Message msg = mUIHandler.obtainMessage();
		msg.what = PLAY_ERROR;
		msg.obj = error;
		mUIHandler.sendMessage(msg);
	}

	/**
	 * SEEK_START pauses progress forwarding until SEEK_END turns it back on, and SEEK_MID forwards
	 * the load percent in arg1. If the status matches none of these, the message is still sent
	 * with what left at 0.
	 */
	@Override
	public void onSeekBufferringState(HiDVPlayerInterface.HiDVPlayerSeekStatus status, int percent)
	{
		Message msg = mUIHandler.obtainMessage();
		switch (status)
		{
			case SEEK_START:
				bPlaying = false;
				msg.what = SEEK_BUFFERRING_START;
				break;
			case SEEK_MID:
				msg.what = SEEK_BUFFERRING_LOAD;
				msg.arg1 = percent;
				break;
			case SEEK_END:
				bPlaying = true;
				msg.what = SEEK_BUFFERRING_END;
				break;
		}
		mUIHandler.sendMessage(msg);
	}
}
