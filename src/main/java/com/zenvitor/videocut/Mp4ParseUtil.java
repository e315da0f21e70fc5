/*
 * Loads the movie with mp4parser, snaps the requested times to the key frames of one track, crops
 * every track to the samples in that window and writes the result. Any exception is only logged,
 * so the caller cannot tell that the cut failed.
 */
package com.zenvitor.videocut;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Cuts a part out of an MP4 file without re-encoding. The start moves back to the key frame before it,
 * the end to the key frame after it, so the cut part begins with a whole picture.
 */
public class Mp4ParseUtil {

    private static final String TAG = "Mp4ParseUtil";

    /**
     * Writes the part from startMs to endMs of srcPath to outDir + outName; outDir is created when
     * missing. Runs on the calling thread.
     */
    public static void cutMp4(long startMs, long endMs, String srcPath, String outDir, String outName) {
        try {
            Movie movie = MovieCreator.build(srcPath);
            List<Track> tracks = movie.getTracks();
            // The track list is emptied so that only the cropped tracks added below end up in the
            // output.
            movie.setTracks(new LinkedList<Track>());
            double start = startMs / 1000.0;
            double end = endMs / 1000.0;
            // The first track with sync samples, usually the video, sets both bounds for all
            // tracks, which keeps every track cut at the same times.
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    start = syncTime(track, start, false);
                    end = syncTime(track, end, true);
                    break;
                }
            }
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                double timescale = track.getTrackMetaData().getTimescale();
                int startSample = -1;
                int endSample = durations.length;
                double time = 0;
                // Sums the sample durations in seconds. startSample is the first sample that
                // begins at or after start, and endSample is the first that begins at or after
                // end. With samples of 512 units at timescale 1024 (0.5 s each), start 1.0 and end
                // 2.0 give startSample 2 and endSample 4.
                for (int i = 0; i < durations.length; i++) {
                    if (startSample < 0 && time >= start) startSample = i;
                    if (time >= end) {
                        endSample = i;
                        break;
                    }
                    time += durations[i] / timescale;
                }
                // A start past the last sample, or a window that holds no samples, leaves this
                // track out of the output.
                if (startSample < 0) startSample = durations.length;
                if (endSample > startSample) movie.addTrack(new CroppedTrack(track, startSample, endSample));
            }
            Container out = new DefaultMp4Builder().build(movie);
            File dir = new File(outDir);
            dir.mkdirs();
            FileOutputStream fos = new FileOutputStream(new File(dir, outName));
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "cut " + srcPath + " failed", e);
        }
    }

    /**
     * The time of the key frame at or before t (after t when next is set; t itself when no key frame
     * follows it).
     */
    private static double syncTime(Track track, double t, boolean next) {
        long[] sync = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double[] syncTimes = new double[sync.length];
        double time = 0;
        for (int i = 0; i < durations.length; i++) {
            // Sync samples hold 1-based sample numbers in ascending order, the order binarySearch
            // needs, so sample i is looked up as i + 1.
            int idx = Arrays.binarySearch(sync, i + 1);
            if (idx >= 0) syncTimes[idx] = time;
            time += durations[i] / timescale;
        }
        double previous = 0;
        // With key frames at 0, 2 and 4 s, t = 3 gives 2, or 4 when next is set. t = 5 gives 4, or
        // 5 when next is set.
        for (double s : syncTimes) {
            if (s > t) return next ? s : previous;
            if (s == t) return s;
            previous = s;
        }
        return next ? t : previous;
    }
}
