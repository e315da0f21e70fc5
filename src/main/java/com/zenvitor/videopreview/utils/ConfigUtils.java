/*
 * Keeps one shared video path and frame interval, and reads the video's format on request.
 * getInstance creates the single object on first use. getMediaFormat opens whatever path is stored
 * at the time of each call, so a path set later is picked up on the next call.
 */
package com.zenvitor.videopreview.utils;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

/**
 * The video the preview screen works on: its path, its video format and the time between its frames.
 */
public class ConfigUtils {

    private static ConfigUtils instance;
    private String videoPath;
    private int frameInterval;

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance.
     */
    public static synchronized ConfigUtils getInstance() {
        if (instance == null) instance = new ConfigUtils();
        return instance;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /** Milliseconds between two frames. */
    public void setFrameInterval(int frameInterval) {
        this.frameInterval = frameInterval;
    }

    /** The format of the first video track of the video, or null when the file cannot be read or has none. */
    public MediaFormat getMediaFormat() {
        // With no path set, it returns null before any extractor is created.
        if (videoPath == null) return null;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Returns at the first track whose MIME type starts with video/, so any audio
                // tracks listed before it are passed over.
                if (mime != null && mime.startsWith("video/")) return format;
            }
        } catch (Exception e) {
            Log.e("ConfigUtils", "cannot read " + videoPath, e);
        } finally {
            // Runs on every exit, including the return from inside the loop and the catch, so each
            // call releases its extractor.
            extractor.release();
        }
        return null;
    }
}
