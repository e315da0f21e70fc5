/*
 * Stand-in for org.videolan.libvlc.LibVLC, the libVLC engine (libvlc-android 2.x API). The real one
 * loads native code that cannot run here; this plain stand-in keeps the options it is made with and
 * lets MediaPlayer open the stream itself (see MediaPlayer).
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    final Context context;
    final ArrayList<String> options;
    volatile boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        // libVLC hands these options to its native engine when it is created; here they are only
        // copied and kept.
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }

    /**
     * Only a flag is set here, which makes later MediaPlayer.play calls return at once; libVLC's
     * release frees the native engine.
     */
    public void release() {
        released = true;
    }
}
