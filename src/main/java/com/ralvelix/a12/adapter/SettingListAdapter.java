/*
 * Fills each settings row with a label and a value, treating both the setting name and its result
 * as string resource names looked up through LanguageStringUtil. An empty lookup means no
 * localized text exists, and the raw text is shown instead. The constructor casts the given
 * Context to SettingActivity, so the adapter only works inside that activity.
 */
package com.ralvelix.a12.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.a12.setting.SettingActivity;
import com.zenvitor.util.LanguageStringUtil;
import com.welrira.entity.SettingEntity;
import com.suncoamba.goaction.R;

import java.util.List;

public class SettingListAdapter extends BaseAdapter {

	private List<SettingEntity> dataList;
	private LayoutInflater layoutInflater;
	private SettingActivity context;

	public SettingListAdapter(List<SettingEntity> dataList, Context context) {
		this.dataList = dataList;
		this.layoutInflater = LayoutInflater.from(context);
		this.context = (SettingActivity) context;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_setting, null);
			holder.setting_name = (TextView) convertView
					.findViewById(R.id.setting_name);
			holder.setting_result = (TextView) convertView
					.findViewById(R.id.setting_result);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SettingEntity item = dataList.get(position);
		String name = item.getName();
		// The SSID setting is looked up under the key "wifi_ssid_name", and that key is also what
		// is shown if the lookup is empty.
		if(name.equals("wifi_ssid")){
			name += "_name";
		}
		String attr = LanguageStringUtil.getRString(context, name);
		if(attr.equals("")){
			holder.setting_name.setText(name);
		}else {
			holder.setting_name.setText(attr);
		}
		// Values such as mode names are localized the same way; a value with no matching resource,
		// e.g. a number, is shown as is.
		String ver = LanguageStringUtil.getRString(context, item.getResult());
		if(ver.equals("")){
			holder.setting_result.setText(item.getResult());
		}else{
			holder.setting_result.setText(ver);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView setting_name;
		TextView setting_result;
	}
}
