/*
 * Stand-in for the Yixia video editor's native FFmpeg wrapper (com.yixia.videoeditor.adapter.UtilityAdapter
 * over libutility.so), which cannot be had. It reads the command the app builds
 * ("ffmpeg -i IN ... -vcodec X ... OUT"), and runs one background job per tag that remuxes the audio and
 * video tracks of the MP4 file IN into the MP4 file OUT with isoparser (no scaling, no re-encoding).
 * The time processed is the length of the input once its tracks are written.
 */
package com.yixia.videoeditor.adapter;

import android.util.Log;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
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
        return job == null ? 0 : (int) job.doneMs;
    }

    /** JSON with "duration" in seconds (the longest track), or "{}" when the file cannot be read. */
    public static String FFmpegVideoGetInfo(String path) {
        try {
            return new JSONObject().put("duration", String.valueOf(durationMs(MovieCreator.build(path)) / 1000.0)).toString();
        } catch (Exception e) {
            Log.e(TAG, "info " + path, e);
            return "{}";
        }
    }

    private static long durationMs(Movie movie) {
        long ms = 0;
        for (Track t : movie.getTracks()) {
            ms = Math.max(ms, t.getDuration() * 1000 / t.getTrackMetaData().getTimescale());
        }
        return ms;
    }

    private static class Job extends Thread {
        final String in, out;
        volatile boolean killed;
        volatile long doneMs;

        Job(String in, String out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                Movie source = MovieCreator.build(in);
                Movie movie = new Movie();
                for (Track t : source.getTracks()) {
                    if ("vide".equals(t.getHandler()) || "soun".equals(t.getHandler())) movie.addTrack(t);
                }
                if (movie.getTracks().isEmpty()) throw new IllegalStateException("no track to write");
                new File(out).getAbsoluteFile().getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    if (!killed) new DefaultMp4Builder().build(movie).writeContainer(fos.getChannel());
                } finally {
                    fos.close();
                }
                ok = !killed;
                if (ok) doneMs = durationMs(movie);
            } catch (Exception e) {
                Log.e(TAG, "job " + in + " -> " + out, e);
            } finally {
                if (!ok) new File(out).delete();
            }
        }
    }
}
