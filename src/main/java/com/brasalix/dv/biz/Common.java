/*
 * Plain data holders that G.DV fills from camera replies and the screens read, plus the table that
 * turns a camera event number into a string resource.
 */
package com.brasalix.dv.biz;

import com.suncoamba.goaction.R;

/**
 * Types shared by the camera command layer and the screens.
 */
public class Common {

	/** Result of a camera command: returnCode 0 ok, -1 failed with the camera's errorCode. */
	public static class Result {
		public int returnCode;
		/**
		 * Left at 0 when returnCode is 0.
		 */
		public int errorCode;
	}

	public static class DeviceAttr {
		public String type;
		public String name;
		public String softVersion;
	}

	/** sdState: 0 ok, 1 full, 2 none, 3 error. */
	public static class SdCardInfo {
		/**
		 * G.DV.getSdCardInfo falls back to 2 when the reply lacks sdstate, and to 0 for total and
		 * used.
		 */
		public int sdState;
		public int total;
		public int used;
	}

	public static class BatteryInfo {
		public boolean bAC;
		public boolean bCharging;
		/**
		 * Filled from the reply's capacity key, and 0 when that key is missing or is not a number.
		 */
		public int capactiy;
	}

	/** Indexed by the camera's event number. */
	public static int[] aEventStringRes = {
			R.string.event_normal,
			R.string.event_record_space_full,
			R.string.event_record_error,
			R.string.event_snapshot_space_full,
			R.string.event_snapshot_error,
			R.string.event_sdcard_not_exist,
			R.string.event_sdcard_error,
			R.string.event_chip_temperature_high,
			R.string.event_battery_temperature_high,
			R.string.event_low_power,
			R.string.event_usb_connected,
			R.string.event_shutdown,
			R.string.event_usb_disconnected,
			R.string.event_chip_temperature_alarm,
			R.string.event_battery_temperature_alarm,
			R.string.event_low_power_alarm,
			R.string.event_sdcard_mounted,
			R.string.event_ac_on,
			R.string.event_ac_off };
}
