package com.garrebex;

import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class SwipeFlipper extends ViewFlipper
{
	private float lastX;
	private float lastY;

	protected SwipeFlipper() {
		super(null);
	}

	/**
	 * If the superclass throws IllegalArgumentException while detaching, the error is not passed
	 * on and flipping is still stopped.
	 */
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException e) {
			stopFlipping();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)	{
		boolean ret;
		
		// Every event passing through is recorded, so getCurrentX and getCurrentY give the last
		// touch position even when a child consumes the event.
		lastX = ev.getX();
		lastY = ev.getY();
		ret = super.onInterceptTouchEvent(ev);
		
		return ret;
	}
	
	public float getCurrentX() {
		return lastX;
	}
	
	public float getCurrentY() {
		return lastY;
	}
}
