/*
 * Lets a listener take over touch gestures that begin while the grid shows its first item, before
 * the GridView sees them. mCurStatus records whether the current gesture began with position 0
 * visible. MOVE events are forwarded only while the first child's top is at or below the grid's
 * top edge. Any event the listener accepts by returning true is never passed to the normal
 * GridView dispatch.
 */
package com.brasalix.dv.filebrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class HiGridView extends GridView{
	
	private static final int MOVE_EVENT_DOWN = 0;
	private static final int MOVE_EVENT_UP = 1;
	/**
	 * Becomes DOWN only on a press that starts with item 0 visible. An UP that is not forwarded
	 * resets it to UP.
	 */
	private int mCurStatus = MOVE_EVENT_UP;
	private OnTouchEventListen mOntouchListener;
	
	public HiGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnToulisten(OnTouchEventListen listen){
		mOntouchListener = listen;
	}
	
	/**
	 * 
	 * @param ev
	 * @return true 拦截掉事件
	 */
	private boolean startOnTouch(MotionEvent ev){
		boolean bRet =false;
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			if(getFirstVisiblePosition() == 0){
				mCurStatus = MOVE_EVENT_DOWN;
				if(null != mOntouchListener){
					bRet =  mOntouchListener.OnTouchEvent(ev);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(mCurStatus == MOVE_EVENT_DOWN && null != mOntouchListener){
				bRet = mOntouchListener.OnTouchEvent(ev);
			}else{
				mCurStatus = MOVE_EVENT_UP;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A null first child, such as an empty grid, counts as already at the top.
			if(mCurStatus == MOVE_EVENT_DOWN &&
				       (getChildAt(0) == null || getChildAt(0).getTop() >=0) &&
			           mOntouchListener!=null){
				if(true == mOntouchListener.OnTouchEvent(ev)){
					bRet = true;
				}
			}
			break;
		default:
			break;
		};
		
		return bRet;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Runs before the normal dispatch, so the listener sees each event first and can stop it.
		if(true == startOnTouch(ev)){
			return true;
		}else{
			return super.dispatchTouchEvent(ev);
		}
	}
	
	
	public interface OnTouchEventListen{
		boolean OnTouchEvent(MotionEvent ev);
	}
	
}
