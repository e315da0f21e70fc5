/*
 * Lists the files in DCIM/GoAction on external storage, splits them by extension into photo and
 * video lists sorted newest first, and shows one list in a grid chosen by the PhotoVideoView
 * toggle. The lists are rebuilt in onResume, so files added elsewhere appear when the screen
 * returns. AlbumAdapter reads whichever list isPhoto selects, so flipping the toggle only needs a
 * notify. Tapping a photo passes the whole photo list to GalleryUrlActivity at the tapped
 * position, and tapping a video offers play or edit.
 */
package com.zenvitor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.suncoamba.goaction.R;
import com.welrira.entity.FileEntity;
import com.zenvitor.touchgallery.GalleryUrlActivity;
import com.zenvitor.videoplay.PLVideoViewSimpleActivity;
import com.zenvitor.videopreview.ui.VideoProcessActivity;
import com.zenvitor.view.PhotoVideoView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The photos and videos kept on the phone in DCIM/GoAction (downloads and edited videos), newest first,
 * in a Photo and a Video tab. A photo opens full screen; a video can be played or edited.
 */
public class LocalAlbumActivity extends Activity {

	/**
	 * Changed only in load, on the UI thread; the adapter reads them directly.
	 */
	private final List<File> photos = new ArrayList<File>();
	private final List<File> videos = new ArrayList<File>();
	/**
	 * Chooses which list the adapter and the click handler use; the screen starts on photos.
	 */
	private boolean isPhoto = true;
	private AlbumAdapter adapter;
	private TextView tvEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_album);
		tvEmpty = (TextView) findViewById(R.id.tv_album_empty);
		GridView gridView = (GridView) findViewById(R.id.gv_album);
		adapter = new AlbumAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isPhoto) {
					openPhoto(position);
				} else {
					// position indexes the video list, because the adapter shows videos while
					// isPhoto is false.
					openVideo(videos.get(position));
				}
			}
		});
		((PhotoVideoView) findViewById(R.id.photo_video)).setOnCheckListener(new PhotoVideoView.OnCheckListener() {
			@Override
			public void onChecked(boolean photo) {
				isPhoto = photo;
				show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up new downloads and edited videos.
		load();
		show();
	}

	private void load() {
		photos.clear();
		videos.clear();
		File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction").listFiles();
		// listFiles returns null when the folder is missing or unreadable; both lists then stay
		// empty, and show displays the empty label.
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Compares b to a, so a later lastModified comes first; Long.compareTo avoids the
				// overflow that subtracting the times could cause.
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		for (File f : files) {
			// Lower-cased so that .JPG and .jpg match alike.
			String name = f.getName().toLowerCase();
			// Folders and zero-length files are skipped and appear in neither list.
			if (!f.isFile() || f.length() == 0) {
				continue;
			}
			// Files with any other extension are ignored.
			if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				photos.add(f);
			} else if (name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".3gp")) {
				videos.add(f);
			}
		}
	}

	private void show() {
		adapter.notifyDataSetChanged();
		// The empty label follows the size of the list currently shown.
		tvEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private void openPhoto(int position) {
		// Builds an entity for every photo so the gallery can swipe through all of them; the file
		// path serves as both path and url.
		List<FileEntity> list = new ArrayList<FileEntity>();
		for (File f : photos) {
			FileEntity entity = new FileEntity();
			entity.setName(f.getName());
			entity.setPath(f.getAbsolutePath());
			entity.setUrl(f.getAbsolutePath());
			list.add(entity);
		}
		Bundle bundle = new Bundle();
		// The cast is needed because List is not declared Serializable; the ArrayList behind it
		// is.
		bundle.putSerializable("listData", (Serializable) list);
		bundle.putString("name", list.get(position).getName());
		bundle.putString("url", list.get(position).getUrl());
		// position is the same index in photos and list, because both keep the same order.
		bundle.putInt("position", position);
		startActivity(new Intent(this, GalleryUrlActivity.class).putExtras(bundle));
	}

	private void openVideo(final File video) {
		new AlertDialog.Builder(this).setTitle(video.getName())
				.setItems(new String[]{getString(R.string.album_play), getString(R.string.album_edit)},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 plays and item 1 edits, matching the order of the items
								// array.
								if (which == 0) {
									Intent intent = new Intent(LocalAlbumActivity.this, PLVideoViewSimpleActivity.class);
									intent.putExtra("videoUrl", video.getAbsolutePath());
									intent.putExtra("videoName", video.getName());
									startActivity(intent);
								} else {
									Intent intent = new Intent(LocalAlbumActivity.this, VideoProcessActivity.class);
									intent.putExtra("path", video.getAbsolutePath());
									startActivity(intent);
								}
							}
						}).show();
	}

	private class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (isPhoto ? photos : videos).size();
		}

		@Override
		public Object getItem(int position) {
			return (isPhoto ? photos : videos).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_local_album, parent, false);
			}
			// getItem follows isPhoto, so the same row layout serves both tabs.
			File file = (File) getItem(position);
			ImageView thumb = (ImageView) convertView.findViewById(R.id.iv_album_thumb);
			((TextView) convertView.findViewById(R.id.tv_album_name)).setText(file.getName());
			// Glide loads the File directly and replaces any earlier request on a recycled row's
			// view, so a reused row does not show the old thumbnail.
			Glide.with(LocalAlbumActivity.this).load(file).placeholder(R.drawable.screens_image_loading)
					.error(R.drawable.screens_image_error).into(thumb);
			return convertView;
		}
	}
}
