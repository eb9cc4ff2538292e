// Stand-in for daimajia SwipeLayout (library not on Maven Central): a row whose first child is
// the bottom view (the tool strip) and whose last child is the surface. Opening shows the bottom
// view at the right edge and moves the surface left by its width; closing hides it again. A
// horizontal swipe opens (to the left) or closes (to the right); a tap that no child takes is an
// item click of the enclosing list.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SwipeLayout extends FrameLayout {

	private final ArrayList<SimpleSwipeListener> listeners = new ArrayList<SimpleSwipeListener>();
	private final int touchSlop;
	private boolean open, swipeEnabled = true, swiped;
	private float downX;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addSwipeListener(SimpleSwipeListener listener) {
		listeners.add(listener);
	}

	public void removeAllSwipeListener() {
		listeners.clear();
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	public void open() {
		View bottom = getBottomView();
		if (bottom == null) {
			return;
		}
		bottom.setVisibility(VISIBLE);
		open = true;
		requestLayout();
		for (SimpleSwipeListener listener : new ArrayList<SimpleSwipeListener>(listeners)) {
			listener.onOpen(this);
		}
	}

	public void close() {
		close(true);
	}

	/** Hides the bottom view; the stand-in does not animate, so both forms close at once. */
	public void close(boolean smooth) {
		View bottom = getBottomView();
		if (bottom == null || !open && bottom.getVisibility() != VISIBLE) {
			return;
		}
		bottom.setVisibility(GONE);
		open = false;
		requestLayout();
		for (SimpleSwipeListener listener : new ArrayList<SimpleSwipeListener>(listeners)) {
			listener.onClose(this);
		}
	}

	private View getBottomView() {
		// Takes the first of two or more children as the bottom view. The library can hold one
		// bottom view for each drag edge.
		return getChildCount() > 1 ? getChildAt(0) : null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View bottomView = getBottomView();
		if (bottomView != null && open) {
			int width = bottomView.getMeasuredWidth();
			bottomView.layout(right - left - width, bottomView.getTop(), right - left, bottomView.getBottom());
			getChildAt(getChildCount() - 1).offsetLeftAndRight(-width);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!swipeEnabled || getBottomView() == null) {
			return super.dispatchTouchEvent(event);
		}
		// The library drags the surface with the finger and settles it on release. This stub snaps
		// open or closed once a move passes the touch slop.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			swiped = false;
			super.dispatchTouchEvent(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!swiped && Math.abs(event.getX() - downX) > touchSlop) {
				swiped = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				if (event.getX() < downX) {
					open();
				} else {
					close();
				}
			}
			return swiped || super.dispatchTouchEvent(event);
		case MotionEvent.ACTION_UP:
			if (!swiped && !super.dispatchTouchEvent(event)) {
				performItemClick();
			}
			return true;
		default:
			return swiped || super.dispatchTouchEvent(event);
		}
	}

	/** Hands a plain tap on to the AdapterView that holds this row. */
	private void performItemClick() {
		View row = this;
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		if (row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int position = list.getPositionForView(row);
			if (position != AdapterView.INVALID_POSITION) {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
		}
	}
}
