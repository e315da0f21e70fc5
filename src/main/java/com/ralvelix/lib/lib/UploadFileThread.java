/*
 * Copies a local file onto the camera data socket's output stream on its own thread and reports
 * the running byte count to a callback after each chunk. Stopping is cooperative: stopThread
 * clears a flag that the copy loop checks before it reads the next chunk.
 */
package com.ralvelix.lib.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * <p> 文件上传线程
 */
public class UploadFileThread extends Thread
{
    /**
     * Set true only when run starts copying, and cleared by stopThread.
     */
    private boolean isRunning = false;
    private File file;
    private UploadFileCallback callback;

    /**
     * <p> 文件上传初始化
     *
     * @param file     文件
     * @param callback 文件上传回调
     */
    public UploadFileThread(File file, UploadFileCallback callback)
    {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        super.run();
        try
        {
            BufferedOutputStream outputStream = new BufferedOutputStream(AmbaCameraDataConnection.getDataSocket().getOutputStream());
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            byte[] buf = new byte[10240];
            int len;
            int totalLength = 0;
            isRunning = true;
            while (isRunning)
            {
                // read returns -1 at end of file, which ends the loop just as a cleared flag does.
                if ((len = inputStream.read(buf)) <= 0)
                {
                    break;
                }
                outputStream.write(buf, 0, len);
                outputStream.flush();
                totalLength += len;
                // The callback gets the cumulative bytes sent, not a percentage: a 25,000-byte
                // file reports 10240, 20480, then 25000.
                callback.onProgress(totalLength);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * <p> 终止文件上传线程
     */
    public void stopThread()
    {
        isRunning = false;
    }
}
