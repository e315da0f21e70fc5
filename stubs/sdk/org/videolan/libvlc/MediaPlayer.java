/*
 * Stand-in for org.videolan.libvlc.MediaPlayer, libVLC's player (2.x API). Plain stand-in for a
 * renderer: it decodes no picture. play() opens the media's stream on a worker thread (rtsp: an
 * RTSP DESCRIBE on the URL's host, port 554 by default; http(s) or file: reads the bytes) and reports
 * on the main thread what a player reports: Opening, Playing, then EndReached when the stream ends,
 * or EncounteredError when it cannot be opened; Paused and Stopped on pause() and stop(). Time runs
 * with the clock while playing; the length comes from the file's metadata when it can be read.
 */
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaPlayer {

    /**
     * These numbers are this stub's own; libVLC's Event uses other values and also has events such
     * as Buffering, TimeChanged and PositionChanged, which this stub never sends.
     */
    public static class Event {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final int CONNECT_TIMEOUT = 5000;

    private final LibVLC libVLC;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VLCVout vout = new VLCVout();
    private volatile EventListener listener;
    private Media media;
    private String audioOutput;

    private volatile Worker worker;
    private volatile boolean playing;
    private volatile boolean paused;
    private float rate = 1f;
    private long timeBase;      // position (ms) at startNanos
    private long startNanos;    // when the clock last started, or -1 while it stands
    private volatile long length;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * The name is only stored here, unlike libVLC, which selects its audio output module by it.
     */
    public void setAudioOutput(String aout) {
        audioOutput = aout;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        stop();
        this.media = media;
        timeBase = 0;
        length = 0;
    }

    public synchronized void play() {
        if (paused && worker != null) {
            paused = false;
            startClock();
            playing = true;
            post(Event.Playing);
            return;
        }
        if (media == null || libVLC.released || worker != null) {
            return;
        }
        worker = new Worker(media);
        worker.start();
    }

    public synchronized void pause() {
        if (playing) {
            timeBase = getTime();
            startNanos = -1;
            playing = false;
            paused = true;
            post(Event.Paused);
        }
    }

    public synchronized void stop() {
        Worker w = worker;
        worker = null;
        boolean wasActive = w != null;
        if (w != null) {
            w.cancel();
        }
        playing = false;
        paused = false;
        startNanos = -1;
        timeBase = 0;
        if (wasActive) {
            post(Event.Stopped);
        }
    }

    /** Stops the player; it is not used again. */
    public void release() {
        stop();
    }

    public boolean isPlaying() {
        return playing;
    }

    public synchronized long getTime() {
        if (startNanos < 0) {
            return timeBase;
        }
        long t = timeBase + (long) ((System.nanoTime() - startNanos) / 1000000L * rate);
        return length > 0 ? Math.min(t, length) : t;
    }

    /**
     * Only the clock's position moves here, and nothing in the stream is skipped, unlike libVLC,
     * which seeks the media to this time.
     */
    public synchronized void setTime(long time) {
        timeBase = Math.max(0, time);
        if (startNanos >= 0) {
            startNanos = System.nanoTime();
        }
    }

    public long getLength() {
        return length;
    }

    /**
     * Only the clock is scaled here, so getTime runs faster or slower, unlike libVLC, which
     * changes the playback speed of the media itself.
     */
    public synchronized void setRate(float rate) {
        timeBase = getTime();
        if (startNanos >= 0) {
            startNanos = System.nanoTime();
        }
        this.rate = rate;
    }

    private synchronized void startClock() {
        startNanos = System.nanoTime();
    }

    private void post(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(new Event(type));
                }
            }
        });
    }

    /** Opens the stream and follows it until it ends, fails or is cancelled. */
    private class Worker extends Thread {
        private final Media media;
        private volatile boolean cancelled;
        private volatile Closeable resource;

        Worker(Media media) {
            super("vlc-standin");
            setDaemon(true);
            this.media = media;
        }

        void cancel() {
            cancelled = true;
            close(resource);
            interrupt();
        }

        private boolean current() {
            return !cancelled && worker == this;
        }

        @Override
        public void run() {
            post(Event.Opening);
            try {
                String scheme = media.uri.getScheme() == null ? "file" : media.uri.getScheme().toLowerCase();
                if (scheme.equals("rtsp")) {
                    playRtsp();
                } else {
                    playBytes(scheme);
                }
                if (current()) {
                    synchronized (MediaPlayer.this) {
                        timeBase = getTime();
                        startNanos = -1;
                        playing = false;
                        worker = null;
                    }
                    post(Event.EndReached);
                }
            } catch (Exception e) {
                if (current()) {
                    synchronized (MediaPlayer.this) {
                        playing = false;
                        startNanos = -1;
                        worker = null;
                    }
                    post(Event.EncounteredError);
                }
            } finally {
                close(resource);
            }
        }

        private void started() {
            synchronized (MediaPlayer.this) {
                if (!current()) {
                    return;
                }
                playing = true;
                startClock();
            }
            post(Event.Playing);
        }

        /** RTSP: DESCRIBE must be answered 200; the stream lasts while the server keeps the connection. */
        private void playRtsp() throws Exception {
            Uri uri = media.uri;
            Socket socket = new Socket();
            resource = socket;
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), CONNECT_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(("DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n\r\n").getBytes("US-ASCII"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            String status = in.readLine();
            if (status == null || !status.matches("RTSP/\\d\\.\\d 200.*")) {
                throw new java.io.IOException("RTSP answer: " + status);
            }
            started();
            while (current() && in.read() >= 0) {
                // the stream's data; nothing is decoded
            }
        }

        /** http(s) or file: the bytes are read through; a known length is played out in time. */
        private void playBytes(String scheme) throws Exception {
            String url = media.uri.toString();
            InputStream in;
            if (scheme.startsWith("http")) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(CONNECT_TIMEOUT);
                c.setReadTimeout(CONNECT_TIMEOUT);
                int code = c.getResponseCode();
                if (code / 100 != 2) {
                    throw new java.io.IOException("HTTP " + code);
                }
                in = c.getInputStream();
            } else {
                in = new FileInputStream(media.uri.getPath() != null ? media.uri.getPath() : url);
            }
            resource = in;
            length = readLength(scheme, url);
            started();
            byte[] buf = new byte[16384];
            while (current() && in.read(buf) >= 0) {
                // nothing is decoded
            }
            while (current() && length > 0 && getTime() < length) {
                Thread.sleep(100);
            }
        }

        private long readLength(String scheme, String url) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                if (scheme.startsWith("http")) {
                    r.setDataSource(url, new HashMap<String, String>());
                } else {
                    r.setDataSource(media.uri.getPath());
                }
                String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return d == null ? 0 : Long.parseLong(d);
            } catch (Exception e) {
                return 0;
            } finally {
                try {
                    r.release();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /** The video output: remembers the view (or surface) and tells its callbacks when it is attached. */
    private class VLCVout implements IVLCVout {
        /**
         * Only onSurfacesCreated and onSurfacesDestroyed are ever called in this stub; libVLC also
         * reports onNewLayout once the video size is known, and onHardwareAccelerationError when
         * the hardware decoder fails.
         */
        private final List<Callback> callbacks = new ArrayList<Callback>();
        private SurfaceView view;
        private Surface surface;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        void setVideoSurface(Surface videoSurface) {
            surface = videoSurface;
        }

        @Override
        public void attachViews() {
            // In this stub a second attach, or one with neither a view nor a surface set, is
            // silently ignored; libVLC throws IllegalStateException in these cases.
            if (attached || (view == null && surface == null)) {
                return;
            }
            attached = true;
            for (Callback c : new ArrayList<Callback>(callbacks)) {
                c.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            for (Callback c : new ArrayList<Callback>(callbacks)) {
                c.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }

    /** Used by VlcEngine to render into a bare Surface. */
    void attachSurface(Surface surface) {
        vout.setVideoSurface(surface);
        vout.attachViews();
    }
}
