/*
 * Pages through remote pictures with a ViewPager. The adapter builds a new full-size ImageView for
 * each page the pager requests and loads its url with Glide, showing screens_image_error if
 * loading fails. destroyItem cancels that load and removes the view. A page listener, plus one
 * call at the start, keep the title in step with the page shown.
 */
package com.zenvitor.touchgallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.suncoamba.goaction.R;
import com.welrira.entity.FileEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pictures of the extra "listData" one per page, swiping between them, starting at the extra
 * "position"; the name of the picture shown is the title.
 */
public class GalleryUrlActivity extends Activity {

	private List<FileEntity> listData;
	private TextView tvName;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_url);
		Bundle extras = getIntent().getExtras();
		// Without extras or without the list, the pager is empty and the title keeps its layout
		// text.
		listData = extras == null ? null : (List<FileEntity>) extras.getSerializable("listData");
		if (listData == null) {
			listData = new ArrayList<FileEntity>();
		}
		int position = extras == null ? 0 : extras.getInt("position", 0);
		tvName = (TextView) findViewById(R.id.tv_gallery_name);
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return listData.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView itself, as returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(GalleryUrlActivity.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// The load is tied to this activity, so it stops with the activity's lifecycle.
				Glide.with(GalleryUrlActivity.this).load(listData.get(position).getUrl())
						.error(R.drawable.screens_image_error).into(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Cancels a load still running for a page that leaves the pager, so its picture
				// never lands in a removed view.
				Glide.clear((View) object);
				container.removeView((View) object);
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showName(position);
			}
		});
		// A position outside the list is ignored and the pager stays on page 0.
		if (position >= 0 && position < listData.size()) {
			viewPager.setCurrentItem(position, false);
		}
		// Sets the title for the page shown first, which the listener does not report.
		showName(viewPager.getCurrentItem());
	}

	private void showName(int position) {
		if (position >= 0 && position < listData.size()) {
			// One-based: position 0 of a four-picture list shows 1/4, followed by the name.
			tvName.setText((position + 1) + "/" + listData.size() + "  " + listData.get(position).getName());
		}
	}
}
