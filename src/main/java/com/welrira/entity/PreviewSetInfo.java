/*
 * A mutable holder for fourteen camera preview settings, from system and capture modes to timing
 * values, loop and slow video, app status and software version. Every field is a String and starts
 * as null. Each field has a plain getter and setter with no validation or conversion, so callers
 * can set any field in any order. The only behaviour beyond storage is the readable dump in
 * toString.
 */
package com.welrira.entity;

public class PreviewSetInfo {

	/**
	 * Even count- and time-like settings are kept as text, so a caller must parse them before
	 * doing arithmetic.
	 */
	private String system_mode;
	private String video_resolution;
	private String photo_size;
	private String rec_mode;
	private String capture_mode;
	private String timelapse_video;
	private String precise_cont_time;
	private String precise_selftime;
	private String burst_capture_number;
	private String delay_text;
	private String loop_video;
	private String slow_video;
	private String app_status;
	private String sw_version;
	

	public String getSw_version() {
		return sw_version;
	}

	public void setSw_version(String sw_version) {
		this.sw_version = sw_version;
	}

	public String getApp_status() {
		return app_status;
	}

	public void setApp_status(String app_status) {
		this.app_status = app_status;
	}

	public String getLoop_video() {
		return loop_video;
	}

	public void setLoop_video(String loop_video) {
		this.loop_video = loop_video;
	}

	public String getSlow_video() {
		return slow_video;
	}

	public void setSlow_video(String slow_video) {
		this.slow_video = slow_video;
	}

	public String getDelay_text() {
		return delay_text;
	}

	public void setDelay_text(String delay_text) {
		this.delay_text = delay_text;
	}

	public String getPhoto_size() {
		return photo_size;
	}

	public void setPhoto_size(String photo_size) {
		this.photo_size = photo_size;
	}

	public String getTimelapse_video() {
		return timelapse_video;
	}

	public void setTimelapse_video(String timelapse_video) {
		this.timelapse_video = timelapse_video;
	}

	public String getPrecise_cont_time() {
		return precise_cont_time;
	}

	public void setPrecise_cont_time(String precise_cont_time) {
		this.precise_cont_time = precise_cont_time;
	}

	public String getPrecise_selftime() {
		return precise_selftime;
	}

	public void setPrecise_selftime(String precise_selftime) {
		this.precise_selftime = precise_selftime;
	}

	public String getBurst_capture_number() {
		return burst_capture_number;
	}

	public void setBurst_capture_number(String burst_capture_number) {
		this.burst_capture_number = burst_capture_number;
	}

	public String getSystem_mode() {
		return system_mode;
	}

	public void setSystem_mode(String system_mode) {
		this.system_mode = system_mode;
	}

	public String getVideo_resolution() {
		return video_resolution;
	}

	public void setVideo_resolution(String video_resolution) {
		this.video_resolution = video_resolution;
	}

	public String getRec_mode() {
		return rec_mode;
	}

	public void setRec_mode(String rec_mode) {
		this.rec_mode = rec_mode;
	}

	public String getCapture_mode() {
		return capture_mode;
	}

	public void setCapture_mode(String capture_mode) {
		this.capture_mode = capture_mode;
	}

	/**
	 * Fields are written in declaration order, not getter order, each wrapped in single quotes and
	 * inserted unescaped. A null field prints as 'null'. For example, system_mode "1" and all
	 * other fields null starts the output as PreviewSetInfo{system_mode='1',
	 * video_resolution='null', ...}.
	 */
	@Override
	public String toString() {
		return "PreviewSetInfo{" +
				"system_mode='" + system_mode + '\'' +
				", video_resolution='" + video_resolution + '\'' +
				", photo_size='" + photo_size + '\'' +
				", rec_mode='" + rec_mode + '\'' +
				", capture_mode='" + capture_mode + '\'' +
				", timelapse_video='" + timelapse_video + '\'' +
				", precise_cont_time='" + precise_cont_time + '\'' +
				", precise_selftime='" + precise_selftime + '\'' +
				", burst_capture_number='" + burst_capture_number + '\'' +
				", delay_text='" + delay_text + '\'' +
				", loop_video='" + loop_video + '\'' +
				", slow_video='" + slow_video + '\'' +
				", app_status='" + app_status + '\'' +
				", sw_version='" + sw_version + '\'' +
				'}';
	}
}
