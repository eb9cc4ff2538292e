/*
 * Static helpers that read and write rows of spam_table through the shared BlockerDatabase
 * instance, with each SpamItem field stored in its own column from a string value. Inserts go
 * through addSpamItemList or addSpamItem inside one transaction. Lookups and updates build their
 * selection strings by passing every value through quote. Every public method is static
 * synchronized, so calls from different threads run one at a time on the class lock. Query methods
 * return null rather than an empty collection when no row matches, and flags and counters are
 * written as strings such as 'TRUE', 'FALSE' and '0'.
 */
package com.lorreto.vblocker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.AttachmentInfo;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SpamDatabase {

	/**
	 * Quotes a value for use in a selection; null is written as the text
	 * "null".
	 */
	private static String quote(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
		// O'Neil becomes 'O''Neil' and stays one SQL literal.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Adds the given spam items to the spam table in a single transaction.
	 * 
	 */
	public synchronized static boolean addSpamItemList(Context context, ArrayList<SpamItem> spamList) {

		// Stays false for a null or empty list and whenever any step throws, so a true result
		// means the whole batch was committed.
		boolean result = false;

		if (spamList != null && spamList.size() > 0) {

			// Declared before the try so the finally block below can still close the helper and
			// end the transaction.
			InsertHelper ih = null;
			SQLiteDatabase database = null;
			try {
				BlockerDatabase blockerDatabase = BlockerDatabase.getInstance(context);
				database = blockerDatabase.getDatabase();
				// One transaction covers the whole list. If anything throws before
				// setTransactionSuccessful, endTransaction rolls every row of this batch back.
				database.beginTransaction();
				ih = new InsertHelper(database, "spam_table");

				try {
					// Column indexes are looked up once and then reused for every row. Each name
					// must match a column of spam_table.
					final int cnlcIndex = ih.getColumnIndex("countrylocale");
					final int cncIndex = ih.getColumnIndex("countrycode");
					final int diIndex = ih.getColumnIndex("deviceid");
					final int avIndex = ih.getColumnIndex("appversion");
					final int dnIndex = ih.getColumnIndex("devicename");
					final int dvIndex = ih.getColumnIndex("deviceversion");
					final int snIndex = ih.getColumnIndex("spamnumber");
					final int stIndex = ih.getColumnIndex("spamtitle");
					final int cIndex = ih.getColumnIndex("category");
					final int mIndex = ih.getColumnIndex("message");
					final int tIndex = ih.getColumnIndex("timestamp");
					final int stsIndex = ih.getColumnIndex("status");
					final int bcIndex = ih.getColumnIndex("blockcount");
					final int tbIndex = ih.getColumnIndex("totalblockcount");
					final int lmIndex = ih.getColumnIndex("lastmodified");
					final int syncsIndex = ih.getColumnIndex("sync_status");
					final int srIndex = ih.getColumnIndex("spam_reported");
					final int onIndex = ih.getColumnIndex("old_number");

					// Locking is switched off only for the batch. The finally block switches it
					// back on before the transaction ends.
					database.setLockingEnabled(false);

					int size = spamList.size();

					for (int j = 0; j < size; j++) {
						// Starts a new row for the helper, so it must run before the bind calls of
						// each row.
						ih.prepareForInsert();

						SpamItem spamItem = spamList.get(j);

						ih.bind(cnlcIndex, spamItem.getCountryLocale());
						ih.bind(cncIndex, spamItem.getCountryCode());
						ih.bind(diIndex, spamItem.getDeviceId());
						ih.bind(avIndex, spamItem.getAppVersion());
						ih.bind(dnIndex, spamItem.getDeviceName());
						ih.bind(dvIndex, spamItem.getDeviceVersion());
						ih.bind(snIndex, spamItem.getSpamNumber());
						ih.bind(stIndex, spamItem.getSpamTitle());
						ih.bind(cIndex, spamItem.getCategory());
						ih.bind(mIndex, spamItem.getMessage());
						ih.bind(tIndex, spamItem.getTimestamp());
						ih.bind(stsIndex, spamItem.getStatus());
						ih.bind(bcIndex, spamItem.getBlockCount());
						ih.bind(tbIndex, spamItem.getTotalBlockCount());
						ih.bind(lmIndex, spamItem.getLastModified());
						ih.bind(syncsIndex, spamItem.getSyncStatus());
						ih.bind(srIndex, spamItem.getSpamReported());
						ih.bind(onIndex, spamItem.getOldNumber());

						// Rows are written in list order, one execute per item.
						ih.execute();
					}

					// Reached only when every item in the loop was bound and executed without an
					// exception.
					database.setTransactionSuccessful();
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.log("addSpamItemList ERR-->" + e.getLocalizedMessage());
				} finally {
					if (ih != null) {
						ih.close();
					}
					// Runs on success and on failure alike. endTransaction commits only when
					// setTransactionSuccessful was reached above.
					database.setLockingEnabled(true);
					database.endTransaction();
				}
			} catch (Exception e) {
				// Catches failures from before the inner try, such as getting the database,
				// beginning the transaction or creating the helper.
				e.printStackTrace();
				DebugLog.log("addSpamItemList ERR-->" + e.getLocalizedMessage());
			}
			// Logged only for a non-empty list; a null or empty list returns false without
			// touching the database.
			DebugLog.log("addSpamItemList-->" + result);
		}
		return result;
	}

	/**
	 * Stores this device's new reports: active spam (status 'TRUE'), not yet sent to the server
	 * (spam_reported 'FALSE') and with no blocks counted yet.
	 */
	public synchronized static boolean addSpamItems(Context context, ArrayList<SpamItem> spamList) {
		// Overwrites these four fields on the caller's own objects before inserting, so afterwards
		// the items hold the stored values. Unlike addSpamItemList, a null list is not accepted
		// here.
		for (SpamItem spamItem : spamList) {
			spamItem.setStatus("TRUE");
			spamItem.setSpamReported("FALSE");
			spamItem.setBlockCount("0");
			spamItem.setTotalBlockCount("0");
		}
		return addSpamItemList(context, spamList);
	}

	/**
	 * Stores one new report of this device, as addSpamItems does.
	 */
	public synchronized static boolean markSpam(Context context, SpamItem spamItem) {
		// Wrapping the item in a one-item list gives it the same defaults and the same transaction
		// handling as a batch.
		ArrayList<SpamItem> spamList = new ArrayList<SpamItem>();
		spamList.add(spamItem);
		return addSpamItems(context, spamList);
	}

	/**
	 * Adds a single spam item to the spam table.
	 * 
	 */
	public synchronized static boolean addSpamItem(Context context, SpamItem spamItem) {

		// Unlike addSpamItems, no field is defaulted here: status, counts and the reported flag
		// are stored exactly as the caller set them.
		DebugLog.log("addSpamItem API  ->");

		boolean result = false;
		InsertHelper ih = null;
		SQLiteDatabase database = null;
		try {
			BlockerDatabase blockerDatabase = BlockerDatabase.getInstance(context);
			database = blockerDatabase.getDatabase();
			database.beginTransaction();
			ih = new InsertHelper(database, "spam_table");

			try {
				final int cnlcIndex = ih.getColumnIndex("countrylocale");
				final int cncIndex = ih.getColumnIndex("countrycode");
				final int diIndex = ih.getColumnIndex("deviceid");
				final int avIndex = ih.getColumnIndex("appversion");
				final int dnIndex = ih.getColumnIndex("devicename");
				final int dvIndex = ih.getColumnIndex("deviceversion");
				final int snIndex = ih.getColumnIndex("spamnumber");
				final int stIndex = ih.getColumnIndex("spamtitle");
				final int cIndex = ih.getColumnIndex("category");
				final int mIndex = ih.getColumnIndex("message");
				final int tIndex = ih.getColumnIndex("timestamp");
				final int stsIndex = ih.getColumnIndex("status");
				final int bcIndex = ih.getColumnIndex("blockcount");
				final int tbIndex = ih.getColumnIndex("totalblockcount");
				final int lmIndex = ih.getColumnIndex("lastmodified");
				final int syncsIndex = ih.getColumnIndex("sync_status");
				final int srIndex = ih.getColumnIndex("spam_reported");
				final int onIndex = ih.getColumnIndex("old_number");

				database.setLockingEnabled(false);

				// The helper and column indexes are used once here, for one row, in the same steps
				// as addSpamItemList.
				ih.prepareForInsert();

				ih.bind(cnlcIndex, spamItem.getCountryLocale());
				ih.bind(cncIndex, spamItem.getCountryCode());
				ih.bind(diIndex, spamItem.getDeviceId());
				ih.bind(avIndex, spamItem.getAppVersion());
				ih.bind(dnIndex, spamItem.getDeviceName());
				ih.bind(dvIndex, spamItem.getDeviceVersion());
				ih.bind(snIndex, spamItem.getSpamNumber());
				ih.bind(stIndex, spamItem.getSpamTitle());
				ih.bind(cIndex, spamItem.getCategory());
				ih.bind(mIndex, spamItem.getMessage());
				ih.bind(tIndex, spamItem.getTimestamp());
				ih.bind(stsIndex, spamItem.getStatus());
				ih.bind(bcIndex, spamItem.getBlockCount());
				ih.bind(tbIndex, spamItem.getTotalBlockCount());
				ih.bind(lmIndex, spamItem.getLastModified());
				ih.bind(syncsIndex, spamItem.getSyncStatus());
				ih.bind(srIndex, spamItem.getSpamReported());
				ih.bind(onIndex, spamItem.getOldNumber());

				ih.execute();

				// A failing bind or execute skips this line, so endTransaction rolls the row back
				// and the method returns false.
				database.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (ih != null) {
					ih.close();
				}
				database.setLockingEnabled(true);
				database.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		DebugLog.log("addSpamItem API result->" + result);

		return result;
	}

	/**
	 * Searches title, number and category; rows with the same number are
	 * merged into one entry.
	 * 
	 */
	public synchronized static ArrayList<AttachmentInfo> searchSpamItems(Context context, String searchText) {

		// The same substring pattern is tested against three columns. A search for 555 matches any
		// row whose title, number or category contains 555, and % or _ in searchText act as LIKE
		// wildcards.
		String whereClause = "spamtitle like " + quote("%" + searchText + "%") + " OR spamnumber like " + quote("%" + searchText + "%") + " OR category like "
				+ quote("%" + searchText + "%");

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, whereClause, null, null, null, null);

		ArrayList<AttachmentInfo> spamItemList = null;

		// With no matching row, the method returns null, not an empty list.
		if (cursor != null && cursor.getCount() > 0) {

			// Keyed by spam number, so all reports of one number fold into a single
			// AttachmentInfo.
			HashMap<String, AttachmentInfo> spamItemHashMap = new HashMap<String, AttachmentInfo>();

			cursor.moveToFirst();

			int size = cursor.getCount();

			for (int i = 0; i < size; i++) {

				String spamNumber = cursor.getString(cursor.getColumnIndex("spamnumber"));
				String spamTitle = cursor.getString(cursor.getColumnIndex("spamtitle"));
				String category = cursor.getString(cursor.getColumnIndex("category"));
				String blockCount = cursor.getString(cursor.getColumnIndex("totalblockcount"));

				// totalblockcount must hold a decimal integer. Otherwise parseInt throws and the
				// exception leaves this method.
				int totalBlockCount = Integer.parseInt(blockCount);

				// Example: two rows for 5551234 with totalblockcount 3 and 5 and categories Sales
				// and Scam end as one entry with size 2, duration 8 and label Sales,Scam.
				if (spamItemHashMap.containsKey(spamNumber)) {

					AttachmentInfo spamItemAlreadyExist = spamItemHashMap.get(spamNumber);

					spamItemAlreadyExist.setSize(spamItemAlreadyExist.getSize() + 1);
					spamItemAlreadyExist.setDuration(spamItemAlreadyExist.getDuration() + totalBlockCount);

					// contains is a substring test, so a category already found anywhere in the
					// label, even inside a longer word, is not added again. An entry whose first
					// label was empty is never extended.
					if (!TextUtils.isEmpty(spamItemAlreadyExist.getLabel()) && !spamItemAlreadyExist.getLabel().contains(category)) {
						spamItemAlreadyExist.setLabel(spamItemAlreadyExist.getLabel() + "," + category);
					}

				} else {

					// AttachmentInfo fields carry spam data here: name holds the title, mime type
					// the number, label the categories, path a fixed reason string, size the
					// report count and duration the summed total block count.
					AttachmentInfo spamItem = new AttachmentInfo();

					spamItem.setName(spamTitle);
					spamItem.setMimeType(spamNumber);
					spamItem.setLabel(category);
					spamItem.setPath(context.getString(R.string.spam_reason));
					spamItem.setSize(1);
					spamItem.setDuration(totalBlockCount);
					spamItem.setLabel(category);

					// The key is read back through getMimeType, which holds the spam number set
					// above, so later rows with that number find this entry.
					spamItemHashMap.put(spamItem.getMimeType(), spamItem);
				}
				cursor.moveToNext();
			}

			if (spamItemHashMap != null && spamItemHashMap.size() > 0) {
				spamItemList = new ArrayList<AttachmentInfo>();

				// HashMap iteration order is unspecified, so the list comes back in no particular
				// order of number or title.
				Set<Map.Entry<String, AttachmentInfo>> entries = spamItemHashMap.entrySet();

				for (Map.Entry<String, AttachmentInfo> entry : entries) {
					spamItemList.add(entry.getValue());
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return spamItemList;
	}

	/**
	 * To get the SpamItems from the spam table by Status, one per spam number.
	 * 
	 */

	public synchronized static ArrayList<SpamItem> getSpamItemsByStatus(Context context, String status) {

		// For example, status 'TRUE' selects the active rows. A null status is quoted as the text
		// null and matches only rows holding that text.
		String whereClause = "status=" + quote(status);

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, whereClause, null, null, null, null);

		ArrayList<SpamItem> spamItemList = null;
		HashMap<String, String> map = null;

		if (cursor != null && cursor.getCount() > 0) {
			// map records the numbers already returned. Only the first row read for each spam
			// number becomes a SpamItem; later rows with that number are skipped entirely.
			map = new HashMap<String, String>();
			spamItemList = new ArrayList<SpamItem>();

			cursor.moveToFirst();

			int size = cursor.getCount();

			for (int i = 0; i < size; i++) {

				SpamItem spamItem = new SpamItem();

				// The number is read first because it decides whether the rest of the row is
				// copied at all.
				spamItem.setSpamNumber(cursor.getString(cursor.getColumnIndex("spamnumber")));

				if (!map.containsKey(spamItem.getSpamNumber())) {

					map.put(spamItem.getSpamNumber(), spamItem.getSpamNumber());

					spamItem.setCountryLocale(cursor.getString(cursor.getColumnIndex("countrylocale")));
					spamItem.setCountryCode(cursor.getString(cursor.getColumnIndex("countrycode")));
					spamItem.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceid")));
					spamItem.setAppVersion(cursor.getString(cursor.getColumnIndex("appversion")));
					spamItem.setDeviceName(cursor.getString(cursor.getColumnIndex("devicename")));
					spamItem.setDeviceVersion(cursor.getString(cursor.getColumnIndex("deviceversion")));
					spamItem.setSpamTitle(cursor.getString(cursor.getColumnIndex("spamtitle")));
					spamItem.setCategory(cursor.getString(cursor.getColumnIndex("category")));
					spamItem.setMessage(cursor.getString(cursor.getColumnIndex("message")));
					spamItem.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
					spamItem.setStatus(cursor.getString(cursor.getColumnIndex("status")));
					spamItem.setBlockCount(cursor.getString(cursor.getColumnIndex("blockcount")));
					spamItem.setTotalBlockCount(cursor.getString(cursor.getColumnIndex("totalblockcount")));
					spamItem.setLastModified(cursor.getString(cursor.getColumnIndex("lastmodified")));
					spamItem.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));
					spamItem.setSpamReported(cursor.getString(cursor.getColumnIndex("spam_reported")));
					spamItem.setOldNumber(cursor.getString(cursor.getColumnIndex("old_number")));

					spamItemList.add(spamItem);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		if (map != null) {
			map.clear();
		}
		return spamItemList;
	}

	/**
	 * To get the SpamItems from the spam table by Spam Number.
	 * 
	 */

	public synchronized static ArrayList<SpamItem> getSpamItemsByNumber(Context context, String number) {

		// Every row for the number is returned, one SpamItem per report with all columns copied,
		// and no merging is done.
		String whereClause = "spamnumber=" + quote(number);

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, whereClause, null, null, null, null);

		ArrayList<SpamItem> spamItemList = null;

		if (cursor != null && cursor.getCount() > 0) {

			spamItemList = new ArrayList<SpamItem>();

			cursor.moveToFirst();

			int size = cursor.getCount();

			for (int i = 0; i < size; i++) {

				SpamItem spamItem = new SpamItem();

				spamItem.setSpamNumber(cursor.getString(cursor.getColumnIndex("spamnumber")));
				spamItem.setCountryLocale(cursor.getString(cursor.getColumnIndex("countrylocale")));
				spamItem.setCountryCode(cursor.getString(cursor.getColumnIndex("countrycode")));
				spamItem.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceid")));
				spamItem.setAppVersion(cursor.getString(cursor.getColumnIndex("appversion")));
				spamItem.setDeviceName(cursor.getString(cursor.getColumnIndex("devicename")));
				spamItem.setDeviceVersion(cursor.getString(cursor.getColumnIndex("deviceversion")));
				spamItem.setSpamTitle(cursor.getString(cursor.getColumnIndex("spamtitle")));
				spamItem.setCategory(cursor.getString(cursor.getColumnIndex("category")));
				spamItem.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				spamItem.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
				spamItem.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				spamItem.setBlockCount(cursor.getString(cursor.getColumnIndex("blockcount")));
				spamItem.setTotalBlockCount(cursor.getString(cursor.getColumnIndex("totalblockcount")));
				spamItem.setLastModified(cursor.getString(cursor.getColumnIndex("lastmodified")));
				spamItem.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));
				spamItem.setSpamReported(cursor.getString(cursor.getColumnIndex("spam_reported")));
				spamItem.setOldNumber(cursor.getString(cursor.getColumnIndex("old_number")));

				spamItemList.add(spamItem);

				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return spamItemList;
	}

	/**
	 * To get the SpamItems from the spam table by Sync Status.
	 * 
	 */

	public synchronized static ArrayList<SpamItem> getSpamItemsBySyncStatus(Context context, String syncStatus) {

		// Unlike getSpamItemsByStatus, rows are not merged by number, so a number reported several
		// times appears once per row.
		String whereClause = "sync_status=" + quote(syncStatus);

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, whereClause, null, null, null, null);

		ArrayList<SpamItem> spamItemList = null;

		if (cursor != null && cursor.getCount() > 0) {

			spamItemList = new ArrayList<SpamItem>();

			cursor.moveToFirst();

			int size = cursor.getCount();

			for (int i = 0; i < size; i++) {

				SpamItem spamItem = new SpamItem();

				spamItem.setCountryLocale(cursor.getString(cursor.getColumnIndex("countrylocale")));
				spamItem.setCountryCode(cursor.getString(cursor.getColumnIndex("countrycode")));
				spamItem.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceid")));
				spamItem.setAppVersion(cursor.getString(cursor.getColumnIndex("appversion")));
				spamItem.setDeviceName(cursor.getString(cursor.getColumnIndex("devicename")));
				spamItem.setDeviceVersion(cursor.getString(cursor.getColumnIndex("deviceversion")));
				spamItem.setSpamNumber(cursor.getString(cursor.getColumnIndex("spamnumber")));
				spamItem.setSpamTitle(cursor.getString(cursor.getColumnIndex("spamtitle")));
				spamItem.setCategory(cursor.getString(cursor.getColumnIndex("category")));
				spamItem.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				spamItem.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
				spamItem.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				spamItem.setBlockCount(cursor.getString(cursor.getColumnIndex("blockcount")));
				spamItem.setTotalBlockCount(cursor.getString(cursor.getColumnIndex("totalblockcount")));
				spamItem.setLastModified(cursor.getString(cursor.getColumnIndex("lastmodified")));
				spamItem.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));
				spamItem.setSpamReported(cursor.getString(cursor.getColumnIndex("spam_reported")));
				spamItem.setOldNumber(cursor.getString(cursor.getColumnIndex("old_number")));

				spamItemList.add(spamItem);

				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return spamItemList;
	}

	/**
	 * Groups the active spam numbers by their last digit, each followed by a
	 * newline.
	 * 
	 */
	public synchronized static HashMap<String, String> getSpamNumbersByLastDigit(Context context) {

		// Only active rows, those with status 'TRUE', are grouped.
		String whereClause = "status='TRUE'";

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, whereClause, null, null, null, null);

		HashMap<String, String> spamItemList = null;

		if (cursor != null && cursor.getCount() > 0) {

			int size = cursor.getCount();

			spamItemList = new HashMap<String, String>();

			cursor.moveToFirst();

			for (int i = 0; i < size; i++) {
				// A row that throws while being read is skipped silently. The loop still advances
				// the cursor after the catch.
				try {

					String spamNumber = cursor.getString(cursor.getColumnIndex("spamnumber"));

					// Empty or null numbers have no last character, so they are left out of the
					// map.
					if (!TextUtils.isEmpty(spamNumber)) {

						// The key is the final character of the stored string, whatever it is: for
						// 5551234 the key is 4, and for a number ending in a letter the key is
						// that letter.
						String lastDigit = spamNumber.substring(spamNumber.length() - 1, spamNumber.length());

						// Example: 5551234 then 5559874 give key 4 the value 5551234\n5559874\n. A
						// number stored in two rows appears twice in that string.
						if (spamItemList.containsKey(lastDigit)) {

							String numbers = spamItemList.get(lastDigit);
							numbers = numbers + spamNumber + "\n";

							spamItemList.put(lastDigit, numbers);
						} else {
							spamItemList.put(lastDigit, spamNumber + "\n");
						}
					}

				} catch (Exception ex) {

				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return spamItemList;
	}

	/**
	 * Groups the active spam items by the last digit of their number.
	 * 
	 */
	public synchronized static HashMap<String, HashMap<String, SpamItem>> getSpamItemsByLastDigit(Context context) {

		// Only active rows are grouped, as in getSpamNumbersByLastDigit.
		String whereClause = "status='TRUE'";

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, whereClause, null, null, null, null);

		HashMap<String, HashMap<String, SpamItem>> spamItemsByLastDigitMap = null;

		if (cursor != null && cursor.getCount() > 0) {

			int size = cursor.getCount();

			spamItemsByLastDigitMap = new HashMap<String, HashMap<String, SpamItem>>();

			cursor.moveToFirst();

			for (int i = 0; i < size; i++) {
				try {

					// The SpamItem carries only its number; no other column of the row is read.
					SpamItem spamItem = new SpamItem();

					String spamNumber = cursor.getString(cursor.getColumnIndex("spamnumber"));

					if (!TextUtils.isEmpty(spamNumber)) {

						spamItem.setSpamNumber(spamNumber);

						String lastDigit = spamNumber.substring(spamNumber.length() - 1, spamNumber.length());

						// The inner map is keyed by the full number, so a number reported in
						// several rows leaves one entry, the item from the last such row.
						if (spamItemsByLastDigitMap.containsKey(lastDigit)) {

							HashMap<String, SpamItem> spamNumberMap = spamItemsByLastDigitMap.get(lastDigit);

							spamNumberMap.put(spamNumber, spamItem);

							// Putting the same inner map back leaves the outer map unchanged,
							// because the put above already changed that map in place.
							spamItemsByLastDigitMap.put(lastDigit, spamNumberMap);
						} else {
							HashMap<String, SpamItem> spamNumberMap = new HashMap<String, SpamItem>();

							spamNumberMap.put(spamNumber, spamItem);

							spamItemsByLastDigitMap.put(lastDigit, spamNumberMap);
						}
					}

				} catch (Exception ex) {

				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return spamItemsByLastDigitMap;
	}

	/**
	 * To get the SpamItems from the spam table by Spam Reported.
	 * 
	 */

	public synchronized static ArrayList<SpamItem> getSpamItemsByReported(Context context, String spamReported) {

		// For example, 'FALSE' selects reports not yet marked as sent, matching what addSpamItems
		// stores.
		String whereClause = "spam_reported=" + quote(spamReported);

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, whereClause, null, null, null, null);

		ArrayList<SpamItem> spamItemList = null;

		if (cursor != null && cursor.getCount() > 0) {

			spamItemList = new ArrayList<SpamItem>();

			cursor.moveToFirst();

			int size = cursor.getCount();

			// All columns are copied for each row, and duplicates of a number are kept.
			for (int i = 0; i < size; i++) {

				SpamItem spamItem = new SpamItem();

				spamItem.setCountryLocale(cursor.getString(cursor.getColumnIndex("countrylocale")));
				spamItem.setCountryCode(cursor.getString(cursor.getColumnIndex("countrycode")));
				spamItem.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceid")));
				spamItem.setAppVersion(cursor.getString(cursor.getColumnIndex("appversion")));
				spamItem.setDeviceName(cursor.getString(cursor.getColumnIndex("devicename")));
				spamItem.setDeviceVersion(cursor.getString(cursor.getColumnIndex("deviceversion")));
				spamItem.setSpamNumber(cursor.getString(cursor.getColumnIndex("spamnumber")));
				spamItem.setSpamTitle(cursor.getString(cursor.getColumnIndex("spamtitle")));
				spamItem.setCategory(cursor.getString(cursor.getColumnIndex("category")));
				spamItem.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				spamItem.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
				spamItem.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				spamItem.setBlockCount(cursor.getString(cursor.getColumnIndex("blockcount")));
				spamItem.setTotalBlockCount(cursor.getString(cursor.getColumnIndex("totalblockcount")));
				spamItem.setLastModified(cursor.getString(cursor.getColumnIndex("lastmodified")));
				spamItem.setSyncStatus(cursor.getString(cursor.getColumnIndex("sync_status")));
				spamItem.setSpamReported(cursor.getString(cursor.getColumnIndex("spam_reported")));
				spamItem.setOldNumber(cursor.getString(cursor.getColumnIndex("old_number")));

				spamItemList.add(spamItem);

				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return spamItemList;
	}

	/**
	 * Increments the block count of the given spam number and updates its
	 * other fields from the SpamItem.
	 * 
	 */
	public synchronized static void updateSpamItemBlockCount(Context context, String spamNumber, SpamItem spamItem) {

		DebugLog.log("updateSpamItemBlockCount->" + spamNumber);

		// The lookup and the update both use this selection, so every row with this number
		// receives the same new values.
		final String selection = "spamnumber=" + quote(spamNumber);

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, selection, null, null, null, null);

		// The stored count replaces the caller's only when exactly one row matches. With zero or
		// several rows, the block count already in spamItem is the base that gets incremented.
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();

			spamItem.setBlockCount(cursor.getString(cursor.getColumnIndex("blockcount")));
		}

		final ContentValues cv = new ContentValues();

		// Example: a stored blockcount of 4 is written back as 5. An empty count leaves the column
		// as it is, and a non-numeric count makes Integer.valueOf throw.
		if (!TextUtils.isEmpty(spamItem.getBlockCount())) {

			int blockCount = Integer.valueOf(spamItem.getBlockCount());
			int newBlockCount = blockCount + 1;

			cv.put("blockcount", String.valueOf(newBlockCount));
		}

		if (!TextUtils.isEmpty(spamItem.getLastModified())) {
			cv.put("lastmodified", spamItem.getLastModified());
		}
		if (!TextUtils.isEmpty(spamItem.getSyncStatus())) {
			cv.put("sync_status", spamItem.getSyncStatus());
		}
		// If spamItem holds a different number, the matched rows are moved to that number, and
		// old_number can record the previous one.
		if (!TextUtils.isEmpty(spamItem.getSpamNumber())) {
			cv.put("spamnumber", spamItem.getSpamNumber());
		}
		if (!TextUtils.isEmpty(spamItem.getOldNumber())) {
			cv.put("old_number", spamItem.getOldNumber());
		}

		if (cursor != null) {
			cursor.close();
		}

		// The count of updated rows is only logged; the method gives the caller no result.
		int count = BlockerDatabase.getInstance(context).update("spam_table", cv, selection, null);
		DebugLog.log("updateSpamItemBlockCount->" + count);

	}

	/**
	 * To update the SpamItems in the spam table by SpamNumber,
	 * CreatedTimeStamp and DeviceId.
	 * 
	 */
	public synchronized static boolean updateSpamItemLocal(Context context, String spamNumber, String createdTimeStamp, String createdDeviceId, SpamItem spamItem) {

		DebugLog.logWithTag("TEST", "updateSpamItem Local DB :" + spamNumber);
		DebugLog.logWithTag("TEST", "updateSpamItem Local createdTimeStamp :" + createdTimeStamp);

		// Rows are matched by number, creation timestamp and creating device together, so only the
		// report made on that device at that time is changed.
		final String selection = "spamnumber=" + quote(spamNumber) + " And timestamp=" + quote(createdTimeStamp) + " And deviceid=" + quote(createdDeviceId);

		boolean result = false;

		final ContentValues cv = new ContentValues();

		// Only non-empty fields of spamItem are written. Empty or null fields keep their stored
		// values, so this method cannot clear a column.
		if (!TextUtils.isEmpty(spamItem.getDeviceId())) {
			cv.put("deviceid", spamItem.getDeviceId());
		}
		if (!TextUtils.isEmpty(spamItem.getDeviceName())) {
			cv.put("devicename", spamItem.getDeviceName());
		}
		if (!TextUtils.isEmpty(spamItem.getCountryCode())) {
			cv.put("countrycode", spamItem.getCountryCode());
		}
		if (!TextUtils.isEmpty(spamItem.getCountryLocale())) {
			cv.put("countrylocale", spamItem.getCountryLocale());
		}
		if (!TextUtils.isEmpty(spamItem.getDeviceVersion())) {
			cv.put("deviceversion", spamItem.getDeviceVersion());
		}
		if (!TextUtils.isEmpty(spamItem.getSpamNumber())) {
			cv.put("spamnumber", spamItem.getSpamNumber());
		}
		if (!TextUtils.isEmpty(spamItem.getSpamTitle())) {
			cv.put("spamtitle", spamItem.getSpamTitle());
		}
		if (!TextUtils.isEmpty(spamItem.getCategory())) {
			cv.put("category", spamItem.getCategory());
		}
		if (!TextUtils.isEmpty(spamItem.getAppVersion())) {
			cv.put("appversion", spamItem.getAppVersion());
		}
		if (!TextUtils.isEmpty(spamItem.getMessage())) {
			cv.put("message", spamItem.getMessage());
		}
		if (!TextUtils.isEmpty(spamItem.getStatus())) {
			cv.put("status", spamItem.getStatus());
		}
		if (!TextUtils.isEmpty(spamItem.getBlockCount())) {
			cv.put("blockcount", spamItem.getBlockCount());
		}
		if (!TextUtils.isEmpty(spamItem.getTotalBlockCount())) {
			cv.put("totalblockcount", spamItem.getTotalBlockCount());
		}
		if (!TextUtils.isEmpty(spamItem.getLastModified())) {
			cv.put("lastmodified", spamItem.getLastModified());
		}
		if (!TextUtils.isEmpty(spamItem.getTimestamp())) {
			cv.put("timestamp", spamItem.getTimestamp());
		}
		if (!TextUtils.isEmpty(spamItem.getSyncStatus())) {
			cv.put("sync_status", spamItem.getSyncStatus());
		}
		if (!TextUtils.isEmpty(spamItem.getSpamReported())) {
			cv.put("spam_reported", spamItem.getSpamReported());
		}
		if (!TextUtils.isEmpty(spamItem.getOldNumber())) {
			cv.put("old_number", spamItem.getOldNumber());
		}

		int i = BlockerDatabase.getInstance(context).update("spam_table", cv, selection, null);

		// True when at least one row matched the three-part selection and was updated.
		if (i > 0) {
			result = true;
		}

		DebugLog.logWithTag("TEST", "updateSpamItem Local DB result :" + result);

		return result;
	}

	/**
	 * To update the SpamItems in the spam table by SpamNumber, Timestamp,
	 * Category and DeviceId.
	 * 
	 */
	public synchronized static boolean updateSpamItemApi(Context context, SpamItem spamItem) {

		DebugLog.log("updateSpamItem API");

		// This is the same four-field key that spamItemExists checks, so a report found there can
		// be updated here.
		final String selection = "spamnumber=" + quote(spamItem.getSpamNumber()) + " And timestamp=" + quote(spamItem.getTimestamp()) + " And category="
				+ quote(spamItem.getCategory()) + " And deviceid=" + quote(spamItem.getDeviceId());

		boolean result = false;

		final ContentValues cv = new ContentValues();

		// Only the total block count, modification time and the current and previous number are
		// written. blockcount, status and the other columns keep their stored values.
		if (!TextUtils.isEmpty(spamItem.getTotalBlockCount())) {
			cv.put("totalblockcount", spamItem.getTotalBlockCount());
		}
		if (!TextUtils.isEmpty(spamItem.getLastModified())) {
			cv.put("lastmodified", spamItem.getLastModified());
		}
		if (!TextUtils.isEmpty(spamItem.getSpamNumber())) {
			cv.put("spamnumber", spamItem.getSpamNumber());
		}
		if (!TextUtils.isEmpty(spamItem.getOldNumber())) {
			cv.put("old_number", spamItem.getOldNumber());
		}

		int i = BlockerDatabase.getInstance(context).update("spam_table", cv, selection, null);

		if (i > 0) {
			result = true;
		}

		DebugLog.log("updateSpamItem API result->" + result);

		return result;
	}

	/**
	 * To update the status of the SpamItems in the spam table by SpamNumber.
	 * 
	 */
	public synchronized static boolean updateSpamItemStatusByNumber(Context context, SpamItem spamItem, String spamNumber) {
		DebugLog.log("updateSpamItemByNumber API");

		// Every row with this number gets the new status, whichever device reported it.
		final String selection = "spamnumber=" + quote(spamNumber);

		boolean result = false;

		final ContentValues cv = new ContentValues();

		// status is written only when spamItem holds a non-empty status.
		if (!TextUtils.isEmpty(spamItem.getStatus())) {
			cv.put("status", spamItem.getStatus());
		}

		int i = BlockerDatabase.getInstance(context).update("spam_table", cv, selection, null);

		if (i > 0) {
			result = true;
		}

		DebugLog.log("updateSpamItemByNumber API result->" + result);

		return result;
	}

	/**
	 * To change the status of all SpamItems in the spam table having the given
	 * Status.
	 * 
	 */
	public synchronized static boolean updateSpamItemStatus(Context context, String status, String newStatus) {

		DebugLog.log("updateSpamItemStatus API");

		// Example: status 'TRUE' with newStatus 'FALSE' makes every active row inactive in one
		// update.
		final String selection = "status=" + quote(status);

		boolean result = false;

		final ContentValues cv = new ContentValues();

		// newStatus is put only when the old status is non-empty; the selection is built from
		// status either way.
		if (!TextUtils.isEmpty(status)) {
			cv.put("status", newStatus);
		}

		int i = BlockerDatabase.getInstance(context).update("spam_table", cv, selection, null);

		if (i > 0) {
			result = true;
		}

		DebugLog.log("updateSpamItemStatus API result->" + result);

		return result;
	}

	/**
	 * SpamItem exist or not by comparing SpamNumber, Timestamp, Category and
	 * DeviceId.
	 * 
	 */
	public synchronized static boolean spamItemExists(Context context, SpamItem spamItem) {

		// A report is identified by number, timestamp, category and device together. The same
		// number from another device or time counts as a different report.
		final String selection = "spamnumber=" + quote(spamItem.getSpamNumber()) + " And timestamp=" + quote(spamItem.getTimestamp()) + " And category="
				+ quote(spamItem.getCategory()) + " And deviceid=" + quote(spamItem.getDeviceId());

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, selection, null, null, null, null);

		boolean result = false;

		// Any count above zero means a matching report is already stored.
		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * To check whether an active spam number containing the given number
	 * exists.
	 * 
	 */
	public synchronized static boolean isSpamNumberLike(Context context, String number) {

		// A substring match: 1234 finds an active stored number such as +15551234. Percent signs
		// or underscores in the number act as LIKE wildcards.
		final String selection = "spamnumber LIKE " + quote("%" + number + "%") + " And status='TRUE'";

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, selection, null, null, null, null);

		boolean result = false;

		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * To check whether the number is an active spam number, falling back to a
	 * LIKE match.
	 * 
	 */
	public synchronized static boolean isSpamNumber(Context context, String number) {

		// The exact match is tried first. Only when it finds no active row does isSpamNumberLike
		// run a second, broader query.
		final String selection = "spamnumber=" + quote(number) + " And status='TRUE'";

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, selection, null, null, null, null);

		boolean result = false;

		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		DebugLog.log("isSpamNumber-->" + result);

		// The LIKE fallback can report a match for a shorter number contained in a longer stored
		// one, which the exact query above would miss.
		if (!result) {
			result = isSpamNumberLike(context, number);
			DebugLog.log("isSpamNumberByLike-->" + result);
		}

		return result;
	}

	/**
	 * To get the single SpamItem, holding only its number, from the spam table
	 * by comparing number.
	 * 
	 */
	public synchronized static SpamItem getSpamItemByNumber(Context context, String number) {
		// Only the first matching row's number is read, so the returned item holds nothing but the
		// number; the result is null when no row matches.
		final String selection = "spamnumber=" + quote(number);

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, selection, null, null, null, null);

		SpamItem spamItem = null;

		if (cursor != null && cursor.getCount() > 0) {

			spamItem = new SpamItem();

			cursor.moveToFirst();

			spamItem.setSpamNumber(cursor.getString(cursor.getColumnIndex("spamnumber")));
		}
		if (cursor != null) {
			cursor.close();
		}
		return spamItem;
	}

	/**
	 * To get the SpamItems from the spam table by Spam Number.
	 * 
	 */

	public synchronized static ArrayList<SpamItem> getSpamItemsDetailByNumber(Context context, String number) {

		String whereClause = "spamnumber=" + quote(number);

		Cursor cursor = BlockerDatabase.getInstance(context).query("spam_table", null, whereClause, null, null, null, null);

		ArrayList<SpamItem> spamItemList = null;

		if (cursor != null && cursor.getCount() > 0) {

			spamItemList = new ArrayList<SpamItem>();

			cursor.moveToFirst();

			int size = cursor.getCount();

			for (int i = 0; i < size; i++) {

				// Only five columns are copied: locale, number, title, category and total block
				// count. Other fields of each SpamItem stay unset.
				SpamItem spamItem = new SpamItem();

				spamItem.setCountryLocale(cursor.getString(cursor.getColumnIndex("countrylocale")));
				spamItem.setSpamNumber(cursor.getString(cursor.getColumnIndex("spamnumber")));
				spamItem.setSpamTitle(cursor.getString(cursor.getColumnIndex("spamtitle")));
				spamItem.setCategory(cursor.getString(cursor.getColumnIndex("category")));
				spamItem.setTotalBlockCount(cursor.getString(cursor.getColumnIndex("totalblockcount")));

				spamItemList.add(spamItem);

				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return spamItemList;
	}

	/**
	 * Deletes all rows of the spam table; returns true if any row was deleted.
	 * 
	 * @return boolean
	 */
	public synchronized static boolean hasSpamItems(Context context) {

		// A null where clause removes every row, active or not, and returns how many rows were
		// removed.
		int rowsDeleted = BlockerDatabase.getInstance(context).delete("spam_table", null, null);

		// A table that was already empty gives false, so false does not mean the delete failed.
		if (rowsDeleted > 0) {
			return true;
		} else {
			return false;
		}
	}
}
