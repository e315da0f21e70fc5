/*
 * Shows a grid of camera shooting modes, highlights the one the caller passed in, and hands the
 * tapped mode back as an activity result. Each mode is an integer from 1 to 10. setMode uses it to
 * pick which icon and label to highlight, and onClick uses the same numbers when returning a
 * choice, so the two switches must stay in step. initView must bind every widget before initSetup
 * sets labels and listeners and finally calls setMode. Choosing time lapse is refused unless the
 * connected camera's video resolution string contains "30P" or "60P".
 */
package com.ralvelix.a7;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ToastManager;
import com.welrira.CameraApplication;
import com.welrira.ConnectActivity;
import com.suncoamba.goaction.R;

public class SelectModeActivity extends BaseActivity implements View.OnClickListener {
	private SelectModeActivity mContext;
	private TextView photo_tv,burst_tv,self_timer_tv,photo_burst_tv,
	video_tv,edit_tv,slow_tv,freedom_tv,loop_tv,time_lapse_tv;
	/**
	 * The mode code from the "selectmode" extra. It defaults to 0 when the extra is missing, which
	 * matches no case and leaves every mode unhighlighted.
	 */
	private int modeType;
	private String delaytime;
	private ImageView photo_iv,burst_iv,self_timer_iv,photo_burst_iv,
	video_iv,edit_iv,slow_iv,freedom_iv,loop_iv,time_lapse_iv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_mode);
		CameraApplication.getInstance().addActivity(this);
		initialize();
	}
	
	private void initialize() {
		mContext = this;
		LinearLayout rootView = (LinearLayout) findViewById(R.id.app_bg);
		rootView.setBackgroundColor(getResources().getColor(CameraApplication.BgColorLight));
		modeType = getIntent().getIntExtra("selectmode", 0);
		delaytime = getIntent().getStringExtra("delaytime");
		initView();
		initSetup();
	}
	
	private void initView() {
		// The loop and slow rows are hidden here, yet their views are still bound, labelled and
		// given listeners below. This keeps setMode and clearMode from touching unbound fields.
		findViewById(R.id.loop_ll).setVisibility(View.GONE);
		findViewById(R.id.slow_ll).setVisibility(View.GONE);
		photo_tv = (TextView) findViewById(R.id.photo_tv);
		burst_tv = (TextView) findViewById(R.id.burst_tv);
		self_timer_tv = (TextView) findViewById(R.id.self_timer_tv);
		photo_burst_tv = (TextView) findViewById(R.id.photo_burst_tv);
		photo_iv = (ImageView) findViewById(R.id.photo_iv);
		burst_iv = (ImageView) findViewById(R.id.burst_iv);
		self_timer_iv = (ImageView) findViewById(R.id.self_timer_iv);
		photo_burst_iv = (ImageView) findViewById(R.id.photo_burst_iv);
		
		video_iv = (ImageView) findViewById(R.id.video_iv);
		time_lapse_iv = (ImageView) findViewById(R.id.time_lapse_iv);
		video_tv = (TextView) findViewById(R.id.video_tv);
		time_lapse_tv = (TextView) findViewById(R.id.time_lapse_tv);
		
		slow_iv = (ImageView) findViewById(R.id.slow_iv);
		slow_tv = (TextView) findViewById(R.id.slow_tv);
		loop_iv = (ImageView) findViewById(R.id.loop_iv);
		loop_tv = (TextView) findViewById(R.id.loop_tv);
		
		// edit video
		edit_iv = (ImageView) findViewById(R.id.edit_iv);
		freedom_iv = (ImageView) findViewById(R.id.freedom_iv);
		edit_tv = (TextView) findViewById(R.id.edit_tv);
		freedom_tv = (TextView) findViewById(R.id.freedom_tv);
	}
	
	/**
	 * Only the image views get click listeners; tapping a label does nothing. setMode runs last
	 * because it needs both the labels and the icons in place.
	 */
	private void initSetup() {
		slow_tv.setText(MyResources.getString(mContext, R.string.slowmotion));
		video_tv.setText(MyResources.getString(mContext, R.string.mode_video));
		time_lapse_tv.setText(MyResources.getString(mContext, R.string.mode_time_lapse));
		edit_tv.setText(MyResources.getString(mContext, R.string.mode_edit));
		freedom_tv.setText(MyResources.getString(mContext, R.string.mode_freedom));
		loop_tv.setText(MyResources.getString(mContext, R.string.setting_video_loop));
		
		photo_tv.setText(MyResources.getString(mContext, R.string.mode_photo));
		burst_tv.setText(MyResources.getString(mContext, R.string.mode_burst));
		self_timer_tv.setText(MyResources.getString(mContext, R.string.mode_self_timer));
		photo_burst_tv.setText(MyResources.getString(mContext, R.string.mode_photo_burst));
		
		photo_iv.setOnClickListener(this);
		burst_iv.setOnClickListener(this);
		self_timer_iv.setOnClickListener(this);
		photo_burst_iv.setOnClickListener(this);
		
		slow_iv.setOnClickListener(this);
		video_iv.setOnClickListener(this);
		time_lapse_iv.setOnClickListener(this);
		
		// edit
		edit_iv.setOnClickListener(this);
		freedom_iv.setOnClickListener(this);
		loop_iv.setOnClickListener(this);
		
		setMode();
	}
	
	/**
	 * clearMode runs first so that at most one mode looks selected. For example, modeType 4 resets
	 * all ten icons and labels, then swaps in the burst press drawable and the select text color.
	 * Any value outside 1 to 10 leaves all of them in the default look.
	 */
	private void setMode() {
		clearMode();
		
		switch (modeType) {
		case 1:{
			video_iv.setImageResource(R.drawable.mode_video_press);
			video_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		 case 2:{
			time_lapse_iv.setImageResource(R.drawable.mode_time_lapse_press);
			time_lapse_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		 case 3:{
			photo_iv.setImageResource(R.drawable.mode_camera_press);
			photo_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		 case 4:{
			burst_iv.setImageResource(R.drawable.mode_burst_press);
			burst_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		 case 5:{
			self_timer_iv.setImageResource(R.drawable.mode_self_timer_press);
			self_timer_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		 case 6:{
			photo_burst_iv.setImageResource(R.drawable.mode_photo_burst_press);
			photo_burst_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;
		 
		 // video edit
		 case 7:{
			edit_iv.setImageResource(R.drawable.video_10_select);
			edit_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		 case 8:{
			freedom_iv.setImageResource(R.drawable.video_free_select);
			freedom_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		 case 9:{
			slow_iv.setImageResource(R.drawable.video_low_action_select);
			slow_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		 case 10:{
			loop_iv.setImageResource(R.drawable.loop_video_active);
			loop_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
		}															
		 break;

		default:
			break;
		}
	}
	
	/**
	 * Every one of the ten icon and label pairs is reset here. A mode added to setMode also needs
	 * a reset line, or its highlight could stay on.
	 */
	private void clearMode() {
		video_iv.setImageResource(R.drawable.iv_video);
		time_lapse_iv.setImageResource(R.drawable.iv_time_lapse);
		edit_iv.setImageResource(R.drawable.video_10);
		freedom_iv.setImageResource(R.drawable.video_free);
		slow_iv.setImageResource(R.drawable.video_low_action);
		loop_iv.setImageResource(R.drawable.loop_video_disabled);
		
		photo_iv.setImageResource(R.drawable.iv_photo);
		burst_iv.setImageResource(R.drawable.iv_burst);
		self_timer_iv.setImageResource(R.drawable.iv_self_timer);
		photo_burst_iv.setImageResource(R.drawable.iv_photo_burst);
		
		video_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		time_lapse_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		edit_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		freedom_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		slow_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		loop_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		
		photo_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		burst_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		self_timer_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		photo_burst_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
	}
	
	/**
	 * Each tap returns the same number setMode uses for that icon. For example, tapping photo_iv
	 * returns 3, and if the caller passes that back as "selectmode", the photo icon opens
	 * highlighted.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_iv:
			getResult(3);
			break;
		case R.id.burst_iv:
			getResult(4);
			break;
		case R.id.self_timer_iv:
			getResult(5);
			break;
		case R.id.photo_burst_iv:
			getResult(6);
			break;
		case R.id.video_iv:
			getResult(1);
			break;
		case R.id.time_lapse_iv:
			// time lapse is only allowed at 30P or 60P video resolutions
			String videoReso = ConnectActivity.setInfo.getVideo_resolution();
			if (!videoReso.contains("30P") 
					&& !videoReso.contains("60P")) {
				ToastManager.showText(mContext, MyResources.getString(mContext, R.string.timelapse_limit2));
				break;
			}
			getResult(2);
			break;
		case R.id.edit_iv:
			getResult(7);
			break;
		case R.id.freedom_iv:
			getResult(8);
			break;
		case R.id.slow_iv:
			getResult(9);
			break;
		case R.id.loop_iv:
			getResult(10);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The chosen mode goes in the MODE_KEY extra with result code SELECT_MODE_CODE rather than
	 * RESULT_OK, so the caller must test for that code. Leaving the screen any other way sets no
	 * result here.
	 */
	private void getResult(int mode) {
		Intent intent = new Intent();
		intent.putExtra(AppConstant.MODE_KEY, mode);
		setResult(AppConstant.SELECT_MODE_CODE, intent);
		finish();
	}
}
