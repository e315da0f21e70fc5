/*
 * Shows live frames from the current camera's session on a background thread, stopping whenever
 * the screen pauses. Each onResume puts a fresh token in previewing, and its loop runs only while
 * previewing still holds that token. previewLock makes a new loop wait until the old one has
 * called stopPreview before it calls startPreview. When finishing, onDestroy destroys the SDK
 * session and clears GlobalInfo's camera if it is still this one.
 */
package com.ly.View.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.icatch.wificam.customer.ICatchWificamSession;
import com.ly.GlobalApp.GlobalInfo;
import com.ly.MyCamera.MyCamera;
import com.ly.SdkApi.CameraFixedInfo;
import com.suncoamba.goaction.R;

/**
 * SunPlus live view: the frames of the session that ConnectActivity opened, and the camera's version. Leaving
 * the screen (Back) closes the session.
 */
public class PreviewActivity extends BaseActivity {

    /** Frames asked for per second. */
    private static final int FRAME_INTERVAL_MS = 100;

    private ImageView ivPreview;
    private TextView tvVersion;
    /**
     * Captured once in onCreate, so a camera set in GlobalInfo later is not picked up by this
     * screen.
     */
    private MyCamera camera;
    /** The running live-view loop's token; null when none runs. */
    private volatile Object previewing;
    /** Held by a live-view loop from starting the preview to stopping it. */
    private final Object previewLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sunplus_preview);
        initBg();
        ivPreview = (ImageView) findViewById(R.id.iv_sunplus_preview);
        tvVersion = (TextView) findViewById(R.id.tv_sunplus_version);
        camera = GlobalInfo.getInstance().getCurrentCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a camera or an initialised session no thread starts and only the message is
        // shown.
        if (camera == null || camera.getSession() == null) {
            tvVersion.setText(getString(R.string.sunplus_no_camera));
            return;
        }
        final ICatchWificamSession session = camera.getSession();
        final Object token = new Object();
        previewing = token;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The SDK call runs on the worker thread, and only the text update is posted to
                // the UI thread.
                final String version = CameraFixedInfo.getInstance().getCameraVersion();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvVersion.setText(getString(R.string.sunplus_camera_version, version));
                    }
                });
                synchronized (previewLock) {
                    session.startPreview();
                    // Reference comparison: the loop ends as soon as previewing is nulled or
                    // replaced by a newer loop's token.
                    while (previewing == token) {
                        byte[] frame = session.getPreviewFrame();
                        // Null frames, and bytes that do not decode to a bitmap, are skipped
                        // without ending the loop.
                        if (frame != null) {
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                            if (bitmap != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivPreview.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }
                        sleep(FRAME_INTERVAL_MS);
                    }
                    // Reached only after the token changes. It is still inside the lock, so a
                    // waiting loop's startPreview comes after it.
                    session.stopPreview();
                }
            }
        }, "SunPlusPreview").start();
    }

    @Override
    protected void onPause() {
        previewing = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        previewing = null;
        // isFinishing separates leaving the screen from a recreate, in which the session is kept
        // for the new instance.
        if (isFinishing() && camera != null) {
            camera.getSDKsession().destroySession();
            // Clears the shared camera only if no other camera has replaced this one meanwhile.
            if (GlobalInfo.getInstance().getCurrentCamera() == camera) {
                GlobalInfo.getInstance().setCurrentCamera(null);
            }
        }
        super.onDestroy();
    }
}
