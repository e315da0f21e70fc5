/*
 * Renders SettingEntity items into item_setting rows for SettingActivity, with the same steps as
 * SetListAdapter. Name and result are each translated through LanguageStringUtil, falling back to
 * the raw text when the translation is empty. Entries whose name equals the video, photo, camera
 * or device tab title get gray text. The hardware version and serial number keep their color, and
 * all others turn white. The arrow is always hidden, and recycled rows reuse their views through a
 * ViewHolder tag.
 */
package com.welrira.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.a7.setting.SettingActivity;
import com.zenvitor.util.LanguageStringUtil;
import com.zenvitor.util.MyResources;
import com.welrira.entity.SettingEntity;
import com.suncoamba.goaction.R;

import java.util.List;

public class SettingListAdapter extends BaseAdapter {

    private List<SettingEntity> dataList;
    private LayoutInflater layoutInflater;
    private SettingActivity context;
    public SettingListAdapter(List<SettingEntity> dataList,Context context){
        this.dataList = dataList;
        layoutInflater = LayoutInflater.from(context);
        // The context must be a SettingActivity; any other Context fails this cast.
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
            holder.setting_name = (TextView) convertView.findViewById(R.id.setting_name);
            holder.setting_result = (TextView) convertView.findViewById(R.id.setting_result);
            holder.setting_arrow = (ImageView) convertView.findViewById(R.id.setting_arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SettingEntity entity = dataList.get(position);

        String tem_name = entity.getName();
        // An empty translation is taken as none, and the stored name is displayed unchanged.
        String str_name = LanguageStringUtil.getRString(context,tem_name);

        if(str_name.equals("")){
            holder.setting_name.setText(tem_name);
        }else{
            holder.setting_name.setText(str_name);
        }

        // Comparison is against the untranslated name, so an entry counts as a tab title only when
        // its stored name equals the localized title exactly.
        if((tem_name.equals(MyResources.getString(context,R.string.setting_tab_video)))||(tem_name.equals(MyResources.getString(context,R.string.setting_tab_photo)))
                ||(tem_name.equals(MyResources.getString(context,R.string.setting_tab_camera)))||(tem_name.equals(MyResources.getString(context,R.string.setting_tab_device)))){
            holder.setting_name.setTextColor(context.getResources().getColor(R.color.gray));
        }else{
            // hardware version and serial number keep their current color
            if(!((entity.getName().equals(MyResources.getString(context,R.string.hw_version)))||(entity.getName().equals(MyResources.getString(context,R.string.serial_number))))){
                holder.setting_name.setTextColor(context.getResources().getColor(R.color.white));
            }
        }


        // Hidden on each bind, so a recycled row never shows the arrow.
        holder.setting_arrow.setVisibility(View.GONE);

        // The result text uses the same translate-or-raw rule as the name.
        String str_result = LanguageStringUtil.getRString(context, entity.getResult());
        if(str_result.equals("")){
            holder.setting_result.setText(entity.getResult());
        }else{
            holder.setting_result.setText(str_result);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView setting_name;
        TextView setting_result;
        ImageView setting_arrow;
    }
}
