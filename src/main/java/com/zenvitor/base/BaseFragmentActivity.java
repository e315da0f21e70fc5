/*
 * Gives screens that host fragments the same background painting and loading dialog as
 * BaseActivity, both taken from LoadingDialog, so BaseFragment can reach the dialog through its
 * host.
 */
package com.zenvitor.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that host support fragments: background colour and the loading dialog
 * their fragments use.
 */
public class BaseFragmentActivity extends FragmentActivity {

	private final LoadingDialog loading = new LoadingDialog(this);

	public void initBg() {
		LoadingDialog.initBg(this);
	}

	/** Images are loaded with Glide, which needs no set-up. */
	public void initializeImageLoader() {
	}

	public void showLoadingUtil() {
		loading.show();
	}

	public void hideLoadingUtil() {
		loading.hide();
	}
}
