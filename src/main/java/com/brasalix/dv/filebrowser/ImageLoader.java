/*
 * Decodes grid-cell thumbnails one at a time and keeps them in an in-memory LRU cache keyed by
 * each cell's origin_file tag. decodeSampledBitmapFromResource queues a cell and, the first time,
 * starts a Timer that polls every 50 ms. The timer thread takes the queue's head only while
 * bDecodeFinish is true, then finds or decodes the bitmap and posts the cell to handler. handler
 * sets the image and time text on its own thread and sets bDecodeFinish back to true, so each cell
 * waits for the one before it.
 */
package com.brasalix.dv.filebrowser;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasalix.dv.biz.GetLocalPath;
import com.brasalix.dv.biz.HiDefine;
import com.suncoamba.goaction.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private LruCache<String, Bitmap> mMemoryCache;
	private static final Object listAbsLock = new Object();
	private Timer timer = null;
	private ArrayList<RelativeLayout> listRelative = new ArrayList<RelativeLayout>();

	public ImageLoader() {
		// Cache size is one eighth of the maximum heap
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The limit is in bytes, matching sizeOf; a 256 MB heap gives a 32 MB cache.
		int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is kept, and the new bitmap is not stored.
		if (mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Recycles the evicted bitmap, so a view still showing it must be given another image first,
	 * as getView does.
	 */
	public void removeBitmapMemoryCache(String strPath) {
		if(null == strPath)
			return ;
		Bitmap bitmap = mMemoryCache.get(strPath);
		if (null != bitmap) {
			Log.d(TAG, strPath);
			mMemoryCache.remove(strPath);
			bitmap.recycle();
		}
	}
	
	public Bitmap getBitmapFromMemoryCache(String key) {
		Bitmap bmp = null;

		if(null == key)
			return bmp;
		
		bmp = mMemoryCache.get(key);
		return bmp;
	}

	public void decodeSampledBitmapFromResource(Resources res,
			RelativeLayout vHolderView) {
		synchronized (listAbsLock) {
			listRelative.add(vHolderView);
		}

		// Only one timer runs. release cancels it and clears the field, so the next request starts
		// a new one.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new DecodeImageTimer(res), 0, 50);
		}
	}

	/**
	 * Drops queued cells only; a cell already taken by the timer still finishes.
	 */
	public void clearDecodeData() {
		synchronized (listAbsLock) {
			listRelative.clear();
		}
	}

	public void release(){
		if(null != timer){
			timer.cancel();
			timer = null;
		}
	}
	
	private class DecodeImageTimer extends TimerTask {

		private Resources mRes;

		public DecodeImageTimer(Resources res) {
			mRes = res;
		}

		@Override
		public void run() {
			// Skips this tick while a previous cell is between decoding and the handler.
			if (!bDecodeFinish) {
				return;
			}

			RelativeLayout vShowHolder = null;
			synchronized (listAbsLock) {
				if (listRelative.size() == 0) {
					return;
				}
				bDecodeFinish = false;
				vShowHolder = listRelative.get(0);
				listRelative.remove(0);
			}

			getImageThumbnail(mRes, vShowHolder);
		}
	}
	
	/**
	 * Shared by the timer thread and the handler's thread. Every exit of getImageThumbnail and
	 * handleMessage must set it true again, or the queue stops draining.
	 */
	private boolean bDecodeFinish = true;
	/**
	 * Posts to the Looper of the thread that constructs the ImageLoader.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HiImageView hThumbnail = null;
			RelativeLayout vShowHolder = null;
			
			synchronized (listAbsLock) {
				vShowHolder = (RelativeLayout) msg.obj;
				if (null == vShowHolder) {
					bDecodeFinish = true;
					return;
				}
				if (null == (hThumbnail = (HiImageView) vShowHolder
						.findViewById(3))) {
					bDecodeFinish = true;
					return;
				}
			}

			Bitmap iBmp = null;
			synchronized(HiDefine.mBmpAbsLock){
				// Reads the tag at handling time, so a cell rebound since queuing looks up its new
				// path, and a miss leaves the image unset.
				iBmp = getBitmapFromMemoryCache((String) vShowHolder
						.getTag(R.string.origin_file));
				if (null == iBmp) {
					bDecodeFinish = true;
					return;
				}
				hThumbnail.setImageBitmap(iBmp);
	
				TextView videoTime = (TextView) vShowHolder
						.findViewById(1);
				if (null != videoTime) {
					DecimalFormat df = new DecimalFormat();
					df.applyPattern("00");
					// Formats arg1 as minutes and seconds; 125 becomes "02:05".
					videoTime.setText(df.format(msg.arg1 / 60) + ":" 
							+ df.format(msg.arg1 % 60));
				}
	
				bDecodeFinish = true;
			}
		}
	};

	private void getImageThumbnail(Resources res,
			RelativeLayout vShowHolder) {
		if (null == vShowHolder) {
			bDecodeFinish = true;
			return;
		}

		String strPathTag = (String) vShowHolder
				.getTag(R.string.origin_file);
		if (null == strPathTag) {
			bDecodeFinish = true;
			return;
		}
		int nType = GetLocalPath.getFileAttr(strPathTag);
		Bitmap iBitmap = null;

		// A cached bitmap skips decoding but still goes through the handler to be shown.
		iBitmap = getBitmapFromMemoryCache(strPathTag);
		if(null != iBitmap){
			Message msg = handler.obtainMessage();
		    msg.obj =  vShowHolder;
		    msg.arg1 = nType;
		    handler.sendMessage(msg);
			return;
		}

		HiImageView iThumbnailTag = (HiImageView) vShowHolder
				.findViewById(3);
		String strImageUrl = (String) iThumbnailTag
				.getTag(R.string.image_url);
		if (null == strImageUrl) {
			bDecodeFinish = true;
			return;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		// When the downloaded .THM is missing, the last four characters are replaced by the
		// origin's extension, so "/x/A001.THM" with an .LRV origin becomes "/x/A001.LRV". For .LRV
		// and .MP4 a frame is taken from that video.
		if (!(new File(strImageUrl)).exists()) {
			if (strPathTag.contains(".JPG")) {
				strImageUrl = strImageUrl.substring(0, 
						strImageUrl.length() - ".JPG".length()) + ".JPG";
			} else if (strPathTag.contains(".LRV")) {
				strImageUrl = strImageUrl.substring(0, 
						strImageUrl.length() - ".LRV".length()) + ".LRV";
				iBitmap = getVideoThumbnail(strImageUrl, 170, 170);
			} else if(strPathTag.contains(".MP4")){
				strImageUrl = strImageUrl.substring(0, 
						strImageUrl.length() - ".MP4".length()) + ".MP4";
				iBitmap = getVideoThumbnail(strImageUrl, 170, 170);
			}
		}

		Log.d(TAG, strImageUrl);
		// Only non-video files that exist are decoded here; videos keep the frame from above.
		if (!strImageUrl.endsWith(".MP4") 
			&& !strImageUrl.endsWith(".LRV")
			&& (new File(strImageUrl)).exists()) {
			// With inJustDecodeBounds set, this returns null and only fills outWidth and
			// outHeight.
			iBitmap = BitmapFactory.decodeFile(strImageUrl, opt);
			opt.inJustDecodeBounds = false;

			final int height = opt.outHeight;
			final int width = opt.outWidth;
			int reqHeight = 120;
			int reqWidth = 160;
			int inSampleSize = 1;

			int widthRatio = width / reqWidth;
			int heightRatio = height / reqHeight;

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
			// 1920 by 1080 gives ratios 12 and 9, so the sample size is 9. An image smaller than
			// 160 by 120 gives 0, which becomes 1.
			inSampleSize = inSampleSize <= 0 ? 1 : inSampleSize;
			opt.inSampleSize = inSampleSize;
			// Out of memory leaves iBitmap null, so the failure image is used.
			try {
				iBitmap = BitmapFactory.decodeFile(strImageUrl, opt);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
		}

		// The failure image is cached under the path as well, so that path is not decoded again
		// until evicted.
		if (null == iBitmap) {
			iBitmap = BitmapFactory.decodeResource(res,
					R.drawable.pic_fail_img);
		}

		synchronized(HiDefine.mBmpAbsLock){
			addBitmapToMemoryCache(strPathTag, iBitmap);
		}
		Message msg = handler.obtainMessage();
	    msg.obj =  vShowHolder;
	    msg.arg1 = nType;
	    handler.sendMessage(msg);
	}

    /** 
     * Creates a scaled thumbnail from a frame of the given video.
     */  
    private Bitmap getVideoThumbnail(String videoPath, int width, int height) {  
        Bitmap bitmap = null;  
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,  
        		MediaStore.Images.Thumbnails.MICRO_KIND);  
        // OPTIONS_RECYCLE_INPUT recycles the MICRO_KIND frame once it is scaled to width by
        // height. A null frame yields null.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,  
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
        return bitmap;  
    } 
}
