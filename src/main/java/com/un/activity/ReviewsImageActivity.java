/*
 * Full-screen image viewer. It reads an image list and a start position from the launching Intent
 * and hands both to an ImagePagerTextFragment in the layout's container.
 */
package com.un.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvitor.base.BaseFragmentActivity;
import com.zenvitor.util.AppConstant;
import com.welrira.CameraApplication;
import com.suncoamba.goaction.R;

import java.util.List;

public class ReviewsImageActivity extends BaseFragmentActivity{
	private int position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_review);
		CameraApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		// Both extras must be present; if the Intent carries no extras, getExtras() returns null
		// and this line throws.
		position = intent.getExtras().getInt("imageposition");
		@SuppressWarnings("unchecked")
		List<FileEntity> images = (List<FileEntity>) intent.getExtras().getSerializable("imagereview");
		initializeImageLoader();
		initAdvertView(images, AppConstant.IMAGE_CACHE);
	}

	private void initAdvertView(List<FileEntity> urls, final String fileName) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace removes any fragment already in the container before adding the new pager.
		transaction.replace(R.id.rentcars_advert_view, new ImagePagerTextFragment(this, fileName,urls,position));
		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the fragment's static delete flag each time this screen returns to the
		// foreground.
		ImagePagerTextFragment.isDelete=false;
	}
}
