/*
 * Adds a ProgressBar header whose height follows the finger. onTouchEvent tracks a downward drag
 * that starts or reaches the top of the list and sets the header to half the drag distance. On
 * release it either locks the header open and calls the listener, or closes it. While refreshing,
 * touches are not tracked until onRefreshComplete.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list with a refresh header above its first row. Pulling down from the top of the list opens
 * the header; releasing it pulled far enough shows a spinner and calls the refresh listener,
 * and onRefreshComplete closes it again. Item clicks report the adapter position (the header is
 * -1).
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * The header row itself; its height is the pull distance, and it is GONE at 0.
	 */
	private final ProgressBar header;
	private final int refreshHeight;
	private OnRefreshListener refreshListener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Release threshold: 56 dp in pixels, which is also the height kept open during a refresh.
		refreshHeight = (int) (56 * getResources().getDisplayMetrics().density);
		header = new ProgressBar(context);
		header.setIndeterminate(true);
		// Added as not selectable, so it never reports clicks.
		addHeaderView(header, null, false);
		// Starts closed.
		setHeaderHeight(0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** Closes the header after a refresh. */
	public void onRefreshComplete() {
		refreshing = false;
		setHeaderHeight(0);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		// Null clears the listener; otherwise positions are shifted past the headers. For example,
		// with one header the first data row, list position 1, is reported as 0.
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a refresh runs, every touch goes straight to the list.
		if (!refreshing) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull is tracked only from the top; -1 means no pull is being tracked.
				downY = atTop() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A scroll that reaches the top during the gesture starts tracking from that
				// point.
				if (downY < 0 && atTop()) {
					downY = event.getY();
				}
				if (downY >= 0) {
					// The header opens by half the drag, so a 224 px drag gives 112 px; an upward
					// drag gives a negative value, which setHeaderHeight clamps to 0.
					int height = (int) ((event.getY() - downY) / 2);
					setHeaderHeight(height);
					if (height > 0) {
						// While the header is open the list gets a cancel instead of the move, so
						// it neither scrolls nor keeps a row pressed, and the move is consumed.
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(cancel);
						cancel.recycle();
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Read before anything resets the height.
				boolean pulled = header.getLayoutParams().height >= refreshHeight;
				downY = -1;
				// Only a real release refreshes; a cancelled gesture always closes the header.
				if (pulled && event.getAction() == MotionEvent.ACTION_UP) {
					refreshing = true;
					// Held open at the threshold height with the spinner until onRefreshComplete.
					setHeaderHeight(refreshHeight);
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private boolean atTop() {
		// Position 0 is the header, so this is true when the header row is first and not scrolled
		// above the top padding; an empty list counts as at the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private void setHeaderHeight(int height) {
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.max(height, 0)));
		// At height 0 the header is hidden, not just flattened.
		header.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
	}
}
