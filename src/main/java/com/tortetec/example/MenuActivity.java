/*
 * Builds one row per setting in TITLES, then rows for format, reset and firmware version. TITLES,
 * CMDS, OPTIONS and INDEXES are parallel by row, so a new setting must go into all four at the
 * same position. refresh() queries status and version on a pool thread and fills the rows on the
 * UI thread. A chosen option, a format or a reset is sent on a pool thread, and done() then
 * refreshes.
 */
package com.tortetec.example;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LanguageStringUtil;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.ProfileItem;
import com.welrira.CameraApplication;
import com.welrira.DialogActivity;
import com.suncoamba.goaction.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NTK camera settings (opened from VideoActivity's menu button): the camera options of
 * ProfileItem that the preview screen does not set itself, chosen through DialogActivity and sent
 * with NVTKitModel, plus formatting the card, resetting the camera and its firmware version.
 * isSet tells VideoActivity to refresh its status bar.
 */
public class MenuActivity extends BaseActivity {

	/**
	 * Static, and only ever set to true in this class.
	 */
	public static boolean isSet;

	/**
	 * Request code matched in onActivityResult to recognise the option dialog's answer.
	 */
	private static final int REQUEST_OPTION = 1;

	// the settings: title, Cmd in the 3014 status, option texts and the values sent
	private static final int[] TITLES = {R.string.ntk_movie_hdr, R.string.ntk_movie_audio, R.string.ntk_date_imprint,
			R.string.ntk_gsensor, R.string.ntk_auto_recording, R.string.ntk_auto_power_off, R.string.ntk_language,
			R.string.ntk_tv_format, R.string.ntk_photo_quality};
	/**
	 * Each entry is the key looked up in the status map. For a row without a named setter it is
	 * also the command prefix sent.
	 */
	private static final String[] CMDS = {"2004", "2007", "2008", "2011", "2012", "3007", "3008", "3009", "9987"};
	/**
	 * OPTIONS holds the texts shown and INDEXES the values the camera reports and receives, paired
	 * by position within each row.
	 */
	private static final List<List<String>> OPTIONS = new ArrayList<List<String>>();
	private static final List<List<String>> INDEXES = new ArrayList<List<String>>();

	static {
		// The order must match TITLES and CMDS. The ProfileItem lists are referenced, not copied,
		// so their contents at tap or refresh time are what is used.
		OPTIONS.add(ProfileItem.list_movie_hdr);
		INDEXES.add(ProfileItem.list_movie_hdr_index);
		OPTIONS.add(ProfileItem.list_movie_audio);
		INDEXES.add(ProfileItem.list_movie_audio_index);
		OPTIONS.add(ProfileItem.list_dateimprint);
		INDEXES.add(ProfileItem.list_dateimprint_index);
		OPTIONS.add(ProfileItem.list_movie_gsensor_sens);
		INDEXES.add(ProfileItem.list_movie_gsensor_sens_index);
		OPTIONS.add(ProfileItem.list_set_auto_recording);
		INDEXES.add(ProfileItem.list_set_auto_recording_index);
		OPTIONS.add(ProfileItem.list_auto_power_off);
		INDEXES.add(ProfileItem.list_auto_power_off_index);
		OPTIONS.add(ProfileItem.list_language);
		INDEXES.add(ProfileItem.list_language_index);
		OPTIONS.add(ProfileItem.list_tvformat);
		INDEXES.add(ProfileItem.list_tvformat_index);
		OPTIONS.add(ProfileItem.list_photo_quality);
		INDEXES.add(ProfileItem.list_photo_quality_index);
	}

	// rows after the settings
	private static final int ROW_FORMAT = TITLES.length;
	/**
	 * With nine settings, ROW_FORMAT is 9, ROW_RESET is 10 and ROW_VERSION is 11.
	 */
	private static final int ROW_RESET = TITLES.length + 1;
	private static final int ROW_VERSION = TITLES.length + 2;

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * The row whose dialog is open, read back in onActivityResult because the result carries only
	 * an option position.
	 */
	private int selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ntk_menu);
		CameraApplication.getInstance().addActivity(this);
		initBg();
		initializeTitle(R.string.ntk_setting, 0);
		// The caller's networkCaching extra sets the model's cache. Without the extra, the current
		// value is written back unchanged.
		NVTKitModel.setNetwork_cache(getIntent().getIntExtra("networkCaching", NVTKitModel.getNetwork_cache()));

		// Makes ROW_VERSION + 1 rows, twelve with nine settings. Values start empty until refresh
		// fills them.
		for (int i = 0; i < ROW_VERSION + 1; i++) {
			Map<String, String> row = new HashMap<String, String>();
			// Setting rows take their TITLES entry, and the three rows after them get the format,
			// reset and version titles in that order.
			int title = i < TITLES.length ? TITLES[i]
					: i == ROW_FORMAT ? R.string.ntk_format_sd : i == ROW_RESET ? R.string.ntk_reset : R.string.ntk_fw_version;
			row.put("title", MyResources.getString(this, title));
			row.put("value", "");
			rows.add(row);
		}
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] {"title", "value"},
				new int[] {android.R.id.text1, android.R.id.text2});
		ListView list = (ListView) findViewById(R.id.ntk_menu_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < TITLES.length) {
					// A setting with no option texts opens no dialog and leaves selected
					// unchanged.
					if (OPTIONS.get(position).isEmpty()) {
						return;
					}
					selected = position;
					Intent intent = new Intent(MenuActivity.this, DialogActivity.class);
					intent.putExtra(AppConstant.OPTION_NAME_KEY, rows.get(position).get("title"));
					intent.putExtra(AppConstant.OPTION_CURRENT_KEY, rows.get(position).get("value"));
					// Copied into an ArrayList, which putExtra can carry as Serializable whatever
					// list type ProfileItem holds.
					intent.putExtra(AppConstant.SET_OPTION_KEY, new ArrayList<String>(OPTIONS.get(position)));
					startActivityForResult(intent, REQUEST_OPTION);
				} else if (position == ROW_FORMAT || position == ROW_RESET) {
					// Format and reset ask for confirmation first. The version row does nothing on
					// tap.
					confirm(position);
				}
			}
		});
		refresh();
	}

	/** Reads the camera's current settings (3014) and firmware version (3012) into the rows. */
	private void refresh() {
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				// Both camera queries run on the pool thread, and the rows and adapter are touched
				// only on the UI thread.
				final Map status = NVTKitModel.qryDeviceStatus();
				final String version = NVTKitModel.qryFWVersion();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < TITLES.length; i++) {
							Object value = status == null ? null : status.get(CMDS[i]);
							// The reported value is looked up among the row's values, and its
							// position picks the text. For example, if a row's values are [0, 1]
							// and the status holds 1 for its Cmd, pos is 1 and the second option
							// text is shown.
							int pos = INDEXES.get(i).indexOf(value);
							// A missing status, an unknown value or a position past the option
							// texts shows an empty value instead of throwing.
							rows.get(i).put("value", pos < 0 || pos >= OPTIONS.get(i).size() ? "" : label(OPTIONS.get(i).get(pos)));
						}
						rows.get(ROW_VERSION).put("value", version == null ? "" : version);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Turns an option key into display text through the string resources.
	 */
	private String label(String option) {
		String text = LanguageStringUtil.getRString(this, option);
		// Falls back to the raw option text when no resource text is found for it.
		return text.equals("") ? option : text;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other requests, a dialog closed without a choice, and a missing intent.
		if (requestCode != REQUEST_OPTION || resultCode != AppConstant.SELECT_OPTION_CODE || data == null) {
			return;
		}
		// Final copies for the pool thread. A missing OPTION_INDEX reads as position 0.
		final int row = selected;
		final int pos = data.getIntExtra(AppConstant.OPTION_INDEX, 0);
		// A position past the row's value list is dropped rather than sent.
		if (pos >= INDEXES.get(row).size()) {
			return;
		}
		// the lists come in HashMap order, so the value sent is always the index paired with the position
		final String index = INDEXES.get(row).get(pos);
		// For the on/off setters, any value other than 0 means on.
		final boolean on = !index.equals("0");
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				String ack;
				switch (row) {
				case 0:
					ack = NVTKitModel.setMovieWDR(on);
					break;
				case 1:
					ack = NVTKitModel.setMovieAudio(on);
					break;
				case 2:
					ack = NVTKitModel.setMovieDTOSD(on);
					break;
				case 3:
					ack = NVTKitModel.setMovieGSensorSens(index);
					break;
				case 4:
					ack = NVTKitModel.setMovieRecOnConnect(on);
					break;
				case 5:
					ack = NVTKitModel.setPowerOffTime(index);
					break;
				case 6:
					ack = NVTKitModel.setDeviceLanguage(index);
					break;
				case 7:
					ack = NVTKitModel.setTVFormat(index);
					break;
				default:
					// Rows with no named setter send the raw command. With the current table only
					// row 8 lands here, sending 9987&par= followed by its value.
					ack = NVTKitModel.customFunctionForCommand(CMDS[row] + "&par=" + index);
					break;
				}
				done(ack);
			}
		});
	}

	private void confirm(final int row) {
		new AlertDialog.Builder(this)
				.setMessage(row == ROW_FORMAT ? R.string.ntk_format_sd_msg : R.string.ntk_reset_msg)
				.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
							@Override
							public void run() {
								// Format passes "1" to devFormatStorage. Both commands are
								// reported through done like a setting change.
								done(row == ROW_FORMAT ? NVTKitModel.devFormatStorage("1") : NVTKitModel.devSysReset());
							}
						});
					}
				}).setNegativeButton(R.string.setting_no, null).show();
	}

	/** After a command: report a failure, mark the change for VideoActivity and show the new state. */
	private void done(String ack) {
		// A null acknowledgement counts as failure. Any non-null string, whatever its content,
		// counts as success.
		if (ack == null) {
			ToastManager.showText(this, MyResources.getString(this, R.string.ntk_setting_fail));
		} else {
			isSet = true;
		}
		// Refreshes after success and failure alike, so the rows show what the camera reports
		// rather than what was chosen.
		refresh();
	}
}
