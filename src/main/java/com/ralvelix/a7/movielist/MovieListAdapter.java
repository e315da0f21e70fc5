/*
 * Fills a grid of camera files for MovieListActivity. Each cell shows a square thumbnail sized
 * from the screen width, a video badge for MP4 paths, and a selection mark set by the shared
 * selection list and the activity's static pbMode. Videos load a locally downloaded thumbnail
 * named after the file, while other files load from their URL.
 */
package com.ralvelix.a7.movielist;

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
	private List<FileEntity> listAll;
	/**
	 * Checked with contains, so FileEntity equality decides which cells show the confirm mark.
	 */
	private List<FileEntity> listSelect;
	private MovieListActivity context;
	private int imgWidth;




	/**
	 * Replaces only the file list reference and redraws; the selection list is kept.
	 */
	public void dataChangeRefreshUI(List<FileEntity> listAll) {
		this.listAll = listAll;
		notifyDataSetChanged();
	}

	public MovieListAdapter(Context context, List<FileEntity> listAll, List<FileEntity> listSelect) {
		this.context = (MovieListActivity) context;
		this.listAll = listAll;
		this.listSelect = listSelect;
		imgWidth = ScreenUtils.getScreenWidth(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, null);
			mHolder.bg = (ImageView) convertView.findViewById(R.id.photo_pb);
			ViewGroup.LayoutParams lp = mHolder.bg.getLayoutParams();
			// The thumbnail is a square two ninths of the screen width; a width of 1080 gives
			// (1080/9)*2 = 240 px.
			lp.width = (imgWidth / 9) * 2;
			lp.height = (imgWidth / 9) * 2;
			mHolder.bg.setLayoutParams(lp);
			mHolder.edit_icon = (ImageView) convertView.findViewById(R.id.edit_icon);
			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mHolder.edit_icon.getLayoutParams();
			// Half the gap between a quarter-width column and the thumbnail; at width 1080 that is
			// (270 - 240)/2 = 15 px.
			lp2.rightMargin = (imgWidth / 4 - (imgWidth / 9) * 2) / 2;
			mHolder.edit_icon.setLayoutParams(lp2);
			mHolder.video_icon = (ImageView) convertView.findViewById(R.id.video_icon);
			mHolder.progressBar = (ProgressWheel) convertView.findViewById(R.id.progressBar);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		FileEntity entity = listAll.get(position);
		// The thumbnail name is the file name up to its first dot plus ".jpg", so "MOV001.MP4"
		// maps to "MOV001.jpg" under THUMB_DOWNLOAD_PATH.
		String[] substring = entity.getName().split("\\.");
		File dowloadFile = new File(CameraApplication.THUMB_DOWNLOAD_PATH + "/" + substring[0] + ".jpg");
		// The match is case-sensitive, so only paths ending in uppercase "MP4" count as videos.
		if (entity.getPath().endsWith("MP4")) {
			Glide.with(context).load(dowloadFile.getAbsolutePath()).thumbnail(0.1f)

			.placeholder(R.drawable.empty_photo).error(R.drawable.empty_photo).crossFade().into(mHolder.bg);

		} else {
			Glide.with(context).load(entity.getUrl()).thumbnail(0.1f).placeholder(R.drawable.empty_photo)

			.error(R.drawable.empty_photo).crossFade().into(mHolder.bg);
		}
		if (entity.getPath().endsWith("MP4")) {
			mHolder.video_icon.setVisibility(View.VISIBLE);
		} else {
			mHolder.video_icon.setVisibility(View.GONE);
		}
		// Selected cells always show the confirm mark. Unselected cells show the unconfirm mark in
		// mode 2 and hide the icon in mode 1.
		if (listSelect.contains(entity)) {
			mHolder.edit_icon.setBackgroundResource(R.drawable.image_confirm);
			mHolder.edit_icon.setVisibility(View.VISIBLE);
		} else {
			if (MovieListActivity.pbMode == 2) {
				mHolder.edit_icon.setBackgroundResource(R.drawable.image_unconfirm);
				mHolder.edit_icon.setVisibility(View.VISIBLE);
			} else if (MovieListActivity.pbMode == 1) {
				mHolder.edit_icon.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Stored on each cell with setTag, so recycled cells skip the findViewById lookups.
	 */
	public class ViewHolder {
		public ImageView bg;
		public ImageView edit_icon;
		public ImageView video_icon;
		ProgressWheel progressBar;
	}
}
