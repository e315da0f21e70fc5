package com.brasalix.dv.filebrowser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.suncoamba.goaction.R;

/**
 * A LinearLayout whose first child is an inflated pull-to-refresh header, hidden by a negative top
 * margin; dragging down past the grid view's top slides it into view.
 */
public class RefreshHeadView extends LinearLayout {

	public final static int STATUS_PULL_TO_REFRESH = 0;

	public final static int STATUS_RELEASE_TO_REFRESH = 1;

	public final static int STATUS_REFRESHING = 2;

	public final static int STATUS_REFRESH_FINISHED = 3;

	/**
	 * Pixels per 10 ms step the header margin moves while animating; negative so each step moves
	 * it upward.
	 */
	public final static int SCROLL_SPEED = -20;

	private static final String TAG = "RefreshHeadView";
	
	/**
	 * Starts as FINISHED so the first ACTION_UP with no drag triggers neither task.
	 */
	private int currentStatus = STATUS_REFRESH_FINISHED;

	private int lastStatus = currentStatus;

	/**
	 * The top margin value when hiding the HEAD VIEW
	 * Default must be negative
	 */
	private int hideHeaderHeight;
	
	/**
	 * The top level View in RefreshHeadView
	 */
	private View header;
	
	/**
	 * The inner grid view
	 */
	private HiGridView hiGridView;

	/**
	 * This is used to judgement whether the click is a slide
	 */
	private int touchSlop;

	/**
	 * Refresh the listener registration, once a refresh, the program will call back the interface said through
	 */
	private PullToRefreshListener mListener;

	/**
	 * To make sure the onLayout () method is executed only once
	 */
	private boolean loadOnce;

	/**
	 * Used to determine whether the default POP-UP VIEW can be pulled down Head
	 */
	private boolean ableToPull;

	/**
	 * The arrows in the HEAD VIEW
	 */
	private ImageView arrow;

	/**
	 * The Label on the HEAD VIEW
	 */
	private TextView headViewMsg;

	/**
	 * The progress bar next to the HEAD VIEW
	 */
	private ProgressBar progressBar;
			
	/**
	 * The first position of the gesture is recorded in the pull
	 */
	private float yDown = -1;
	
	/**
	 * The LayoutParams for HEAD VIEW
	 */
	private MarginLayoutParams headerLayoutParams;

	private DisplayMetrics mDispalyMetrix=new DisplayMetrics();
	
	public RefreshHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		headViewMsg = (TextView) header.findViewById(R.id.tvHeadViewMsg);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(VERTICAL);	
		addView(header, 0);
		
