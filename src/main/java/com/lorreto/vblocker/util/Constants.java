/*
 * Holds shared constants only; the tab indexes, step values, dial pad keys and the two date format
 * arrays are read by index elsewhere, so their order and values are part of the contract.
 */
package com.lorreto.vblocker.util;

import java.text.DateFormatSymbols;

/**
 * Values shared by the Home tabs, the log screens, the dial pad, search and the date formats.
 */
public class Constants {

	/** Tab indexes of WordSeriesActivity, sent through onCountChanged when a tab has saved. */
	public static final int CALL_LOGS_SAVED = 0;
	public static final int CONTACTS_SAVED = 1;
	public static final int NUMBERS_ADDED = 2;
	public static final int UNKNOWN_NUMBERS_SAVED = 3;

	/**
	 * Each Home list tab adds its step to HomeActivity's pending count when it has loaded. The spam
	 * sync starts once, when the count reaches SPAM_SYNC_TRIGGER_COUNT: after the Recent and White
	 * list tabs, which load when Home opens.
	 */
	public static final int RECENT_TAB = 1;
	public static final int CONTACTS_TAB = 1;
	public static final int WHITELIST_TAB = 1;
	/**
	 * Worked count: Recent 1 plus White list 1 makes 2, which starts the sync.
	 */
	public static final int SPAM_SYNC_TRIGGER_COUNT = 2;

	/** Keys of the dial pad grid, three to a row. */
	public static final String[] DIALPAD_KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };

	/** Month names as the "MMM" of the stored dates writes them, indexed from 0 like DatePicker. */
	public static final String[] MONTH_NAMES = new DateFormatSymbols().getShortMonths();

	/** Date format patterns, with the label shown for each at the same index. */
	public static final String[] dateFormatValues = { "MMM dd, yyyy", "dd MMM, yyyy", "dd/MM/yyyy", "MM/dd/yyyy",
			"yyyy-MM-dd" };
	/**
	 * Each label sits at the same index as its pattern in dateFormatValues, so both arrays must
	 * keep the same length and order.
	 */
	public static final String[] dateFormatLabels = { "Month day, year", "Day month, year", "Day/Month/Year",
			"Month/Day/Year", "Year-Month-Day" };
}
