/*
 * Builds a playable MP4 from nothing and writes it to the given file. One anonymous track supplies
 * the timing, key-frame and sample data, and the mp4parser builder lays that track out into a
 * container. The track's instance initializer fills all of its state before addTrack returns.
 * Every getter then reads those same fields, so the builder sees one consistent count of seconds ×
 * 10 frames.
 */
package com.suncoamba.goaction;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes an MP4 file for the tests and runs: one 320x240 "avc1" video track of 10 frames a second, a key frame each
 * second. `java -cp isoparser-1.1.22.jar src/test/java/com/suncoamba/goaction/Clip.java FILE SECONDS`
 */
public class Clip {
    public static void main(String[] args) throws Exception {
        // Both arguments are required; a second count that is not an integer fails in parseInt
        // before any file is touched.
        make(new File(args[0]), Integer.parseInt(args[1]));
    }

    public static File make(File file, final int seconds) throws Exception {
        Movie movie = new Movie();
        movie.addTrack(new AbstractTrack("clip") {
            final TrackMetaData meta = new TrackMetaData();
            final SampleDescriptionBox stsd = new SampleDescriptionBox();
            final List<Sample> samples = new ArrayList<>();

            {
                // With a timescale of 1000 each unit is a millisecond, so the duration of 100
                // given to every sample makes 10 frames a second.
                meta.setTimescale(1000);
                meta.setWidth(320);
                meta.setHeight(240);
                VisualSampleEntry avc1 = new VisualSampleEntry("avc1");
                avc1.setWidth(320);
                avc1.setHeight(240);
                stsd.addBox(avc1);
                // Sample sizes grow by one byte per frame (200, 201, 202, ...), so the frames
                // differ in length although all their bytes are zero.
                for (int i = 0; i < seconds * 10; i++) samples.add(new SampleImpl(ByteBuffer.wrap(new byte[200 + i])));
            }

            public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }

            public long[] getSampleDurations() {
                long[] d = new long[samples.size()];
                Arrays.fill(d, 100);
                return d;
            }

            public long[] getSyncSamples() {
                long[] s = new long[seconds];
                // Sync sample numbers are 1-based: for seconds = 3 this gives 1, 11 and 21, the
                // first frame of each second.
                for (int i = 0; i < seconds; i++) s[i] = i * 10 + 1;
                return s;
            }

            public TrackMetaData getTrackMetaData() { return meta; }

            public String getHandler() { return "vide"; }

            public List<Sample> getSamples() { return samples; }

            public void close() { }
        });
        // try-with-resources closes the stream even if building or writing throws, and an existing
        // file at that path is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }
}
