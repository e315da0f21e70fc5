/*
 * Adapter that fills a grid with the camera's files: each cell shows an image Glide loads from the
 * file's URL, a video badge for movie files, and a selection mark. It reads two lists owned by the
 * caller (all files and selected files) and the static FileListActivity.pbMode. The caller must
 * therefore call dataChangeRefreshUI or notifyDataSetChanged after changing any of them.
 */
package com.tortetec.example;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zenvitor.util.ScreenUtils;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.util.List;

/**
 * Grid of the NTK camera's files (FileListActivity): each cell loads the file from its camera
 * URL and shows the check mark while files are being selected.
 */
public class MovieListAdapter extends BaseAdapter {
	private List<FileEntity> listAll;
	/**
	 * The caller's list of selected files, held by reference. Membership is tested with contains,
	 * so it depends on FileEntity's equals.
	 */
	private List<FileEntity> listSelect;
	private Context context;
	/**
	 * Screen width in pixels, read once at construction; every cell size derives from it.
	 */
	private int imgWidth;

	public MovieListAdapter(Context context, List<FileEntity> listAll, List<FileEntity> listSelect) {
		this.context = context;
		this.listAll = listAll;
		this.listSelect = listSelect;
		imgWidth = ScreenUtils.getScreenWidth(context);
	}

	public void dataChangeRefreshUI(List<FileEntity> listAll) {
		// Only the file list is replaced; the selection list keeps its old reference.
		this.listAll = listAll;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells instead of failing.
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, null);
			holder.bg = (ImageView) convertView.findViewById(R.id.photo_pb);
			ViewGroup.LayoutParams lp = holder.bg.getLayoutParams();
			// The image side is two ninths of the screen width, e.g. 1080 px gives 1080/9*2 = 240
			// px. Integer division rounds before the multiply.
			lp.width = (imgWidth / 9) * 2;
			lp.height = (imgWidth / 9) * 2;
			holder.bg.setLayoutParams(lp);
			holder.edit_icon = (ImageView) convertView.findViewById(R.id.edit_icon);
			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) holder.edit_icon.getLayoutParams();
			// The right margin centres the image in a quarter-width column: (1080/4 - 240)/2 = 15
			// px on a 1080 px screen. The cast requires edit_icon's parent to be a RelativeLayout.
			lp2.rightMargin = (imgWidth / 4 - (imgWidth / 9) * 2) / 2;
			holder.edit_icon.setLayoutParams(lp2);
			holder.video_icon = (ImageView) convertView.findViewById(R.id.video_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileEntity entity = listAll.get(position);
		// Glide first shows a 10% thumbnail, then the full image, with one placeholder for both
		// loading and failure. Loading into a recycled view replaces the earlier request for that
		// view.
		Glide.with(context).load(entity.getUrl()).thumbnail(0.1f).placeholder(R.drawable.empty_photo)
				.error(R.drawable.empty_photo).crossFade().into(holder.bg);
		String name = entity.getName();
		// The suffix test is case-sensitive, so only these three exact endings show the video
		// badge.
		if (name.endsWith("MP4") || name.endsWith("mp4") || name.endsWith("MOV")) {
			holder.video_icon.setVisibility(View.VISIBLE);
		} else {
			holder.video_icon.setVisibility(View.GONE);
		}
		// Every branch sets visibility, so a recycled cell never keeps the previous file's mark.
		// Selected files show the confirm mark, unselected ones show an empty mark in operation
		// mode, and otherwise no mark appears.
		if (listSelect.contains(entity)) {
			holder.edit_icon.setBackgroundResource(R.drawable.image_confirm);
			holder.edit_icon.setVisibility(View.VISIBLE);
		} else if (FileListActivity.pbMode == FileListActivity.MODE_OPERATION) {
			holder.edit_icon.setBackgroundResource(R.drawable.image_unconfirm);
			holder.edit_icon.setVisibility(View.VISIBLE);
		} else {
			holder.edit_icon.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView bg;
		ImageView edit_icon;
		ImageView video_icon;
	}
}
