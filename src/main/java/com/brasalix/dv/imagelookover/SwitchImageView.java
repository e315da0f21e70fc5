/*
 * Shows one bitmap fitted to the view and lets the user drag it sideways to reveal the previous
 * and next bitmaps, pinch-zoom it, and double-tap to toggle zoom. It also animates page switches
 * and spring-backs. onTouchEvent only updates the shared offset, ratio and status fields and calls
 * invalidate. onDraw then picks a drawing routine by currentStatus, and those routines build the
 * matrix, commit offsets and stop animations. Animations run on runSwitchImage, which reposts
 * itself every STEP_TIME ms until a drawing routine removes it. Page and tap events go out as
 * Message codes on the handlers from setPageChange, which must be set, along with setPlayBtn,
 * before any touch or setImageBitmap call.
 */
package com.brasalix.dv.imagelookover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SwitchImageView extends View
{
	private static final String TAG = "SwitchImageView";
	
	/**
	 * The three bitmaps are replaced together by setImageBitmap or one at a time by the update
	 * methods; the neighbours are drawn only while the current image is dragged or switched.
	 */
	private Bitmap sourceBitmap;//当前图片，推后图片
	private Bitmap nextBitmap;//后一张图片
	private Bitmap backBitmap;//前一张图片
	
	/**
	 * Stays 0 until the first onLayout that reports a change, so fitting a bitmap before layout
	 * divides by zero and gives infinite or NaN ratios.
	 */
	private int width;//view的大概大小
	private int height;
	
	//当前图片,前一张图片为了给推后腾出的空间
	//以下都是针对当前View的总体移动参数，缩放
	private float totalTranslateX;//当前图片左上角X与view左上交点X的距离
	private float totalTranslateY;//当前图片左上角Y与view左上交点Y的距离
	/**
	 * Equals the bitmap width times totalRatio; initBitmap, zoom and OnDoubleClick refresh it, and
	 * the edge and page-change checks in onTouchEvent compare against it.
	 */
	private float currentBitmapWidth; // 当前图片的宽度
	private float currentBitmapHeight; // 当前图片的高度
	/**
	 * Fit-to-view scale from initBitmap; pinch zoom keeps totalRatio between this value and
	 * ZOOM_MAX_TIMES times it.
	 */
	private float initRatio;// 初始图片与最初图片的缩放比例
	private float totalRatio; //当前缩放比例
	/**
	 * Ratio of the latest pinch step (new finger distance over old), which zoom uses to keep the
	 * finger midpoint fixed.
	 */
	private float scaledRatio;//当有双指事件时两指移动的比例
	
	//针对当前图片移动，方向，前一张图片在显示区域内，后一张图片在显示区域内的所移动的距离
	private float oriTranslateX;
	/**
	 * oriTranslateX is the X offset actually drawn during the switch and spring-back animations,
	 * while totalTranslateX already holds the resting offset it moves toward.
	 */
	private float oriTranslateY;
	
	/**
	 * Pixels per tick: fSwitchProgress is plus or minus width / SWITCH_STEP_NUM, so a 1080-pixel
	 * view moves 135 pixels every 30 ms; fBackProgress is the spring-back distance divided by
	 * CUR_IMAGE_STEP_NUM.
	 */
	private float fSwitchProgress = 0; //前一张图片在显示区域内，所移动的速度
	private float fBackProgress = 0;//后一张图片在显示区域内，所移动的速度
	/**
	 * Per-tick double-tap steps; the X and Y steps are truncated to int, and ShowNormalImage snaps
	 * to the targets when the animation ends.
	 */
	private int nZoomProgressX = 0;
	private int nZoomProgressY = 0;
	private float fZoomProgressRatio = 0;
	
	/**
	 * Set by OnDoubleClick and copied into the live totals by ShowNormalImage when the zoom
	 * animation finishes.
	 */
	private float targetTotalTranslateX; // 目的图片到达时总体移动参数
	private float targetTotalTranslateY;
	private float targetTotalRatio;
	
	private Matrix matrix = new Matrix();
	
	/**
	 * The drag delta from the latest ACTION_MOVE; move() adds it to the totals on the next draw,
	 * and STATUS_INIT clears it.
	 */
	private float movedDistanceX;
	private float movedDistanceY;

	private float centerPointX;
	private float centerPointY;
	
	/**
	 * Where move() last drew the exposed neighbour, and at what ratio, offset and width; after a
	 * page change, STATUS_INIT starts the new current image from this X. Its sign sets the slide
	 * direction: a positive value slides left, a negative one slides right, and zero starts no
	 * animation.
	 */
	private float lastXImgMove = 0;//用于计算需要移动图片的参数
	private float lastYImgMove = 0;
	private float lastImgRatio = 0;
	private float lastImgbmpWidth = 0;
	/**
	 * Fit ratio, centring offsets and scaled width of each neighbour, from backInitBitmap and
	 * nextInitBitmap; they are used only to place the neighbours beside the current image.
	 */
	private float backInitRatio, nextInitRatio, backTotalTranslateX, backTotalTranslateY, nextTotalTranslateX, nextTotalTranslateY, backBitmapWidth;
	/**
	 * -1 marks that no earlier pointer position exists, so the next single-finger move sets it and
	 * produces a zero delta instead of a jump.
	 */
	private float lastXMove = -1;
	private float lastYMove = -1;
	/**
	 * Finger distance from the previous pinch event; the next distance divided by it gives
	 * scaledRatio.
	 */
	private double lastFingerDis;
	
	//存储按当时时间点的触摸坐标
	private float xDownLocal = -1;
	/**
	 * The last down and up points serve two purposes: they decide tap versus drag, within
	 * ERROR_VALUE pixels on each axis, and the down point is the focus of double-tap zoom.
	 */
	private float yDownLocal = -1;
	private float xUpLocal = -1;
	private float yUpLocal = -1;
	
	/**
	 * pagehandle receives what 1 or 2 when a drag asks for a page change and what 3 when the
	 * switch animation ends. onClickHandle receives 1 for a single tap, 2 when the finger is still
	 * down after the tap wait, and 3 for the toolbar timeout.
	 */
	private Handler pagehandle = null;
	private Handler onClickHandle = null;
	/**
	 * When true, the play button is shown and both pinch and double-tap zoom are ignored.
	 */
	private boolean bVideo = true;
	private ImageView imgPlay = null;
	/**
	 * Cleared while an animation or page change is running; onTouchEvent swallows every event
	 * while it is false.
	 */
	private boolean bEnableTouch = true;
	private Handler handler = new Handler();
	/**
	 * mWaitDouble is true when no first tap is pending. mTouchUp records whether the finger lifted
	 * before runOnclick fired.
	 */
	private boolean mWaitDouble = true;
	private boolean mTouchUp = true;
	
	/**
	 * All animations advance one step every 30 ms, so a 10-step zoom or spring-back lasts about
	 * 300 ms.
	 */
	private static final int STEP_TIME = 30;
	private static final int ZOOM_STEP_NUM = 10;
	private static final int CUR_IMAGE_STEP_NUM = 10;
    private static final int SWITCH_STEP_NUM = 8;
    /**
     * Pinch zoom and double-tap zoom both cap at 4 times initRatio. A double tap shrinks back to
     * fit only when the scale is above 2 times initRatio.
     */
    private static final int ZOOM_MAX_TIMES = 4;//当前图片放大最大1:ZOOM_MAX_TIMES
    private static final float REF_TIMES = 2.0f;//双击时判断放大或缩小的倍数
    private static final int STATUS_NO_NULL = 0;//普通绘制状态
    private static final int STATUS_INIT = 1;//适配图片大小，添加图片后置状态 用来init 图片恢复到原始状态
    private static final int STATUS_MOVE = 4;//正常移动状态
    private static final int STATUS_ZOOM = 3;//正常双指缩放状态
    private static final int STATUS_CHECK = 5;//换页动画进行中
    private static final int STATUS_MOVEUP = 6;//未换页时，当前图片回滚到原始位置
    private static final int STATUS_UPDATE = 7;//更新状态,刷新图片
    private static final int STATUS_BACK = 8;//回滚动画进行中
    private static final int STATUS_SHOW_NORMAL = 9;//移动到正常百分之百
    private static final int STATUS_SHOW_DOUBLE_ZOOM = 2;//双击状态，图片放大或缩小
    private static final int SHOW_CURIMAGE = 1;
    private static final int SWITCH_IMAGE = 2;
    private static final int ZOOM_IMAGE = 3;
    /**
     * Toolbar timeout: the counter ticks every 100 ms, and the hide message goes out on the 41st
     * tick, about 4.1 s after the last touch, because every touch resets the counter.
     */
    private static final int HIDE_TOOLBAR_COUNT = 40;
    private static final int HIDE_TOOLBAR_TIME = 100;
    /**
     * Tap tolerance in pixels; a gesture counts as a tap only if the down and up points differ by
     * less than 12 on both axes.
     */
    private static final int ERROR_VALUE = 12;
    private int mHidetoolbarTime = 0;
	// 当前正处于的状态
	private int currentStatus = 0;
	/**
	 * Picks what runSwitchImage advances on each tick: SHOW_CURIMAGE for spring-back, SWITCH_IMAGE
	 * for the page slide, ZOOM_IMAGE for double-tap zoom.
	 */
	private int mChangeStatus = 0;
	
    /**
     * A self-reposting animation tick: it advances the offset or ratio chosen by mChangeStatus,
     * forces the drawing status, and calls invalidate. The drawing routine stops it with
     * removeCallbacks once the target is reached.
     */
    Runnable runSwitchImage = new Runnable()
    {
		
		public void run() 
		{
			switch (mChangeStatus)
			{
				case SHOW_CURIMAGE:
				    currentStatus = STATUS_BACK;
				    // A zero step would never reach its target, so the tick returns without
				    // reposting, which ends the loop.
				    oriTranslateX += fBackProgress;
				    if(fBackProgress == 0)
				    {
				        return;
				    }
					break;

				case SWITCH_IMAGE:
				    oriTranslateX += fSwitchProgress;
				    currentStatus = STATUS_CHECK;
					if(fSwitchProgress == 0)
                    {
                        return;
                    }
					break;
					
				case ZOOM_IMAGE:
				    currentStatus = STATUS_SHOW_NORMAL;
				    // Translation moves by whole pixels and the ratio by a float step, so the
				    // ratio is what decides when ShowNormalImage ends the animation.
				    totalTranslateY += nZoomProgressY;
				    totalTranslateX += nZoomProgressX;
				    totalRatio += fZoomProgressRatio;
					break;
					
				default:
					
					break;
			}
			invalidate();
			handler.postDelayed(this, STEP_TIME);
		}
	};
	
	Runnable runHideToolBar = new Runnable()
	{

		@Override
		public void run()
		{
			// Runs every 100 ms from openHidetoolbarTime until shutHidetoolbarTime. After sending
			// the hide message it restarts the count, so the message repeats every 4 s without
			// touches.
			if (mHidetoolbarTime >= HIDE_TOOLBAR_COUNT)
			{
				Message msg=onClickHandle.obtainMessage();
				msg.what=3;
				onClickHandle.sendMessage(msg);
				mHidetoolbarTime = 0;
			}
			
			mHidetoolbarTime++;
			handler.postDelayed(this, HIDE_TOOLBAR_TIME);
		}

	};
	
	Runnable runOnclick = new Runnable()
	{

		@Override
		public void run()
		{
			// Fires 350 ms after a first ACTION_DOWN. If a second down arrived in that window,
			// mWaitDouble is already true again and nothing is reported, because processPressEvent
			// handled the double tap.
			if (!mWaitDouble)
			{
				if (mTouchUp)
				{
					mWaitDouble = true;
					// The finger lifted within the tolerance of where it went down, so the gesture
					// is reported as a single tap; a drag beyond 12 pixels sends nothing.
					if (xDownLocal - xUpLocal < ERROR_VALUE
							&& xDownLocal - xUpLocal > - ERROR_VALUE
							&& yDownLocal - yUpLocal < ERROR_VALUE
							&& yDownLocal - yUpLocal > - ERROR_VALUE)
					{
						Message msg=onClickHandle.obtainMessage();
						msg.what=1;
						onClickHandle.sendMessage(msg);
					}
				}
				else
				{
					// The finger is still down when the wait ends, so message 2 is sent whatever
					// the position.
					mWaitDouble = true;
					Message msg=onClickHandle.obtainMessage();
					msg.what=2;
					onClickHandle.sendMessage(msg);
				}
			}
		}

	};
	
	/**
	 * Only the XML-inflation constructor exists. All state stays at its defaults until layout and
	 * setImageBitmap run.
	 */
	public SwitchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * @param currentBitmap the sourceBitmap to set
	 */
	public void updateImageBitmap(Bitmap currentBitmap)
	{
		// Swaps only the current bitmap. STATUS_UPDATE makes the next draw refit it with
		// initBitmap(canvas), which resets any zoom and turns touch back on.
		if (null != currentBitmap)
		{
			this.sourceBitmap = currentBitmap;
			currentStatus = STATUS_UPDATE;
			invalidate();
		}
		else
		{
		    // A null bitmap keeps the old image and only turns touch back on, ending a page change
		    // that has no new image.
		    bEnableTouch = true;
		}
	}
	
	/**
	 * @param nextBitmap the nextBitmap to set
	 */
	public void updateImageNext(Bitmap nextBitmap)
	{
		// Refits the neighbour at once from the current width and height, so it is placed
		// correctly only after layout.
		if (null != nextBitmap)
		{
			this.nextBitmap = nextBitmap;
			nextInitBitmap();
			Log.d(TAG, "nextBitmap.width = " + nextBitmap.getWidth() + "nextBitmap.getHeight = " + nextBitmap.getHeight());
		}
	}
	
	/**
	 * @param backBitmap the backBitmap to set
	 */
	public void updateImageBack(Bitmap backBitmap)
	{
		if (null != backBitmap)
		{
			// Like updateImageNext, the back neighbour is refitted immediately, and nothing
			// redraws until the next invalidate.
			this.backBitmap = backBitmap;
			backInitBitmap();
			Log.d(TAG, "backBitmap.width = " + backBitmap.getWidth() + "backBitmap.getHeight = " + backBitmap.getHeight());
		}
	}

	/**
	 * Replaces all three bitmaps. STATUS_INIT makes the next onDraw refit them and slide the new
	 * current image in from lastXImgMove. imgPlay must already be set, since it is used without a
	 * check. When bInvalidate is false, the refit waits for whatever invalidates next.
	 */
	public void setImageBitmap(Bitmap currentBitmap, Bitmap nextBitmap, Bitmap backBitmap, boolean bVideo, boolean bInvalidate)
	{
		this.sourceBitmap = currentBitmap;
		this.nextBitmap = nextBitmap;
		this.backBitmap = backBitmap;
		currentStatus = STATUS_INIT;
		this.bVideo = bVideo;
		if (this.bVideo)
		{
			imgPlay.setVisibility(VISIBLE);
		}
		else
		{
			imgPlay.setVisibility(GONE);
		}
		
		if (bInvalidate)
		{
		    invalidate();
		    Log.d(TAG, "STATUS_INIT");
		}
		
	}

	public void setPlayBtn(ImageView imgPlay)
	{
		this.imgPlay = imgPlay;
	}
	
	public void shutHidetoolbarTime()
	{
		// Stops the toolbar timer; openHidetoolbarTime restarts it from zero.
		handler.removeCallbacks(runHideToolBar);
	}
	
	public void openHidetoolbarTime()
	{
		mHidetoolbarTime = 0;
		handler.postDelayed(runHideToolBar, HIDE_TOOLBAR_TIME);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Size is cached only when the bounds change. Clearing lastXImgMove means the next
		// STATUS_INIT draw posts no slide-in animation.
		if (changed)
		{
			width = getWidth();
			height = getHeight();
			lastXImgMove = 0;
			Log.d(TAG, "lastXImgMove = " + lastXImgMove);
		}
	}
	
	
	/**
	 * Called on each ACTION_DOWN before the new down point is stored. On a second tap the
	 * comparison therefore uses the first tap's down and up points, and OnDoubleClick zooms around
	 * the first tap's position.
	 */
	private void processPressEvent()
	{
		//双击机制，按下后延时，直至延时结束不按下才是单击。
		if (mWaitDouble)
		{
			// First tap: wait 350 ms for a possible second tap before runOnclick reports a single
			// tap.
			mWaitDouble = false;
			mTouchUp = false;
			handler.postDelayed(runOnclick, 350);
		}
		else
		{
			// A second down within the wait: clearing the pending state makes runOnclick report
			// nothing, and a double click is raised only if the first tap did not drag.
			mWaitDouble = true;
			//判断按下与抬起位置是否接近
			if (xDownLocal - xUpLocal < ERROR_VALUE
					&& xDownLocal - xUpLocal > - ERROR_VALUE
					&& yDownLocal - yUpLocal < ERROR_VALUE
					&& yDownLocal - yUpLocal > - ERROR_VALUE)
			{
				OnDoubleClick();
			}
		}
	}
	
	/**
	 * Always returns true so the view keeps receiving the whole gesture. The toolbar counter
	 * resets on every event, even while touch is disabled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Log.d(TAG, "event.getActionMasked() = " + event.getActionMasked());
		mHidetoolbarTime = 0;
		
		// 不允许触摸进行
		if (!bEnableTouch) 
		{
			Log.d(TAG, "bEnableTouch = " + bEnableTouch);
			return true;
		}
		
		//处理单双指混合触摸事件
		switch (event.getActionMasked())
		{
		    //单指按下，隐藏播放按钮并处理单双击
			case MotionEvent.ACTION_DOWN:					
				// Any press hides the play button. The no-page-change branch of ACTION_UP shows it
				// again for video.
				imgPlay.setVisibility(GONE);
				
				processPressEvent();
					
				xDownLocal = event.getX();
				yDownLocal = event.getY();
				break;
				
			//对于单指移动结束时，对于需要滚动，换页参数进行了获取
			case MotionEvent.ACTION_UP:
				lastXMove = -1;
				lastYMove = -1;
				
				mTouchUp = true;				
				xUpLocal = event.getX();
				yUpLocal = event.getY();
				
				// Decides what the drag does at release: request a page change, spring back, or
				// stay put. bias removes the centring margin of an image narrower than the view.
				// For example, with a 1080-pixel view and an 800-pixel image, bias is 140, so the
				// thresholds are measured from the resting offset of 140.
				if (event.getPointerCount() == 1)
				{
					Message msg=pagehandle.obtainMessage();
					msg.what=0;
					
					//图片初始移动
					float bias = 0;
					if (width > currentBitmapWidth)
					{
	                    bias = (width - currentBitmapWidth) / 2.0f;
					}
					// The animation starts from the released position, and totalTranslateX then
					// becomes the resting target it moves toward.
					oriTranslateX = totalTranslateX;
					// Dragged right by more than width / 8 (135 pixels in a 1080 view): ask for
					// the page on that side and lock touch until the switch completes.
					if ((totalTranslateX - bias) > width * 1.0f / SWITCH_STEP_NUM)
					{
						msg.what = 1;
						bEnableTouch = false;
						
					}
					else if ((totalTranslateX - bias) <= width * 1.0f / SWITCH_STEP_NUM && 
							(totalTranslateX - bias) > 0)
					{
						// Dragged right by less than the threshold: the target is the left edge,
						// or the centred offset for a narrow image. For example, a release at 100
						// with a fitted 1080-pixel image gives a step of (0 - 100) / 10 = -10
						// pixels per tick.
						totalTranslateX = 0;
						if (width > currentBitmapWidth)
                        {
                            totalTranslateX = (width - currentBitmapWidth) / 2.0f;
                        }
						currentStatus = STATUS_MOVEUP;
						fBackProgress = (totalTranslateX - oriTranslateX) / CUR_IMAGE_STEP_NUM;
						invalidate();
					}
					else if ((width - currentBitmapWidth - totalTranslateX - bias) > width * 1.0f / SWITCH_STEP_NUM)
					{
						// The gap on the right edge exceeds width / 8, so the page on the other
						// side is requested.
						msg.what = 2;
						bEnableTouch = false;
						
					}
					else if (width - currentBitmapWidth - totalTranslateX - bias <= width * 1.0f / (SWITCH_STEP_NUM)
							&& width - currentBitmapWidth - totalTranslateX  - bias > 0)
					{
						// Small gap on the right: spring back so the right edges line up, or to
						// the centre for a narrow image.
						totalTranslateX = width - currentBitmapWidth;
						if (width > currentBitmapWidth)
                        {
                            totalTranslateX = (width - currentBitmapWidth) / 2.0f;
                        }
						currentStatus = STATUS_MOVEUP;
						fBackProgress = (totalTranslateX - oriTranslateX) /  CUR_IMAGE_STEP_NUM;
						invalidate();
					}
					else
					{
						Log.d(TAG, "no-operation");
					}
					
					// Message 0 means no page change, so the message is dropped and the play
					// button returns for video.
					if (msg.what != 0)
					{
						pagehandle.sendMessage(msg);
					}
					else
					{
						if (bVideo)
						{
							imgPlay.setVisibility(VISIBLE);
						}
					}
						
				}
				
				break;
				
				//单指触摸者移动，校正移动距离，规定不能移动超出，双指，根据距离之差，计算缩放比例
			case MotionEvent.ACTION_MOVE:
				// Single-finger drag: the delta since the last event is checked against the edges
				// and stored for move() to apply on the next draw.
				if (event.getPointerCount() == 1)
				{
					// 拖动状态
					float xMove = event.getX();
					float yMove = event.getY();
					// 如果是刚按到屏幕，上一次拖动的坐标就是初始坐标
					if (lastXMove == -1 && lastYMove == -1) 
					{
						// The first move after a down or a pointer change has no earlier point, so
						// its delta is zero.
						lastXMove = xMove;
						lastYMove = yMove;
					}
					currentStatus = STATUS_MOVE;
					// 计算拖动距离
					movedDistanceX = xMove - lastXMove;
					movedDistanceY = yMove - lastYMove;
					// 对当前移动距离校正。调整了边缘，当超越了正常边缘，一幅图则固定，否则，可以移动。
					// 对于下一副图，前一副图，不存在时不能移动
					if (movedDistanceX > 0 && (totalTranslateX + movedDistanceX) > 0)
					{
						// Pulling the left edge into the view is allowed only when a back image
						// exists to reveal; otherwise the whole horizontal step is dropped rather
						// than clamped.
						if (backBitmap == null)
						{
							movedDistanceX = 0;
						}
					}
					else if (width - (totalTranslateX + movedDistanceX) > currentBitmapWidth)
					{
						// Exposing a gap on the right is allowed only when a next image exists.
						if (nextBitmap == null)
						{
							movedDistanceX = 0;
						}
					}
					// Vertical steps are dropped if they would open a gap at the top or bottom. An
					// image no taller than the view has a positive totalTranslateY, so it can
					// never move vertically.
					if ((totalTranslateY + movedDistanceY) > 0)
					{
						movedDistanceY = 0;
					}
					else if (height - (totalTranslateY + movedDistanceY) > currentBitmapHeight)
					{
						movedDistanceY = 0;
					}
					// 调用ondraw 进行画
					if (movedDistanceX != 0 || movedDistanceY != 0)
					{
						invalidate();
					}
					// The last position updates even when the step was dropped, so a blocked drag
					// resumes without a jump.
					lastXMove = xMove;
					lastYMove = yMove;
				    
				}
				else if(event.getPointerCount() == 2)
				{
				    // Video pages ignore pinch entirely.
				    if (bVideo)
				    {
				        return true;
				    }
				    
					centerPointBetweenFingers(event);//两个手指触摸点的中间点
					double fingerDis = distanceBetweenFingers(event);
					currentStatus = STATUS_ZOOM;
					// 进行缩放倍数检查，最大只允许ZOOM_MAX_TIMES倍的放大最小是原图像大小
					if (totalRatio <= initRatio * ZOOM_MAX_TIMES && totalRatio >= initRatio)
					{
						// Scaling applies only while the ratio is inside the allowed range. For
						// example, with initRatio 0.5, a ratio of 1.8 and fingers moving from 300
						// to 360 pixels apart give scaledRatio 1.2, so the ratio becomes 2.16 and
						// is clamped to 2.0.
						scaledRatio = (float) (fingerDis / lastFingerDis);//手指之间的相对距离变化
						// Already at the maximum and still spreading: only the reference distance
						// is refreshed, so a later pinch-in is measured from the current spread.
						if (Math.abs(totalRatio - initRatio * ZOOM_MAX_TIMES) < 1E-7 && scaledRatio >= 1)
						{
							lastFingerDis = fingerDis;
							break;
						}
						totalRatio = totalRatio * scaledRatio;//总得相对倍数变化，记住新的手指触摸点，如果手指不动。
						if (totalRatio > (initRatio * ZOOM_MAX_TIMES))
						{
							totalRatio = initRatio * ZOOM_MAX_TIMES;
							Log.d(TAG, "totalRatio = " + totalRatio);
						}
						else if (totalRatio < initRatio)//永远大于InitRatio
						{
							totalRatio = initRatio;
						}
						// 调用onDraw()方法绘制图片
						invalidate();
						lastFingerDis = fingerDis;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// The pointer count includes the new finger, so 2 means the pinch starts now and
				// its starting distance is recorded.
				if (event.getPointerCount() == 2)
				{
					// 当屏幕上已经有一个点被按住，此时再按下其他点时触发。
					// 有两个点被按住，记录两指之间的距离
					lastFingerDis = distanceBetweenFingers(event);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The pointer count still includes the lifting finger, so 2 means one finger
				// remains. Clearing the last point stops that finger's next move from jumping by
				// the distance between the two fingers.
				if (event.getPointerCount() == 2)
				{
					// 手指离开屏幕时将临时值还原
					lastXMove = -1;
					lastYMove = -1;
				}
				break;
			
			default:
				break;
		}
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Any exception during drawing, such as a recycled bitmap, is caught and logged, so a
		// frame can be skipped without crashing.
		try
		{
			super.onDraw(canvas);			
			Log.d(TAG, currentStatus + "");

			switch (currentStatus)
			{
				// 普通绘制状态
				case STATUS_NO_NULL:
					// Plain redraw with whatever matrix the last routine left.
					if( sourceBitmap != null )
					{
						canvas.drawBitmap(sourceBitmap, matrix, null);
					}
					
					break;							
				case STATUS_INIT:
					// The status is reset first, so plain invalidates after this frame redraw
					// normally unless runSwitchImage sets STATUS_CHECK.
					currentStatus = STATUS_NO_NULL;
					// A null canvas makes initBitmap only compute the fit; the first frame is
					// drawn by switchImageMove below.
					initBitmap(null);
					nextInitBitmap();
					backInitBitmap();
					movedDistanceX = 0;
					movedDistanceY = 0;
					// The new current image starts where the neighbour was last drawn during the
					// drag and moves one step toward rest before the first frame.
					oriTranslateX = lastXImgMove;
					if (lastXImgMove>0)
					{
						fSwitchProgress = -(width * 1.0f / SWITCH_STEP_NUM);					
					}
					else if (lastXImgMove < 0)
					{
						fSwitchProgress = width *1.0f/SWITCH_STEP_NUM;
					}
					oriTranslateY = totalTranslateY;
					mChangeStatus = SWITCH_IMAGE;
					oriTranslateX += fSwitchProgress;
					switchImageMove(canvas);
					// A nonzero start posts the slide animation at once; each tick adds
					// fSwitchProgress until switchImageMove sees the rest offset passed.
					if (lastXImgMove != 0)
					{
						handler.postDelayed(runSwitchImage, 0);
					}
					
					break;
					
				// 双击缩放动画
				case STATUS_SHOW_DOUBLE_ZOOM:
				    // Draws the first zoom frame, then the tick switches the status to
				    // STATUS_SHOW_NORMAL for the remaining steps.
				    mChangeStatus = ZOOM_IMAGE;
				    ShowNormalImage(canvas);
					handler.postDelayed(runSwitchImage,  STEP_TIME);	
					break;
					
				// 初始化状态，一次备选
				case STATUS_UPDATE:
					initBitmap(canvas);
					break;
					
				// 缩放状态（最大放大）
				case STATUS_ZOOM:
					// The video check repeats here because STATUS_ZOOM can be set before the
					// bVideo check in onTouchEvent returns.
					if (!bVideo)
					{
						zoom(canvas);
						
					}

					break;
					
				// 拖动状态				
				case STATUS_MOVE:
					move(canvas);
					
					break;
					
				// 回滚状态
				case STATUS_MOVEUP:
					// Spring-back: the tick switches to STATUS_BACK, so moveSlowUp draws every
					// later step.
					mChangeStatus = SHOW_CURIMAGE;
					handler.postDelayed(runSwitchImage, STEP_TIME);
					moveSlowUp(canvas);
					break;
					
				case STATUS_CHECK:
					switchImageMove(canvas);					
					break;
					
				case STATUS_BACK:
					moveSlowUp(canvas);
					
					break;
					
				case STATUS_SHOW_NORMAL:
					ShowNormalImage(canvas);
					break;
				    
				default:
					break;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		    Log.d(TAG, "trying to use a recycled bitmap");
			
		}		
	}
	
	private void ShowNormalImage(Canvas canvas)
	{
		// 图片显示到目标态，允许拖动
		if ((fZoomProgressRatio > 0 && totalRatio >= targetTotalRatio) 
				|| (fZoomProgressRatio < 0 && totalRatio <= targetTotalRatio))
		{
			// The ratio has reached or passed the target in its step direction. Snapping all three
			// values corrects overshoot and the pixels lost when the X and Y steps were truncated:
			// for example, -333 over 10 steps moves only 10 × -33 = -330.
			handler.removeCallbacks(runSwitchImage);
			totalRatio = targetTotalRatio;
			totalTranslateX = targetTotalTranslateX;
			totalTranslateY = targetTotalTranslateY;
			bEnableTouch = true;
			Log.d(TAG, "removeCallbacks");
		}
		
		// The matrix is rebuilt every frame as a scale followed by a translation, matching every
		// other routine.
		matrix.reset();
		matrix.postScale(totalRatio, totalRatio);
		matrix.postTranslate(totalTranslateX, totalTranslateY);
		// 调用onDraw()方法绘制图片
		if (sourceBitmap != null)
		{
			canvas.drawBitmap(sourceBitmap, matrix, null);
		}
	}

	public void setPageChange(Handler pagehandle, Handler onClickHandle)
	{
		// Both handlers are used without null checks, so this must be called before any touch or
		// page switch.
		this.pagehandle = pagehandle;
		this.onClickHandle = onClickHandle;
	}
	
	// 进行图片的绘制，各种变量已经刷新。完成的画
	private void zoom(Canvas canvas)
	{
		// Draws one pinch frame and commits the resulting offset and size.
		if (sourceBitmap == null)
		{
			return;
		}
		matrix.reset();
		// 进行多倍的缩放
		matrix.postScale(totalRatio, totalRatio);
		// 获取变化后的图片的高和宽
		float scaledBitmapWidth = sourceBitmap.getWidth() * totalRatio;
		float scaledBitmapHeight = sourceBitmap.getHeight()* totalRatio;
		// 根据缩放的中心点和图片宽高，计算出绘制的左上角坐标点
		float translateX = 0f;

		// 规定小于屏幕宽，则左边为屏幕宽水平中间位置 大于屏幕宽，全时左右满着
		if (currentBitmapWidth < width)
		{
			// An image narrower than the view (measured at the previous frame's size) is centred
			// horizontally instead of following the fingers.
			translateX = (width - scaledBitmapWidth) / 2f;
		}
		else
		{
			// Keeps the finger midpoint fixed on screen: new = old × s + c × (1 - s). For example,
			// old -100, midpoint 500 and s 1.2 give -120 - 100 = -220, which keeps the pixel under
			// the finger at 500.
			translateX = totalTranslateX * scaledRatio + centerPointX * (1 - scaledRatio);				
			
			// 对左上点进行校正，防止留出空白的边
			if (translateX > 0)
			{
				// Clamped so no blank strip appears on the left or right.
				translateX = 0;
			}
			else if (width - translateX > scaledBitmapWidth)
			{
				translateX = width - scaledBitmapWidth;
			}
			
		}
		
		// 规定小于屏幕高，则垂直居中
		float translateY = 0f;
		if (currentBitmapHeight < height)
		{
			translateY = (height - scaledBitmapHeight) / 2f;
		}
		else
		{
			translateY = totalTranslateY * scaledRatio + centerPointY* (1 - scaledRatio);
			// 对左上点进行校正，防止留出空白的边
			if (translateY > 0)
			{
				translateY = 0;
			}
			else if (height - translateY > scaledBitmapHeight)
			{
				translateY = height - scaledBitmapHeight;
			}
			
		}
		
		// 缩放后对图片位置的缩放偏移
		matrix.postTranslate(translateX, translateY);
		// The clamped result becomes the new resting offset, so later drags and releases start
		// from it.
		totalTranslateX = translateX;
		totalTranslateY = translateY;
		// 绘制缩放后的图片
		currentBitmapWidth = scaledBitmapWidth;
		currentBitmapHeight = scaledBitmapHeight;
		canvas.drawBitmap(sourceBitmap, matrix, null);
		// Touch is turned back on, since a pinch frame does not start an animation.
		bEnableTouch = true;
	}
	
	//未换页时，当前图片缓慢回到原位，同时绘制露出的相邻图片
	private void moveSlowUp(Canvas canvas)
	{
		// Animates the current image back to rest after a short drag, drawing any neighbour still
		// exposed. With no bitmap, the animation stops and touch returns.
		if (sourceBitmap == null)
		{
			handler.removeCallbacks(runSwitchImage);
			bEnableTouch = true;
			return;
		}
		matrix.reset();
		matrix.postScale(totalRatio, totalRatio);
		oriTranslateX += fBackProgress;
		
		// The sign of the step gives the direction. Reaching or passing totalTranslateX clamps to
		// it, stops the ticks and turns touch back on.
		if (fBackProgress > 0)
		{
			if (oriTranslateX >= totalTranslateX)
			{
				oriTranslateX = totalTranslateX;
				handler.removeCallbacks(runSwitchImage);
				bEnableTouch = true;
			}
		}
		else 
		{
			if (oriTranslateX <= totalTranslateX)
			{
				oriTranslateX = totalTranslateX;
				handler.removeCallbacks(runSwitchImage);
				bEnableTouch = true;
				
			}
		}
		matrix.postTranslate(oriTranslateX, totalTranslateY);
		canvas.drawBitmap(sourceBitmap, matrix, null);

		// Moving right means the image was pulled left, so the next image is drawn only if the
		// right-hand gap still exceeds width / 8, with a width / 8 gap between the two.
		if (fBackProgress > 0)
		{
			int bias = 0;
			if (width > currentBitmapWidth)
			{
				bias = (int) (width - currentBitmapWidth) / 2;
			}
			
			if (width - currentBitmapWidth - oriTranslateX - bias > (width / (float) SWITCH_STEP_NUM)
					&& nextBitmap != null)
			{	
				matrix.reset();
				// 进行多倍的缩放
				matrix.postScale(nextInitRatio, nextInitRatio);
				matrix.postTranslate(currentBitmapWidth + oriTranslateX 
						+ bias + (width / (float) SWITCH_STEP_NUM) + nextTotalTranslateX, nextTotalTranslateY);
				canvas.drawBitmap(nextBitmap, matrix, null);
			}
		}
		else if (oriTranslateX > (width / (float) SWITCH_STEP_NUM) && backBitmap != null)
		{			
			// Otherwise the back image is drawn to the left while the current image's left edge is
			// more than width / 8 into the view.
			matrix.reset();
			// 进行多倍的缩放
			matrix.postScale(backInitRatio, backInitRatio);
			matrix.postTranslate(oriTranslateX - (width / (float) SWITCH_STEP_NUM) 
					- backBitmapWidth - backTotalTranslateX - totalTranslateX, backTotalTranslateY);
			canvas.drawBitmap(backBitmap, matrix, null);
		}
	}
	
	//主要的拖拽移动过程
	private void move(Canvas canvas)
	{					
		// Applies the pending drag delta to the live totals, then draws the current image and the
		// neighbour it exposes.
		matrix.reset();
		// 根据上次图片移动的距离计算由于拖动产生的位移

		float translateX = totalTranslateX + movedDistanceX;
		float translateY = totalTranslateY + movedDistanceY;
		matrix.postScale(totalRatio, totalRatio);
		// 根据移动距离进行偏移
		matrix.postTranslate(translateX, translateY);
		totalTranslateX = translateX;
		totalTranslateY = translateY;

		if (sourceBitmap != null)
		{
			// 绘制当前图片
			canvas.drawBitmap(sourceBitmap, matrix, null);
		}
		
		if (totalTranslateX > (width / (float) SWITCH_STEP_NUM))
		{
			matrix.reset();
			// 进行多倍的缩放
			matrix.postScale(backInitRatio, backInitRatio);
			// The back image sits left of the current image with a width / 8 gap. For example,
			// with a view width of 1080, a fitted back image 1080 wide and a drag to 300, it is
			// drawn at -1080 + 300 - 135 = -915. STATUS_INIT later starts from this X.
			lastXImgMove = -backBitmapWidth - backTotalTranslateX + totalTranslateX - (width / (float) SWITCH_STEP_NUM);
			if (width > currentBitmapWidth)
			{
				lastXImgMove -= (width - currentBitmapWidth) / 2f;
			}
			
			// The position, ratio and width are stored so switchImageMove can keep drawing the
			// outgoing image where the drag left it.
			lastYImgMove = totalTranslateY;
			lastImgRatio = totalRatio;
			lastImgbmpWidth = currentBitmapWidth;
			matrix.postTranslate(lastXImgMove, backTotalTranslateY);
			
			if (backBitmap != null)
			{
				canvas.drawBitmap(backBitmap, matrix, null);
			}
		}
		else if (-currentBitmapWidth - totalTranslateX + width > (width / (float) SWITCH_STEP_NUM))
		{
			// The right-hand gap exceeds width / 8, so the next image is drawn to the right of the
			// current one; its X is stored the same way for the slide after the page change.
			matrix.reset();
			// 进行多倍的缩放
			matrix.postScale(nextInitRatio, nextInitRatio);
			lastYImgMove = totalTranslateY;			
			lastImgRatio = totalRatio;
			lastImgbmpWidth = currentBitmapWidth;
			
			lastXImgMove = currentBitmapWidth 
					+ totalTranslateX + (width / (float) SWITCH_STEP_NUM) + nextTotalTranslateX;
			
			if (width > currentBitmapWidth)
			{
				lastXImgMove += (width - currentBitmapWidth) / 2f;
			}
			matrix.postTranslate(lastXImgMove, nextTotalTranslateY);
			
			if (nextBitmap != null)
			{
				canvas.drawBitmap(nextBitmap, matrix, null);
			}
		}
	}
	
	//手指扳动前后页面所做动画
	private void switchImageMove(Canvas canvas)
	{
		// Draws one frame of the page slide. It ends when oriTranslateX passes the rest offset in
		// the direction set by the sign of lastXImgMove. Continuing the earlier example: -915
		// becomes -780 at init and then steps 135 per tick to 30, ending on the sixth tick.
		if (sourceBitmap == null)
		{
			handler.removeCallbacks(runSwitchImage);
			bEnableTouch = true;
			return;
		}
		
		matrix.reset();
		float translateX = oriTranslateX + movedDistanceX;
		float translateY = oriTranslateY + movedDistanceY;
		matrix.postScale(totalRatio, totalRatio);
		// 根据移动距离进行偏移
		if (lastXImgMove < 0)
		{
			// 对左上点进行校正，防止留出空白的边
			if (totalTranslateX <= oriTranslateX)
			{
				// The final frame is drawn at the exact rest offset. Message 3 tells pagehandle
				// the slide is over, and touch stays off until a later call, such as
				// updateImageBitmap, turns it back on.
				matrix.postTranslate(totalTranslateX, translateY);// 解决位置误差
				canvas.drawBitmap(sourceBitmap, matrix, null);
				handler.removeCallbacks(runSwitchImage);
				if (bVideo)
				{
					imgPlay.setVisibility(VISIBLE);
				}
				Message msg=pagehandle.obtainMessage();
				msg.what=3;
				pagehandle.sendMessage(msg);
				bEnableTouch = false;
				return;
			}
		}
		else if (totalTranslateX >= oriTranslateX)
		{
			matrix.postTranslate(totalTranslateX, translateY);// 解决位置误差
			canvas.drawBitmap(sourceBitmap, matrix, null);
			handler.removeCallbacks(runSwitchImage);
			if (bVideo)
			{
				imgPlay.setVisibility(VISIBLE);
			}
			Message msg=pagehandle.obtainMessage();
			msg.what=3;
			pagehandle.sendMessage(msg);
			bEnableTouch = false;
			return;
		}
		// Mid-slide: the current image is drawn at its animated offset, followed by the outgoing
		// image.
		matrix.postTranslate(translateX, translateY);
		// 绘制当前图片
		canvas.drawBitmap(sourceBitmap, matrix, null);
		// 贴着推过来
		if (lastXImgMove < 0)
		{
			// The outgoing image trails on the right with a width / 8 gap, drawn at the ratio and
			// Y stored by move().
			if ((width - currentBitmapWidth - translateX > (width / (float) SWITCH_STEP_NUM)) 
					 && nextBitmap != null)
			{
				matrix.reset();
				// 进行多倍的缩放
				matrix.postScale(lastImgRatio, lastImgRatio);
				matrix.postTranslate(currentBitmapWidth + translateX 
						+ (width / (float) SWITCH_STEP_NUM) + nextTotalTranslateX + totalTranslateX, lastYImgMove);
				canvas.drawBitmap(nextBitmap, matrix, null);
			}
		}
		// 右边推过来
		else if (translateX > (width / (float) SWITCH_STEP_NUM) && backBitmap != null)
		{
			// The outgoing image trails on the left, using the width stored by move().
			matrix.reset();
			// 进行多倍的缩放
			matrix.postScale(lastImgRatio, lastImgRatio);
			matrix.postTranslate(translateX - (width / (float) SWITCH_STEP_NUM) 
					- lastImgbmpWidth - backTotalTranslateX - totalTranslateX, lastYImgMove);
			canvas.drawBitmap(backBitmap, matrix, null);
		}
	}
	
	private void OnDoubleClick()
	{
		// Video pages and a missing bitmap ignore double taps.
		if (bVideo)
		{
			return;
		}
	
		if (sourceBitmap == null)
		{
			return;
		}
		
		//如果是缩放到了大，就缩放到正常大小
		//坐标回归到原始点
		if (initRatio * REF_TIMES < totalRatio)
		{
			// Zoomed in past 2 times the fit: go back to the fit ratio, centred on both axes.
			targetTotalRatio = initRatio;
			currentBitmapWidth = sourceBitmap.getWidth() * targetTotalRatio;
			currentBitmapHeight = sourceBitmap.getHeight()* targetTotalRatio;
			
			targetTotalTranslateX = (width - currentBitmapWidth)/ 2f;
			targetTotalTranslateY = (height - currentBitmapHeight) / 2f;
		}
		else
		{//原始比例变成ZOOM_MAX_TIMES，依据点击坐标，获取其他的结果
			
			// Otherwise zoom to 4 times around the tapped point. biasX is the point's distance
			// from the image's left edge at the target size. For example, with initRatio 0.5, a
			// bitmap 2160 wide, offset 0 and a tap at 270, biasX is 270 × 4 = 1080.
			targetTotalRatio = initRatio * ZOOM_MAX_TIMES;
			float biasX = (xDownLocal - totalTranslateX) 
					* ( targetTotalRatio * sourceBitmap.getWidth() 
					/ currentBitmapWidth);
			float biasY = (yDownLocal - totalTranslateY) 
					* targetTotalRatio * sourceBitmap.getHeight() 
					/ currentBitmapHeight;
			//对X坐标
			currentBitmapWidth = sourceBitmap.getWidth() * targetTotalRatio;
			
			//右侧没有全屏幕
			if (((width) / 2f + biasX ) > currentBitmapWidth)
			{
				// Centring the point would leave a gap on the right, so the right edges are
				// aligned instead.
				targetTotalTranslateX = width - currentBitmapWidth;				
			}
			//左侧没有全屏幕
			else if ((biasX - (width)/ 2f) < 0)
			{
				targetTotalTranslateX = 0;				
			}
			else
			{
				// Puts the tapped point at the view centre. In the example, -1080 + 540 = -540,
				// and the tapped pixel lands at 540.
				targetTotalTranslateX = -biasX + (width)/ 2f;
			}
			
			//对Y坐标
			currentBitmapHeight = sourceBitmap.getHeight()* targetTotalRatio;
			// Same rule vertically, using the new scaled height.
			if (((height) / 2f + biasY) > currentBitmapHeight)
			{
				targetTotalTranslateY = height - currentBitmapHeight;				
			}
			else if ((biasY - (height)/ 2f) < 0)
			{
				targetTotalTranslateY = 0;				
			}
			else
			{
				targetTotalTranslateY = -biasY + (height)/ 2f;
			}				
		}
		
		// 计算每一步的位移和缩放变化，并进入双击缩放状态
		nZoomProgressX = (int)((targetTotalTranslateX - totalTranslateX) / ZOOM_STEP_NUM);
		// Each of the ten steps covers a tenth of the distance. The ratio step sets the animation
		// direction that ShowNormalImage checks, and touch stays off until it finishes.
		nZoomProgressY = (int)((targetTotalTranslateY - totalTranslateY) / ZOOM_STEP_NUM);
		fZoomProgressRatio = (targetTotalRatio - totalRatio) / ZOOM_STEP_NUM;
		currentStatus = STATUS_SHOW_DOUBLE_ZOOM;
		Log.d(TAG, totalRatio + " " + targetTotalRatio);
		bEnableTouch = false;
		invalidate();
	}
	
	// 第一次载入时，或者呈现图片时，进行的初始化缩放比例计算。
	private void initBitmap(Canvas canvas)
	{
		// Fits the current bitmap into the view and resets the offsets and totalRatio, discarding
		// any zoom. A canvas is passed only when this frame should also be drawn.
		if (sourceBitmap != null)
		{
			// 获取图片的宽高
			int bitmapWidth = sourceBitmap.getWidth();
			int bitmapHeight = sourceBitmap.getHeight();
			
			totalTranslateY = 0;
			totalTranslateX = 0;
			
			// Bitmaps that already fit are never scaled up; they are centred at ratio 1.
			if (bitmapWidth <= width && bitmapHeight <= height)
			{				
				// 如果图片宽高都小于等于屏幕宽高，则让图片居中						
				totalTranslateX = (width - sourceBitmap.getWidth()) / 2f;
				totalTranslateY = (height - sourceBitmap.getHeight()) / 2f;
				initRatio = 1.0f;
				totalRatio = 1.0f;
				currentBitmapWidth = bitmapWidth;
				currentBitmapHeight = bitmapHeight;
			}
			else
			{
				// 当图片宽高不符合长宽比例，则根据具体比例计算出适应比例
				float ratio = bitmapWidth * 1.0f / width;
				float sidewayRatio = bitmapHeight * 1.0f / height;
				// Scale by the axis that overflows more so the whole image fits, then centre the
				// other axis. For example, a 3000 × 2000 bitmap in a 1080 × 1920 view gives ratios
				// 2.78 and 1.04, so the scale is 0.36, the height is 720 and the Y offset is (1920
				// - 720) / 2 = 600.
				if (ratio > sidewayRatio)
				{
					initRatio = width / (1.0f * bitmapWidth);
					totalRatio = initRatio;
					float distortionHeight = initRatio * bitmapHeight;
					totalTranslateY = (height - distortionHeight) / 2f;
				} 
				else 
				{
					initRatio = height / (1.0f * bitmapHeight);
					totalRatio = initRatio;
					float distortionWidth = initRatio * bitmapWidth;
					totalTranslateX = (width - distortionWidth) / 2;
				}

				currentBitmapWidth = bitmapWidth * initRatio;
				currentBitmapHeight = bitmapHeight * initRatio;
			}
			//只有传入画布时才进行绘制
			if (canvas != null)
			{
				
				matrix.reset();
				// 根据初始化的缩放比例对图片进行缩放
				matrix.postScale(initRatio, initRatio);
				// 根据初始化的偏移量对图片的位置进行校正（使其居中）
				matrix.postTranslate(totalTranslateX, totalTranslateY);
				// 绘制初始化了的图片
				canvas.drawBitmap(sourceBitmap, matrix, null);
				// Touch returns only when the fitted image is actually drawn, which is the
				// STATUS_UPDATE path.
				bEnableTouch = true;
			}
		}

	}
	
	private void backInitBitmap()
	{
		// Same fit rule as initBitmap, stored in the back fields; the scaled width is kept because
		// neighbours are placed by width.
		if (backBitmap != null)
		{
			// 获取图片的宽高
			int bitmapWidth = backBitmap.getWidth();
			int bitmapHeight = backBitmap.getHeight();
			
			backTotalTranslateY = 0;
			backTotalTranslateX = 0;
			
			if (bitmapWidth <= width && bitmapHeight <= height)
			{				
				// 如果图片宽高都小于等于屏幕宽高，则让图片居中						
				backTotalTranslateX = (width - backBitmap.getWidth()) / 2f;
				backTotalTranslateY = (height - backBitmap.getHeight()) / 2f;
				backInitRatio = 1.0f;
				backBitmapWidth = bitmapWidth;
			}
			else
			{
				// 当图片宽高不符合长宽比例，则根据具体比例计算出适应比例
				float ratio = bitmapWidth * 1.0f / width;
				float sidewayRatio = bitmapHeight * 1.0f / height;
				if (ratio > sidewayRatio)
				{		
					backInitRatio = width / (1.0f * bitmapWidth);
					float distortionHeight = backInitRatio * bitmapHeight;
					backTotalTranslateY = (height - distortionHeight) / 2f;
				} 
				else 
				{
					backInitRatio = height / (1.0f * bitmapHeight);
					float distortionWidth = backInitRatio * bitmapWidth;
					backTotalTranslateX = (width - distortionWidth) / 2;
				}
				backBitmapWidth = bitmapWidth * backInitRatio;
			}
		}
		
	}
	
	private void nextInitBitmap()
	{
		// Same fit rule for the next image; no width is stored, since it is placed to the right
		// using the current image's width.
		if (nextBitmap != null)
		{
			// 获取图片的宽高
			int bitmapWidth = nextBitmap.getWidth();
			int bitmapHeight = nextBitmap.getHeight();
					
			nextTotalTranslateY = 0;
			nextTotalTranslateX = 0;
			if (bitmapWidth <= width && bitmapHeight <= height)
			{				
				// 如果图片宽高都小于等于屏幕宽高，则让图片居中						
				nextTotalTranslateX = (width - nextBitmap.getWidth()) / 2f;
				nextTotalTranslateY = (height - nextBitmap.getHeight()) / 2f;
				nextInitRatio = 1.0f;
			}
			else
			{
				// 当图片宽高不符合长宽比例，则根据具体比例计算出适应比例
				float ratio = bitmapWidth * 1.0f / width;
				float sidewayRatio = bitmapHeight * 1.0f / height;
				if (ratio > sidewayRatio)
				{		
					nextInitRatio = width / (1.0f * bitmapWidth);
					float distortionHeight = nextInitRatio * bitmapHeight;
					nextTotalTranslateY = (height - distortionHeight) / 2f;
				} 
				else 
				{
					nextInitRatio = height / (1.0f * bitmapHeight);
					float distortionWidth = nextInitRatio * bitmapWidth;
					nextTotalTranslateX = (width - distortionWidth) / 2;
				}
			}
		}			
	}
	
	// 计算两指距离
	private double distanceBetweenFingers(MotionEvent event)
	{
		// Straight-line distance between pointers 0 and 1, so at least two pointers must be down.
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}

	// 计算两指中心点坐标
	private void centerPointBetweenFingers(MotionEvent event)
	{
		float xPoint0 = event.getX(0);
		float yPoint0 = event.getY(0);
		float xPoint1 = event.getX(1);
		float yPoint1 = event.getY(1);
		// Midpoint stored in fields for zoom() to use on the next draw.
		centerPointX = (xPoint0 + xPoint1) / 2;
		centerPointY = (yPoint0 + yPoint1) / 2;
	}

}
