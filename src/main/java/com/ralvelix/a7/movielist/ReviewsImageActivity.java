/*
 * Shows a full-screen photo viewer. It reads the start index and the serialized photo list from
 * the launching intent, then places an ImagePagerTextFragment built from them into the
 * rentcars_advert_view container. Each resume clears that fragment's static isDelete flag.
 */
package com.ralvelix.a7.movielist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvitor.base.BaseFragmentActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LogManager;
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
		Intent mIntent = getIntent();
		// Expects the "imageposition" and "imagereview" extras, and the list is cast without a
		// type check.
		position = mIntent.getExtras().getInt("imageposition");
		List<FileEntity> listPhoto = (List<FileEntity>) mIntent.getExtras().getSerializable("imagereview");
		LogManager.e("", "listPhotolistPhotolistPhotolistPhoto = " + listPhoto.size());
		initBg();
		initializeImageLoader();
		initAdvertView(listPhoto, AppConstant.IMAGE_CACHE);
	}

	private void initAdvertView(List<FileEntity> entities, String mCacheParentName) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace swaps out any fragment already in the container. The new one is built with the
		// constructor that fills its static fields.
		ft.replace(R.id.rentcars_advert_view, new ImagePagerTextFragment(this, mCacheParentName, entities, position));
		ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume, so the flag reflects only deletions made after the activity
		// returned to the front.
		ImagePagerTextFragment.isDelete = false;

	}

}
