/*
 * Fills each row of a file list with a thumbnail, name, date, size, image resolution and a
 * selection mark. A known resolution comes from the entry; otherwise a pool thread reads only the
 * image header over HTTP, caches the size on the entry and updates the row on the UI thread if the
 * row still shows that entry. The mark depends on listSelect and MovieListActivity.pbMode, and the
 * context must be a MovieListActivity for the UI-thread post.
 */
package com.un.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.suncoamba.goaction.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ListViewDetailsAdapterUn extends BaseAdapter
{

    private Context mContext;
    private List<FileEntity> listPhoto;
    /**
     * Entries currently selected; rows whose entry it contains show the confirmed mark.
     */
    private List<FileEntity> listSelect;

    public ListViewDetailsAdapterUn(Context context, List<FileEntity> listPhoto,
            List<FileEntity> listSelect)
    {
        this.mContext = context;
        this.listPhoto = listPhoto;
        this.listSelect = listSelect;
    }

    @Override
    public int getCount()
    {

        return listPhoto.size();
    }

    @Override
    public Object getItem(int position)
    {

        return listPhoto.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

		final ViewHolder finalViewHolder;
        // Inflates and looks up child views only for new rows; recycled rows reuse the ViewHolder
        // stored in their tag.
        if (convertView == null)
        {
			finalViewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_details, null);
			finalViewHolder.ivSrc = (ImageView) convertView.findViewById(R.id.iv_src);
			finalViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			finalViewHolder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			finalViewHolder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			finalViewHolder.tvRelusotion = (TextView) convertView.findViewById(R.id.tv_resolution);
			finalViewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.edit_icon);
			convertView.setTag(finalViewHolder);
        }
        else
        {
			finalViewHolder = (ViewHolder) convertView.getTag();
        }
        // A position past the end of the list returns the row unchanged.
        if (position >= listPhoto.size())
        {
            return convertView;
        }
        FileEntity entity = listPhoto.get(position);
			// Glide shows a 10% size thumbnail first, then the full image, with empty_photo while
			// loading or on failure.
			Glide.with(mContext)
            		.load(entity.getFileUrl())
            		.thumbnail(0.1f)
            		.placeholder(R.drawable.empty_photo)
            		.error(R.drawable.empty_photo)
            		.crossFade()
            		.into(finalViewHolder.ivSrc);
		finalViewHolder.tvName.setText(entity.getFileName());
		finalViewHolder.tvDate.setText(entity.time);

		finalViewHolder.tvSize.setText(entity.size);
		// Tags the resolution view with its entry so a late background result can tell whether
		// this recycled row still shows it.
		finalViewHolder.tvRelusotion.setTag(entity);
        // 分辨率未知时在后台只读取图片尺寸
        if (entity.width == null || entity.height == null)
        {
            ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable()
			{
                @Override
                public void run()
                {
                    try
                    {
						URL picUrl = new URL(entity.getFileUrl());
                    	HttpURLConnection httpURLConnection = (HttpURLConnection) picUrl.openConnection();
                    	BitmapFactory.Options opts = new BitmapFactory.Options();
                    	// Reads only the header, so outWidth and outHeight are filled without
                    	// decoding pixels; if decoding fails they stay -1 and the row shows -1*-1.
                    	opts.inJustDecodeBounds = true;
                    	InputStream inputStream = null;
                    	try
                    	{
                    		inputStream = httpURLConnection.getInputStream();
                    		BitmapFactory.decodeStream(inputStream, null, opts);
                    	}
                    	finally
                    	{
                    		if (inputStream != null)
                    		{
                    			inputStream.close();
                    		}
                    		httpURLConnection.disconnect();
                    	}
                    	// Cached on the entry, so later getView calls for it skip the network
                    	// read.
                    	entity.width = "" + opts.outWidth;
                    	entity.height = "" + opts.outHeight;
                        ((MovieListActivity) mContext).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The identity check drops the result if the row was recycled for
								// another entry meanwhile.
								if (finalViewHolder.tvRelusotion.getTag() == entity)
								{
									finalViewHolder.tvRelusotion.setText(entity.width + "*" + entity.height);
								}
							}
						});
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
				}
			});
		}
		else
		{
			finalViewHolder.tvRelusotion.setText(entity.width + "*" + entity.height);
		}
		
		
		
        if (listSelect.contains(entity))
        {
			finalViewHolder.ivSelect.setBackgroundResource(R.drawable.image_confirm);
			finalViewHolder.ivSelect.setVisibility(View.VISIBLE);
        }
        else
        {
            // Unselected rows show an empty mark in mode 2 and hide it in mode 1; other modes
            // leave the icon as the recycled row had it.
            if (MovieListActivity.pbMode == 2)
            {
				finalViewHolder.ivSelect.setBackgroundResource(R.drawable.image_unconfirm);
				finalViewHolder.ivSelect.setVisibility(View.VISIBLE);
            }
            else if (MovieListActivity.pbMode == 1)
            {
				finalViewHolder.ivSelect.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class ViewHolder
    {

        ImageView ivSrc;
        ImageView ivSelect;
        TextView tvName;
        TextView tvDate;
        TextView tvSize;
        TextView tvRelusotion;
    }

    // 数据发生改变刷新视图
    public void dataChangeRefreshUI(List<FileEntity> list)
    {
        // Keeps the given list itself, so later changes to it appear on the next refresh.
        this.listPhoto = list;
        this.notifyDataSetChanged();
    }

}
