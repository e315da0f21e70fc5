/*
 * G.DV.loadRemotePreferences fills these fields by matching each getconfig key to the field of the
 * same name. Renaming a field therefore silently stops it from being loaded.
 */
package com.brasalix.dv.biz;

/**
 * Per-work-mode settings of the camera; the *Values fields are comma-separated choice lists.
 */
public class WorkModeConfig {
	/**
	 * Every field is a String holding the camera's text as sent, and stays null until it is
	 * loaded.
	 */
	public String videoNormalResolution, videoLoopResolution, videoLoopType, videoTimelapseResolution,
			videoTimelapseInterval, videoSlowResolution, videoPhotoVideoResolution, videoPhotoPhotoResolution,
			videoPhotoLapseInteral, videoPhotoSnapMode, videoPhotoSnapInterval, videoPhotoMode,
			photoSingleResolution, photoSingleScene, photoTimerResolution, photoTimerTime, photoTimerScene,
			photoRawResolution, multiBurstResolution, multiBurstRate, multiTimelapseResolution,
			multiTimelapseInterval, multiContinuousResolution, multiContinuousRate;

	public String videoNormalResolutionValues, videoLoopTypeValues, videoTimelapseIntervalValues,
			photoSingleResolutionValues, photoTimerTimeValues, multiBurstRateValues, multiTimelapseIntervalValues;
}
