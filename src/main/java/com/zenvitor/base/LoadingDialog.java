/*
 * Owns one Dialog per screen, built on first use, and the static background helper used by both
 * base screens. show and hide each post their work to the screen's main thread. The dialog field
 * is therefore only read and written there, and calls made from worker threads keep their order.
 */
package com.zenvitor.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;

import com.suncoamba.goaction.R;
import com.welrira.CameraApplication;

/**
 * The modal loading dialog of one screen, and its background colour. show and hide may be called
 * from any thread, any number of times; they do nothing once the screen is going away.
 */
final class LoadingDialog {

	private final Activity activity;
	/**
	 * Stays null until the first show that finds the screen alive, and is touched only inside the
	 * posted runnables.
	 */
	private Dialog dialog;

	LoadingDialog(Activity activity) {
		this.activity = activity;
	}

	/** Paints the root view app_bg, when the layout has one, with the chosen background colour. */
	static void initBg(Activity activity) {
		View bg = activity.findViewById(R.id.app_bg);
		if (bg != null) {
			bg.setBackgroundResource(CameraApplication.BgColor);
		}
	}

	void show() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()
						|| (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
					return;
				}
				if (dialog == null) {
					dialog = new Dialog(activity, R.style.core_loading_dialog);
					dialog.setContentView(R.layout.core_loading_dialog);
					// A touch outside does not close the dialog. The back key still can, because
					// cancelable is left at its default.
					dialog.setCanceledOnTouchOutside(false);
				}
				if (!dialog.isShowing()) {
					try {
						dialog.show();
					} catch (RuntimeException e) {
						// the window is gone: nothing to show on
					}
				}
			}
		});
	}

	void hide() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A hide before any show, or a second hide, finds nothing showing and does
				// nothing.
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (RuntimeException e) {
						// the window is already detached
					}
				}
			}
		});
	}
}
