/*
 * Shows one tab per page of a bound ViewPager in a horizontal LinearLayout and draws a bar under
 * the tab that matches the pager's position. The pager's scroll events update selectedPosition and
 * selectionOffset, and dispatchDraw reads them to place the bar, sliding it toward the next tab
 * mid-scroll. Tabs are built only inside setViewPager, so setCustomTabView and setDistributeEvenly
 * must be called before it. Counts are kept as a String array parallel to the tabs, and
 * refreshCounts copies them into each tab's count view whenever the tabs or the counts change.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs bound to a ViewPager: one tab per page with the page title, a tap on a tab shows
 * its page, and a bar under the current tab follows the pager as it scrolls. Tabs can come from
 * a custom layout with a title view and a count view; each tab's count shows there, hidden while
 * it is "0".
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Asked on every draw for the ARGB colour of the bar under the tab at selectedPosition.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	/**
	 * The only child of this scroll view; child index i is the tab for page i.
	 */
	private final LinearLayout tabStrip;
	private final Paint indicatorPaint = new Paint();
	/**
	 * The bar thickness in pixels, 3dp scaled by density; at density 2.0 this is 6 px.
	 */
	private final int indicatorHeight;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private TabColorizer tabColorizer;
	/**
	 * A layout id of 0 makes plain TextView tabs; a count id of 0 turns off all count display in
	 * refreshCounts.
	 */
	private int tabViewLayoutId, tabViewTitleId, tabViewCountId;
	/**
	 * Read only while setViewPager builds tabs, so changing it later has no effect until the next
	 * setViewPager.
	 */
	private boolean distributeEvenly;
	/**
	 * The index of the tab the bar starts from, and the fraction in [0,1) it has moved toward the
	 * next tab; both are set by the pager callbacks and reset by selectTab.
	 */
	private int selectedPosition;
	private float selectionOffset;
	/** One count per tab, in tab order. */
	protected String[] counts;

	/** Moves the indicator with the pager and passes the pager's events on. */
	private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// During a drag the pager reports the left page of the pair in view and how far the
			// next one has come in.
			selectedPosition = position;
			selectionOffset = positionOffset;
			View tab = tabStrip.getChildAt(position);
			if (tab != null) {
				// Centres the bar's current point in this view, e.g. tab left 200, width 100,
				// offset 0.5, view width 400 gives 250 - 150 = 100; HorizontalScrollView clamps
				// values outside its child's range.
				scrollTo((int) (tab.getLeft() + positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
			}
			// Redraws so dispatchDraw moves the bar to the new offset.
			invalidate();
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Settles the bar on the chosen tab with offset 0 and updates the tabs' selected
			// state.
			selectTab(position);
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Only forwarded; the scroll state does not affect the bar.
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}
	};

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// fillViewport stretches the strip to at least this view's width, which weighted tabs need
		// so they share the full width.
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		tabStrip = new LinearLayout(context);
		// Must exist before setViewPager, which adds tabs into it.
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Each tab is inflated from layoutResId, with its title in titleViewId and count in countViewId. */
	public void setCustomTabView(int layoutResId, int titleViewId, int countViewId) {
		// Takes effect at the next setViewPager, where the ids are used to inflate each tab and
		// find its views.
		tabViewLayoutId = layoutResId;
		tabViewTitleId = titleViewId;
		tabViewCountId = countViewId;
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		// Repaints so the bar picks up the new colour at once.
		invalidate();
	}

	/** The listener hears the bound pager's page changes. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Kept apart from the pager: pagerListener forwards to it, so it stays in place across
		// setViewPager calls.
		pageChangeListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		// Clears old tabs and unhooks the previous pager so a replaced pager can no longer move
		// the bar.
		tabStrip.removeAllViews();
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(pagerListener);
		}
		viewPager = pager;
		// A null pager leaves the strip empty and nothing listening.
		if (pager == null) {
			return;
		}
		pager.addOnPageChangeListener(pagerListener);
		PagerAdapter adapter = pager.getAdapter();
		// A pager without an adapter yields no tabs; the bound listener still runs.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View tab;
			TextView title;
			if (tabViewLayoutId != 0) {
				tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
				// The inflated layout must hold a TextView with this id; if findViewById returns
				// null, setText below throws a NullPointerException.
				title = (TextView) tab.findViewById(tabViewTitleId);
			} else {
				title = new TextView(getContext());
				title.setGravity(Gravity.CENTER);
				// 16dp side padding for default tabs, e.g. 32 px at density 2.0.
				int padding = (int) (16 * getResources().getDisplayMetrics().density);
				title.setPadding(padding, 0, padding, 0);
				tab = title;
			}
			title.setText(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the viewPager field at click time; tabs are removed whenever it is
					// replaced, so it is the pager these tabs were built for.
					viewPager.setCurrentItem(position);
				}
			});
			// With distributeEvenly each tab gets width 0 and weight 1, so n tabs split the strip
			// into equal parts; otherwise each is as wide as its content.
			tabStrip.addView(tab, distributeEvenly ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Starts the bar and selected state on the pager's current page, not always on page 0.
		selectTab(pager.getCurrentItem());
		// Applies any counts set before the tabs existed.
		refreshCounts();
	}

	/** Sets every tab's count. */
	public void setSelectedCount(String[] counts) {
		// Keeps the caller's array itself, not a copy; its length need not match the tab count,
		// since refreshCounts stops at the shorter.
		this.counts = counts;
		refreshCounts();
	}

	/** Sets the count of the tab at position. */
	public void updateCount(int position, int count) {
		// Needs counts set first and position below counts.length, otherwise this throws.
		counts[position] = String.valueOf(count);
		refreshCounts();
	}

	/** The sum of all tabs' counts. */
	public int getTotalCount() {
		// A null array totals 0; each entry must parse as an int, so null, "" or non-digit text
		// throws NumberFormatException.
		int total = 0;
		for (int i = 0; counts != null && i < counts.length; i++) {
			total += Integer.parseInt(counts[i]);
		}
		return total;
	}

	/** Shows each tab's count in its count view. */
	protected void refreshCounts() {
		// Runs over the first min(tab count, counts.length) tabs, and not at all when counts is
		// null or no count view id is set.
		for (int i = 0; counts != null && tabViewCountId != 0 && i < tabStrip.getChildCount() && i < counts.length; i++) {
			TextView countView = (TextView) tabStrip.getChildAt(i).findViewById(tabViewCountId);
			if (countView != null) {
				countView.setText(counts[i]);
				// Hidden for null, "" or exactly "0"; "00" or "5" stays visible.
				countView.setVisibility(counts[i] == null || counts[i].length() == 0 || "0".equals(counts[i]) ? GONE : VISIBLE);
			}
		}
	}

	/**
	 * Puts the bar exactly on one tab by zeroing the offset, and marks only that tab selected.
	 */
	private void selectTab(int position) {
		selectedPosition = position;
		selectionOffset = 0;
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			// setSelected drives any state-list drawables or colours in the tab layout.
			tabStrip.getChildAt(i).setSelected(i == position);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The bar is drawn after the children so it sits on top of the tabs.
		super.dispatchDraw(canvas);
		View tab = tabStrip.getChildAt(selectedPosition);
		// No tab at this index, e.g. an empty strip, means no bar.
		if (tab == null) {
			return;
		}
		float left = tab.getLeft(), right = tab.getRight();
		View next = tabStrip.getChildAt(selectedPosition + 1);
		// Moves each edge a fraction of the way to the next tab's edge, e.g. tab 0..100, next
		// 100..250, offset 0.4 gives a bar from 40 to 160.
		if (selectionOffset > 0 && next != null) {
			left += selectionOffset * (next.getLeft() - left);
			right += selectionOffset * (next.getRight() - right);
		}
		// With no colorizer the bar uses this fixed ARGB colour.
		indicatorPaint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(selectedPosition) : 0xFF33B5E5);
		// The bar spans the bottom indicatorHeight pixels of this view.
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}
}
