/*
 * Overrides three hooks of the A7 settings screen: the list adapter, the Wi-Fi screen class and
 * the refused check applied to a chosen value.
 */
package com.ralvelix.a12.setting;

import android.widget.BaseAdapter;

import com.ralvelix.a12.adapter.SettingListAdapter;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ToastManager;
import com.welrira.ConnectActivity;
import com.welrira.entity.SettingEntity;
import com.suncoamba.goaction.R;

import java.util.List;

/**
 * 设置页面 (A12): the same rows and dialogs as the A7 settings, bound by the A12 adapter, with the
 * A12 Wi-Fi screen; time-lapse limits follow the A12 rule (30P and not SuperView).
 */
public class SettingActivity extends com.ralvelix.a7.setting.SettingActivity {

	@Override
	protected BaseAdapter newAdapter(List<SettingEntity> list) {
		// The A12 adapter binds the same entity list that the parent screen builds.
		return new SettingListAdapter(list, this);
	}

	@Override
	protected Class<?> wifiSettingScreen() {
		return WifiSettingActivity.class;
	}

	@Override
	protected boolean refused(String title, String result) {
		// While time lapse is on, only 30P resolutions that are not SuperView are accepted;
		// any other choice shows a toast and is not sent.
		if (title.equals("video_resolution")
				&& !"off".equals(ConnectActivity.setInfo.getTimelapse_video())
				&& (!result.contains("30P") || result.contains("SuperView"))) {
			ToastManager.showText(this, MyResources.getString(this, R.string.timelapse_limit));
			return true;
		}
		// Any other title, or any resolution while time lapse is off, is accepted.
		return false;
	}
}
