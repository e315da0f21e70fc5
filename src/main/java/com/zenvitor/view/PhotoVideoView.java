/*
 * Inflates two tab text views into this layout and keeps which one is selected in a single flag.
 * Each tab's click goes through check. check alone flips the views' selected states and calls the
 * listener, so the listener hears only real changes, never the initial Photo state.
 */
package com.zenvitor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suncoamba.goaction.R;

/**
 * Two tabs, Photo and Video, over a file list. Photo is selected at start; the listener hears
 * when the user changes the tab.
 */
public class PhotoVideoView extends LinearLayout {

	public interface OnCheckListener {
		void onChecked(boolean isPhoto);
	}

	private final TextView photoTab;
	private final TextView videoTab;
	/**
	 * Starts true to match the selected states set in the constructor; check compares against it.
	 */
	private boolean isPhoto = true;
	private OnCheckListener listener;

	public PhotoVideoView(Context context) {
		this(context, null);
	}

	public PhotoVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaches the inflated layout to this view, so findViewById below finds its tabs.
		LayoutInflater.from(context).inflate(R.layout.core_photo_video_view, this, true);
		photoTab = (TextView) findViewById(R.id.pv_photo);
		videoTab = (TextView) findViewById(R.id.pv_video);
		photoTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				check(true);
			}
		});
		videoTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				check(false);
			}
		});
		photoTab.setSelected(true);
		videoTab.setSelected(false);
	}

	public void setOnCheckListener(OnCheckListener listener) {
		this.listener = listener;
	}

	private void check(boolean photo) {
		// A tap on the tab that is already selected returns here, so the listener is not called
		// twice for the same state.
		if (photo == isPhoto) {
			return;
		}
		isPhoto = photo;
		photoTab.setSelected(photo);
		videoTab.setSelected(!photo);
		// The listener is optional; until one is set, changes only update the tabs.
		if (listener != null) {
			listener.onChecked(photo);
		}
	}
}
