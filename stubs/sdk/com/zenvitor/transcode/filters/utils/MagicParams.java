/*
 * Stand-in for the GPU transcoder's filter parameters (com.zenvitor.transcode.filters.utils.MagicParams),
 * part of a GPU filter engine no served package provides. It only holds the context the filters read.
 */
package com.zenvitor.transcode.filters.utils;

import android.content.Context;

public class MagicParams {

    public static Context context;
}
