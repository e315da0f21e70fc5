/*
 * Builds the dialog the fragment shows. It has a title and a message from string resources, a
 * button that opens the system Wi-Fi settings screen, and an OK button that only closes the
 * dialog.
 */
package com.zenvitor.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.suncoamba.goaction.R;

/**
 * Tells the user that mobile data is on, which keeps the phone off the camera's Wi-Fi, and
 * offers the Wi-Fi settings.
 */
public class MyDialogFragment extends DialogFragment {

	public MyDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.core_mobile_data_title)
				.setMessage(R.string.core_mobile_data_msg)
				.setPositiveButton(R.string.core_open_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Started from the fragment, so the settings screen opens over the current
						// activity.
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				})
				.setNegativeButton(android.R.string.ok, null)
				.create();
	}
}
