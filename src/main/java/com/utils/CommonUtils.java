/*
 * Builds a thumbnail bitmap from a video file or stream by reading one frame with
 * MediaMetadataRetriever.
 */
package com.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.util.HashMap;

/**
 * Video thumbnails read from a (remote) video URL.
 */
public class CommonUtils {

	/** A frame of the video, reduced to 96x96 for MICRO_KIND (3), or null when it cannot be read. */
	public static Bitmap createVideoThumbnail(String url, int kind) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		try {
			// http and rtsp URLs use the header-map overload with an empty map; anything else is
			// treated as a local path.
			if (url.startsWith("http") || url.startsWith("rtsp")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			bitmap = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Release runs even after a failure, so the retriever is freed on every path.
				retriever.release();
			} catch (Exception e) {
				// already released
			}
		}
		if (bitmap != null && kind == 3) {
			// OPTIONS_RECYCLE_INPUT recycles the full frame once the 96x96 copy exists; any other
			// kind returns the full-size frame.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}
}
