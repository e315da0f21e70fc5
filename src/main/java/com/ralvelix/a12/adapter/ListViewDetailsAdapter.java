/*
 * Binds a list of file entries to detail rows that show a local thumbnail, the name, time, size, a
 * width*height label and a selection icon, reusing row views through a holder kept in each view's
 * tag. When an entry has no stored dimensions, a pool task measures the image behind its URL,
 * writes the values back onto the entity and posts the label update to the UI thread, so later
 * binds of that entity skip the network. The selection icon depends on the shared selection list
 * and on static modes of several list activities. dataChangeRefreshUI swaps the backing list and
 * redraws.
 */
package com.ralvelix.a12.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.a12.movielist.MovieListActivity;
import com.bumptech.glide.Glide;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.tortetec.example.FileListActivity;
import com.welrira.CameraApplication;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ListViewDetailsAdapter extends BaseAdapter {

	private Context mContext;
	private List<FileEntity> listPhoto;
	/**
	 * Entries shown as selected; membership is tested with contains, so it relies on FileEntity
	 * equality.
	 */
	private List<FileEntity> listSelect;

	public ListViewDetailsAdapter(Context context, List<FileEntity> listSrc,
			List<FileEntity> listSelect) {
		mContext = context;
		listPhoto = listSrc;
		this.listSelect = listSelect;
	}

	@Override
	public int getCount() {
		return listPhoto.size();
	}

	@Override
	public Object getItem(int position) {
		return listPhoto.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_details, null);
			holder.ivSrc = (ImageView) convertView.findViewById(R.id.iv_src);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tvRelusotion = (TextView) convertView
					.findViewById(R.id.tv_resolution);
			holder.ivSelect = (ImageView) convertView
					.findViewById(R.id.edit_icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		// Returns the recycled view unchanged when asked for a position past the current list,
		// rather than letting get throw.
		if(position >= listPhoto.size())
			return convertView;
		final FileEntity entity = listPhoto.get(position);
		final ViewHolder finalViewHolder = holder;
		// The thumbnail is expected under the download directory with the entry's name; if the
		// file is absent, Glide shows the empty_photo drawable.
		File file = new File(CameraApplication.THUMB_DOWNLOAD_PATH + "/"
				+ entity.getName());
		Glide.with(mContext).load(file.getAbsolutePath())
				.thumbnail(0.1f)
				.placeholder(R.drawable.empty_photo).error(R.drawable.empty_photo)
				.crossFade().into(holder.ivSrc);

		holder.tvName.setText(entity.getName());
		holder.tvDate.setText(entity.getTime());
		holder.tvSize.setText(entity.getMbkb());
		// The tag records which entity this label now belongs to, so a late background result can
		// tell whether the row was rebound.
		holder.tvRelusotion.setTag(entity);
		if(entity.width != null && entity.height!= null) {
			holder.tvRelusotion.setText(entity.width + "*" + entity.height);
		}else{
			ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
				@Override
				public void run() {
					// The cast throws if the adapter was built with a Context that is not an
					// Activity, so this path needs an Activity.
					android.app.Activity context = (android.app.Activity) mContext;
					try {
						// Read only the image bounds first; decode fully if the bounds are unavailable
						URL url1 = new URL(entity.getUrl());
						HttpURLConnection conn1 = (HttpURLConnection) url1.openConnection();
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						// Decoding the header consumes the stream, which cannot be rewound, so a
						// second connection is opened for a possible full decode.
						BitmapFactory.decodeStream(conn1.getInputStream(), null, opts);
						conn1.disconnect();
						HttpURLConnection conn2 = (HttpURLConnection) url1.openConnection();
						int videoHeight = opts.outHeight;
						int videoWidth = opts.outWidth;
						// BitmapFactory reports -1 when the header could not be read, e.g. a
						// 1920x1080 image gives "1920" and "1080" and the label "1920*1080"
						// without a full decode.
						if (videoHeight == -1 || videoWidth == -1) {
							opts.inJustDecodeBounds = false;
							Bitmap bitmap = BitmapFactory.decodeStream(conn2.getInputStream(), null, opts);
							// A failed decode leaves the dimensions null, so the next bind of this
							// entity starts another measurement.
							if (bitmap == null) {
								return;
							}
							entity.width = bitmap.getWidth() + "";
							entity.height = bitmap.getHeight() + "";
						} else {
							entity.width = videoWidth + "";
							entity.height = videoHeight + "";
						}
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The holder may have been recycled for another row by now, so
								// the text is set only while it is still bound to this entity.
								if (finalViewHolder.tvRelusotion.getTag() == entity) {
									finalViewHolder.tvRelusotion.setText(entity.width + "*" + entity.height);
								}
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});

		}

		// Selected entries show the confirm icon; otherwise mode 2 in any listed activity shows
		// the unconfirm icon, and mode 1 of the first activity hides it.
		if (listSelect.contains(entity)) {
			holder.ivSelect.setBackgroundResource(R.drawable.image_confirm);
			holder.ivSelect.setVisibility(View.VISIBLE);
		} else if (MovieListActivity.pbMode == 2
				|| FileListActivity.pbMode == 2
				|| com.ralvelix.a7.movielist.MovieListActivity.pbMode == 2
				|| com.un.activity.MovieListActivity.pbMode == 2) {
			holder.ivSelect.setBackgroundResource(R.drawable.image_unconfirm);
			holder.ivSelect.setVisibility(View.VISIBLE);
		} else if (MovieListActivity.pbMode == 1) {
			holder.ivSelect.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Only the displayed list is replaced; the selection list passed to the constructor stays the
	 * same.
	 */
	public void dataChangeRefreshUI(List<FileEntity> list) {
		this.listPhoto = list;
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView ivSrc;
		TextView tvName;
		TextView tvDate;
		TextView tvSize;
		ImageView ivSelect;
		TextView tvRelusotion;
	}
}
