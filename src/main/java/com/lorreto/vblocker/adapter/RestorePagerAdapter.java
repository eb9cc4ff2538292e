/*
 * Builds the two restore pages on demand for a fragment pager, both over the same backup
 * BlockList, and takes their titles from the given array. The count stays zero until
 * setDefaultPage is called, so the pager shows no pages before then. The settings page is also
 * kept in a field so that the host can reach it through getCurrentFragment.
 */
package com.lorreto.vblocker.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorreto.vblocker.activity.fragment.RestoreBlackListFragment;
import com.lorreto.vblocker.activity.fragment.RestoreSettingsFragment;
import com.lorreto.vblocker.model.BlockList;

/**
 * The two restore tabs: 0 the backed-up block list, 1 the backed-up settings. The page count is
 * whatever setDefaultPage last set, as in MainPagerAdapter.
 */
public class RestorePagerAdapter extends FragmentPagerAdapter {

	private String[] titles;
	private BlockList backup;
	/**
	 * Zero until setDefaultPage; titles must have at least this many entries, or getPageTitle
	 * fails.
	 */
	private int pageCount;
	private RestoreSettingsFragment settingsFragment;

	public RestorePagerAdapter(FragmentManager fm, String[] titles, BlockList backup) {
		super(fm);
		this.titles = titles;
		this.backup = backup;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 1) {
			// Replaced each time the pager creates the page, so getCurrentFragment returns the
			// newest instance.
			settingsFragment = RestoreSettingsFragment.newInstance(position, backup);
			return settingsFragment;
		}
		// Every position other than 1 gets the block-list page.
		return RestoreBlackListFragment.newInstance(position, backup);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	public void setDefaultPage(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * The settings page, or null until the pager has built it.
	 */
	public RestoreSettingsFragment getCurrentFragment() {
		return settingsFragment;
	}
}
