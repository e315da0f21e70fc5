/*
 * Stand-in for org.videolan.libvlc.VlcEngine, the Novatek SDK's helper around libVLC: it makes a
 * LibVLC and a MediaPlayer for one stream with the shared network cache, plays it into the given
 * surface and forwards the player's events to a Handler (Message.what = MediaPlayer.Event type).
 */
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class VlcEngine {

    private static int network_cache = 300;

    private final Context context;
    private LibVLC libVLC;
    private MediaPlayer player;
    private VideoInterface videoInterface;

    public VlcEngine(Context context) {
        this.context = context;
    }

    public static void setNetwork_cache(int value) {
        network_cache = value;
    }

    public static int getNetwork_cache() {
        return network_cache;
    }

    /** Creates the player for url and starts it; hwDecoding turns the hardware decoder on. */
    public void createPlayer(String url, SurfaceHolder holder, boolean hwDecoding, final Handler handler) {
        releasePlayer();
        ArrayList<String> options = new ArrayList<String>();
        options.add("--network-caching=" + network_cache);
        libVLC = new LibVLC(context, options);
        player = new MediaPlayer(libVLC);
        player.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                if (handler != null) {
                    handler.obtainMessage(event.type).sendToTarget();
                }
            }
        });
        Media media = new Media(libVLC, Uri.parse(url));
        media.addOption(":network-caching=" + network_cache);
        media.setHWDecoderEnabled(hwDecoding, false);
        player.setMedia(media);
        if (holder != null && holder.getSurface() != null) {
            player.attachSurface(holder.getSurface());
        }
        player.play();
    }

    public void attachSurface(Surface surface, VideoInterface videoInterface) {
        this.videoInterface = videoInterface;
        if (player != null && surface != null) {
            player.attachSurface(surface);
        }
    }

    public MediaPlayer getVLC() {
        return player;
    }

    public void releasePlayer() {
        if (player != null) {
            player.stop();
            player.getVLCVout().detachViews();
            player = null;
        }
        if (libVLC != null) {
            libVLC.release();
            libVLC = null;
        }
    }
}
