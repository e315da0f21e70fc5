/*
 * Stand-in for the GPU transcoder's filter factory (com.zenvitor.transcode.filters.helper.MagicFilterFactory),
 * part of a GPU filter engine no served package provides. It builds no GL filter; it only remembers the
 * filter the user chose last, which the transcoder is given when a video is saved.
 */
package com.zenvitor.transcode.filters.helper;

public class MagicFilterFactory {

    private static volatile MagicFilterType filterType = MagicFilterType.NONE;

    public static void setCurrentFilterType(MagicFilterType type) {
        filterType = type == null ? MagicFilterType.NONE : type;
    }

    public static MagicFilterType getCurrentFilterType() {
        return filterType;
    }
}
