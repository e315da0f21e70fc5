/*
 * Gives every screen derived from it one loading dialog, shown and hidden through showLoadingUtil
 * and hideLoadingUtil, plus helpers for the title, the background and starting screens. The
 * background and the dialog itself come from LoadingDialog, which BaseFragmentActivity uses too.
 */
package com.zenvitor.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.suncoamba.goaction.R;

/**
 * Base of the app's screens: background colour, the title bar, the loading dialog and small
 * helpers the screens share.
 */
public class BaseActivity extends Activity {

	/**
	 * Created along with the screen. LoadingDialog builds its Dialog only on the first show, so no
	 * window exists yet.
	 */
	private final LoadingDialog loading = new LoadingDialog(this);

	/** Paints the root view app_bg with the chosen background colour. */
	public void initBg() {
		LoadingDialog.initBg(this);
	}

	/** Sets the title text and lets title_back close the screen; right 0 means no right-hand button. */
	public void initializeTitle(String title, int right) {
		// The right argument is not read here. Both views are optional: a layout without
		// title_text or title_back is left unchanged.
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		View back = findViewById(R.id.title_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	public void initializeTitle(int titleResId, int right) {
		initializeTitle(getString(titleResId), right);
	}

	public void showLoadingUtil() {
		loading.show();
	}

	public void hideLoadingUtil() {
		loading.hide();
	}

	public void startActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void startActivity(Class<?> cls, Bundle extras) {
		startActivity(new Intent(this, cls).putExtras(extras));
	}

	/** Images are loaded with Glide, which needs no set-up. */
	public void initializeImageLoader() {
	}

	public void sleep(int ms) {
		try {
			// This blocks the calling thread, so on the main thread the screen freezes for ms
			// milliseconds.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// woken early
		}
	}
}
