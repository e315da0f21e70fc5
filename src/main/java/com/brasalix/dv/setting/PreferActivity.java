/*
 * Builds a settings screen whose preferences are filled from and written back through the shared
 * static G.dv state. The activity hosts a SettingsFragment and owns two broadcast receivers:
 * MessageReceiver turns sync-state broadcasts into toasts or a jump to ConnectActivity, and a
 * WifiDisconnectReceiver is kept for as long as the activity is visible. In the fragment, each
 * user change is posted to a background HandlerThread, which makes the blocking setter call on
 * G.dv and sends a Message carrying the return code to a main-thread Handler. That handler
 * dismisses any progress dialog, copies the accepted value into G.dv.prefer or G.dv.modeConfig,
 * and redraws the widgets. Change listeners return false, so a widget only shows a new value after
 * the handler has processed the result.
 */
package com.brasalix.dv.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasalix.dv.biz.FileListManager;
import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.biz.WorkModeConfig;
import com.brasalix.dv.dlg.CustomDialog;
import com.brasalix.dv.live.SyncMessageManager;
import com.brasalix.dv.live.SyncStateMessage;
import com.brasalix.dv.ui.CustomDialog_Progress;
import com.brasalix.dv.wifi.WifiDisconnectReceiver;
import com.welrira.ConnectActivity;
import com.suncoamba.goaction.R;

/**
 * Registers its receivers in onStart and onResume and unregisters both in onStop, so they are
 * registered only while the activity is started.
 */
public class PreferActivity extends Activity {
	private final static String TAG = "PreferActivity";

	/**
	 * Handler codes for internal messages; both are 100 or more, while every ID_ constant below is
	 * under 100, and the handler relies on that split.
	 */
	private final static int MSG_REFRESH_UI = 100;
	private final static int MSG_WORK_MODE_CONFIG = 101;

	/**
	 * IDs used as Message.what for setting results, all between 1 and 30; numbers with no constant
	 * here (6, 8 to 10 and others) are not produced by this class.
	 */
	private final static int ID_VIDEO_RESOLUTION = 1;
	private final static int ID_FRAME_RATE = 2;
	private final static int ID_FIELD_OF_VIEW = 3;
	private final static int ID_VIDEO_MODE = 4;
	private final static int ID_AUDIO_CODEC = 5;
	private final static int ID_PHOTO_RESOLUTION = 7;
	private final static int ID_IMAGE_UPSIDEDOWN = 11;
	private final static int ID_SPOT_METERING = 12;
	private final static int ID_TIME_TAG = 13;
	private final static int ID_DELETE_ALL_FILES = 14;
	private final static int ID_FORMAT_SD_CARD = 15;
	private final static int ID_AUTO_SHUTDOWN = 18;
	private final static int ID_BOOT_ACTION = 19;
	private final static int ID_LED_FLICKER = 20;
	private final static int ID_BUZZER_PROMPT = 21;
	private final static int ID_SET_DATETIME = 22;
	private final static int ID_RESTORE_SETTINGS = 23;
	private final static int ID_SCREEN_AUTO_SLEEP = 28;
	private final static int ID_SCREEN_BRIGHTNESS = 29;
	private final static int ID_POWERON_UI_MODE = 30;

