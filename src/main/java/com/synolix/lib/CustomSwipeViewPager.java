/*
 * When paging is off, swipes are blocked by refusing both to intercept touches and to handle them;
 * setCurrentItem still changes pages from code.
 */
package com.synolix.lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * It is a custom view pager to support swiping to be enabled or disabled
 * 
 */
public class CustomSwipeViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public CustomSwipeViewPager(Context context) {
		super(context);
	}

	public CustomSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pagingEnabled) {
			return super.onTouchEvent(event);
		}

		// Returning false leaves the touch unconsumed, so the pager does not move.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (pagingEnabled) {
			return super.onInterceptTouchEvent(event);
		}

		return false;
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}
}
