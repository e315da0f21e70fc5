/*
 * Stand-in for org.videolan.libvlc.IVLCVout (libVLC's video output, 2.x API): the view the player
 * renders into, and the callbacks told when its surfaces come and go.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * This stub declares fewer members than libVLC's IVLCVout, which also has setVideoSurface and
 * areViewsAttached.
 */
public interface IVLCVout {

    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);

        void onHardwareAccelerationError(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