	private Context mContext;
	private WifiDisconnectReceiver disconnectReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Replaces the title bar with the setting_actionbar layout, centred and stretched to fill
		// it.
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.CENTER);

			View  view = LayoutInflater.from(PreferActivity.this).inflate(R.layout.setting_actionbar, null);
			actionBar.setCustomView(view,layout);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		// The actionback view comes from the layout inflated into the action bar above, so this
		// lookup depends on that block having run.
		LinearLayout actionBack = (LinearLayout) findViewById(R.id.actionback);
		actionBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		/*set wifi ssid*/
		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		// The SSID is read from the application context's WifiManager on every start.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String wifiSSID = wifiInfo.getSSID();
		if ( wifiSSID!= null ) {
			// Strips the surrounding quotes the platform adds to UTF-8 SSIDs, so "\"Lab\"" is
			// stored as Lab; an unquoted value is stored as is, and a null SSID leaves the old
			// value untouched.
			if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\""))
				wifiSSID = wifiSSID.substring(1, wifiSSID.length() - 1);
			G.dv.prefer.wifiSSID = wifiSSID;
		}
		// A new SettingsFragment replaces the content view on every start, so each return to the
		// activity rebuilds the preference tree and reloads values.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

		// A new receiver is created on each start and unregistered in onStop, which keeps
		// registration and unregistration paired.
		messageReceiver = new MessageReceiver();
		registerReceiver(messageReceiver, new IntentFilter("com.brasalix.dv.MESSAGE_ACTION"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A receiver is created on resume when none is registered, and unregistered only in onStop.
		if (disconnectReceiver == null) {
			disconnectReceiver = new WifiDisconnectReceiver(this);
			IntentFilter filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
			filter.addAction("com.brasalix.dv.DV_ISALIVE_ACTION");
			registerReceiver(disconnectReceiver,filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Both receivers are set to null after unregistering, so onStart and onResume create and
		// register new instances next time.
		if(messageReceiver!=null){
			unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
		if(disconnectReceiver!=null){
			// release is called on the disconnect receiver before it is unregistered.
			disconnectReceiver.release();
			unregisterReceiver(disconnectReceiver);
			disconnectReceiver = null;
		}
		super.onStop();
	}

	/**
	 * Set in onStart and cleared in onStop.
	 */
	private MessageReceiver messageReceiver = null;
	class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the "data" string extra; a payload that parseSyncMessage cannot turn into a
			// Message is ignored.
			String str = intent.getStringExtra("data");
			Message msg = SyncMessageManager.parseSyncMessage(str);
			if(msg == null) return;
			// Only message type 0, a SyncStateMessage, is acted on; other types are dropped.
			switch (msg.what){
				case 0:
					processMsgSyncState((SyncStateMessage) msg.obj);
					break;
				default:break;
			}
		}

		/**
		 * Indexed directly by the event number; its 19 entries cover events 0 to 18, which is why
		 * processMsgSyncState accepts only 1 to 18.
		 */
		final int[] aEventRes = {
				R.string.event_normal ,
				R.string.event_record_space_full ,
				R.string.event_record_error ,
				R.string.event_snapshot_space_full ,
				R.string.event_snapshot_error ,
				R.string.event_sdcard_not_exist ,
				R.string.event_sdcard_error ,
				R.string.event_chip_temperature_high ,
				R.string.event_battery_temperature_high ,
				R.string.event_low_power ,
				R.string.event_usb_connected ,
				R.string.event_shutdown ,
				R.string.event_usb_disconnected ,
				R.string.event_chip_temperature_alarm ,
				R.string.event_battery_temperature_alarm ,
				R.string.event_low_power_alarm ,
				R.string.event_sdcard_mounted ,
				R.string.event_ac_on ,
				R.string.event_ac_off };

		private void processMsgSyncState(SyncStateMessage state) {
			final int mode = state.mode;
			final int event = state.event;
			final int cmd = state.state ;
			final int time = state.pasttime;
			Log.i(TAG, String.format("SyncMsg: {mode:%d, state(cmd):%d, event:%d, time:%d}",mode,cmd,event,time));

			// Integer division groups modes in tens, so any mode from 30 to 39 opens
			// ConnectActivity with FLAG_ACTIVITY_CLEAR_TOP and skips event handling.
			if (3 == mode/10) {
				Intent myintent = new Intent(PreferActivity.this, ConnectActivity.class);
				myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PreferActivity.this.startActivity(myintent);
				return;
			}

			// Event 0 and values outside 1 to 18 show nothing, and event 16 (the sdcard mounted
			// entry) returns without a toast; for example, event 9 shows the event_low_power
			// string.
			if (event > 0 && event < 19) {
				if (16 == event)
					return;
				ToastManager.displayToast(PreferActivity.this, aEventRes[event]);
					return;
			}
		}
	}




	/**
	 * Keeps two threads: a HandlerThread runs setter calls one at a time in the order they are
	 * posted, and the main-thread handler applies their results to the UI and to the G.dv state.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		private HandlerThread mHandlerThread;
		private Handler mBackgroundHandler;
		/**
		 * Read once in onCreate; it decides whether the work-mode list preferences are kept and
		 * wired or removed, and whether setPreferValues fills them from modeConfig or adjusts the
		 * frame rate by video mode.
		 */
		private boolean bSupportWorkMode;

		private PreferenceScreen psMasterModeVideo;
		private PreferenceScreen psMasterModePhoto;
		private PreferenceScreen psRecSetting;
		private PreferenceCategory pcModeVideoNormal;
		private HiListPreference lpVideoNormalResolution;
		private PreferenceCategory pcModeVideoLoop;
		private HiListPreference lpVideoLoopType;
		private PreferenceCategory pcModeVideoTimelapse;
		private HiListPreference lpVideoTimelapseInterval;
		private PreferenceCategory pcModePhotoSingle;
		private HiListPreference lpPhotoSingleResolution;
		private PreferenceCategory pcModePhotoTimer;
		private HiListPreference lpPhotoTimerTime;
		private PreferenceCategory pcModeMultiBurst;
		private HiListPreference lpMultiBurstRate;
		private PreferenceCategory pcModeMultiTimelapse;
		private HiListPreference lpMultiTimelapseInterval;
		private CheckBoxPreference cbpAudioCodec;
		private CheckBoxPreference cbpImageUpsideDown;
		private CheckBoxPreference cbpTimeTag;
		private Preference pFormatSdCard;
		private HiListPreference lpScreenAutoSleep;
		private HiListPreference lpBootAction;
		private Preference pSetDateTime;
		private Preference pRestoreSettings;
		private Preference pModifyDvName;
		/**
		 * Shown only for the format and delete actions; the handler dismisses it when any message
		 * arrives.
		 */
		private CustomDialog_Progress progressdlg;
		/**
		 * Created with no Looper argument, so it runs on the thread that builds the fragment, the
		 * main thread here because onStart creates it.
		 */
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (progressdlg != null) {
					progressdlg.dismiss();
				}
				// Codes under 100 are setting results, so what=13 (ID_TIME_TAG) goes to
				// handleSetResult, while 100 and 101 go to the switch.
				if (msg.what < MSG_REFRESH_UI)
					handleSetResult(msg);
				else
					switch (msg.what) {
						case MSG_REFRESH_UI:
							setPreferValues();
							break;
						case MSG_WORK_MODE_CONFIG:
							handlerWorkModeConfigResult(msg);
							break;
					}

				super.handleMessage(msg);
			}
		};
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			setLayoutResource(getPreferenceScreen());
			// findPrefers must run first because every later step dereferences the fields it
			// fills, and bSupportWorkMode must be set before removePrefers and setPreferValues
			// read it.
			findPrefers();
			setPreferenceTag();
			bSupportWorkMode = G.dv.supportWorkMode();
			removePrefers();
			// Shows the values already held in G.dv first; the loader thread started below
			// replaces them once loading finishes.
			setPreferValues();
			setChangeListeners();
			// load the remote settings in the background, then refresh the UI
			new GetPreferenceAndRefreshUI().start();

			// Started after the listeners are set, which is safe because listeners post to
			// mBackgroundHandler only on user input, and that cannot arrive before onCreate
			// returns.
			mHandlerThread = new HandlerThread("Thread for Setting CGI");
			mHandlerThread.start();
			mBackgroundHandler = new Handler(mHandlerThread.getLooper());
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
											 Preference preference) {
			// The superclass call opens a nested PreferenceScreen as a Dialog, so by the next
			// lines getDialog can return it for styling.
			super.onPreferenceTreeClick(preferenceScreen, preference);
			// If the user has clicked on a preference screen, set up the screen
			if (preference instanceof PreferenceScreen) {
				PreferenceScreen sub = (PreferenceScreen) preference;
				initializeActionBar(sub);
				setBackgroundColor(sub);
			}
			// Returning false leaves the default handling of the click in place.
			return false;
		}

		/**
		 * Does nothing until the screen's dialog exists, which is why it is called only after the
		 * screen has been opened.
		 */
		public void setBackgroundColor(PreferenceScreen sub){
			Dialog dialog = sub.getDialog();
			if(dialog != null){
				View localView = dialog.findViewById(android.R.id.list);
				if(localView != null){
					localView.setBackgroundColor(getResources().getColor(R.color.dialog_background));
				}
			}
		}
		/** Sets up the action bar for an {@link PreferenceScreen} */
		public static void initializeActionBar(PreferenceScreen preferenceScreen) {
			// Static so it can style any nested screen's dialog; it gives the dialog the same
			// custom bar as the activity, with the screen's title in its tv view and a back
			// control that dismisses the dialog.
			Dialog dialog = preferenceScreen.getDialog();
			if (dialog != null) {
				ActionBar actionBar = dialog.getActionBar();
				ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,
						Gravity.CENTER);
				Context context = dialog.getContext();
				View  view = LayoutInflater.from(context).inflate(R.layout.setting_actionbar, null);
				actionBar.setCustomView(view,layout);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				actionBar.setDisplayShowCustomEnabled(true);
				((TextView)dialog.findViewById(R.id.tv)).setText(preferenceScreen.getTitle());
				LinearLayout actionBack = (LinearLayout) dialog.findViewById(R.id.actionback);
				actionBack.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The looper is stopped first, then pending setter runnables are removed from its
			// queue.
			mHandlerThread.quit();
			mBackgroundHandler.removeCallbacksAndMessages(null);
		}

		/* Area for customized background */
		private void setLayoutResource(Preference preference) {
			// Walks the tree from the root depth first: screens get preference_screen, categories
			// get preference_category, and every other node gets preference, so all nested items
			// take the custom layouts.
			if (preference instanceof PreferenceScreen) {

				((PreferenceScreen) preference).setLayoutResource(R.layout.preference_screen);

				Dialog dialog = ((PreferenceScreen) preference).getDialog();
				// The list padding is trimmed only when the screen already has an open dialog;
				// otherwise only the layout resource is set.
				if (dialog != null) {
					View localView = dialog.findViewById(android.R.id.list);
					if (localView != null) {
						Log.d(TAG,"test ....n");
						localView.setPadding(0,localView.getPaddingTop(),0,localView.getPaddingBottom());
					}
				}

				int preferenceCnt = ((PreferenceScreen) preference).getPreferenceCount();
				Log.w("preference_screen", Integer.toString(preferenceCnt));

				for (int i = 0; i < preferenceCnt; i++) {
					setLayoutResource(((PreferenceScreen) preference).getPreference(i));
				}
			} else if (preference instanceof PreferenceCategory) {

				((PreferenceCategory) preference).setLayoutResource(R.layout.preference_category);

				int preferenceCnt = ((PreferenceCategory) preference).getPreferenceCount();
				Log.w("PreferenceCategory", Integer.toString(preferenceCnt));

				for (int i = 0; i < preferenceCnt; i++) {
					setLayoutResource(((PreferenceCategory) preference).getPreference(i));
				}
			} else {
				preference.setLayoutResource(R.layout.preference);
			}
		}

		/**
		 * One listener instance serves all seven list preferences, because each preference carries
		 * its own work mode and config id in its extras.
		 */
		private void setWorkModeConfigListeners() {
			OnPreferenceChangeListener onWorkModeConfigChangeListener = new WorkModeConfigListener();
			lpVideoNormalResolution.setOnPreferenceChangeListener(onWorkModeConfigChangeListener);
			lpVideoLoopType.setOnPreferenceChangeListener(onWorkModeConfigChangeListener);
			lpVideoTimelapseInterval.setOnPreferenceChangeListener(onWorkModeConfigChangeListener);
			lpPhotoSingleResolution.setOnPreferenceChangeListener(onWorkModeConfigChangeListener);
			lpPhotoTimerTime.setOnPreferenceChangeListener(onWorkModeConfigChangeListener);
			lpMultiBurstRate.setOnPreferenceChangeListener(onWorkModeConfigChangeListener);
			lpMultiTimelapseInterval.setOnPreferenceChangeListener(onWorkModeConfigChangeListener);
		}

		/**
		 * Work-mode listeners are wired only with work-mode support; the checkbox and list changes
		 * go to ChangeListener, and the three action items go to ClickListener.
		 */
		private void setChangeListeners() {
			OnPreferenceChangeListener onPreferenceChangeListener = new ChangeListener();
			OnPreferenceClickListener onPreferenceClickListener = new ClickListener();
			if (bSupportWorkMode)
				setWorkModeConfigListeners();
			cbpAudioCodec.setOnPreferenceChangeListener(onPreferenceChangeListener);
			cbpImageUpsideDown.setOnPreferenceChangeListener(onPreferenceChangeListener);
			cbpTimeTag.setOnPreferenceChangeListener(onPreferenceChangeListener);
			pFormatSdCard.setOnPreferenceClickListener(onPreferenceClickListener);
			lpScreenAutoSleep.setOnPreferenceChangeListener(onPreferenceChangeListener);
			lpBootAction.setOnPreferenceChangeListener(onPreferenceChangeListener);
			pSetDateTime.setOnPreferenceClickListener(onPreferenceClickListener);
			pRestoreSettings.setOnPreferenceClickListener(onPreferenceClickListener);
		}

		/**
		 * Writes the pair into the preference's extras Bundle, where WorkModeConfigListener reads
		 * it back when the value changes.
		 */
		private void bindWorkModeConfig(Preference pref, int workMode, int configId) {
			Bundle bundle = pref.getExtras();
			bundle.putInt("workmode", workMode);
			bundle.putInt("configid", configId);
		}

		/**
		 * Each call pairs a preference with a work mode and config id; the same pairs are decoded
		 * in handlerWorkModeConfigResult, for example lpVideoLoopType with 21 and 7.
		 */
		private void setPreferenceTag() {
			bindWorkModeConfig(lpVideoNormalResolution, 20, 0);
			bindWorkModeConfig(lpVideoLoopType, 21, 7);
			bindWorkModeConfig(lpVideoTimelapseInterval, 22, 1);
			bindWorkModeConfig(lpPhotoSingleResolution, 0, 0);
			bindWorkModeConfig(lpPhotoTimerTime, 1, 1);
			bindWorkModeConfig(lpMultiBurstRate, 10, 1);
			bindWorkModeConfig(lpMultiTimelapseInterval, 11, 2);
		}

		/**
		 * Each cast must match the preference type declared in R.xml.preferences, or a
		 * ClassCastException is thrown during onCreate.
		 */
		private void findPrefers() {
			psMasterModeVideo = (PreferenceScreen) findPreference("key_master_mode_video_group");
			psMasterModePhoto = (PreferenceScreen) findPreference("key_master_mode_photo_group");
			pcModeVideoNormal = (PreferenceCategory) findPreference("key_mode_video_normal_group");
			pcModeVideoLoop = (PreferenceCategory) findPreference("key_mode_video_loop_group");
			pcModeVideoTimelapse = (PreferenceCategory) findPreference("key_mode_video_timelapse_group");
			pcModePhotoSingle = (PreferenceCategory) findPreference("key_mode_photo_single_group");
			pcModePhotoTimer = (PreferenceCategory) findPreference("key_mode_photo_timer_group");
			pcModeMultiBurst = (PreferenceCategory) findPreference("key_mode_multi_burst_group");
			pcModeMultiTimelapse = (PreferenceCategory) findPreference("key_mode_multi_timelapse_group");
			lpVideoNormalResolution = (HiListPreference) findPreference("key_mode_video_normal_resolution");
			lpVideoLoopType = (HiListPreference) findPreference("key_mode_video_loop_type");
			lpVideoTimelapseInterval = (HiListPreference) findPreference("key_mode_video_timelapse_interval");
			lpPhotoSingleResolution = (HiListPreference) findPreference("key_mode_photo_single_resolution");
			lpPhotoTimerTime = (HiListPreference) findPreference("key_mode_photo_timer_time");
			lpMultiBurstRate = (HiListPreference) findPreference("key_mode_multi_burst_rate");
			lpMultiTimelapseInterval = (HiListPreference) findPreference("key_mode_multi_timelapse_interval");
			psRecSetting = (PreferenceScreen)findPreference("rec_setting");
			cbpAudioCodec = (CheckBoxPreference) findPreference("audio_codec");
			cbpImageUpsideDown = (CheckBoxPreference) findPreference("image_upsidedown");
			cbpTimeTag = (CheckBoxPreference) findPreference("time_tag");
			pFormatSdCard = findPreference("format_sd_card");
			lpScreenAutoSleep = (HiListPreference) findPreference("screen_auto_sleep");
			lpBootAction = (HiListPreference) findPreference("boot_action");
			pSetDateTime = findPreference("set_datetime");
			pRestoreSettings = findPreference("restore_settings");
			pModifyDvName = findPreference("modify_dv_name");
			// The name item stays only when G.dv.ip equals G.DEFAULTE_IP; otherwise it is removed
			// from the root screen.
			if(!G.dv.ip.equals(G.DEFAULTE_IP)){
				getPreferenceScreen().removePreference(pModifyDvName);
			}
		}

		private void removePrefers() {
			// Without work-mode support, both master mode screens and all their list preferences
			// are taken off the root screen.
			if (!bSupportWorkMode) {
				PreferenceScreen preferenceScreen = getPreferenceScreen();
				preferenceScreen.removePreference(psMasterModePhoto);
				preferenceScreen.removePreference(psMasterModeVideo);
			}
			PreferenceCategory pVideoPhotoGroup = (PreferenceCategory) findPreference("key_mode_video_photo_group");
		}

		/**
		 * Entries and stored values use the same split array, so "720P,1080P" shows and stores the
		 * same two strings; if either argument is null the preference is left unchanged.
		 */
		private void setupListPreference(ListPreference pref, String valueList, String value) {
			if (valueList != null && value != null) {
				String[] list = valueList.split(",");
				pref.setEntries(list);
				pref.setEntryValues(list);
				pref.setValue(value);
			}
		}

		/**
		 * Each list gets its choices from a comma-separated capability string and its current
		 * value from modeConfig.
		 */
		private void setWorkModePreferValues(WorkModeConfig config) {
			setupListPreference(lpVideoNormalResolution, config.videoNormalResolutionValues, config.videoNormalResolution);
			setupListPreference(lpVideoLoopType, config.videoLoopTypeValues, config.videoLoopType);
			setupListPreference(lpVideoTimelapseInterval, config.videoTimelapseIntervalValues, config.videoTimelapseInterval);
			setupListPreference(lpPhotoSingleResolution, config.photoSingleResolutionValues, config.photoSingleResolution);
			setupListPreference(lpPhotoTimerTime, config.photoTimerTimeValues, config.photoTimerTime);
			setupListPreference(lpMultiBurstRate, config.multiBurstRateValues, config.multiBurstRate);
			setupListPreference(lpMultiTimelapseInterval, config.multiTimelapseIntervalValues, config.multiTimelapseInterval);
		}

		/**
		 * Called at startup, after remote loading, and after every work-mode result, so it must
		 * only read state and never post work.
		 */
		private void setPreferValues() {
			if (bSupportWorkMode)
				setWorkModePreferValues(G.dv.modeConfig);
			else
				updateVideoResolutionDataSource(G.dv.prefer.videoMode);
			cbpAudioCodec.setChecked(G.dv.prefer.audioCodec);
			cbpImageUpsideDown.setChecked(G.dv.prefer.imageUpsidedown);
			cbpTimeTag.setChecked(G.dv.prefer.timeTag);
			// ListPreference stores strings, so the int screenAutoSleep is converted here, and the
			// handler parses it back when a change succeeds.
			lpScreenAutoSleep.setValue(Integer.toString(G.dv.prefer.screenAutoSleep));
			lpBootAction.setValue(G.dv.prefer.bootAction);
		}

		/**
		 * A non-zero arg1 is a failed setter call; the toast is shown and modeConfig is left
		 * unchanged.
		 */
		private void handlerWorkModeConfigResult(Message msg) {
			if (msg.arg1 != 0) {
				ToastManager.displayToast(getActivity(), R.string.operation_failed);
				return;
			}

			// arg2 carries workMode * 100 + configId
			int workMode = msg.arg2 / 100;
			// For example arg2 2107 gives work mode 21 and config id 7; this holds only while
			// config ids stay below 100.
			int configId = msg.arg2 % 100;
			String value = msg.obj.toString();
			// Covers more work-mode and config pairs than the seven bound preferences use; a pair
			// with no case leaves modeConfig unchanged, but the UI is still refreshed below.
			switch (workMode) {
				case 20:
					switch (configId) {
						case 0:
							G.dv.modeConfig.videoNormalResolution = value;
							break;
					}
					break;
				case 0:
					switch (configId) {
						case 0:
							G.dv.modeConfig.photoSingleResolution = value;
							break;
						case 2:
							G.dv.modeConfig.photoSingleScene = value;
							break;
					}
					break;
				case 1:
					switch (configId) {
						case 0:
							G.dv.modeConfig.photoTimerResolution = value;
							break;
						case 1:
							G.dv.modeConfig.photoTimerTime = value;
							break;
						case 2:
							G.dv.modeConfig.photoTimerScene = value;
							break;
					}
					break;
				case 2:
					switch (configId) {
						case 0:
							G.dv.modeConfig.photoRawResolution = value;
							break;
					}
					break;
				case 10:
					switch (configId) {
						case 0:
							G.dv.modeConfig.multiBurstResolution = value;
							break;
						case 1:
							G.dv.modeConfig.multiBurstRate = value;
							break;
					}
					break;
				case 11:
					switch (configId) {
						case 0:
							G.dv.modeConfig.multiTimelapseResolution = value;
							break;
						case 2:
							G.dv.modeConfig.multiTimelapseInterval = value;
							break;
					}
					break;
				case 12:
					switch (configId) {
						case 0:
							G.dv.modeConfig.multiContinuousResolution = value;
							break;
						case 3:
							G.dv.modeConfig.multiContinuousRate = value;
							break;
					}
					break;
				case 21:
					switch (configId) {
						case 0:
							G.dv.modeConfig.videoLoopResolution = value;
							break;
						case 7:
							G.dv.modeConfig.videoLoopType = value;
							break;
					}
					break;
				case 22:
					switch (configId) {
						case 0:
							G.dv.modeConfig.videoTimelapseResolution = value;
							break;
						case 1:
							G.dv.modeConfig.videoTimelapseInterval = value;
							break;
					}
					break;
				case 23:
					switch (configId) {
						case 1:
							G.dv.modeConfig.videoPhotoLapseInteral = value;
							break;
						case 2:
							G.dv.modeConfig.videoPhotoSnapMode = value;
							break;
						case 3:
							G.dv.modeConfig.videoPhotoSnapInterval = value;
							break;
						case 4:
							G.dv.modeConfig.videoPhotoPhotoResolution = value;
							break;
						case 5:
							G.dv.modeConfig.videoPhotoVideoResolution = value;
							break;
						case 6:
							G.dv.modeConfig.videoPhotoMode = value;
							break;
					}
					break;
				case 24:
					switch (configId) {
						case 0:
							G.dv.modeConfig.videoSlowResolution = value;
							break;
					}
					break;
			}
			// The refresh puts the new value into the list widget, since the change listener
			// returned false and did not store it.
			setPreferValues();
		}

		/**
		 * arg1 holds the setter's return code, where 0 is success; any other value shows only the
		 * failure toast, and nothing else changes.
		 */
		private void handleSetResult(Message msg) {
			if (msg.arg1 != 0) {
				ToastManager.displayToast(getActivity(), R.string.operation_failed);
				return;
			}

			switch (msg.what) {
				case ID_VIDEO_RESOLUTION:
					String value = msg.obj.toString();
					// The value has the form resolution_rate, so "1080P_30" splits at the last
					// underscore into "1080P" and "30"; a value with no underscore makes substring
					// throw.
					int pos = value.lastIndexOf("_");
					String videoResolution = value.substring(0, pos);
					String frameRate = value.substring(pos + 1);
					//update frame rate
					G.dv.prefer.videoResolution = videoResolution;
					G.dv.prefer.frameRate = frameRate;
					break;
				case ID_FIELD_OF_VIEW:
					G.dv.prefer.fieldOfView = msg.obj.toString();
					break;
				case ID_VIDEO_MODE:
					String mode = msg.obj.toString();
					G.dv.prefer.videoMode = mode;
					// Changing the video mode also converts the stored frame rate to the new
					// mode's equivalent.
					updateVideoResolutionDataSource(mode);
					break;
				case ID_AUDIO_CODEC:
					// These Boolean casts depend on ChangeListener passing the checkbox's Boolean
					// newValue through msg.obj unchanged.
					cbpAudioCodec.setChecked((Boolean) msg.obj);
					G.dv.prefer.audioCodec = (Boolean) msg.obj;
					break;
				case ID_IMAGE_UPSIDEDOWN:
					cbpImageUpsideDown.setChecked((Boolean) msg.obj);
					G.dv.prefer.imageUpsidedown = (Boolean) msg.obj;
					break;
				case ID_SPOT_METERING:
					G.dv.prefer.spotMetering = (Boolean) msg.obj;
					break;
				case ID_TIME_TAG:
					cbpTimeTag.setChecked((Boolean) msg.obj);
					G.dv.prefer.timeTag = (Boolean) msg.obj;
					break;
				case ID_FORMAT_SD_CARD:
				case ID_DELETE_ALL_FILES:
				case ID_SET_DATETIME:
					ToastManager.displayToast(getActivity(), R.string.operation_success);
					break;
				case ID_RESTORE_SETTINGS:
					// The result arrives one second after the restore call, so the fragment may be
					// detached by then; with no activity, the jump to ConnectActivity is skipped.
					if (getActivity() == null)
						break;
					Intent intent = new Intent(getActivity(), ConnectActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getActivity().startActivity(intent);
					break;
				case ID_SCREEN_AUTO_SLEEP:
					// msg.obj is the list entry string, so it is set on the widget as is and
					// parsed to int for G.dv.prefer.
					lpScreenAutoSleep.setValue((String) msg.obj);
					G.dv.prefer.screenAutoSleep = Integer.parseInt((String) msg.obj);
					break;
				case ID_SCREEN_BRIGHTNESS:
					G.dv.prefer.screenBrightness = Integer.parseInt((String) msg.obj);
					break;
				case ID_POWERON_UI_MODE:
					G.dv.prefer.powerOnUiMode = Integer.parseInt((String) msg.obj);
					break;
				case ID_AUTO_SHUTDOWN:
					G.dv.prefer.autoShutdown = msg.obj.toString();
					break;
				case ID_BOOT_ACTION:
					lpBootAction.setValue(msg.obj.toString());
					G.dv.prefer.bootAction = msg.obj.toString();
					break;
				case ID_LED_FLICKER:
					G.dv.prefer.ledFlicker = (Boolean) msg.obj;
					break;
				case ID_BUZZER_PROMPT:
					G.dv.prefer.buzzerPrompt = (Boolean) msg.obj;
					break;

			}
		}

		/**
		 * Only the frame rate is changed; it is converted by updateFrameRateByMode to match the
		 * mode.
		 */
		private void updateVideoResolutionDataSource(String mode) {
			mode.equals("NTSC");
			G.dv.prefer.frameRate = updateFrameRateByMode(G.dv.prefer.frameRate, mode);
		}

		/**
		 * PAL maps 30 to 25 and 60 to 50, and any other mode maps 25 to 30 and 50 to 60; other
		 * rates are returned unchanged, so "24" stays "24" in either mode.
		 */
		private String updateFrameRateByMode(String frameRate, String mode) {
			if (mode.equals("PAL")) {
				if (frameRate.equals("30")) {
					return "25";
				} else if (frameRate.equals("60")) {
					return "50";
				}
			} else {
				if (frameRate.equals("25")) {
					return "30";
				} else if (frameRate.equals("50")) {
					return "60";
				}
			}
			return frameRate;
		}

		/**
		 * Runs the load on its own thread, off the main thread, and then asks the handler to
		 * redraw.
		 */
		class GetPreferenceAndRefreshUI extends Thread {
			public GetPreferenceAndRefreshUI() {
				super("getPreferenceThread");
			}

			@Override
			public void run() {
				// With G.dv null, nothing is loaded and no refresh message is sent.
				if (G.dv == null)
					return;
				G.dv.loadRemotePreferences();
				// setPreferValues must run on the main thread, so the thread posts MSG_REFRESH_UI
				// to the handler instead of calling it here.
				handler.sendEmptyMessage(MSG_REFRESH_UI);
			}
		}

		/* UI change listener */
		class ChangeListener implements OnPreferenceChangeListener {
			/**
			 * The setter call runs on the background thread; the result is dispatched by
			 * preference key into a Message whose what is the matching ID_ constant.
			 */
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				mBackgroundHandler.post(new Runnable() {
					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						msg.obj = newValue;
						String str = newValue.toString();
						String key = preference.getKey();
						// Preset to failure, so a key with no branch, or one whose branch does not
						// call a setter, is reported to the handler as failed.
						msg.arg1 = -1;
						if (key.equals("video_resolution")) {
							// video_resolution values use the same resolution_rate form that
							// handleSetResult splits again on success.
							int pos = str.lastIndexOf("_");
							String videoResolution = str.substring(0, pos);
							String frameRate = str.substring(pos + 1);
							msg.arg1 = G.dv.setVideoInfo(videoResolution, Integer.parseInt(frameRate));
							msg.what = ID_VIDEO_RESOLUTION;

						} else if (key.equals("frame_rate")) {
							// A frame rate change resends the stored resolution together with the
							// new rate.
							msg.arg1 = G.dv.setVideoInfo(G.dv.prefer.videoResolution, Integer.parseInt(str));
							msg.what = ID_FRAME_RATE;
						} else if (key.equals("field_of_view")) {
							msg.arg1 = G.dv.setViewField(Integer.parseInt(str));
							msg.what = ID_FIELD_OF_VIEW;
						} else if (key.equals("video_mode")) {
							msg.arg1 = G.dv.setVideoMode(str);
							msg.what = ID_VIDEO_MODE;
						} else if (key.equals("audio_codec")) {
							msg.arg1 = G.dv.setAudioEncode((Boolean) newValue);
							msg.what = ID_AUDIO_CODEC;
						} else if (key.equals("photo_resolution")) {
							msg.what = ID_PHOTO_RESOLUTION;
						} else if (key.equals("image_upsidedown")) {
							msg.arg1 = G.dv.setFlip((Boolean) newValue);
							msg.what = ID_IMAGE_UPSIDEDOWN;
						} else if (key.equals("spot_metering")) {
							msg.arg1 = G.dv.setSpotMeter((Boolean) newValue);
							msg.what = ID_SPOT_METERING;
						} else if (key.equals("time_tag")) {
							msg.arg1 = G.dv.setTimeOsd((Boolean) newValue);
							msg.what = ID_TIME_TAG;
						} else if (key.equals("auto_shutdown")) {
							msg.arg1 = G.dv.setAutoShutdown(Integer.parseInt(str));
							msg.what = ID_AUTO_SHUTDOWN;
						} else if (key.equals("boot_action")) {
							msg.arg1 = G.dv.setBootAction(str);
							msg.what = ID_BOOT_ACTION;
						} else if (key.equals("screen_auto_sleep")) {
							msg.arg1 = G.dv.setScreenAutoSleep(Integer.parseInt(str));
							msg.what = ID_SCREEN_AUTO_SLEEP;
						} else if (key.equals("screen_brightness")) {
							msg.arg1 = G.dv.setScreenBrightness(Integer.parseInt(str));
							msg.what = ID_SCREEN_BRIGHTNESS;
						} else if (key.equals("poweron_ui_mode")) {
							msg.arg1 = G.dv.setPowerOnUiMode(Integer.parseInt(str));
							msg.what = ID_POWERON_UI_MODE;
						} else if (key.equals("led_flicker")) {
							msg.arg1 = G.dv.setLedState((Boolean) newValue);
							msg.what = ID_LED_FLICKER;
						} else if (key.equals("buzzer_prompt")) {
							msg.arg1 = G.dv.setBuzzerState((Boolean) newValue);
							msg.what = ID_BUZZER_PROMPT;
						}
						// Every branch ends here, so each change produces exactly one message, and
						// each message dismisses any progress dialog.
						handler.sendMessage(msg);
					}
				});
				// Returning false keeps the widget at its old value until handleSetResult or
				// setPreferValues applies the accepted one.
				return false;
			}
		}

		/**
		 * Sends the new value with the work mode and config id stored in the preference's extras,
		 * then returns the result packed into a MSG_WORK_MODE_CONFIG message.
		 */
		class WorkModeConfigListener implements OnPreferenceChangeListener {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				mBackgroundHandler.post(new Runnable() {
					@Override
					public void run() {
						// Both ids come from bindWorkModeConfig; a preference without them would
						// read 0 for each.
						int workMode = preference.getExtras().getInt("workmode");
						int configId = preference.getExtras().getInt("configid");
						String value = newValue.toString();
						int result = G.dv.setParameter(workMode, configId, value);
						// a new burst resolution may change the allowed burst rates
						if(10==workMode && 0==configId) {
							// The capability is fetched for pair 10 and 1, the same pair
							// lpMultiBurstRate is bound to, and null values are turned into empty
							// strings so the checks below cannot throw.
							G.dv.modeConfig.multiBurstRateValues = G.dv.getCapability(10, 1);
							if(G.dv.modeConfig.multiBurstRateValues == null)
								G.dv.modeConfig.multiBurstRateValues = "";
							if(G.dv.modeConfig.multiBurstRate == null)
								G.dv.modeConfig.multiBurstRate = "";
							// When choices exist but the current rate is empty or not found in the
							// list with String.contains, the first choice is sent and stored; for
							// example, with values "3,5,10" and rate "" the rate becomes "3".
							if(!"".equals(G.dv.modeConfig.multiBurstRateValues) &&
									("".equals(G.dv.modeConfig.multiBurstRate) ||
									!G.dv.modeConfig.multiBurstRateValues.contains(G.dv.modeConfig.multiBurstRate))) {
								String[] rateValues = G.dv.modeConfig.multiBurstRateValues.split(",");
								if (rateValues != null && rateValues.length > 0) {
									G.dv.setParameter(10, 1, rateValues[0]);
									G.dv.modeConfig.multiBurstRate = rateValues[0];
								}
							}
						}

						Message msg = handler.obtainMessage();
						msg.what = MSG_WORK_MODE_CONFIG;
						msg.obj = value;
						msg.arg1 = result;
						// Packs both ids into one int, decoded by division and remainder in
						// handlerWorkModeConfigResult.
						msg.arg2 = workMode * 100 + configId;
						handler.sendMessage(msg);
					}
				});

				// Returning false leaves the list unchanged until handlerWorkModeConfigResult
				// refreshes it from modeConfig.
				return false;
			}
		}

		/**
		 * Handles the action items in two steps: onPreferenceClick picks the action and text, and
		 * confirmTips runs the action on the background thread only after the user presses OK.
		 */
		class ClickListener implements OnPreferenceClickListener {

			/**
			 * Set by onPreferenceClick and read when OK is pressed; it keeps its previous value
			 * when a key matches no branch.
			 */
			int msgID = 0;

			/* show confirm tips */
			public void confirmTips(final int strTips,int itle){
				// The message joins the areyousure string, the action's own string, and a question
				// mark.
				String tips = getString(R.string.areyousure) + getString(strTips) + "?";
				CustomDialog.Builder builder = new CustomDialog.Builder(
						getActivity());
				builder.setMessage(tips);
				builder.setTitle(getString(itle));
				builder.setPositiveButton(getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only the format and delete actions show a progress dialog; any
								// earlier dialog is dismissed first so there is only one
								// reference.
								if (ID_FORMAT_SD_CARD == msgID || ID_DELETE_ALL_FILES == msgID) {
									if (progressdlg != null) {
										progressdlg.dismiss();
									}
									CustomDialog_Progress.Builder builder = new CustomDialog_Progress.Builder(getActivity());
									builder.setTitle(strTips);
									builder.setMessage(getString(R.string.please_wait));
									progressdlg = builder.create();
									progressdlg.show();
								}
								// The id is copied when OK is pressed, so the runnable uses the
								// action that was confirmed even if msgID changes later.
								final int confirmedId = msgID;
								mBackgroundHandler.post(new Runnable() {
									@Override
									public void run() {
										Message msg = handler.obtainMessage();
										msg.arg1 = -1;
										// Each action's return code goes into arg1 and is sent
										// with the action's id as what; an id with no case sends
										// nothing.
										switch (confirmedId) {
											case ID_DELETE_ALL_FILES:
												msg.arg1 = G.dv.formatSdCard(null);
												break;
											case ID_FORMAT_SD_CARD:
												msg.arg1 = G.dv.formatSdCard(null);
												break;
											case ID_SET_DATETIME:
												msg.arg1 = G.dv.setPhoneTime2Camera();
												break;
											case ID_RESTORE_SETTINGS:
												// The restore result is always reported as success,
												// and it is sent one second later, where
												// handleSetResult reopens ConnectActivity.
												G.dv.restoreFactorySettings();
												msg.arg1 = 0;
												msg.what = confirmedId;
												handler.sendMessageDelayed(msg, 1000);
												return;
											default:
												return;
										}
										msg.what = confirmedId;
										handler.sendMessage(msg);
									}
								});

								// The confirm dialog closes at once while the action keeps running
								// on the background thread.
								dialog.dismiss();
							}
						});
				// click "cancel" button
				builder.setNegativeButton(getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			}


			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning false at the end keeps the default click handling, since all work is
				// started from the confirm dialog.
				String key = preference.getKey();
				int strTips = 0;//for confirm dialog
				int strTitle = 0;
				// Format and delete are refused with a toast when no SD card info exists or its
				// sdState equals 2; no confirm dialog is shown.
				if ((key.equals("format_sd_card") || key.equals("delete_all_files")) && (G.dv.sdCardInfo == null || G.dv.sdCardInfo.sdState == 2)) {
					ToastManager.displayToast(getActivity(), R.string.no_sd_card);
					return false;

				} else {
					if (key.equals("format_sd_card")) {
						msgID = ID_FORMAT_SD_CARD;
						strTips = R.string.format_sd_card;
						// The download cache is cleared as soon as the item is tapped, before the
						// user confirms.
						FileListManager.clearDownloadCache();
					} else if (key.equals("delete_all_files")) {
						strTips = R.string.delete_all_files;
						msgID = ID_DELETE_ALL_FILES;
						FileListManager.clearDownloadCache();
					} else if (key.equals("restore_settings")) {
						strTips = R.string.restore_settings;

						msgID = ID_RESTORE_SETTINGS;
					} else if (key.equals("set_datetime")) {
						strTips = R.string.set_datetime;
						msgID = ID_SET_DATETIME;
					}
					strTitle = R.string.warning;
				}

				// Every accepted key, including restore and set date, uses the warning title.
				confirmTips(strTips,strTitle);

				return false;
			}
		}

	}
}
