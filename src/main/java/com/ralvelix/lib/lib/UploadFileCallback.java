/*
 * Single-method listener that receives an integer progress value during uploads.
 */
package com.ralvelix.lib.lib;

/**
 * <p> 文件上传回调
 */
public interface UploadFileCallback
{
    void onProgress(int progress);
}
