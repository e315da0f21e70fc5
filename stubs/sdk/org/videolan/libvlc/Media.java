/*
 * Stand-in for org.videolan.libvlc.Media (libVLC's media item, 2.x API): a stream URL (rtsp, http or
 * file) with its ":name=value" options.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {

    final LibVLC libVLC;
    final Uri uri;
    final ArrayList<String> options = new ArrayList<String>();
    boolean hwDecoderEnabled = true;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /**
     * force is ignored in this stub; libVLC uses it to make hardware decoding the only decoder
     * allowed, rather than one that may fall back to software.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    /** Value of the last ":name=value" option with this name, or def. */
    int intOption(String name, int def) {
        int value = def;
        for (String o : options) {
            if (o.startsWith(":" + name + "=")) {
                try {
                    value = Integer.parseInt(o.substring(name.length() + 2).trim());
                } catch (NumberFormatException e) {
                    // keep the previous value
                }
            }
        }
        return value;
    }
}
