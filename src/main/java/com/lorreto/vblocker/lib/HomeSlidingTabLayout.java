/*
 * Keeps the badge counts in the inherited counts field and redraws them through the inherited
 * refreshCounts, so a caller sets the counts and then calls updateBadges.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The home screen's tabs: counts show as badges on the tabs, set first and then shown together
 * by updateBadges.
 */
public class HomeSlidingTabLayout extends SlidingTabLayout {

	public HomeSlidingTabLayout(Context context) {
		super(context);
	}

	public HomeSlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBadgeCount(String[] badgeCounts) {
		// The array is stored as given, not copied, and nothing on screen changes until
		// updateBadges.
		counts = badgeCounts;
	}

	public void updateBadges() {
		// Redraws the badges from the counts currently stored.
		refreshCounts();
	}
}
