/*
 * Lists the files in DCIM/GoAction under external storage each time the screen resumes, and opens
 * one on tap. files and names are filled in the same loop, so a list position indexes both, and
 * the adapter shows names. Photos go to the gallery along with every listed photo, and videos go
 * to the player with their file path.
 */
package com.tortetec.example;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvitor.base.BaseActivity;
import com.zenvitor.touchgallery.GalleryUrlActivity;
import com.zenvitor.videoplay.PLVideoViewSimpleActivity;
import com.welrira.CameraApplication;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The camera files already downloaded to the phone (DCIM/GoAction), newest first: a photo opens
 * in the gallery, a video in the player.
 */
public class LocalFileActivity extends BaseActivity {

	/**
	 * Parallel with names: entry i of both lists is the same file.
	 */
	private final List<FileEntity> files = new ArrayList<FileEntity>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ntk_local_file);
		CameraApplication.getInstance().addActivity(this);
		initBg();
		initializeTitle(R.string.ntk_local_files, 0);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		ListView list = (ListView) findViewById(R.id.ntk_local_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(files.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so that files added or removed while the screen was away show
		// up.
		files.clear();
		names.clear();
		// listFiles returns null when the folder is missing or unreadable. The list then stays
		// empty.
		File[] list = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction/").listFiles();
		if (list != null) {
			Arrays.sort(list, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Comparing b to a sorts newest first. Long.compareTo avoids the overflow that
					// an int cast of the difference could give.
					return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
				}
			});
			for (File file : list) {
				// Subfolders and other extensions are skipped. .jpg, .mp4 and .mov match in any
				// case, so CLIP.MOV counts.
				if (file.isFile() && (isPhoto(file.getName()) || isVideo(file.getName()))) {
					FileEntity entity = new FileEntity();
					entity.setName(file.getName());
					entity.setPath(file.getAbsolutePath());
					// url is the same absolute path. It is what the gallery receives as the url
					// extra.
					entity.setUrl(file.getAbsolutePath());
					entity.setBytes(file.length());
					files.add(entity);
					names.add(file.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private static boolean isPhoto(String name) {
		return name.toLowerCase().endsWith(".jpg");
	}

	private static boolean isVideo(String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".mp4") || lower.endsWith(".mov");
	}

	private void open(FileEntity entity) {
		Intent intent;
		if (isPhoto(entity.getName())) {
			// Only photos go to the gallery, so browsing there stays among images and the start
			// position is recomputed within that filtered list.
			List<FileEntity> photos = new ArrayList<FileEntity>();
			for (FileEntity f : files) {
				if (isPhoto(f.getName())) {
					photos.add(f);
				}
			}
			intent = new Intent(this, GalleryUrlActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("listData", (Serializable) photos);
			bundle.putString("name", entity.getName());
			bundle.putString("url", entity.getUrl());
			// indexOf finds the tapped entity itself. For example, with files [a.mp4, b.jpg,
			// c.jpg], tapping c.jpg (list position 2) gives gallery position 1.
			bundle.putInt("position", photos.indexOf(entity));
			intent.putExtras(bundle);
		} else {
			intent = new Intent(this, PLVideoViewSimpleActivity.class);
			intent.putExtra("videoName", entity.getName());
			intent.putExtra("videoUrl", entity.getPath());
			intent.putExtra("mediaCodec", 2);
			intent.putExtra("liveStreaming", 0);
		}
		startActivity(intent);
	}
}
