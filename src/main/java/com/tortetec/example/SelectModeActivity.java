/*
 * Shows a grid of capture-mode icons, highlights the mode code passed in by the launching screen,
 * and sends the tapped mode back as an integer code. onCreate registers the activity with
 * CameraApplication and runs initialize, which reads the incoming code from the "selectmode"
 * extra. initView then binds and hides or shows rows, and initSetup sets the labels, attaches this
 * class as click listener and calls setMode to paint the highlight. A tap goes through onClick to
 * getResult, which returns the code in the result Intent and closes the screen.
 */
package com.tortetec.example;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.MyResources;
import com.tortetec.util.ProfileItem;
import com.welrira.CameraApplication;
import com.suncoamba.goaction.R;

public class SelectModeActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Set to this in initialize before any resource lookup, because the MyResources calls in
	 * initSetup, setMode and clearMode use it as their Context.
	 */
	private SelectModeActivity mContext;
	/**
	 * Mode code received from the caller; 0, the default when the extra is absent, matches no case
	 * in setMode, so nothing ends up highlighted.
	 */
	private int modeType=0;
	private TextView video_tv,time_lapse_tv,photo_tv,burst_tv,self_timer_tv,photo_burst_tv;
	
	
	private ImageView photo_iv,video_iv,burst_iv,self_timer_iv,photo_burst_iv,loop_iv,
					  time_lapse_iv;
	private TextView loop_tv;
	private ImageView video_10,video_free;
	private TextView video_10_tv,video_free_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_mode);
		CameraApplication.getInstance().addActivity(this);
		initialize();
	}

	private void initialize(){
		mContext=this;
		modeType=getIntent().getIntExtra("selectmode", 0);
		initBg();
		// Order matters: initView must fill the view fields before initSetup dereferences them,
		// otherwise setText throws NullPointerException.
		initView();
		initSetup();
	}
	
	private void initView() {
		// Only the loop row is forced visible; the time-lapse, slow, auto and self rows are set to
		// GONE, so they take no space and their icons cannot be tapped.
		findViewById(R.id.timelapse_ll).setVisibility(View.GONE);
		findViewById(R.id.loop_ll).setVisibility(View.VISIBLE);
		findViewById(R.id.slow_ll).setVisibility(View.GONE);
		findViewById(R.id.auto_ll).setVisibility(View.GONE);
		findViewById(R.id.self_ll).setVisibility(View.GONE);
		// The burst row is dropped when the profile offers no continuous-shot options, for example
		// an empty ProfileItem.list_continue_shot gives size 0 and hides it.
		if(ProfileItem.list_continue_shot.size()==0)
			findViewById(R.id.burst_ll).setVisibility(View.GONE);
	
		photo_tv=(TextView) findViewById(R.id.photo_tv);
		burst_tv=(TextView) findViewById(R.id.burst_tv);
		self_timer_tv=(TextView) findViewById(R.id.self_timer_tv);
		photo_burst_tv=(TextView) findViewById(R.id.photo_burst_tv);
		
		photo_iv=(ImageView) findViewById(R.id.photo_iv);
		burst_iv=(ImageView) findViewById(R.id.burst_iv);
		self_timer_iv=(ImageView) findViewById(R.id.self_timer_iv);
		photo_burst_iv=(ImageView) findViewById(R.id.photo_burst_iv);
		loop_iv=(ImageView) findViewById(R.id.loop_iv);
		loop_tv=(TextView)findViewById(R.id.loop_tv);
		
		video_iv=(ImageView) findViewById(R.id.video_iv);
		time_lapse_iv=(ImageView) findViewById(R.id.time_lapse_iv);
		video_tv=(TextView) findViewById(R.id.video_tv);
		time_lapse_tv=(TextView) findViewById(R.id.time_lapse_tv);
		
		// The edit and freedom icons are held as video_10 and video_free; their ids, not these
		// field names, are what onClick switches on.
		video_10=(ImageView) findViewById(R.id.edit_iv);
		video_10_tv=(TextView) findViewById(R.id.edit_tv);
		video_free =(ImageView) findViewById(R.id.freedom_iv);
		video_free_tv=(TextView) findViewById(R.id.freedom_tv);
		findViewById(R.id.slow_iv).setVisibility(View.GONE);
	}
	private void initSetup(){
		video_tv.setText(MyResources.getString(mContext, R.string.mode_video));
		time_lapse_tv.setText(MyResources.getString(mContext, R.string.mode_time_lapse));
		video_10_tv.setText(MyResources.getString(mContext, R.string.mode_edit));
		video_free_tv.setText(MyResources.getString(mContext, R.string.mode_freedom));
		photo_tv.setText(MyResources.getString(mContext, R.string.mode_photo));
		burst_tv.setText(MyResources.getString(mContext, R.string.mode_burst));
		self_timer_tv.setText(MyResources.getString(mContext, R.string.mode_self_timer));
		photo_burst_tv.setText(MyResources.getString(mContext, R.string.mode_photo_burst));
		loop_tv.setText(MyResources.getString(mContext, R.string.setting_video_loop));
		
		photo_iv.setOnClickListener(this);
		burst_iv.setOnClickListener(this);	
		self_timer_iv.setOnClickListener(this);
		photo_burst_iv.setOnClickListener(this);
		video_iv.setOnClickListener(this);
		time_lapse_iv.setOnClickListener(this);
		loop_iv.setOnClickListener(this);
		video_10.setOnClickListener(this);
		video_free.setOnClickListener(this);
		// Called last, after every icon and label is bound, since setMode writes to all of them
		// through clearMode.
		setMode();
	}
	
	private void setMode(){
		// clearMode resets every entry first so at most one stands out; for example modeType 3
		// leaves everything at defaults except the camera-press image and select colour on the
		// photo entry.
		clearMode();
		switch (modeType) {
		case 1:
			video_iv.setImageResource(R.drawable.mode_video_press);
			video_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
			break;
		case 2:
			loop_iv.setImageResource(R.drawable.loop_video_active);
			loop_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
			break;
		case 3:
			photo_iv.setImageResource(R.drawable.mode_camera_press);
			photo_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
			break;
		case 4:
			burst_iv.setImageResource(R.drawable.mode_burst_press);
			burst_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
			break;
		case 5:
			self_timer_iv.setImageResource(R.drawable.mode_self_timer_press);
			self_timer_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
			break;
		case 6:
			photo_burst_iv.setImageResource(R.drawable.mode_photo_burst_press);
			photo_burst_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
			break;
		case 7:
			video_10.setImageResource(R.drawable.video_10_select);
			video_10_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
			break;
		case 8:
			video_free.setImageResource(R.drawable.video_free_select);
			video_free_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_SELECT));
			break;
		}
	}
	
	/**
	 * Puts each of the nine icon and label pairs back to its unselected drawable and the
	 * TEXT_COLOR_DEFAULT colour.
	 */
	private void clearMode(){
		video_iv.setImageResource(R.drawable.iv_video);
		time_lapse_iv.setImageResource(R.drawable.iv_time_lapse);
		video_10.setImageResource(R.drawable.click_video_10_disable);
		video_free.setImageResource(R.drawable.click_video_free_disable);
		loop_iv.setImageResource(R.drawable.click_video_loop_disable);
		photo_iv.setImageResource(R.drawable.iv_photo);
		burst_iv.setImageResource(R.drawable.iv_burst);
		self_timer_iv.setImageResource(R.drawable.iv_self_timer);
		photo_burst_iv.setImageResource(R.drawable.iv_photo_burst);
		
		loop_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		video_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		time_lapse_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		video_10_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		video_free_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		photo_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		burst_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		self_timer_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
		photo_burst_tv.setTextColor(MyResources.getColor(mContext, AppConstant.TEXT_COLOR_DEFAULT));
	}
	@Override
	public void onClick(View v) {
		// Each handled icon id maps to a fixed code that the caller reads back, for example
		// tapping photo_iv sends 3. Only the icons get this listener, so no other view reaches
		// this switch.
		switch(v.getId()){
		case R.id.video_iv:
			getResult(1);
			break;
		case R.id.time_lapse_iv:
			getResult(2);
			break;
		case R.id.edit_iv:
			getResult(7);
			break;
		case R.id.freedom_iv:
			getResult(8);
			break;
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
		case R.id.loop_iv:
			getResult(10);
			break;
		}
	}

	private void getResult(int value){
		// The code travels under AppConstant.MODE_KEY and the result code is
		// AppConstant.SELECT_MODE_CODE rather than RESULT_OK, so the launching activity must
		// compare against that constant in onActivityResult; finish then closes the screen and
		// delivers the result.
		Intent intent=new Intent();
		intent.putExtra(AppConstant.MODE_KEY, value);
		setResult(AppConstant.SELECT_MODE_CODE, intent);
		finish();
	}
}
