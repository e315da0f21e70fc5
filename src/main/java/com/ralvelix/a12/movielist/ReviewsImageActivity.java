/*
 * Hosts the image pager. It reads the start index ("imageposition") and a serialized file list
 * ("imagereview") from the launching intent and places a new ImagePagerTextFragment built from
 * them into the advert container.
 */
package com.ralvelix.a12.movielist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvitor.base.BaseFragmentActivity;
import com.zenvitor.util.AppConstant;
import com.welrira.CameraApplication;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.util.List;

public class ReviewsImageActivity extends BaseFragmentActivity {

	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_review);
		CameraApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		// Both extras must be present; getExtras() returns null for an intent without extras, and
		// a missing index reads as 0.
		position = intent.getExtras().getInt("imageposition");
		List<FileEntity> reviews = (List<FileEntity>) intent.getExtras()
				.getSerializable("imagereview");

		initBg();

		initializeImageLoader();

		String basePath = AppConstant.IMAGE_CACHE;

		initAdvertView(reviews, basePath);

	}

	private void initAdvertView(List<FileEntity> reviews, String basePath) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// The fragment casts this activity to ReviewsImageActivity and uses IMAGE_CACHE as its
		// preferences name.
		Fragment fragment = new ImagePagerTextFragment(this, basePath, reviews,
				position);

		transaction.replace(R.id.rentcars_advert_view, fragment);
		transaction.commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears the flag that the fragment's delete handling sets after each removal.
		ImagePagerTextFragment.isDelete = false;
	}
}
