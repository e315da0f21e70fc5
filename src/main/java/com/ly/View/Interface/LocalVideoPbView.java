/*
 * View contract for a video playback screen: a presenter drives bar visibility, seek bar progress,
 * secondary progress and maximum, the name and time labels, the play button image, and a loading
 * circle with percentage.
 */
package com.ly.View.Interface;

import com.ly.MyCamera.MyCamera;

public interface LocalVideoPbView {
    public void setBottomBarVisibility(int visibility);

    public void setTopBarVisibility(int visibility);

    public int getSeekBarProgress();

    public void setSeekBarProgress(int progress);

    public void setSeekBarSecondProgress(int progress);

    public void setSeekBarMaxValue(int maxValue);

    public void setVideoNameTxv(String s);

    public void setTimeLapsedValue(String s);

    public void setTimeDurationValue(String s);

    public void setPlayBtnSrc(int resId);

    public void showLoadingCircle(boolean flag);

    public void setLoadPercent(int progress);

    /**
     * Starts a preview of the given MyCamera channel; stopMPreview ends it.
     */
    public void startMPreview(MyCamera myCamera, int channel);

    public void stopMPreview();
}
