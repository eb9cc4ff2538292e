package com.lorreto.vblocker.util;

import com.lorreto.vblocker.BlockerApplication;

/**
 * The URL fields call BlockerApplication.getSessionManager() when this class first loads. The
 * session manager must exist before any field here is read.
 */
public class ApiConfig {

	/**
	 * Decoded by the session manager to form the base of all three ad URLs below, so changing it
	 * changes them all.
	 */
	public static String encodedKey = "R4LlqDIMh3XXvGX2StQN1SZfYLgk9cuHsJmaROxXtmTmL7HgWSTUb73vd79Bf+9Jvm33YXaE894=";

	/** Same value as encodedKey. */
	public static final String encodedKeyAlias = encodedKey;

	/** The Constant SPAM_TITLE_KEY. */
	public static String spamTitleKey = "spamtitle";

	/** The Constant SPAM_NUMBER_KEY. */
	public static String spamNumberKey = "spamnumber";

	/** The Constant CATEGORY_KEY. */
	public static String categoryKey = "category";

	/** The Constant MESSAGE_KEY. */
	public static String messageKey = "message";

	/** The Constant COUNTRY_LOCALE_KEY. */
	public static String countryLocaleKey = "countrylocale";

	/** The Constant COUNTRY_CODE_KEY. */
	public static String countryCodeKey = "countrycode";

	/** The Constant DEVICE_ID_KEY. */
	public static String deviceIdKey = "deviceid";

	/** The Constant DEVICE_NAME_KEY. */
	public static String deviceNameKey = "devicename";

	/** The Constant DEVICE_VERSION_KEY. */
	public static String deviceVersionKey = "deviceversion";

	/** The Constant APP_VERSION_KEY. */
	public static String appVersionKey = "appversion";

	/** The Constant STATUS_KEY. */
	public static String statusKey = "status";

	/** The Constant BLOCK_COUNT_KEY. */
	public static String blockCountKey = "blockcount";

	/** The Constant TOTAL_BLOCK_COUNT_KEY. */
	public static String totalBlockCountKey = "totalblockcount";

	/** The Constant TIMESTAMP_KEY. */
	public static String timestampKey = "timestamp";

	/** The Constant LAST_MODIFIED_KEY. */
	public static String lastModifiedKey = "lastmodified";

	/** The Constant SYNC_STATUS_KEY. */
	public static String syncStatusKey = "sync_status";

	/** The Constant OLD_NUMBER_KEY. */
	public static String oldNumberKey = "old_number";

	/** Ad loading URL format, built on the decoded base URL. */
	public static String adUrlFormat =BlockerApplication.getSessionManager().decode(encodedKey) + "Banner-Ads/load_ads.php?advertisement_id=%s&target_url=%s";

	/** Ads JSON URL, built on the decoded base URL. */
	public static final String adsJsonUrl =BlockerApplication.getSessionManager().decode(encodedKey) + "Banner-Ads/get_ads_json.php?get_ads";
	
	/**
	 * The same base as adUrlFormat, whose two %s take the advertisement id and then the target
	 * url, in that order.
	 */
	public static final String adsBaseUrl =BlockerApplication.getSessionManager().decode(encodedKey) + "Banner-Ads/";
}
