/*
 * Fills a grid of camera files. Each cell shows a local thumbnail named after its entity, a video
 * badge for paths ending in "MP4", and a selection mark that depends on listSelect and on
 * MovieListActivity.pbMode. The activity passes the full and selected lists; dataChangeRefreshUI
 * swaps the full list and redraws.
 */
package com.ralvelix.a12.movielist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zenvitor.util.ProgressWheel;
import com.zenvitor.util.ScreenUtils;
import com.welrira.CameraApplication;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.io.File;
import java.util.List;

public class MovieListAdapter extends BaseAdapter {

	private static final String TAG = "MovieListAdapter";

	/**
	 * Stores the passed reference rather than a copy, so later changes to that list appear on the
	 * next redraw.
	 */
	public void dataChangeRefreshUI(List<FileEntity> listAll) {
		this.listAll = listAll;
		this.notifyDataSetChanged();
	}

	/**
	 * Screen width in pixels, read once in the constructor.
	 */
	private int imgWidth;

	private MovieListActivity context;

	public MovieListAdapter(Context context2, List<FileEntity> listAll, List<FileEntity> listSelect) {
		this.context = (MovieListActivity) context2;
		this.listAll = listAll;
		this.listSelect = listSelect;
		imgWidth = ScreenUtils.getScreenWidth(context2);

	}

    @Override
    public int getCount() {
        return listAll == null ? 0 : listAll.size();
    }

    @Override
    public Object getItem(int position) {
        return listAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {

		ViewHolder holder;
		final FileEntity entity = listAll.get(position);
		

		if (convertView == null) {

			holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_grid, null);

			holder.bg = (ImageView) convertView.findViewById(R.id.photo_pb);// 图片

			// make the width and height of cell 2/9 of the screen width
			ViewGroup.LayoutParams layoutParam = holder.bg.getLayoutParams();
			// Integer division comes first. For a width of 1080: 1080/9 = 120, times 2 gives a
			// 240-pixel square cell.
			layoutParam.width = imgWidth / 9 * 2;
			layoutParam.height = imgWidth / 9 * 2;
			holder.bg.setLayoutParams(layoutParam);

			holder.edit_icon = (ImageView) convertView
					.findViewById(R.id.edit_icon);// 选中标志

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.edit_icon
					.getLayoutParams();
			// Half the gap between a quarter of the screen and the cell. For a width of 1080: (270
			// − 240)/2 = 15 pixels.
			params.rightMargin = (imgWidth / 4 - imgWidth
					/ 9 * 2)
					/ 2;
			holder.edit_icon.setLayoutParams(params);

			holder.video_icon = (ImageView) convertView
					.findViewById(R.id.video_icon);// 视频图片

			holder.progressBar = (ProgressWheel) convertView.findViewById(R.id.progressBar);// 百分比

            // The holder is stored under a keyed tag, and recycled views read it back with the
            // same key.
            convertView.setTag(R.id.glide_tag, holder);

		}else{
			holder = (ViewHolder) convertView.getTag(R.id.glide_tag);
		}
		
        // The thumbnail is read from THUMB_DOWNLOAD_PATH by entity name. A missing file shows
        // empty_photo through error().
        File file = new File(CameraApplication.THUMB_DOWNLOAD_PATH + "/"
                + entity.getName());
        
        Glide.with(context)
        .load(file.getAbsolutePath())
        .thumbnail( (float) 0.1 )
        .placeholder(R.drawable.empty_photo)
        .error(R.drawable.empty_photo)
        .crossFade()
        .into(holder.bg);
		
		// The match is case-sensitive, so a path ending in ".mp4" gets no badge.
		if( entity.getPath().endsWith("MP4")){
		    holder.video_icon.setVisibility(View.VISIBLE);
		}
		else{
		    holder.video_icon.setVisibility(View.GONE);
		}
		
        // A selected entity always shows the confirm mark. Otherwise mode 2 shows the unconfirmed
        // mark and mode 1 hides it. Any other mode leaves the icon as the recycled view had it.
        if (listSelect.contains(entity)) {
            holder.edit_icon.setBackgroundResource(R.drawable.image_confirm);
            holder.edit_icon.setVisibility(View.VISIBLE);
        } else if (MovieListActivity.pbMode == 2) {
            holder.edit_icon
                    .setBackgroundResource(R.drawable.image_unconfirm);
            holder.edit_icon.setVisibility(View.VISIBLE);
        } else if (MovieListActivity.pbMode == 1) {
            holder.edit_icon.setVisibility(View.GONE);
        }

		return convertView;
	}

	public class ViewHolder {

		// 图片
		public ImageView bg;

		// 选择标志
		public ImageView edit_icon;

		// 视频 小标志
		public ImageView video_icon;

		ProgressWheel progressBar;

	}

	private List<FileEntity> listAll;

	private List<FileEntity> listSelect;// 选中的文件

}
