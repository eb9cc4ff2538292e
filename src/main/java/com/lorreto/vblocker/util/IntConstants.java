package com.lorreto.vblocker.util;

/**
 * Ad slots of the lists: how many each list shows (4) and how many rows come between them (5).
 * The last pair is not used. None are final, so any caller can change them at runtime.
 */
public class IntConstants {

	public static int RECENT_MAX_AD_COUNT = 4;
	public static int RECENT_AD_INTERVAL = 5;
	public static int BLACKLIST_AD_COUNT = 4;
	public static int BLACKLIST_AD_INTERVAL = 5;

	public static int WHITELIST_AD_COUNT = 4;
	public static int WHITELIST_AD_INTERVAL = 5;
	public static int MESSAGE_AD_COUNT = 4;
	public static int MESSAGE_AD_INTERVAL = 5;
	public static int SPAM_SEARCH_AD_COUNT = 4;
	public static int SPAM_SEARCH_AD_INTERVAL = 5;
	public static int SPAM_LIST_AD_COUNT = 4;
	public static int SPAM_LIST_AD_INTERVAL = 5;
	public static int CALL_AD_COUNT = 4;
	public static int CALL_AD_INTERVAL = 5;
	public static int value15 = 4;
	public static int value16 = 5;
}
