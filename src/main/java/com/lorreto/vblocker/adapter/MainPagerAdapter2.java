/*
 * Supplies the main screen's pages, mapping positions 0 to 5 to the recent, blocker, whitelist,
 * SMS, spam search and contacts fragments. The page count is not fixed: getCount returns whatever
 * setCurrentPosition stored, starting at 0, so the caller must set it before any page appears.
 * Each fragment created by getItem is kept in a field so the getters can return it, and a getter
 * returns null until its page has been created.
 */
package com.lorreto.vblocker.adapter;

import android.support.v4.app.Fragment;

import com.lorreto.vblocker.activity.fragment.BlockerFragment;
import com.lorreto.vblocker.activity.fragment.ContactsFragment;
import com.lorreto.vblocker.activity.fragment.RecentFragment;
import com.lorreto.vblocker.activity.fragment.SMSFragment;
import com.lorreto.vblocker.activity.fragment.SMSFragmentBeforeKitkat;
import com.lorreto.vblocker.activity.fragment.SpamSearchFragment;
import com.lorreto.vblocker.activity.fragment.WhiteListFragment;
import com.lorreto.vblocker.util.VBlockerUtils;

public class MainPagerAdapter2 extends android.support.v4.app.FragmentPagerAdapter {

	private BlockerFragment blockerFragment;
	private ContactsFragment contactsFragment;
	private RecentFragment recentFragment;
	private SMSFragment smsFragment;
	private SMSFragmentBeforeKitkat smsFragmentBeforeKitkat;
	private WhiteListFragment whiteListFragment;
	private SpamSearchFragment spamSearchFragment;
	
	/**
	 * Indexed by page position, so the array needs at least as many entries as the count set
	 * through setCurrentPosition.
	 */
	private String[] titles;
	@SuppressWarnings("unused")
	private String[] subtitles;
	private int currentPosition;
	@SuppressWarnings("unused")
	private Fragment currentFragment;

	public MainPagerAdapter2(android.support.v4.app.FragmentManager fm, String[] titles, String[] subtitles) {
		super(fm);
		this.titles = titles;
		this.subtitles = subtitles;
	}

	@Override
	public Fragment getItem(int position) {
		// Stays null for any position outside 0 to 5.
		Fragment returnItem = null;
		// The checks do not follow position order: position 5 is tested second and maps to the
		// contacts page.
		if (0 == position) {
			recentFragment = RecentFragment.newInstance(position);
			currentFragment = returnItem = recentFragment;
		} else if (5 == position) {
			contactsFragment = ContactsFragment.newInstance(position);
			currentFragment = returnItem = contactsFragment;
		} else if (1 == position) {
			blockerFragment = BlockerFragment.newInstance(position);
			currentFragment = returnItem = blockerFragment;
		} else if (2 == position) {
			whiteListFragment = WhiteListFragment.newInstance(position);
			currentFragment = returnItem = whiteListFragment;
		} else if (3 == position) {
			// Chooses one of two SMS fragments by platform level; only the matching field is set,
			// so the other SMS getter keeps returning null.
			if(VBlockerUtils.isKitKatOrHigher()){
				smsFragment = SMSFragment.newInstance(position);
				currentFragment = returnItem = smsFragment;
			}else{
				smsFragmentBeforeKitkat = SMSFragmentBeforeKitkat.newInstance(position);
				currentFragment = returnItem = smsFragmentBeforeKitkat;
			}
		}else if (4 == position) {
			spamSearchFragment = SpamSearchFragment.newInstance(position);
			currentFragment = returnItem = spamSearchFragment;
		}
		return returnItem;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	public BlockerFragment getBlockerFragment() {
		return blockerFragment;
	}

	public ContactsFragment getContactsFragment() {
		return contactsFragment;
	}

	public RecentFragment getRecentFragment() {
		return recentFragment;
	}

	public SMSFragment getSmsFragment() {
		return smsFragment;
	}
	public SMSFragmentBeforeKitkat getSmsFragmentBeforeKitkat() {
		return smsFragmentBeforeKitkat;
	}

	public WhiteListFragment getWhiteListFragment() {
		return whiteListFragment;
	}

	public SpamSearchFragment getSpamSearchFragment() {
		return spamSearchFragment;
	}

	@Override
	public int getCount() {
		// Used as the page count: after setCurrentPosition(4), only positions 0 to 3 exist, and
		// reaching contacts at position 5 needs a value of 6.
		return currentPosition;
	}

	/**
	 * Despite its name, this sets the page count that getCount reports.
	 */
	public void setCurrentPosition(int position) {
		currentPosition = position;
	}
}
