/*
 * Extends the shared mode grid. It hides the slow-motion row on create and checks the time-lapse
 * button against the current video resolution before passing the click to the parent.
 */
package com.ralvelix.a12;

import android.os.Bundle;
import android.view.View;

import com.zenvitor.util.MyResources;
import com.zenvitor.util.ToastManager;
import com.welrira.ConnectActivity;
import com.suncoamba.goaction.R;

/**
 * Mode grid of the A12 camera: the shared grid without slow motion (mode 9), with loop recording
 * (mode 10). Time lapse is only allowed at 30P resolutions that are not SuperView.
 */
public class SelectModeActivity extends com.un.activity.SelectModeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.slow_ll).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.time_lapse_iv) {
			String videoReso = ConnectActivity.setInfo.getVideo_resolution();
			// A resolution string that contains 30P and not SuperView passes. One without 30P, or
			// with both, shows the toast, and the click never reaches super.
			if (!videoReso.contains("30P") || videoReso.contains("SuperView")) {
				ToastManager.showText(this, MyResources.getString(this, R.string.timelapse_limit));
				return;
			}
		}
		super.onClick(view);
	}
}
