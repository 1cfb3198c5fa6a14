/*
 * Records the coordinates of each touch event passed to onInterceptTouchEvent so callers can read
 * the latest position. An IllegalArgumentException thrown during detachment is caught, and
 * flipping is stopped instead.
 */
package com.garrebex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class GarrebexViewFlipper extends ViewFlipper
{
	private float lastX;
	private float lastY;

	public GarrebexViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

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
		// Recorded before delegating, for every event passed here whether or not it is
		// intercepted; the coordinates are relative to this view.
		lastX = ev.getX();
		lastY = ev.getY();
		return super.onInterceptTouchEvent(ev);
	}
	
	public float getCurrentX() {
		return lastX;
	}
	
	public float getCurrentY() {
		return lastY;
	}
}
