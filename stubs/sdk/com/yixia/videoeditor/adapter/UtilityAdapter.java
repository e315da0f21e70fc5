/*
 * Stand-in for the Yixia video editor's native FFmpeg wrapper (com.yixia.videoeditor.adapter.UtilityAdapter
 * over libutility.so), which cannot be had. It reads the command the app builds
 * ("ffmpeg -i IN ... -vcodec X ... OUT"), and runs one background job per tag that remuxes the audio and
 * video tracks of IN into the MP4 file OUT with MediaExtractor and MediaMuxer (no scaling, no re-encoding).
 * The time processed is the presentation time of the last written sample.
 */
package com.yixia.videoeditor.adapter;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UtilityAdapter {

    private static final String TAG = "UtilityAdapter";
    private static final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();

    /** Starts the command as a background job under tag; returns 0, or -1 for a command without input or output. */
    public static int FFmpegRun(String tag, String cmd) {
        String[] args = cmd.trim().split("\\s+");
        String in = null;
        for (int i = 0; i < args.length - 1; i++) {
            if ("-i".equals(args[i])) in = args[i + 1];
        }
        String out = args[args.length - 1];
        if (in == null || args.length < 4 || out.startsWith("-")) return -1;
        FFmpegKill(tag);
        Job job = new Job(in, out);
        jobs.put(tag, job);
        job.start();
        return 0;
    }

    /** Stops the job of tag; its unfinished output is deleted. */
    public static void FFmpegKill(String tag) {
        Job job = jobs.get(tag);
        if (job != null) job.killed = true;
    }

    public static boolean FFmpegIsRunning(String tag) {
        Job job = jobs.get(tag);
        return job != null && job.isAlive();
    }

    /** Milliseconds of the input processed by the job of the given tag. */
    public static int FFmpegVideoGetTransTime(int tag) {
        Job job = jobs.get(String.valueOf(tag));
        return job == null ? 0 : (int) (job.doneUs / 1000);
    }

    /** JSON with "duration" in seconds (the longest track), or "{}" when the file cannot be read. */
    public static String FFmpegVideoGetInfo(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            long us = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.containsKey(MediaFormat.KEY_DURATION)) us = Math.max(us, f.getLong(MediaFormat.KEY_DURATION));
            }
            return new JSONObject().put("duration", String.valueOf(us / 1000000.0)).toString();
        } catch (Exception e) {
            Log.e(TAG, "info " + path, e);
            return "{}";
        } finally {
            extractor.release();
        }
    }

    private static class Job extends Thread {
        final String in, out;
        volatile boolean killed;
        volatile long doneUs;

        Job(String in, String out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            MediaExtractor extractor = new MediaExtractor();
            MediaMuxer muxer = null;
            boolean ok = false;
            try {
                extractor.setDataSource(in);
                muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int[] map = new int[extractor.getTrackCount()];
                int size = 1 << 20;
                int added = 0;
                for (int i = 0; i < map.length; i++) {
                    map[i] = -1;
                    MediaFormat f = extractor.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) continue;
                    try {
                        map[i] = muxer.addTrack(f);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "track " + i + " (" + mime + ") cannot go into MP4, left out");
                        continue;
                    }
                    extractor.selectTrack(i);
                    added++;
                    if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) size = Math.max(size, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                if (added == 0) throw new IllegalStateException("no track to write");
                muxer.start();
                ByteBuffer buffer = ByteBuffer.allocate(size);
                android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
                while (!killed) {
                    int track = extractor.getSampleTrackIndex();
                    if (track < 0) break;
                    info.offset = 0;
                    info.size = extractor.readSampleData(buffer, 0);
                    if (info.size < 0) break;
                    info.presentationTimeUs = extractor.getSampleTime();
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(map[track], buffer, info);
                    doneUs = Math.max(doneUs, info.presentationTimeUs);
                    extractor.advance();
                }
                muxer.stop();
                ok = !killed;
            } catch (Exception e) {
                Log.e(TAG, "job " + in + " -> " + out, e);
            } finally {
                extractor.release();
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (Exception ignored) {
                    }
                }
                if (!ok) new File(out).delete();
            }
        }
    }
}
