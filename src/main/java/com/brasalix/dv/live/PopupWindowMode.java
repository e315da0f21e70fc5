/*
 * Shows a popup menu of capture-mode rows and writes the chosen mode code into the shared device
 * object G.dv. The constructor inflates the menu layout, looks up seven rows and seven tick
 * images, and wires every row to one click listener. It then shows the tick whose index matches
 * the mode argument. It shows or hides two of the rows depending on the connected device's type. A
 * click stores a fixed numeric code in G.dv.mode and closes the popup.
 */
package com.brasalix.dv.live;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.brasalix.dv.biz.G;
import com.suncoamba.goaction.R;

public class PopupWindowMode extends PopupWindow {
	private LinearLayout layoutRowModeVideo;
	private LinearLayout layoutRowModeVideoTimelapse;
	private LinearLayout layoutRowModePhoto;
	private LinearLayout layoutRowModeBurst;
	private LinearLayout layoutRowModeTimelapse;
	private LinearLayout layoutRowModeTimer;
	private LinearLayout layoutRowModeVideoLoop;
	/**
	 * Tick images in index order video, photo, burst, timelapse, timer, video timelapse, video
	 * loop; this order is not the order of the codes written on click.
	 */
	private ImageView[] ivSelected = new ImageView[7];

	/**
	 * mode is an index into ivSelected, so it must be 0 to 6; any other value throws when the tick
	 * is shown.
	 */
	public PopupWindowMode(Context context, int mode) {
		// The last argument makes the popup focusable, so it takes key and touch input while open.
		super(LayoutInflater.from(context).inflate(R.layout.menu_mode, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View contentView = getContentView();
		this.layoutRowModeVideo = (LinearLayout) contentView.findViewById(R.id.layoutRowModeVideo);
		this.layoutRowModeVideoTimelapse = (LinearLayout) contentView.findViewById(R.id.layoutRowModeVideoTimelapse);
		this.layoutRowModePhoto = (LinearLayout) contentView.findViewById(R.id.layoutRowModePhoto);
		this.layoutRowModeBurst = (LinearLayout) contentView.findViewById(R.id.layoutRowModeBurst);
		this.layoutRowModeTimelapse = (LinearLayout) contentView.findViewById(R.id.layoutRowModeTimelapse);
		this.layoutRowModeTimer = (LinearLayout) contentView.findViewById(R.id.layoutRowModeTimer);
		this.layoutRowModeVideoLoop = (LinearLayout) contentView.findViewById(R.id.layoutRowModeVideoLoop);
		this.ivSelected[0] = (ImageView) contentView.findViewById(R.id.ivModeVideoSelected);
		this.ivSelected[1] = (ImageView) contentView.findViewById(R.id.ivModePhotoSelected);
		this.ivSelected[2] = (ImageView) contentView.findViewById(R.id.ivModeBurstSelected);
		this.ivSelected[3] = (ImageView) contentView.findViewById(R.id.ivModeTimelapseSelected);
		this.ivSelected[4] = (ImageView) contentView.findViewById(R.id.ivModeTimerSelected);
		this.ivSelected[5] = (ImageView) contentView.findViewById(R.id.ivModeVideoTimelapseSelected);
		this.ivSelected[6] = (ImageView) contentView.findViewById(R.id.ivModeVideoLoopSelected);

		setOutsideTouchable(true);
		setTouchable(true);

		// A fully transparent background drawable, so only the inflated layout is drawn.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		// One listener serves all seven rows and tells them apart by view id. An id not listed
		// leaves G.dv.mode unchanged, yet the popup still closes.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Codes written: photo 0, timer 1, burst 10, timelapse 11, video 20, video loop
				// 21, video timelapse 22.
				switch (v.getId()) {
				case R.id.layoutRowModePhoto:
					G.dv.mode = 0;
					break;
				case R.id.layoutRowModeTimer:
					G.dv.mode = 1;
					break;
				case R.id.layoutRowModeVideo:
					G.dv.mode = 20;
					break;
				case R.id.layoutRowModeVideoTimelapse:
					G.dv.mode = 22;
					break;
				case R.id.layoutRowModeBurst:
					G.dv.mode = 10;
					break;
				case R.id.layoutRowModeTimelapse:
					G.dv.mode = 11;
					break;
				case R.id.layoutRowModeVideoLoop:
					G.dv.mode = 21;
					break;
				default:
					break;
				}
				dismiss();
			}
		};
		this.layoutRowModeVideo.setOnClickListener(listener);
		this.layoutRowModePhoto.setOnClickListener(listener);
		this.layoutRowModeBurst.setOnClickListener(listener);
		this.layoutRowModeTimelapse.setOnClickListener(listener);
		this.layoutRowModeTimer.setOnClickListener(listener);
		this.layoutRowModeVideoTimelapse.setOnClickListener(listener);
		this.layoutRowModeVideoLoop.setOnClickListener(listener);

		// Only the tick at index mode is made visible; the others keep whatever visibility the
		// layout gives them.
		this.ivSelected[mode].setVisibility(View.VISIBLE);
		// The two extra video rows are shown only when device attributes are present and the type
		// string equals "117"; with null attributes both stay hidden.
		if (G.dv.deviceAttr != null && G.dv.deviceAttr.type.equals("117")) {
			this.layoutRowModeVideoLoop.setVisibility(View.VISIBLE);
			this.layoutRowModeVideoTimelapse.setVisibility(View.VISIBLE);
		} else {
			this.layoutRowModeVideoLoop.setVisibility(View.GONE);
			this.layoutRowModeVideoTimelapse.setVisibility(View.GONE);
		}
	}
}
