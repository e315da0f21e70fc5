/*
 * Stand-in for the GPU transcoder's format presets (com.zenvitor.transcode.format.MediaFormatStrategyPresets),
 * part of a GPU transcoder no served package provides.
 */
package com.zenvitor.transcode.format;

public class MediaFormatStrategyPresets {

    private static final MediaFormatStrategy ANDROID_720P = new MediaFormatStrategy() {
    };

    /** The 720p H.264 preset; the stand-in transcoder keeps the input's format. */
    public static MediaFormatStrategy createAndroid720pStrategy() {
        return ANDROID_720P;
    }
}
