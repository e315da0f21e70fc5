/*
 * Sizes the menu and content in onMeasure and hides the menu through the scroll offset. A scroll
 * of menuWidth shows only the content; a scroll of 0 shows the menu. onLayout, onTouchEvent and
 * toggle all move between those two offsets and keep isOpen in step.
 */
package com.zenvitor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A side drawer. Its one child is a horizontal LinearLayout holding the menu, then the content;
 * the content fills the view, and the menu (its layout width, or three quarters of the view's)
 * slides in from the left.
 */
public class SlidingMenu extends HorizontalScrollView {

	/**
	 * Set in onMeasure, and used as the closed scroll position, so it stays 0 until the first
	 * measure.
	 */
	private int menuWidth;
	private boolean isOpen;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a 1080 px wide view whose menu has no fixed width gets a menu 810 px wide (1080
		// * 3 / 4) and content 1080 px wide.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (getChildCount() > 0 && width > 0) {
			ViewGroup wrapper = (ViewGroup) getChildAt(0);
			if (wrapper.getChildCount() >= 2) {
				View menu = wrapper.getChildAt(0);
				View content = wrapper.getChildAt(1);
				// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed positive width is
				// kept.
				if (menu.getLayoutParams().width <= 0) {
					menu.getLayoutParams().width = width * 3 / 4;
				}
				menuWidth = menu.getLayoutParams().width;
				content.getLayoutParams().width = width;
			}
		}
		// Called after the children's widths are set, so the scroll view measures them with the
		// new sizes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// On each size change the offset is set again at once, without animation, so a resized
			// view stays open or closed as before.
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Snap to whichever side is nearer.
			isOpen = getScrollX() < menuWidth / 2;
			smoothScrollTo(isOpen ? 0 : menuWidth, 0);
			// Consumes the release without calling super, so the scroll view's own fling never
			// runs and the snap alone decides where it stops.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** Opens the menu when closed, closes it when open. */
	public void toggle() {
		// Flips the flag, not the current offset: after a drag that did not finish, it still moves
		// to the opposite of the last known state.
		isOpen = !isOpen;
		smoothScrollTo(isOpen ? 0 : menuWidth, 0);
	}
}
