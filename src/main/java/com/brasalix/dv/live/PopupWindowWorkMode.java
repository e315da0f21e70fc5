/*
 * Shows a two-level work-mode picker: three master tabs (photo, multi, video), each with its own
 * group of sub-mode rows. A work mode is one int whose tens digit picks the master group and whose
 * units digit picks the row. The constructor must run findViews before setListener and
 * setUiByWorkMode, because both of them use the views that findViews fills in. Tapping a master
 * tab only switches the visible group and leaves the popup open. Tapping a sub-mode row sends that
 * row's tagged code to the device, or stores it locally, and then closes the popup.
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
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.suncoamba.goaction.R;

public class PopupWindowWorkMode extends PopupWindow {
	@SuppressWarnings("unused")
	private static final String TAG = "PopupWindowWorkMode";
	private TextView tvMasterModeVideo;
	private TextView tvMasterModePhoto;
	private TextView tvMasterModeMulti;

	private ImageView ivCircleForVideo;
	private ImageView ivCircleForPhoto;
	private ImageView ivCircleForMulti;

	private LinearLayout modeGroupVideo;
	private LinearLayout modeGroupPhoto;
	private LinearLayout modeGroupMulti;

	private LinearLayout slaveModePhotoSingle;
	private LinearLayout slaveModePhotoTimer;
	private LinearLayout slaveModeMultiBurst;
	private LinearLayout slaveModeMultiTimelapse;
	private LinearLayout slaveModeVideoNormal;
	private LinearLayout slaveModeVideoLoop;
	private LinearLayout slaveModeVideoTimelapse;
	private LinearLayout slaveModeVideoSlow;

	/**
	 * Marker images indexed [master][secondary], with rows sized 2, 2 and 4. The slots stay null
	 * until findViews fills them.
	 */
	private ImageView[][] imageMarks = { { null, null }, { null, null }, { null, null, null, null } };
	
	/**
	 * Maps tab ids to group index 0 photo, 1 multi, 2 video; it does not dismiss, so the user can
	 * browse groups before choosing a row.
	 */
	private final View.OnClickListener masterModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvMasterModePhoto:
				changeGroup(0);
				break;
			case R.id.tvMasterModeMulti:
				changeGroup(1);
				break;
			case R.id.tvMasterModeVideo:
				changeGroup(2);
				break;
			}
		}
	};
	
	/**
	 * Reads the Integer tag set in findViews; a row without a tag would fail on unboxing.
	 */
	private final View.OnClickListener slaveModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int mode = (Integer) v.getTag();
			// When the device supports work modes, the command runs on a new thread rather than
			// the UI thread. The popup closes at once without waiting for that thread.
			if (G.dv.supportWorkMode()) {
				Thread th = new Thread() {
					@Override
					public void run() {
						setName("SetWorkMode");
						G.dv.setWorkMode(mode);
						// For code 20 a second parameter call follows setWorkMode on the same
						// thread, so the two calls always run in that order.
						if (mode == 20) {
							G.dv.setParameter(21, 7, "OFF");
						}
					}
				};
				th.start();
			} else {
				// Otherwise only the local mode field changes and nothing is sent.
				G.dv.mode = mode;
			}
			dismiss();
		}
	};
	
	/**
	 * workMode uses the tens/units encoding described on setUiByWorkMode, for example 21 for
	 * master 2, row 1.
	 */
	public PopupWindowWorkMode(Context context, int workMode) {
		super(LayoutInflater.from(context).inflate(R.layout.menu_work_mode, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setOutsideTouchable(true);
		setTouchable(true);

		setBackgroundDrawable(new ColorDrawable(0x00000000));
		findViews(getContentView());
		setListener();
		setUiByWorkMode(workMode);
	}

	/** Set the mode group based on the mode of the master level.
	 * 
	 *  @param masterMode The first mode you want to set.	 * */
	private void changeGroup(int masterMode) {
		// All circles are cleared first so that at most one tab shows as selected.
		ivCircleForPhoto.setVisibility(View.INVISIBLE);
		ivCircleForVideo.setVisibility(View.INVISIBLE);
		ivCircleForMulti.setVisibility(View.INVISIBLE);

		switch (masterMode) {
		case 0: // PHOTO
			modeGroupPhoto.setVisibility(View.VISIBLE);
			ivCircleForPhoto.setVisibility(View.VISIBLE);

			modeGroupMulti.setVisibility(View.GONE);
			modeGroupVideo.setVisibility(View.GONE);
			break;
		case 1: // MULTI
			modeGroupPhoto.setVisibility(View.GONE);

			modeGroupMulti.setVisibility(View.VISIBLE);
			ivCircleForMulti.setVisibility(View.VISIBLE);

			modeGroupVideo.setVisibility(View.GONE);
			break;
		case 2: // VIDEO
			modeGroupPhoto.setVisibility(View.GONE);
			modeGroupMulti.setVisibility(View.GONE);
			modeGroupVideo.setVisibility(View.VISIBLE);
			ivCircleForVideo.setVisibility(View.VISIBLE);
			break;
		// Any other index leaves the group visibility unchanged and no circle shown.
		default:
			break;
		}
	}

	/** Set the current working mode.
	 *  
	 *  @param workMode <b>value/10</b>: master level of the working mode.
	 *  				<b>value%10</b>: secondary level of the working mode.
	 *  				
	 * <p> For example, if the master level is 2 and the secondary level is 0, the value should be 20. */
	private void setUiByWorkMode(int workMode) {
		// All markers are cleared first so only the current mode is marked. Example: 11 gives m=1,
		// s=1 and lights imageMarks[1][1].
		hideAllMarker();
		int m = workMode / 10;
		int s = workMode % 10;
		// Both bounds are checked so that codes outside the grid, such as 30, mark nothing.
		// changeGroup(3) then falls to its default case. workMode is expected to be non-negative,
		// since a negative value gives a negative digit.
		if ((m < imageMarks.length) && (s < imageMarks[m].length)) {
			imageMarks[m][s].setVisibility(View.VISIBLE);
		}

		// Example: 24 gives m=2, s=4. The first check skips it because row 2 has length 4, and
		// this branch lights imageMarks[2][3]. Units digit 4 fits only the video row.
		if ((m < imageMarks.length) && (s == 4)) {
			// secondary level 4 has its mark one slot earlier
			imageMarks[m][s - 1].setVisibility(View.VISIBLE);
		}
		changeGroup(m);
	}

	/**
	 * Needs findViews to have run, or these fields are still null.
	 */
	private void setListener() {
		tvMasterModeVideo.setOnClickListener(masterModeListener);
		tvMasterModePhoto.setOnClickListener(masterModeListener);
		tvMasterModeMulti.setOnClickListener(masterModeListener);
		
		slaveModePhotoSingle.setOnClickListener(slaveModeListener);
		slaveModePhotoTimer.setOnClickListener(slaveModeListener);
		slaveModeMultiBurst.setOnClickListener(slaveModeListener);
		slaveModeMultiTimelapse.setOnClickListener(slaveModeListener);
		slaveModeVideoNormal.setOnClickListener(slaveModeListener);
		slaveModeVideoLoop.setOnClickListener(slaveModeListener);
		slaveModeVideoTimelapse.setOnClickListener(slaveModeListener);
		slaveModeVideoSlow.setOnClickListener(slaveModeListener);
	}

	/**
	 * Touches every slot, so all eight marks must already be filled by findViews.
	 */
	private void hideAllMarker() {
		for (ImageView[] imvArr : imageMarks) {
			for (ImageView imv : imvArr) {
				imv.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Looks up every view, tags each sub-mode row with its code and fills the marker grid; the
	 * constructor calls it before anything else uses the fields.
	 */
	private void findViews(View contentView) {
		tvMasterModeVideo = (TextView) contentView.findViewById(R.id.tvMasterModeVideo);
		tvMasterModePhoto = (TextView) contentView.findViewById(R.id.tvMasterModePhoto);
		tvMasterModeMulti = (TextView) contentView.findViewById(R.id.tvMasterModeMulti);

		ivCircleForVideo = (ImageView) contentView.findViewById(R.id.ivCircleForVideo);
		ivCircleForPhoto = (ImageView) contentView.findViewById(R.id.ivCircleForPhoto);
		ivCircleForMulti = (ImageView) contentView.findViewById(R.id.ivCircleForMulti);

		modeGroupVideo = (LinearLayout) contentView.findViewById(R.id.modeGroupVideo);
		modeGroupPhoto = (LinearLayout) contentView.findViewById(R.id.modeGroupPhoto);
		modeGroupMulti = (LinearLayout) contentView.findViewById(R.id.modeGroupMulti);

		slaveModePhotoSingle = (LinearLayout) contentView.findViewById(R.id.slaveModePhotoSingle);
		slaveModePhotoTimer = (LinearLayout) contentView.findViewById(R.id.slaveModePhotoTimer);
		slaveModeMultiBurst = (LinearLayout) contentView.findViewById(R.id.slaveModeMultiBurst);
		slaveModeMultiTimelapse = (LinearLayout) contentView.findViewById(R.id.slaveModeMultiTimelapse);
		slaveModeVideoNormal = (LinearLayout) contentView.findViewById(R.id.slaveModeVideoNormal);
		slaveModeVideoLoop = (LinearLayout) contentView.findViewById(R.id.slaveModeVideoLoop);
		slaveModeVideoTimelapse = (LinearLayout) contentView.findViewById(R.id.slaveModeVideoTimelapse);
		slaveModeVideoSlow = (LinearLayout) contentView.findViewById(R.id.slaveModeVideoSlow);

		// each tag holds the work mode value sent on click
		slaveModePhotoSingle.setTag(Integer.valueOf(0));
		slaveModePhotoTimer.setTag(Integer.valueOf(1));
		slaveModeMultiBurst.setTag(Integer.valueOf(10));
		slaveModeMultiTimelapse.setTag(Integer.valueOf(11));
		slaveModeVideoNormal.setTag(Integer.valueOf(20));
		slaveModeVideoLoop.setTag(Integer.valueOf(21));
		slaveModeVideoTimelapse.setTag(Integer.valueOf(22));
		// Slow video uses 24, not 23, which is why setUiByWorkMode maps units digit 4 to slot 3.
		slaveModeVideoSlow.setTag(Integer.valueOf(24));

		// Marker slots follow the tag digits, [tens][units], except slow video: its code 24 sits
		// at [2][3].
		imageMarks[0][0] = (ImageView) contentView.findViewById(R.id.ivMarkPhotoSingle);
		imageMarks[0][1] = (ImageView) contentView.findViewById(R.id.ivMarkPhotoTimer);
		imageMarks[1][0] = (ImageView) contentView.findViewById(R.id.ivMarkMultiBurst);
		imageMarks[1][1] = (ImageView) contentView.findViewById(R.id.ivMarkMultiTimelapse);
		imageMarks[2][0] = (ImageView) contentView.findViewById(R.id.ivMarkVideoNormal);
		imageMarks[2][1] = (ImageView) contentView.findViewById(R.id.ivMarkVideoLoop);
		imageMarks[2][2] = (ImageView) contentView.findViewById(R.id.ivMarkVideoTimelapse);
		imageMarks[2][3] = (ImageView) contentView.findViewById(R.id.ivMarkVideoSlow);
	}
}
