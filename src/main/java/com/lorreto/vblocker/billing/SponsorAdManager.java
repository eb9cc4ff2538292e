/*
 * Keeps a local table of sponsored banner ads in step with a remote ads server and hands out
 * filtered lists of them. init stores an application context and starts a FetchAdsTask, which
 * clears the image cache, downloads the ad list through fetchAds into the shared static cachedAds,
 * and then syncAds updates or inserts each entry, keyed by its target URL. getAds walks every
 * stored row and keeps only rows that match the country filter. It drops rows whose end date has
 * passed, deleting them once the walk ends, and hides app ads whose package is already installed.
 * Click and impression counters, string pushed updates and deletions all find their row through
 * the escaped targeturl column. Every public method that touches the table is synchronized on the
 * class, so those methods run one at a time.
 */
package com.lorreto.vblocker.billing;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorreto.vblocker.database.BlockerDatabase;
import com.lorreto.vblocker.imageloader.ImageLoader;
import com.lorreto.vblocker.model.BannerItem;
import com.lorreto.vblocker.util.ApiConfig;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SponsorAdManager {

	/**
	 * List from the latest download, written by FetchAdsTask on its background thread and read by
	 * syncAds right after. It is null when the request failed or the body was empty or "[]", and
	 * then syncAds writes nothing.
	 */
	private static ArrayList<BannerItem> cachedAds;
	/**
	 * The one download this class holds on to; startFetch asks any earlier task to cancel before
	 * replacing it.
	 */
	private static FetchAdsTask fetchTask;
	/**
	 * Set only by init with a non-null context; until then the background task and syncAds have no
	 * context, and syncAds skips all writes.
	 */
	private static Context appContext;

	/**
	 * A null context is ignored. Each call with a real context restarts the download, so calling
	 * init twice abandons the first task in favour of a fresh one.
	 */
	public static synchronized void init(Context context) {
		if (context != null) {
			SponsorAdManager.appContext = context;
			SponsorAdManager.startFetch();
		}
	}

	/**
	 * Overwrites the row whose targeturl equals the targetUrl argument with the non-empty fields
	 * parsed from data. The row is chosen by the argument, not by any targeturl entry inside data.
	 * Empty data or an empty URL returns without touching the table.
	 */
	public static synchronized void updateAdFromString(Context context, String targetUrl, String data) {

		if (TextUtils.isEmpty(data) || TextUtils.isEmpty(targetUrl)) {
			return;
		}

		BannerItem item = SponsorAdManager.parseAd(data);
		SponsorAdManager.updateAd(context, targetUrl, item);

	}

	/**
	 * Only targetUrl selects the row; an empty URL returns at once. removeAd also reports the
	 * row's counters before deleting it.
	 */
	public static synchronized void deleteAdByUrl(Context context, String targetUrl, String refId) {

		if (TextUtils.isEmpty(targetUrl)) {
			return;
		}

		SponsorAdManager.removeAd(context, targetUrl);

	}

	/**
	 * Add the sponsor ad object into the sponsor ads table.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param myItem
	 *            - The sponsor ad object.
	 * @return true - if the item saved into the database table,
	 *         otherwise false.
	 */
	public static synchronized boolean insertAd(Context context, BannerItem myItem) {
		// db stays outside the inner try so the finally block can restore locking and end the
		// transaction on the same connection.
		SQLiteDatabase db = null;
		DatabaseUtils.InsertHelper insertDbHelper = null;
		boolean result = false;
		try {
			db = BlockerDatabase.getInstance(context).getDatabase();

			// The insert runs in a transaction. If any bind throws, setTransactionSuccessful is
			// never reached, endTransaction rolls the row back, and result stays false.
			db.beginTransaction();
			// A new helper is built on each call, so the column indexes below are looked up fresh
			// every time.
			insertDbHelper = new DatabaseUtils.InsertHelper(db, "sponsorads_table");
			try {
				// Locking is switched off only for this insert and switched back on in the finally
				// block, whether or not the insert succeeded.
				db.setLockingEnabled(false);

				insertDbHelper.prepareForInsert();

				// Each column is bound by name into the prepared row; a column not bound here,
				// such as redirect URL, is left to the table's default.
				int colIndex = 0;
				colIndex = insertDbHelper.getColumnIndex("title");
				insertDbHelper.bind(colIndex, myItem.getTitle());

				colIndex = insertDbHelper.getColumnIndex("advertisement_id");
				insertDbHelper.bind(colIndex, myItem.getAdvertisementId());

				colIndex = insertDbHelper.getColumnIndex("subtitle");
				insertDbHelper.bind(colIndex, myItem.getSubtitle());

				colIndex = insertDbHelper.getColumnIndex("type");
				insertDbHelper.bind(colIndex, myItem.getType());

				colIndex = insertDbHelper.getColumnIndex("iconurl");
				insertDbHelper.bind(colIndex, myItem.getIconUrl());

				colIndex = insertDbHelper.getColumnIndex("bannerurl");
				insertDbHelper.bind(colIndex, myItem.getBannerUrl());

				colIndex = insertDbHelper.getColumnIndex("targeturl");
				insertDbHelper.bind(colIndex, myItem.getTargetUrl());

				colIndex = insertDbHelper.getColumnIndex("buttontext");
				insertDbHelper.bind(colIndex, myItem.getButtonText());

				colIndex = insertDbHelper.getColumnIndex("days");
				insertDbHelper.bind(colIndex, myItem.getDays());

				colIndex = insertDbHelper.getColumnIndex("startdate");
				insertDbHelper.bind(colIndex, myItem.getStartDate());

				colIndex = insertDbHelper.getColumnIndex("enddate");
				insertDbHelper.bind(colIndex, myItem.getEndDate());

				colIndex = insertDbHelper.getColumnIndex("checkinstall");
				insertDbHelper.bind(colIndex, myItem.getCheckInstall());

				colIndex = insertDbHelper.getColumnIndex("impressions");
				insertDbHelper.bind(colIndex, myItem.getImpressions());

				colIndex = insertDbHelper.getColumnIndex("clicks");
				insertDbHelper.bind(colIndex, myItem.getClicks());

				colIndex = insertDbHelper.getColumnIndex("installcount");
				insertDbHelper.bind(colIndex, myItem.getInstallCount());

				colIndex = insertDbHelper.getColumnIndex("uninstallcount");
				insertDbHelper.bind(colIndex, myItem.getUninstallCount());

				colIndex = insertDbHelper.getColumnIndex("targettedcountries");
				insertDbHelper.bind(colIndex, myItem.getTargettedCountries());

				colIndex = insertDbHelper.getColumnIndex("status");
				insertDbHelper.bind(colIndex, myItem.getStatus());

				colIndex = insertDbHelper.getColumnIndex("packagename");
				insertDbHelper.bind(colIndex, myItem.getPackageName());

				// execute writes the single prepared row; committing still depends on
				// setTransactionSuccessful on the next line.
				insertDbHelper.execute();
				db.setTransactionSuccessful();
				result = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				DebugLog.log("addSponsorAdItem ERR->" + ex.getMessage());
			} finally {
				if (insertDbHelper != null) {
					insertDbHelper.close();
				}
				// Locking is restored before endTransaction, so the connection returns to its
				// usual state even after an error.
				db.setLockingEnabled(true);
				db.endTransaction();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DebugLog.log("addSponsorAdItem ERR->" + ex.getMessage());
		}
		DebugLog.log("addSponsorAdItem result->" + result);
		return result;
	}

	/**
	 * Update the sponsor ad object into the database table.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param targetUrl
	 *            The targeturl to fire for this item.
	 * @param ref
	 *            - The sponsor ad object.
	 */
	public static synchronized void updateAd(Context context, String targetUrl, BannerItem ref) {
		String whereClause = "targeturl=" + DatabaseUtils.sqlEscapeString(String.valueOf(targetUrl));
		// Only non-empty fields are put, so an update never blanks a stored value. Clicks,
		// impressions, install counts, package name and targeturl are never written here, so a
		// re-sync keeps the locally counted numbers.
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(ref.getTitle())) {
			values.put("title", ref.getTitle());
		}
		if (!TextUtils.isEmpty(ref.getSubtitle())) {
			values.put("subtitle", ref.getSubtitle());
		}
		if (!TextUtils.isEmpty(ref.getAdvertisementId())) {
			values.put("advertisement_id", ref.getAdvertisementId());
		}
		if (!TextUtils.isEmpty(ref.getBannerUrl())) {
			values.put("bannerurl", ref.getBannerUrl());
		}
		if (!TextUtils.isEmpty(ref.getIconUrl())) {
			values.put("iconurl", ref.getIconUrl());
		}
		if (!TextUtils.isEmpty(ref.getButtonText())) {
			values.put("buttontext", ref.getButtonText());
		}
		if (!TextUtils.isEmpty(ref.getDays())) {
			values.put("days", ref.getDays());
		}
		if (!TextUtils.isEmpty(ref.getStartDate())) {
			values.put("startdate", ref.getStartDate());
		}
		if (!TextUtils.isEmpty(ref.getEndDate())) {
			values.put("enddate", ref.getEndDate());
		}
		if (!TextUtils.isEmpty(ref.getCheckInstall())) {
			values.put("checkinstall", ref.getCheckInstall());
		}
		if (!TextUtils.isEmpty(ref.getType())) {
			values.put("type", ref.getType());
		}
		if (!TextUtils.isEmpty(ref.getTargettedCountries())) {
			values.put("targettedcountries", ref.getTargettedCountries());
		}
		if (!TextUtils.isEmpty(ref.getStatus())) {
			values.put("status", ref.getStatus());
		}
		BlockerDatabase.getInstance(context).update("sponsorads_table", values, whereClause, null);
	}

	/**
	 * Increment the click count by 1 of the specified ad.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param targetUrl
	 *            The targeturl to fire for this item.
	 * @param ref
	 *            - The sponsor ad object.
	 */
	public static synchronized void incrementClicks(Context context, String targetUrl, BannerItem ref) {
		// The new count comes from the ref's clicks value, not from the stored row. For example, a
		// ref holding "4" stores "5" whatever the row held. Counters are kept as text.
		try {
			String whereClause = "targeturl=" + DatabaseUtils.sqlEscapeString(String.valueOf(targetUrl));
			ContentValues values = new ContentValues();
			if (!TextUtils.isEmpty(ref.getClicks())) {
				// A non-numeric value throws NumberFormatException, which the empty catch below
				// absorbs, so nothing is written.
				int clicks = Integer.parseInt(ref.getClicks());
				values.put("clicks", String.valueOf(clicks + 1));
			}
			BlockerDatabase.getInstance(context).update("sponsorads_table", values, whereClause, null);
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Check whether the database table contains the specified ad.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param targetUrl
	 *            The targeturl to fire for this item.
	 * @return true - if exists,
	 *         otherwise false.
	 */
	public static synchronized boolean hasAd(Context context, String targetUrl) {
		// True when at least one row has this targeturl; a null cursor counts as absent. The
		// cursor is closed before returning.
		String selection = "targeturl=" + DatabaseUtils.sqlEscapeString(String.valueOf(targetUrl));
		Cursor cursor = BlockerDatabase.getInstance(context).query("sponsorads_table", null, selection, null, null, null, null);
		boolean result = false;
		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		if (cursor != null && cursor.isClosed() == false) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Increment the impress count by 1 of the specified ad.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param targetUrl
	 *            The targeturl to fire for this item.
	 * @param ref
	 *            - The sponsor ad object.
	 */
	public static synchronized void incrementImpressions(Context context, String targetUrl, BannerItem ref) {
		// Same scheme as incrementClicks: a ref holding "12" stores "13" for the matching row, and
		// a non-numeric value writes nothing.
		try {
			String whereClause = "targeturl=" + DatabaseUtils.sqlEscapeString(String.valueOf(targetUrl));
			ContentValues values = new ContentValues();
			if (!TextUtils.isEmpty(ref.getImpressions())) {
				int impressions = Integer.parseInt(ref.getImpressions());
				values.put("impressions", String.valueOf(impressions + 1));
			}
			BlockerDatabase.getInstance(context).update("sponsorads_table", values, whereClause, null);
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Remove the specified ad from the database table.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param targetUrl
	 *            The targeturl to fire for this item.
	 * @return true - if removed,
	 *         otherwise false.
	 */
	public static synchronized boolean removeAd(Context context, String targetUrl) {
		// An empty URL returns false without touching the table. Otherwise the row is read first,
		// so its final clicks and impressions can be passed to TrackerManager before it is
		// deleted.
		if (!TextUtils.isEmpty(targetUrl)) {
			BannerItem dataRef = readAdByUrl(context, targetUrl);
			if (dataRef != null) {
				String message = String.format("Sponsored Ads - Clicks : %s, Impressions : %s TargetUrl : %s", dataRef.getClicks(), dataRef.getImpressions(), dataRef.getTargetUrl());
				TrackerManager.getInstance().trackScreen(context, message);
			}
			String whereClause = "targeturl=" + DatabaseUtils.sqlEscapeString(String.valueOf(targetUrl));
			// True only when the delete removed at least one row; a URL with no row still reaches
			// the delete and returns false.
			int rows = BlockerDatabase.getInstance(context).delete("sponsorads_table", whereClause, null);
			if (rows > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get all sponsor ads stored in the database table.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param countryCode
	 *            The country code to filter out ads according to its target
	 *            country.
	 */
	public static synchronized ArrayList<BannerItem> getAds(Context context, String countryCode) {
		// May return null when the table has no rows, and an empty list when rows exist but none
		// pass. Reading also deletes expired rows as a side effect.
		ArrayList<BannerItem> result = null;
		Cursor cursor = BlockerDatabase.getInstance(context).query("sponsorads_table", null, null, null, null, null, null);
		if (!TextUtils.isEmpty(countryCode)) {
			// A non-empty code is lowercased before matching. For example, "US" becomes "us", and
			// a row whose countries text is "US,CA" (lowercased to "us,ca") contains it and is
			// kept.
			result = readAds(context, cursor, true, countryCode.toLowerCase());
		} else {
			// With no country code, readAds runs in the mode that keeps only rows naming "global".
			result = readAds(context, cursor, false, countryCode);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Read the database table containing the sponsor ads data. Expired ads
	 * are removed from the table.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param cursor
	 *            The database cursor.
	 * @param isGlobalAllowed
	 *            true to keep ads targeting the given country code or
	 *            global ads, false to keep only global ads
	 * @param countryCode
	 *            The country code to filter out ads according to its target
	 *            country.
	 */
	private static ArrayList<BannerItem> readAds(Context context, Cursor cursor, boolean isGlobalAllowed, String countryCode) {
		// Both lists stay null when the cursor is null or empty, so callers must handle a null
		// result.
		ArrayList<BannerItem> sponsorAdsMain = null;
		ArrayList<String> deletedAds = null;
		if (cursor != null && cursor.getCount() > 0) {
			sponsorAdsMain = new ArrayList<BannerItem>();
			deletedAds = new ArrayList<String>();
			// The row count is taken once. moveToNext sits after the catch, so a row that throws
			// still advances the cursor and the loop always visits each row once.
			final int size = cursor.getCount();

			DebugLog.log("populateSponsorAdsList size->" + size);

			cursor.moveToFirst();
			for (int i = 0; i < size; i++) {
				try {
					BannerItem item = new BannerItem();
					// Countries are read first because the filter decides whether any other column
					// of this row is read.
					item.setTargettedCountries(cursor.getString(cursor.getColumnIndex("targettedcountries")));
					boolean isTargetAllowed = false;
					if (isGlobalAllowed) {
						// Matching is a substring test on the lowercased list, so "us" matches
						// "us,ca" and also any other text that contains those letters. A list
						// equal to "global" is kept for every country.
						if (!TextUtils.isEmpty(item.getTargettedCountries()) && ((item.getTargettedCountries().toLowerCase()).contains(countryCode)) || (item.getTargettedCountries().toLowerCase().equalsIgnoreCase("global"))) {
							isTargetAllowed = true;
						} else {
							isTargetAllowed = false;
						}
					} else {
						// Used when no country code was given; it keeps rows whose list contains
						// "global".
						if (TextUtils.isEmpty(countryCode) && ((item.getTargettedCountries().toLowerCase()).contains("global") || (item.getTargettedCountries().toLowerCase().equalsIgnoreCase("global")))) {
							isTargetAllowed = true;
						} else {
							isTargetAllowed = false;
						}
					}
					if (isTargetAllowed) {
						item.setEndDate(cursor.getString(cursor.getColumnIndex("enddate")));
						if (!TextUtils.isEmpty(item.getEndDate())) {
							Calendar mCal = Calendar.getInstance();
							// The end date must match dd-MM-yyyy kk:mm:ss in the device's time
							// zone, as in "05-03-2030 18:30:00". A string that does not parse
							// throws, and the catch below skips the row without deleting it.
							SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");
							mCal.setTime(mDateFormat.parse(item.getEndDate()));

							Calendar cal = Calendar.getInstance();
							long currentDateTime = cal.getTimeInMillis();
							long endDateTime = mCal.getTimeInMillis();
							// An ad counts as ended from the exact end instant on, because of the
							// >= test.
							boolean isEndTime = currentDateTime >= endDateTime;
							if (isEndTime) {
								isTargetAllowed = false;
								// Expired URLs are only collected here and deleted after the loop,
								// so the table is not changed while this cursor walks it.
								deletedAds.add(cursor.getString(cursor.getColumnIndex("targeturl")));
							}
						}
						DebugLog.log("end date needToParse-->" + isTargetAllowed);
					}
					if (isTargetAllowed) {
						item.setType(cursor.getString(cursor.getColumnIndex("type")));
						item.setPackageName(cursor.getString(cursor.getColumnIndex("packagename")));
						item.setCheckInstall(cursor.getString(cursor.getColumnIndex("checkinstall")));
						DebugLog.log("Type-->" + item.getType() + " Packagename-->" + item.getPackageName() + " isCheckinstall-->" + item.isCheckInstall());
						// App ads are hidden once the advertised app is installed
						if (!TextUtils.isEmpty(item.getType())) {
							if ("app".equalsIgnoreCase(item.getType())) {
								if (!TextUtils.isEmpty(item.getPackageName())) {
									if (item.isCheckInstall()) {
										boolean isInstalled = isPackageInstalled(context, item.getPackageName());
										if (isInstalled) {
											isTargetAllowed = false;
										} else {
											isTargetAllowed = true;
										}
									}
								}
							}
						}
					}

					DebugLog.log("needToParse-->" + isTargetAllowed);

					// The remaining columns are copied only for rows that passed every filter. The
					// redirect URL is built from ApiConfig.adUrlFormat with the advertisement id
					// and target URL.
					if (isTargetAllowed) {
						item.setType(cursor.getString(cursor.getColumnIndex("type")));
						item.setEndDate(cursor.getString(cursor.getColumnIndex("enddate")));

						item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
						item.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
						item.setAdvertisementId(cursor.getString(cursor.getColumnIndex("advertisement_id")));
						item.setIconUrl(cursor.getString(cursor.getColumnIndex("iconurl")));
						item.setBannerUrl(cursor.getString(cursor.getColumnIndex("bannerurl")));
						item.setTargetUrl(cursor.getString(cursor.getColumnIndex("targeturl")));
						item.setButtonText(cursor.getString(cursor.getColumnIndex("buttontext")));
						item.setDays(cursor.getString(cursor.getColumnIndex("days")));
						item.setStartDate(cursor.getString(cursor.getColumnIndex("startdate")));
						item.setImpressions(cursor.getString(cursor.getColumnIndex("impressions")));
						item.setClicks(cursor.getString(cursor.getColumnIndex("clicks")));
						item.setInstallCount(cursor.getString(cursor.getColumnIndex("installcount")));
						item.setUninstallCount(cursor.getString(cursor.getColumnIndex("uninstallcount")));
						item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
						item.setRedirectUrl(String.format(ApiConfig.adUrlFormat, item.getAdvertisementId(), item.getTargetUrl()));
						sponsorAdsMain.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.log("populateSponsorAdsList ERR-->" + e.getMessage());
				}
				cursor.moveToNext();
			}
		}
		// Each expired ad goes through removeAd, so its final counters are reported before its row
		// is deleted.
		if (deletedAds != null && deletedAds.size() > 0) {
			for (String url : deletedAds) {
				SponsorAdManager.removeAd(context, url);
			}
		}
		return sponsorAdsMain;
	}

	/**
	 * Read the sponsor ad object by reqeusted targeturl.
	 * 
	 * @param context
	 *            - The activity context passed.
	 * @param targetUrl
	 *            The targeturl to fire for this item.
	 */
	private static BannerItem readAdByUrl(Context context, String targetUrl) {
		// Returns the first matching row as a full item, or null when no row matches. Any
		// exception while reading columns is swallowed and leaves item as built so far.
		BannerItem item = null;
		String selection = "targeturl=" + DatabaseUtils.sqlEscapeString(String.valueOf(targetUrl));
		Cursor cursor = BlockerDatabase.getInstance(context).query("sponsorads_table", null, selection, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					item = new BannerItem();
					item.setTargetUrl(targetUrl);
					item.setTargettedCountries(cursor.getString(cursor.getColumnIndex("targettedcountries")));
					item.setEndDate(cursor.getString(cursor.getColumnIndex("enddate")));
					item.setType(cursor.getString(cursor.getColumnIndex("type")));
					item.setPackageName(cursor.getString(cursor.getColumnIndex("packagename")));

					item.setType(cursor.getString(cursor.getColumnIndex("type")));
					item.setEndDate(cursor.getString(cursor.getColumnIndex("enddate")));

					item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					item.setAdvertisementId(cursor.getString(cursor.getColumnIndex("advertisement_id")));
					item.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
					item.setIconUrl(cursor.getString(cursor.getColumnIndex("iconurl")));
					item.setBannerUrl(cursor.getString(cursor.getColumnIndex("bannerurl")));
					item.setTargetUrl(cursor.getString(cursor.getColumnIndex("targeturl")));
					item.setButtonText(cursor.getString(cursor.getColumnIndex("buttontext")));
					item.setDays(cursor.getString(cursor.getColumnIndex("days")));
					item.setStartDate(cursor.getString(cursor.getColumnIndex("startdate")));
					item.setCheckInstall(cursor.getString(cursor.getColumnIndex("checkinstall")));
					item.setImpressions(cursor.getString(cursor.getColumnIndex("impressions")));
					item.setClicks(cursor.getString(cursor.getColumnIndex("clicks")));
					item.setInstallCount(cursor.getString(cursor.getColumnIndex("installcount")));
					item.setUninstallCount(cursor.getString(cursor.getColumnIndex("uninstallcount")));
					item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
					item.setRedirectUrl(String.format(ApiConfig.adUrlFormat, item.getAdvertisementId(), item.getTargetUrl()));
				}
			} catch (Exception e) {
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return item;
	}

	/**
	 * Parse an ad from entries of the form "key-value" separated by "####".
	 */
	private static BannerItem parseAd(String data) {
		// Entries are split on "####". Each entry is split on "-", the first piece is the key, and
		// later pieces are joined again with "-". So "startdate-05-03-2030 18:30:00" yields the
		// key startdate and the value "05-03-2030 18:30:00".
		BannerItem item = null;
		String[] sponsorData = data.split("####");
		if (sponsorData != null && sponsorData.length > 0) {
			item = new BannerItem();
			for (String sponsorDetailString : sponsorData) {
				String[] detailArray = sponsorDetailString.split("-");
				if (detailArray != null) {
					final String key = detailArray[0];
					String value = "";
					// An entry with no dash gives an empty value. A value like "a-b" survives,
					// because every piece after the key is rejoined with a dash between pieces.
					for (int i = 1; i < detailArray.length; i++) {
						value += detailArray[i];
						if (i != detailArray.length - 1) {
							value += "-";
						}
					}
					// Keys match ignoring case, a later duplicate key overwrites an earlier one,
					// and keys not listed in this chain are ignored.
					if ("title".equalsIgnoreCase(key)) {
						item.setTitle(value);
					} else if ("subtitle".equalsIgnoreCase(key)) {
						item.setSubtitle(value);
					} else if ("iconurl".equalsIgnoreCase(key)) {
						item.setIconUrl(value);
					} else if ("targeturl".equalsIgnoreCase(key)) {
						item.setTargetUrl(value);
					} else if ("buttontext".equalsIgnoreCase(key)) {
						item.setButtonText(value);
					} else if ("days".equalsIgnoreCase(key)) {
						item.setDays(value);
					} else if ("startdate".equalsIgnoreCase(key)) {
						item.setStartDate(value);
					} else if ("enddate".equalsIgnoreCase(key)) {
						item.setEndDate(value);
					} else if ("checkinstall".equalsIgnoreCase(key)) {
						item.setCheckInstall(value);
					} else if ("type".equalsIgnoreCase(key)) {
						item.setType(value);
					} else if ("impressions".equalsIgnoreCase(key)) {
						item.setImpressions(value);
					} else if ("clicks".equalsIgnoreCase(key)) {
						item.setClicks(value);
					} else if ("installcount".equalsIgnoreCase(key)) {
						item.setInstallCount(value);
					} else if ("uninstallcount".equalsIgnoreCase(key)) {
						item.setUninstallCount(value);
					} else if ("targettedcountries".equalsIgnoreCase(key)) {
						item.setTargettedCountries(value);
					} else if ("status".equalsIgnoreCase(key)) {
						item.setStatus(value);
					} else if ("packagename".equalsIgnoreCase(key)) {
						item.setPackageName(value);
					}
				}
			}
		}
		return item;
	}

	// Cancels a running fetch and starts a new one.
	private static void startFetch() {
		// Any earlier task is cancelled and dropped before a new one is created and started, so
		// only the newest download is referenced.
		if (SponsorAdManager.fetchTask != null) {
			SponsorAdManager.fetchTask.cancel2(true);
			SponsorAdManager.fetchTask = null;
		}
		SponsorAdManager.fetchTask = new FetchAdsTask();
		SponsorAdManager.fetchTask.execute2();
	}

	// Stores the fetched ads: existing ones are updated, new ones inserted.
	private static void syncAds() {
		// Runs only with a context and a non-empty download. Each ad is matched by target URL: an
		// existing row gets updateAd, which keeps its counters, and a new URL gets insertAd.
		if (SponsorAdManager.appContext != null && SponsorAdManager.cachedAds != null && SponsorAdManager.cachedAds.size() > 0) {
			final int size = SponsorAdManager.cachedAds.size();
			for (int i = 0; i < size; i++) {
				BannerItem item = SponsorAdManager.cachedAds.get(i);
				if (SponsorAdManager.hasAd(SponsorAdManager.appContext, item.getTargetUrl())) {
					SponsorAdManager.updateAd(SponsorAdManager.appContext, item.getTargetUrl(), item);
				} else {
					SponsorAdManager.insertAd(SponsorAdManager.appContext, item);
				}
			}
			// Reached only after a non-empty list was stored; a failed or empty download leaves
			// this preference unchanged.
			PreferenceStore.setAdsFetch(SponsorAdManager.appContext, false);
		}
	}

	/**
	 * Download the sponsor ads list from the ads server.
	 * 
	 * @return the parsed ads, or null if the request failed or returned no ads.
	 */
	public static ArrayList<BannerItem> fetchAds(Context context) {
		// Posts the form field get_ads=get_ads in UTF-8 and expects a JSON object holding the
		// array "VBlockerApp". A network error before parsing returns null.
		ArrayList<BannerItem> result = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(ApiConfig.adsJsonUrl);

			DebugLog.log("GET_ADS_JSON_URL-->" + ApiConfig.adsJsonUrl);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("get_ads", "get_ads"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			String responseStr = EntityUtils.toString(response.getEntity());
			DebugLog.logWithTag("TEST", "getBannerJson response:" + responseStr);
			// An empty body, or one equal to "[]" ignoring case, gives null. Otherwise result is
			// created before parsing, so a body that is not a valid object yields an empty list.
			if (!TextUtils.isEmpty(responseStr) && (!responseStr.equalsIgnoreCase("[]"))) {
				result = new ArrayList<BannerItem>();
				JSONObject responseObject = new JSONObject(responseStr);
				if (responseObject != null) {
					JSONArray dataArray = responseObject.getJSONArray("VBlockerApp");
					if (dataArray != null && dataArray.length() > 0) {
						for (int i = 0; i < dataArray.length(); i++) {
							try {
								JSONObject dataObject = (JSONObject) dataArray.get(i);
								if (dataObject != null) {
									BannerItem item = new BannerItem();
									// getString throws when a key is absent, so any ad lacking one
									// of these keys is skipped by the catch below while the other
									// ads are kept.
									String title = dataObject.getString("title");
									if (!TextUtils.isEmpty(title)) {
										item.setTitle(title);
									}
									String subTitle = dataObject.getString("subtitle");
									if (!TextUtils.isEmpty(subTitle)) {
										item.setSubtitle(subTitle);
									}
									String targetUrl = dataObject.getString("targeturl");
									if (!TextUtils.isEmpty(targetUrl)) {
										item.setTargetUrl(targetUrl);
									}
									String buttonText = dataObject.getString("buttontext");
									if (!TextUtils.isEmpty(buttonText)) {
										item.setButtonText(buttonText);
									}
									String days = dataObject.getString("days");
									if (!TextUtils.isEmpty(days)) {
										item.setDays(days);
									}
									String startDate = dataObject.getString("startdate");
									if (!TextUtils.isEmpty(startDate)) {
										item.setStartDate(startDate);
									}
									String endDate = dataObject.getString("enddate");
									if (!TextUtils.isEmpty(endDate)) {
										item.setEndDate(endDate);
									}
									// An empty checkinstall defaults to "TRUE", so app ads are
									// hidden by default once their package is installed.
									String checkInstall = dataObject.getString("checkinstall");
									if (!TextUtils.isEmpty(checkInstall)) {
										item.setCheckInstall(checkInstall);
									} else {
										item.setCheckInstall("TRUE");
									}

									String type = dataObject.getString("type");
									if (!TextUtils.isEmpty(type)) {
										item.setType(type);
									}
									String impressions = dataObject.getString("impressions");
									if (!TextUtils.isEmpty(impressions)) {
										item.setImpressions(impressions);
									}
									String clicks = dataObject.getString("clicks");
									if (!TextUtils.isEmpty(clicks)) {
										item.setClicks(clicks);
									}
									String installCount = dataObject.getString("installcount");
									if (!TextUtils.isEmpty(installCount)) {
										item.setInstallCount(installCount);
									}
									String uninstallCount = dataObject.getString("uninstallcount");
									if (!TextUtils.isEmpty(uninstallCount)) {
										item.setUninstallCount(uninstallCount);
									}
									String targettedcountries = dataObject.getString("targettedcountries");
									if (!TextUtils.isEmpty(targettedcountries)) {
										item.setTargettedCountries(targettedcountries);
									}
									String status = dataObject.getString("status");
									if (!TextUtils.isEmpty(status)) {
										item.setStatus(status);
									}
									String packagename = dataObject.getString("packagename");
									if (!TextUtils.isEmpty(packagename)) {
										item.setPackageName(packagename);
									}
									String advertisementId = dataObject.getString("advertisement_id");
									if (!TextUtils.isEmpty(advertisementId)) {
										item.setAdvertisementId(advertisementId);
									}
									String bannerUrl = dataObject.getString("bannerurl");
									if (!TextUtils.isEmpty(bannerUrl)) {
										// Banner and icon paths from the server are joined after
										// ApiConfig.adsBaseUrl, so "img/b.png" becomes adsBaseUrl
										// followed by "img/b.png".
										item.setBannerUrl(ApiConfig.adsBaseUrl + bannerUrl);
									}
									String iconUrl = dataObject.getString("iconurl");
									if (!TextUtils.isEmpty(iconUrl)) {
										item.setIconUrl(ApiConfig.adsBaseUrl + iconUrl);
									}
									// The redirect URL is set here as well, because readAds
									// rebuilds it the same way and the stored row has no column
									// for it.
									item.setRedirectUrl(String.format(ApiConfig.adUrlFormat, item.getAdvertisementId(), item.getTargetUrl()));
									DebugLog.log("REDIRECT_BANNER_URL-->" + item.getRedirectUrl());
									DebugLog.log("iconUrl-->" + item.getIconUrl());
									DebugLog.log("bannerUrl-->" + item.getBannerUrl());
									result.add(item);
								}

							} catch (Exception e) {
								e.printStackTrace();
								DebugLog.logWithTag("TEST", "SPonser err->" + e.getMessage());
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logWithTag("TEST", "SPonser err->" + e.getMessage());
		}

		return result;
	}

	/**
	 * Any package name the package manager does not know raises NameNotFoundException and counts
	 * as not installed; the returned package info is not used.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {

		PackageManager pm = context.getPackageManager();
		boolean installed;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Runs one download and sync. It returns false only when clearing the cache, fetching or
	 * syncing throws past their own handlers; fetchAds catches its own errors and returns null.
	 */
	public static class FetchAdsTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// The image cache is cleared on every run, before the new list is downloaded and
				// stored.
				final ImageLoader loader = new ImageLoader(SponsorAdManager.appContext);
				loader.clearCache();
				SponsorAdManager.cachedAds = SponsorAdManager.fetchAds(SponsorAdManager.appContext);
				SponsorAdManager.syncAds();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// The superclass post step runs only once init has stored a context.
			if (SponsorAdManager.appContext != null) {
				super.onPostExecute2(result);
			}
		}
	}

}
