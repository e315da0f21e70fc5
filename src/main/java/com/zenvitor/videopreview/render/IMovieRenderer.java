/*
 * Callbacks a movie renderer implements to draw frames and follow its surface's lifecycle.
 */
package com.zenvitor.videopreview.render;

public interface IMovieRenderer {

    void doFrame();

    void surfaceCreated();

    void surfaceChanged(int width, int height);

    void surfaceDestroy();

}
