/*
 * Wires a MediaPlayer to an external OES texture through a SurfaceTexture. Each new video frame
 * triggers requestRender, and onDrawFrame latches that frame and draws it on a full-screen quad.
 * Playback starts on resume and pauses on pause, and the GL resources are rebuilt each time the
 * surface is created. The video path comes from ConfigUtils the first time playback starts.
 */
package com.zenvitor.videopreview.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.zenvitor.transcode.filters.helper.MagicFilterFactory;
import com.zenvitor.transcode.filters.helper.MagicFilterType;
import com.zenvitor.videopreview.render.IMovieRenderer;
import com.zenvitor.videopreview.utils.ConfigUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the video of ConfigUtils while it plays: the player draws into a texture that is drawn on
 * this surface. The chosen filter is handed to the filter factory, which the saving step reads.
 */
public class VideoFilterView extends GLSurfaceView {

    private final MovieRender movieRender;

    public VideoFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Version 2 must be set before setRenderer to get the GLES 2.0 context that the shaders
        // need.
        setEGLContextClientVersion(2);
        movieRender = new MovieRender(this);
        setRenderer(movieRender);
        // Frames are drawn only when requested, which onFrameAvailable does for each decoded
        // frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public MovieRender getMovieRender() {
        return movieRender;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback starts after the GL thread resumes; the video surface is attached later, in
        // surfaceCreated on the GL thread.
        movieRender.play();
    }

    @Override
    public void onPause() {
        movieRender.pause();
        // The SurfaceTexture is released on the GL thread, in a task queued before super.onPause
        // pauses that thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                movieRender.surfaceDestroy();
            }
        });
        super.onPause();
    }

    /**
     * Forwards the GLSurfaceView callbacks to the IMovieRenderer methods and owns the player, the
     * texture and the shader program.
     */
    public static class MovieRender implements GLSurfaceView.Renderer, IMovieRenderer,
            SurfaceTexture.OnFrameAvailableListener {

        private static final String TAG = "MovieRender";
        /**
         * Passes the positions through and applies the SurfaceTexture's transform to the texture
         * coordinates.
         */
        private static final String VERTEX_SHADER =
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTexCoord;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() {\n" +
                "  gl_Position = aPosition;\n" +
                "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
                "}\n";
        /**
         * Video frames arrive in an external texture, which needs the OES extension and
         * samplerExternalOES.
         */
        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTexCoord;\n" +
                "uniform samplerExternalOES uTexture;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
                "}\n";
        /**
         * Corners in triangle-strip order, bottom left, bottom right, top left and top right,
         * covering all of clip space.
         */
        private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        /**
         * Texture corners in the same order; the transform matrix read each frame corrects
         * orientation and cropping.
         */
        private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

        private final GLSurfaceView view;
        private final MediaPlayer mediaPlayer = new MediaPlayer();
        private final float[] texMatrix = new float[16];
        private final FloatBuffer vertexBuffer = buffer(VERTICES);
        private final FloatBuffer texBuffer = buffer(TEX_COORDS);
        private SurfaceTexture surfaceTexture;
        private int program, textureId;
        /**
         * Guards setDataSource and prepare, which a MediaPlayer allows only once.
         */
        private boolean prepared;

        MovieRender(GLSurfaceView view) {
            this.view = view;
            // Each new view resets the shared filter type to NONE.
            MagicFilterFactory.setCurrentFilterType(MagicFilterType.NONE);
        }

        public MediaPlayer getMediaPlay() {
            return mediaPlayer;
        }

        public void setFilter(MagicFilterType type) {
            MagicFilterFactory.setCurrentFilterType(type);
        }

        /** Opens the video on first use and plays it. */
        void play() {
            try {
                if (!prepared) {
                    mediaPlayer.setDataSource(ConfigUtils.getInstance().getVideoPath());
                    // prepare blocks the calling thread, here the UI thread coming from onResume.
                    // Any failure is only logged.
                    mediaPlayer.prepare();
                    prepared = true;
                }
                mediaPlayer.start();
            } catch (Exception e) {
                Log.e(TAG, "cannot play " + ConfigUtils.getInstance().getVideoPath(), e);
            }
        }

        void pause() {
            // Skipped before a successful prepare and when the video is already paused.
            if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
        }

        private static FloatBuffer buffer(float[] data) {
            // GL reads vertex data from direct buffers in native byte order, at 4 bytes per float.
            FloatBuffer b = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            b.put(data).position(0);
            return b;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            surfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            surfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            doFrame();
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // This may be called on any thread; requestRender schedules onDrawFrame on the GL
            // thread.
            view.requestRender();
        }

        @Override
        public void surfaceCreated() {
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            textureId = tex[0];
            // Uses linear filtering and edge clamping on the external target, since video textures
            // have no mipmaps.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            // A recreated surface brings a new texture, so the old SurfaceTexture is released
            // first.
            if (surfaceTexture != null) surfaceTexture.release();
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            Surface surface = new Surface(surfaceTexture);
            // The player now decodes into the texture. The local Surface wrapper is released once
            // it has been handed over.
            mediaPlayer.setSurface(surface);
            surface.release();
        }

        private static int shader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        @Override
        public void surfaceChanged(int width, int height) {
            // The quad fills the whole viewport, so the video is stretched to the surface's aspect
            // ratio.
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void doFrame() {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Before the first surfaceCreated, or after surfaceDestroy, only black is drawn.
            if (surfaceTexture == null) return;
            // Latches the newest decoded frame into the texture. This must run on the GL thread
            // that owns the texture.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            GLES20.glUseProgram(program);
            // The attribute and uniform locations are looked up each frame from the linked
            // program.
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
            // The four strip vertices form the two triangles of the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        @Override
        public void surfaceDestroy() {
            // Called from onPause on the GL thread; the next surfaceCreated makes a new
            // SurfaceTexture.
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
    }
}
