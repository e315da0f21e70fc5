/*
 * Stand-in for the GPU transcoder with filters (com.zenvitor.transcode.MediaTranscoder), which no served
 * package provides. It writes the output file from the input (a plain copy: no re-encoding, no filter)
 * on a background thread and reports progress, completion, cancel or failure on the main Looper.
 */
package com.zenvitor.transcode;

import android.os.Handler;
import android.os.Looper;

import com.zenvitor.transcode.filters.helper.MagicFilterType;
import com.zenvitor.transcode.format.MediaFormatStrategy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Copies the input to outPath on a single shared background thread, so jobs run one after another;
 * the filterType, params and outFormatStrategy arguments are never read, and an interrupt (for
 * example from cancelling the returned Future with interruption) or any error deletes the partial
 * output before onTranscodeCanceled or onTranscodeFailed is posted.
 */
public class MediaTranscoder {

    private static MediaTranscoder instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Listener {
        /** progress runs from 0 to 1; a negative value means it is unknown. */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) instance = new MediaTranscoder();
        return instance;
    }

    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
                                       MagicFilterType filterType, HashMap params,
                                       MediaFormatStrategy outFormatStrategy, final Listener listener) {
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    copy(inFileDescriptor, outPath, listener);
                } catch (final InterruptedIOException e) {
                    new File(outPath).delete();
                    post(new Runnable() {
                        public void run() {
                            listener.onTranscodeCanceled();
                        }
                    });
                    throw e;
                } catch (final Exception e) {
                    new File(outPath).delete();
                    post(new Runnable() {
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                    throw e;
                }
                post(new Runnable() {
                    public void run() {
                        listener.onTranscodeCompleted();
                    }
                });
                return null;
            }
        });
    }

    private void copy(FileDescriptor in, String outPath, final Listener listener) throws IOException {
        FileInputStream input = new FileInputStream(in);
        FileOutputStream output = new FileOutputStream(outPath);
        try {
            final long total = input.getChannel().size();
            long done = 0;
            long lastReport = -1;
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = input.read(buffer)) > 0) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("canceled");
                output.write(buffer, 0, n);
                done += n;
                final double progress = total > 0 ? (double) done / total : -1;
                long step = (long) (progress * 100);
                if (step != lastReport) {
                    lastReport = step;
                    post(new Runnable() {
                        public void run() {
                            listener.onTranscodeProgress(progress);
                        }
                    });
                }
            }
        } finally {
            output.close();
            input.close();
        }
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
