/*
 * Supplies the pages of a view pager by mapping each of six fixed positions to one fragment type,
 * built through that type's newInstance with the position, and labels each tab from the titles
 * array. The adapter keeps the last fragment it built for each position, so callers can reach a
 * live page through the getters. The page count comes from setCurrentPosition, which has to be
 * called before any page can appear.
 */
package com.lorreto.vblocker.adapter;

import android.support.v4.app.Fragment;

import com.lorreto.vblocker.activity.CallLogsActivity;
import com.lorreto.vblocker.activity.ContactLogsActivity;
import com.lorreto.vblocker.activity.MessageLogsActivity;
import com.lorreto.vblocker.activity.UnknownNumberActivity;
import com.lorreto.vblocker.activity.fragment.SeriesFragment;
import com.lorreto.vblocker.activity.fragment.WordFragment;

public class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    /**
     * Indexed directly by page position, so it needs at least as many entries as getCount reports,
     * or getPageTitle throws.
     */
    private String[] titles;
    /**
     * Each page field below is null until getItem has built that page, and afterwards holds the
     * most recently built instance.
     */
    private WordFragment wordFragment;
    private SeriesFragment seriesFragment;
    private CallLogsActivity callLogsActivity;
    private UnknownNumberActivity unknownNumberActivity;
    private MessageLogsActivity messageLogsActivity;
    private ContactLogsActivity contactLogsActivity;
    private String[] pageKeys;
    /**
     * Starts at 0, so the pager reports no pages until setCurrentPosition gives it a count.
     */
    private int currentPosition;

    public MainPagerAdapter(android.support.v4.app.FragmentManager fm, String[] titles, String[] pageKeys) {
        super(fm);
        this.titles = titles;
        this.pageKeys = pageKeys;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if (5 == position) {
            wordFragment = WordFragment.newInstance(position);
            fragment = wordFragment;
        } else if (4 == position) {
            seriesFragment = SeriesFragment.newInstance(position);
            fragment = seriesFragment;
        } else if (position == 0) {
            callLogsActivity = CallLogsActivity.newInstance(position);
            fragment = callLogsActivity;
        } else if (2 == position) {
            messageLogsActivity = MessageLogsActivity.newInstance(position);
            fragment = messageLogsActivity;
        } else if (1 == position) {
            contactLogsActivity = ContactLogsActivity.newInstance(position);
            fragment = contactLogsActivity;
        } else if (3 == position) {
            unknownNumberActivity = UnknownNumberActivity.newInstance(position);
            fragment = unknownNumberActivity;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public WordFragment getWordFragment() {
        return wordFragment;
    }

    public SeriesFragment getSeriesFragment() {
        return seriesFragment;
    }

    public CallLogsActivity getCallLogsActivity() {
        return callLogsActivity;
    }

    public ContactLogsActivity getContactLogsActivity() {
        return contactLogsActivity;
    }

    public MessageLogsActivity getMessageLogsActivity() {
        return messageLogsActivity;
    }

    public UnknownNumberActivity getUnknownNumberActivity() {
        return unknownNumberActivity;
    }

    /**
     * A count of 4, for example, exposes positions 0 to 3 and leaves the series and word pages
     * out.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    // number of pages is whatever was last set through setCurrentPosition
    @Override
    public int getCount() {
        return currentPosition;
    }

}