		mDispalyMetrix=context.getResources().getDisplayMetrics();
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && !loadOnce) {
			// Header height is only known after layout, so the hidden margin is computed here
			// once; e.g. a 60 px header gives -60.
			hideHeaderHeight = -header.getHeight();
			headerLayoutParams = (MarginLayoutParams) header
					.getLayoutParams();
			headerLayoutParams.topMargin = hideHeaderHeight;
			// The grid is looked up by id, so a child with id ibImgGridView must be inside this
			// layout.
			hiGridView = (HiGridView) findViewById(R.id.ibImgGridView);
			loadOnce = true;
		}
	}
	
	/**
	 * May run before the first layout, so it does the lookup itself when onLayout has not yet done
	 * it.
	 */
	public HiGridView getScrollView(){
		if(hiGridView==null)
			hiGridView=(HiGridView) findViewById(R.id.ibImgGridView);
		return hiGridView;
	}

	/**
	 * Not an override; the caller must forward the grid view's touch events here. Returns true
	 * only while the header is being pulled, which consumes the event.
	 */
	public boolean onTouch( MotionEvent event) {
			// Must run first: it can reset yDown and hide the header before the event is read.
			setIsAbleToPull(event);
			
			if (ableToPull) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
						yDown=event.getRawY();						
					break;
				case MotionEvent.ACTION_MOVE:
					
						// A MOVE can arrive without a DOWN seen here, so the first MOVE becomes
						// the start point.
						if (yDown == -1) {
							yDown = event.getRawY();
						}
						int yMove = (int) (event.getRawY() - yDown);
						// If slide is to slide up the direction directly returns false, no longer take over events
						if (yMove <= 0 && headerLayoutParams.topMargin <= hideHeaderHeight) {
							return false;
						}
						// To determine whether slide the distance touchSlop value
						if (yMove < touchSlop) {
							return false;
						}
						if (currentStatus != STATUS_REFRESHING) {
							// The drag distance is divided by the integer part of density; e.g.
							// 240 px at density 3.0 gives 80 added to the hidden margin. A density
							// below 1.0 is treated as 1.
							headerLayoutParams.topMargin=yMove/Math.max(1,(int)mDispalyMetrix.density)+hideHeaderHeight;
							// Clamp the margin to the header height
							if (headerLayoutParams.topMargin > 0) {
								// Pulling past full exposure is held at margin 0 so the header
								// never detaches from the top.
								if(headerLayoutParams.topMargin>-hideHeaderHeight)
									headerLayoutParams.topMargin=-hideHeaderHeight;
								currentStatus = STATUS_RELEASE_TO_REFRESH;
							} else {
								currentStatus = STATUS_PULL_TO_REFRESH;
							}
							// Pull down head view
							header.setLayoutParams(headerLayoutParams);
						}
						
					break;
				case MotionEvent.ACTION_UP:
					if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
						// Refresh when currently loosen
						new RefreshingTask().execute();
					} else if (currentStatus == STATUS_PULL_TO_REFRESH) {
						// Currently draw down, rollback
						new HideHeaderTask().execute();
					}else
					{
						Log.d(TAG, "currentStatus:"+currentStatus);
					}
					// Reset so the next gesture records a fresh start point.
					yDown = -1;
					break;
				default:
					break;
				}
				// While the head view is being pulled, block the grid view's own touch handling
				if (currentStatus == STATUS_PULL_TO_REFRESH || currentStatus == STATUS_RELEASE_TO_REFRESH) {
					updateHeaderView();
					// Clearing press and focus keeps the grid from showing a pressed or focused
					// item after the drag.
					hiGridView.setPressed(false);
					hiGridView.setFocusable(false);
					hiGridView.setFocusableInTouchMode(false);
					// Recorded after updateHeaderView so label and arrow change only on a state
					// transition.
					lastStatus = currentStatus;
					// When pull head view, by the return value of true stopping the grid view's self roll
					return true;
				}
			} 
			return false;
	}

	/**
	 * Refresh the listener on the register
	 * 
	 * @param listener
	 * Monitor, once a refresh, you will call to address interface method
	 */
	public void setOnRefreshListener(PullToRefreshListener listener) {
		mListener = listener;
	}

	
	/**
	 * Called by the listener owner once its refresh work is done; slides the header back up.
	 */
	public void finishRefreshing() {
		currentStatus = STATUS_REFRESH_FINISHED;
		new HideHeaderTask().execute();
	}

	/**
	 * Determine if you can pull down view head
	 * If touch the scroll up view head (that is, the foremost view in View) then allow with pull down refresh
	 */
	private void setIsAbleToPull( MotionEvent event) {
		View firstChild = hiGridView.getChildAt(0);
		if (firstChild != null) {
			// If the list contains members still need to know the view is not scrolled
			if (hiGridView.getFirstVisiblePosition() == 0 && (-firstChild.getTop() <= 10 || ableToPull)) {
				// Record the start position when pulling becomes possible
				if(!ableToPull)
					yDown=event.getRawY();
				ableToPull = true;
			} else {
				// Not at the top: hide the head view and disallow pulling
				if (headerLayoutParams.topMargin != hideHeaderHeight) {
					// Leaving the top snaps the header shut so it never stays half-open while
					// scrolling.
					headerLayoutParams.topMargin = hideHeaderHeight;
					header.setLayoutParams(headerLayoutParams);
				}
				ableToPull = false;
			}
		} else {
			// If the list does not contain any members, it can certainly pull down
			ableToPull = true;
		}
	}

	/**
	 * Update the state of the HEAD VIEW according to the current status
	 */
	private void updateHeaderView() {
		if (lastStatus != currentStatus) {
			if (currentStatus == STATUS_PULL_TO_REFRESH) {
				headViewMsg.setText(getResources().getString(R.string.list_header_fresh_down));
				arrow.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				rotateArrow();
			} else if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				headViewMsg.setText(getResources().getString(R.string.list_header_fresh_loosen));
				arrow.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				rotateArrow();
			} else if (currentStatus == STATUS_REFRESHING) {
				headViewMsg.setText(getResources().getString(R.string.list_header_loading));
				progressBar.setVisibility(View.VISIBLE);
				arrow.clearAnimation();
				arrow.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Flips the arrow 180 degrees; fillAfter keeps it at the end angle after the 100 ms animation.
	 */
	private void rotateArrow() {
		float pivotX = arrow.getWidth() / 2.f;
		float pivotY = arrow.getHeight() / 2.f;
		float fromDegrees = 0f;
		float toDegrees = 0f;
		if (currentStatus == STATUS_PULL_TO_REFRESH) {
			fromDegrees = 180f;
			toDegrees = 360f;
		} else if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
			fromDegrees = 0f;
			toDegrees = 180f;
		}
		RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
		rotateAnimation.setDuration(100);
		rotateAnimation.setFillAfter(true);
		arrow.startAnimation(rotateAnimation);
	}

	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refresh the listener registration, once a refresh, the program will call back the interface said through
	 * 
	 */
	public interface PullToRefreshListener {

		/**
		 * Refresh the callback method, you must do a refresh operation
		 */
		void onRefresh();

	}

	/**
	 * Use regularly roll back HEAD VIEW up the AsyncTask
	 */
	class HideHeaderTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int topMargin = headerLayoutParams.topMargin;
			while (true) {
				// From a margin of 0 with a -60 px header: 0, -20, -40, then -60 ends the loop,
				// about 30 ms.
				topMargin = topMargin + SCROLL_SPEED;
				if (topMargin <= hideHeaderHeight) {
					topMargin = hideHeaderHeight;
					break;
				}
				publishProgress(topMargin);
				sleep(10);
			}
			return topMargin;
		}

		@Override
		protected void onProgressUpdate(Integer... topMargin) {
			headerLayoutParams.topMargin = topMargin[0];
			header.setLayoutParams(headerLayoutParams);
		}

		@Override
		protected void onPostExecute(Integer topMargin) {
			headerLayoutParams.topMargin = topMargin;
			header.setLayoutParams(headerLayoutParams);
			// Only after the header is fully hidden does the state return to FINISHED.
			currentStatus = STATUS_REFRESH_FINISHED;
		}
	}

	/**
	 * Use regularly pull out the HEAD VIEW the AsyncTask
	 */
	class RefreshingTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int topMargin = headerLayoutParams.topMargin;
			while (true) {
				topMargin = topMargin + SCROLL_SPEED;
				// Moves the margin down toward 0 in 20 px steps; a margin already at or below 0
				// ends at once.
				if (topMargin <= 0) {
					topMargin = 0;
					break;
				}
				publishProgress(topMargin);
				sleep(10);
			}
			// Set on the worker thread before the last progress update so updateHeaderView on the
			// UI thread shows the loading label.
			currentStatus = STATUS_REFRESHING;
			publishProgress(0);
			if (mListener != null) {
				// onRefresh runs on the AsyncTask background thread, not the UI thread.
				mListener.onRefresh();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... topMargin) {
			// Runs before the margin change so the label matches the state at each step.
			updateHeaderView();
			headerLayoutParams.topMargin = topMargin[0];
			header.setLayoutParams(headerLayoutParams);
		}

	}

}
