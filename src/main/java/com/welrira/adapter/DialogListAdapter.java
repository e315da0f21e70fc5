/*
 * Supplies the rows of DialogActivity's list. In option mode these are the translated option
 * strings, with the current value drawn in the select color. In color mode there is one swatch per
 * background color, labelled from CameraApplication.ListBgName. The isColor flag picks whether
 * count and items come from the color list or the option list. Rows are recycled through a
 * ViewHolder stored as the view's tag.
 */
package com.welrira.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LanguageStringUtil;
import com.zenvitor.util.MyResources;
import com.welrira.CameraApplication;
import com.welrira.DialogActivity;
import com.suncoamba.goaction.R;

import java.util.List;

public class DialogListAdapter extends BaseAdapter {

    private List<String> dataList;
    private List<Integer> ListColor;
    private LayoutInflater layoutInflater;
    private DialogActivity context;
    /**
     * Value to highlight; getView replaces it with its translation the first time one is found.
     */
    private String currentName;
    private boolean isColor;
    public DialogListAdapter(Context context,List<String> optionList,List<Integer> Bgcolor,String currentName,boolean isColor){
        this.currentName = currentName;
        this.isColor = isColor;
        dataList = optionList;
        ListColor = Bgcolor;
        layoutInflater = LayoutInflater.from(context);
        // The context passed in must be a DialogActivity; any other Context fails this cast.
        this.context = (DialogActivity) context;
    }

    @Override
    public int getCount() {
        if(isColor){
            return ListColor.size();
        }
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        if(isColor){
            return ListColor.get(position);
        }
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
            convertView = layoutInflater.inflate(R.layout.dialog_textview_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(isColor){
            // ListBgName is read with the same position as ListColor, so it must hold at least as
            // many names as there are colors.
            holder.name.setText(CameraApplication.ListBgName.get(position));
            holder.name.setBackgroundDrawable(MyResources.getDrawable(context, ListColor.get(position)));
        }else{
            String setname = dataList.get(position);
            // The first non-empty translation overwrites currentName, so later rows compare
            // against the translated form. A row is highlighted only on exact equality with its
            // displayed text.
            String current_set_name = LanguageStringUtil.getRString(context, currentName);
            if(!current_set_name.equals("")){
                currentName = current_set_name;
            }

            if(setname.equals(currentName)){
                holder.name.setTextColor(MyResources.getColor(context,AppConstant.TEXT_COLOR_SELECT));
            }else{
                holder.name.setTextColor(MyResources.getColor(context,AppConstant.TEXT_COLOR_DEFAULT));
            }
            holder.name.setText(setname);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView name;
    }
}
