/*
 * Static data-access helpers over the app's SQLite database and the phone contacts provider. They
 * cover a favourites table, a block list, a whitelist, block schedules and a log of blocked calls
 * and messages. Every public method is static and synchronized on the class, fetches the
 * BlockerDatabase singleton, runs one or a few queries or writes, and maps cursor rows onto model
 * objects. Those objects' field names do not match the columns, so the column-to-field pairing
 * inside each method is the real contract. Numbers go through VBlockerUtils before matching, and
 * writes to the message and whitelist tables broadcast intents so listeners can refresh.
 */
package com.lorreto.vblocker.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.AccountSettings;
import com.lorreto.vblocker.model.AttachmentInfo;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.DeviceInfo;
import com.lorreto.vblocker.model.KeyValue;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no state of its own. Every public method locks the class, so a method that calls another
 * (such as addBlockNumbers calling isBlockItemExist) re-enters the same monitor. A long loop
 * blocks all other callers until it finishes.
 */
public class BlockerDao {

	/**
	 * Turns each value into selection-argument text with String.valueOf, so 5 becomes "5". A null
	 * value becomes the four-letter text null, which matches only a stored string null and never
	 * an SQL NULL.
	 */
	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/**
	 * Counts log rows whose type column equals the argument by reading the cursor's row count;
	 * with no cursor the count stays 0.
	 */
	public synchronized static int countMessagesByType(Context context,
			String type) {
		int count = 0;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "type=?";
		Cursor cursor = db.query("call_message_table",
				null, selection, args(type), null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
		}
		if (cursor != null) {
			cursor.close();
		}
		return count;
	}

	/**
	 * The item's password field is compared with the name column and its username field with the
	 * number column, the same pairing addFavorite writes and getFavorites reads. A null item
	 * returns false without touching the database.
	 */
	public synchronized static boolean isFavoriteExist(Context context,
			AccountSettings item) {
		boolean isExist = false;
		if (item != null) {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "name=? And number=?";
			Cursor resultSet = db.query("favorite_table",
					null, selection, args(item.getPassword(),
							item.getUsername()), null, null, null);
			if (resultSet != null && resultSet.getCount() > 0) {
				isExist = true;
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		}
		return isExist;
	}

	/**
	 * Deletes favourites by the same password-to-name and username-to-number pairing as
	 * isFavoriteExist. Returns true when at least one row went; a null item or no match gives
	 * false.
	 */
	public synchronized static boolean removeFavorite(Context context,
			AccountSettings item) {
		boolean isExist = false;
		if (item != null) {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "name=? And number=?";
			int rows = db.delete("favorite_table", selection,
					args(item.getPassword(), item.getUsername()));
			if (rows > 0) {
				isExist = true;
			}
		}
		return isExist;
	}

	/**
	 * Builds one AccountSettings per favourite row, filling password from name and username from
	 * number. The vibrate, sound and autostart flags come from three text columns read through
	 * VBlockerUtils.isTrueString. Returns null, not an empty list, when the table is empty.
	 */
	public synchronized static ArrayList<AccountSettings> getFavorites(
			Context context) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		Cursor cursor = db.query("favorite_table", null,
				null, null, null, null, null);
		ArrayList<AccountSettings> favorites = null;
		if (cursor != null && cursor.getCount() > 0) {
			favorites = new ArrayList<AccountSettings>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				AccountSettings whiteNumber = new AccountSettings();
				whiteNumber.setPassword(cursor.getString(cursor
						.getColumnIndex("name")));
				whiteNumber.setUsername(cursor.getString(cursor
						.getColumnIndex("number")));
				whiteNumber.setVibrate(VBlockerUtils.isTrueString(cursor
						.getString(cursor
								.getColumnIndex("isAlreadyAddedToBlocklist"))));
				whiteNumber.setSound(VBlockerUtils.isTrueString(cursor
						.getString(cursor
								.getColumnIndex("isAlreadyAddedToWhitelist"))));
				whiteNumber.setAutoStart(VBlockerUtils.isTrueString(cursor
						.getString(cursor
								.getColumnIndex("isReportSpamNumber"))));
				favorites.add(whiteNumber);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		return favorites;
	}

	/**
	 * Inserts a favourite unless isFavoriteExist already finds it. Because result starts true, a
	 * duplicate also returns true; only a thrown exception makes it false.
	 */
	public synchronized static boolean addFavorite(Context context,
			AccountSettings item) {
		boolean result = true;
		try {
			if (isFavoriteExist(context, item)) {
				DebugLog.logWithTag("TEST", "isWhiteContactExist");
			} else {
				BlockerDatabase db = BlockerDatabase.getInstance(context);
				SQLiteDatabase databaseObj = db.getDatabase();
				// The row is written in its own transaction. endTransaction in the finally block
				// commits only if setTransactionSuccessful was reached, so a failed bind or
				// execute rolls back.
				databaseObj.beginTransaction();
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
						databaseObj, "favorite_table");
				try {
					// Locking is switched off only around the insert and switched back on in the
					// finally block before the transaction ends.
					databaseObj.setLockingEnabled(false);
					ih.prepareForInsert();
					ih.bind(ih.getColumnIndex("name"), item.getPassword());
					ih.bind(ih.getColumnIndex("number"), item.getUsername());
					// Vibrate, sound and autostart go into these three columns in that order, and
					// getFavorites reads them back by the same pairs.
					ih.bind(ih.getColumnIndex("isAlreadyAddedToBlocklist"),
							item.isVibrate());
					ih.bind(ih.getColumnIndex("isAlreadyAddedToWhitelist"),
							item.isSound());
					ih.bind(ih.getColumnIndex("isReportSpamNumber"),
							item.isAutoStart());
					ih.execute();
					databaseObj.setTransactionSuccessful();
				} catch (Exception e) {
					result = false;
					e.printStackTrace();
					Log.d("TEST", "addFavorite err:" + e.getMessage());
				} finally {
					if (ih != null) {
						ih.close();
					}
					databaseObj.setLockingEnabled(true);
					databaseObj.endTransaction();
				}

			}
		} catch (Exception e) {
			result = false;
			Log.d("TEST", "addFavorite err:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Deletes the block entry whose number equals the normalised argument, then marks every logged
	 * call or message from that number read. An empty or null number returns false at once.
	 */
	public synchronized static boolean removeBlacklistItem(Context context,
			String number) {
		boolean result = false;
		if (!TextUtils.isEmpty(number)) {
			number = VBlockerUtils.stripQuotesAndSpaces(context, number);
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "number=?";
			int count = db.delete("block_table", selection,
					args(number));
			if (count > 0) {
				result = true;
			}
			DebugLog.logWithTag("TEST", "removeBlacklistItem count :" + count);
			// Runs even when nothing was deleted, so the log's unread state for that number is
			// cleared either way.
			markMessagesReadByNumber(context, number);
		}
		return result;
	}

	/**
	 * Removes every block entry whose number contains the normalised text anywhere, so 123 deletes
	 * 0123, 1234 and 51239 alike. Unlike removeBlacklistItem, it leaves the message log untouched.
	 */
	public synchronized static boolean removeBlacklistItemByNumberLike(
			Context context, String number) {
		boolean result = false;
		if (!TextUtils.isEmpty(number)) {
			number = VBlockerUtils.stripQuotesAndSpaces(context, number);
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "number LIKE ?";
			int count = db.delete("block_table", selection,
					args("%" + number + "%"));
			if (count > 0) {
				result = true;
			}
			DebugLog.logWithTag("TEST", "removeBlacklistItemFromNumberByLike count :"
					+ count);
		}
		return result;
	}

	/**
	 * Checks the block table for the normalised number and also for a copy with spaces removed.
	 * Any exception from the first attempt falls through to the retry below. An exception in the
	 * retry is swallowed, leaving result false.
	 */
	public synchronized static boolean isBlockContactExistFromNumber(
			Context context, String number) {
		boolean result = false;
		try {
			if (!TextUtils.isEmpty(number)) {
				number = VBlockerUtils.stripQuotesAndSpaces(context, number);
				BlockerDatabase db = BlockerDatabase.getInstance(context);
				String selection = "number=? OR number=?";
				Cursor resultSet = db.query("block_table",
						null, selection, args(number, number.replace(" ", "")),
						null, null, null);
				if (resultSet != null && resultSet.getCount() > 0) {
					result = true;
				} else {
					result = false;
				}
				if (resultSet != null) {
					resultSet.close();
					resultSet = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Retry with an SQL-escaped number when the plain query failed.
			try {
				if (!TextUtils.isEmpty(number)) {
					// sqlEscapeString returns the number wrapped in single quotes with inner
					// quotes doubled, and that text is then bound as an ordinary argument.
					number = DatabaseUtils.sqlEscapeString(number);
					BlockerDatabase db = BlockerDatabase.getInstance(context);
					String selection = "number=? OR number=?";
					Cursor resultSet = db.query("block_table",
							null, selection, args(number, number.replace(" ", "")),
							null, null, null);
					if (resultSet != null && resultSet.getCount() > 0) {
						result = true;
					}
					if (resultSet != null) {
						resultSet.close();
						resultSet = null;
					}
				}
			} catch (Exception e1) {

			}
		}
		DebugLog.log("isBlockContactExistFromNumber-->" + result);
		return result;
	}

	/**
	 * Deletes each rule's row by normalised pattern and category (the date column), then marks
	 * that number's logged messages read. Returns true for any non-null list, even when no row
	 * matched; a null list returns false.
	 */
	public synchronized static boolean removeBlockNumbers(Context context,
			ArrayList<RuleItem> listItems) {

		boolean result = false;
		BlockerDatabase db = null;
		if (listItems != null) {
			final int count = listItems.size();
			for (int i = 0; i < count; i++) {
				RuleItem cItem = listItems.get(i);
				String number = VBlockerUtils.stripQuotesAndSpaces(context,
						cItem.getPattern());
				db = BlockerDatabase.getInstance(context);
				String selection = "number=? AND date=?";
				db.delete("block_table", selection,
						args(number, cItem.getCategory()));
				markMessagesReadByNumber(context, number);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Deletes whitelist log rows matching each item's normalised body (the number) and date. Only
	 * rows whose isWhitelistNumber column is the text false are removed, so actual whitelist
	 * entries survive. The read-marking and its broadcast run once after the loop, not per item.
	 */
	public synchronized static boolean removeWhitelistItems(Context context,
			ArrayList<MessageItem> listItems) {

		boolean result = false;
		if (listItems != null) {
			final int count = listItems.size();
			for (int i = 0; i < count; i++) {
				MessageItem cItem = listItems.get(i);
				BlockerDatabase db = BlockerDatabase.getInstance(context);
				String selection = "number=? AND date=? AND isWhitelistNumber=\"false\"";
				db.delete("whitelist_table", selection,
						args(VBlockerUtils.stripQuotesAndSpaces(context, cItem.getBody()),
								cItem.getDate()));
			}
			result = true;
			markWhitelistRead(context);
		}
		return result;
	}

	/**
	 * Inserts each rule into the block table inside one shared transaction, skipping rules that
	 * isBlockItemExist already finds. A failure on one rule is logged and the loop moves on.
	 * Returns false only for a null or empty list, or when an exception outside the per-item try
	 * struck before any rule was processed.
	 */
	public synchronized static boolean addBlockNumbers(Context context,
			ArrayList<RuleItem> listItems) {
		boolean result = false;
		DatabaseUtils.InsertHelper ih = null;
		SQLiteDatabase databaseObj = null;
		if (listItems != null && listItems.size() > 0) {
			result = true;
			boolean processed = false;
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			databaseObj = db.getDatabase();
			ih = new DatabaseUtils.InsertHelper(databaseObj, "block_table");
			try {
				databaseObj.beginTransaction();
				databaseObj.setLockingEnabled(false);

				for (RuleItem item : listItems) {
					try {
						// The duplicate check uses the upper-cased normalised pattern and
						// quote-trimmed label, the same forms bound below, so re-adding an
						// identical rule inserts nothing.
						if (!isBlockItemExist(context, item)) {
							String number = VBlockerUtils.stripQuotesAndSpaces(
									context, item.getPattern());
							String name = VBlockerUtils.trimQuotes(context,
									item.getLabel());
							// Pattern goes to number, category to date, description to type, label
							// to name and target to time. getBlockItems reads the columns back by
							// the same pairs.
							ih.prepareForInsert();
							ih.bind(ih.getColumnIndex("number"), number.toUpperCase());
							ih.bind(ih.getColumnIndex("date"), item.getCategory());
							ih.bind(ih.getColumnIndex("type"), item.getDescription());
							ih.bind(ih.getColumnIndex("call_block_status"), item.getCallFlag());
							ih.bind(ih.getColumnIndex("sms_block_status"), item.getSmsFlag());
							ih.bind(ih.getColumnIndex("name"), name);
							ih.bind(ih.getColumnIndex("time"), item.getTarget());
							ih.execute();
						}
						processed = true;
					} catch (Exception ex) {
						ex.printStackTrace();
						DebugLog.logWithTag("TEST", "addBlockNumberNEW error:"
								+ ex.getMessage());
					}
				}
			} catch (Exception e) {
				result = processed;
				e.printStackTrace();
				DebugLog.logWithTag("TEST", "addBlockNumberNEW error:"
						+ e.getMessage());
			} finally {
				if (ih != null) {
					ih.close();
					ih = null;
				}
				// Success is marked in the finally block, so any rows inserted before an exception
				// are committed rather than rolled back.
				databaseObj.setTransactionSuccessful();
				databaseObj.setLockingEnabled(true);
				databaseObj.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Whitelist counterpart of addBlockNumbers, with the same shared transaction, per-item error
	 * handling and return rule. When dontCheck is true the duplicate check is skipped and every
	 * item is inserted.
	 */
	public synchronized static boolean addWhiteNumbers(Context context,
			ArrayList<MessageItem> listItems, boolean dontCheck) {
		boolean result = false;
		DatabaseUtils.InsertHelper ih = null;
		SQLiteDatabase databaseObj = null;
		if (listItems != null && listItems.size() > 0) {
			result = true;
			boolean processed = false;
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			databaseObj = db.getDatabase();
			ih = new DatabaseUtils.InsertHelper(databaseObj, "whitelist_table");
			try {
				databaseObj.beginTransaction();
				databaseObj.setLockingEnabled(false);

				for (MessageItem item : listItems) {
					try {
						if (dontCheck || !isWhitelistExist(context, item)) {
							String number = VBlockerUtils.stripQuotesAndSpaces(
									context, item.getBody());
							String name = VBlockerUtils.trimQuotes(context,
									item.getSubject());
							// Body goes to number (normalised and upper-cased), date to date,
							// address to type, subject to name and threadId to time. Enabled goes
							// to isWhitelistNumber, status to message and readState to status.
							// getWhitelistByType reads the same pairs back.
							ih.prepareForInsert();
							ih.bind(ih.getColumnIndex("number"), number.toUpperCase());
							ih.bind(ih.getColumnIndex("date"), item.getDate());
							ih.bind(ih.getColumnIndex("type"), item.getAddress());
							ih.bind(ih.getColumnIndex("name"), name);
							ih.bind(ih.getColumnIndex("time"), item.getThreadId());
							ih.bind(ih.getColumnIndex("isWhitelistNumber"),
									item.getEnabled());
							ih.bind(ih.getColumnIndex("message"), item.getStatus());
							ih.bind(ih.getColumnIndex("status"), item.getReadState());
							ih.execute();
						}
						processed = true;
					} catch (Exception ex) {
						ex.printStackTrace();
						DebugLog.logWithTag("TEST", "addWhiteNumberNEW error:"
								+ ex.getMessage());
					}
				}
			} catch (Exception e) {
				result = processed;
				e.printStackTrace();
				DebugLog.logWithTag("TEST", "addWhiteNumberNEW error:"
						+ e.getMessage());
			} finally {
				if (ih != null) {
					ih.close();
					ih = null;
				}
				databaseObj.setTransactionSuccessful();
				databaseObj.setLockingEnabled(true);
				databaseObj.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Deletes each schedule by its identifying columns: to time, from time and day for a repeating
	 * schedule, or from time, to time and date for a once_time one. DeviceInfo carries schedule
	 * values in fields with unrelated names: brand is from_time, model is to_time, locale is day,
	 * carrier is date and timezone is type.
	 */
	public synchronized static boolean removeSchedules(Context context,
			ArrayList<DeviceInfo> listItems) {

		boolean result = false;
		if (listItems != null) {
			final int count = listItems.size();
			for (int i = 0; i < count; i++) {
				DeviceInfo cItem = listItems.get(i);
				BlockerDatabase db = BlockerDatabase.getInstance(context);

				String selection = "to_time=? AND from_time=? AND day=?";
				String[] selectionArgs = args(cItem.getModel(),
						cItem.getBrand(), cItem.getLocale());
				if (cItem.getTimezone().equals("once_time")) {
					selection = "from_time=? AND to_time=? AND date=?";
					selectionArgs = args(cItem.getBrand(), cItem.getModel(),
							cItem.getCarrier());
				}
				db.delete("schedule_table", selection,
						selectionArgs);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Builds a two-level lookup of whitelist rows whose isWhitelistNumber column is the text true.
	 * The outer key is the last character of the cleaned number and the inner map is keyed by the
	 * whole cleaned number, so 5551234 lands in bucket 4 under key 5551234. Returns null when no
	 * rows match.
	 */
	public synchronized static HashMap<String, HashMap<String, MessageItem>> getWhitelistMap(
			Context context) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		HashMap<String, HashMap<String, MessageItem>> whiteList = null;
		Cursor cursor = db.query("whitelist_table",
				null, "isWhitelistNumber='true'",
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			int count = cursor.getCount();
			whiteList = new HashMap<String, HashMap<String, MessageItem>>();
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				try {
					MessageItem whiteNumber = new MessageItem();
					whiteNumber.setSubject(cursor.getString(cursor
							.getColumnIndex("name")));
					String body = cursor
							.getString(cursor
									.getColumnIndex("number"));
					// Numbers are cleaned with VBlockerUtils.cleanPhoneNumber before keying, so a
					// caller must clean a lookup number the same way before picking its bucket.
					whiteNumber.setBody(VBlockerUtils.cleanPhoneNumber(body));
					if (!TextUtils.isEmpty(whiteNumber.getBody())) {
						// Numbers are bucketed by their last character.
						String keyValue = whiteNumber.getBody().substring(
								whiteNumber.getBody().length() - 1,
								whiteNumber.getBody().length());
						if (whiteList.containsKey(keyValue)) {
							// A second row with the same cleaned number replaces the first in its
							// bucket.
							whiteList.get(keyValue).put(
									whiteNumber.getBody(), whiteNumber);
						} else {
							HashMap<String, MessageItem> whiteListSpecific = new HashMap<String, MessageItem>();
							whiteListSpecific.put(whiteNumber.getBody(),
									whiteNumber);
							whiteList.put(keyValue, whiteListSpecific);
						}
					}

				} catch (Exception ex) {
					// A row that throws is skipped, and the cursor still advances below.
					ex.printStackTrace();
				}
				cursor.moveToNext();
			}

		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return whiteList;
	}

	/**
	 * Block-list counterpart of getWhitelistMap over every block row. Its keys come from the
	 * upper-cased stored number rather than a cleaned one, and each entry carries the name and
	 * both block flags.
	 */
	public synchronized static HashMap<String, HashMap<String, RuleItem>> getBlockMap(
			Context context) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		HashMap<String, HashMap<String, RuleItem>> blackList = null;
		Cursor cursor = db.query("block_table", null, null,
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			int count = cursor.getCount();
			blackList = new HashMap<String, HashMap<String, RuleItem>>();
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				try {
					RuleItem blackItem = new RuleItem();
					blackItem.setLabel(cursor.getString(cursor
							.getColumnIndex("name")));
					// A null number makes toUpperCase throw, and the empty catch below drops that
					// row silently.
					blackItem.setPattern(cursor.getString(
							cursor.getColumnIndex("number"))
							.toUpperCase());
					blackItem.setCallFlag(cursor.getString(cursor
							.getColumnIndex("call_block_status")));
					blackItem.setSmsFlag(cursor.getString(cursor
							.getColumnIndex("sms_block_status")));
					if (!TextUtils.isEmpty(blackItem.getPattern())) {
						// Numbers are bucketed by their last character.
						String keyValue = blackItem.getPattern()
								.substring(blackItem.getPattern().length() - 1,
										blackItem.getPattern().length());
						if (blackList.containsKey(keyValue)) {
							blackList.get(keyValue).put(blackItem.getPattern(),
									blackItem);
						} else {
							HashMap<String, RuleItem> contactsHashMapLcl = new HashMap<String, RuleItem>();
							contactsHashMapLcl.put(blackItem.getPattern(),
									blackItem);
							blackList.put(keyValue, contactsHashMapLcl);
						}
					}
				} catch (Exception ex) {
				}
				cursor.moveToNext();
			}

		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return blackList;
	}

	/**
	 * Reads every phone entry from the contacts provider, ordered by display name, into the same
	 * last-character buckets as getWhitelistMap. Each KeyValue holds the cleaned number as key and
	 * the trimmed name as value. Returns null when there are no phone rows or no cursor.
	 */
	public synchronized static HashMap<String, HashMap<String, KeyValue>> getContactMap(
			Context context) {
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				null, null, null, "display_name ASC");
		HashMap<String, HashMap<String, KeyValue>> contactsMap = null;
		if (cursor != null && cursor.getCount() > 0) {
			int count = cursor.getCount();
			contactsMap = new HashMap<String, HashMap<String, KeyValue>>();
			cursor.moveToFirst();
			int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			int phoneIndex = cursor.getColumnIndex(Phone.NUMBER);
			for (int i = 0; i < count; i++) {
				try {
					String name = cursor.getString(nameIndex);
					String phone = cursor.getString(phoneIndex);
					if (!TextUtils.isEmpty(phone)) {
						phone = VBlockerUtils.cleanPhoneNumber(phone);
						if (!TextUtils.isEmpty(name)) {
							name = name.trim();
						} else {
							// A contact with an empty name gets the application's unknown-name
							// text instead.
							name = BlockerApplication.getUnknownString();
						}
						KeyValue keyValue = new KeyValue();
						keyValue.setValue(name);
						keyValue.setKey(phone);
						if (!TextUtils.isEmpty(keyValue.getKey())) {
							// Numbers are bucketed by their last character.
							String dKey = keyValue.getKey().substring(
									keyValue.getKey().length() - 1,
									keyValue.getKey().length());

							if (contactsMap.containsKey(dKey)) {
								// Rows arrive in ascending name order, so when two contacts share
								// a cleaned number, the one whose name sorts later replaces the
								// earlier one.
								contactsMap.get(dKey).put(keyValue.getKey(),
										keyValue);
							} else {
								HashMap<String, KeyValue> contactsHashMapLcl = new HashMap<String, KeyValue>();
								contactsHashMapLcl.put(keyValue.getKey(),
										keyValue);
								contactsMap.put(dKey, contactsHashMapLcl);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return contactsMap;
	}

	/**
	 * Exact match on normalised number and quote-trimmed name. The number is not upper-cased here,
	 * whereas isBlockItemExist upper-cases it.
	 */
	public synchronized static boolean isBlockNumberExist(Context context,
			String number, String name) {
		boolean isBlockItemExist = false;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=? AND name=?";
		Cursor resultSet = db.query("block_table", null,
				selection, args(VBlockerUtils.stripQuotesAndSpaces(context, number),
						VBlockerUtils.trimQuotes(context, name)), null, null, null);
		if (resultSet != null && resultSet.getCount() > 0) {
			isBlockItemExist = true;
		}
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
		return isBlockItemExist;
	}

	/**
	 * Reports whether a schedule with the same times exists, matching on day for repeating
	 * schedules and on date for once_time ones. Any exception, including one from a null item, is
	 * logged and reported as false.
	 */
	public synchronized static boolean isScheduleExist(Context context,
			DeviceInfo item) {
		boolean isBlockItemExist = false;
		try {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "to_time=? AND from_time=? AND day=?";
			String[] selectionArgs = args(item.getModel(), item.getBrand(),
					item.getLocale());
			if (item.getTimezone().equals("once_time")) {
				selection = "to_time=? AND from_time=? AND date=?";
				selectionArgs = args(item.getModel(), item.getBrand(),
						item.getCarrier());
			}
			Cursor resultSet = db.query("schedule_table",
					null, selection, selectionArgs, null, null, null);
			if (resultSet != null && resultSet.getCount() > 0) {
				isBlockItemExist = true;

			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TEST", "isScheduleExist err:" + e.getMessage());
		}
		return isBlockItemExist;
	}

	/**
	 * Finds the schedule by its old from, to and type values and rewrites all five of its schedule
	 * columns from the item. The update runs only when isScheduleExist finds no schedule already
	 * equal to the new values. In that case the list-update broadcast goes out even if no row
	 * matched, while the return value is true only when a row changed.
	 */
	public synchronized static boolean updateSchedule(Context context,
			DeviceInfo item, String from, String to, String type) {
		boolean result = false;
		try {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "from_time=? AND to_time=? AND type=?";
			String[] selectionArgs = args(from, to, type);
			ContentValues values = new ContentValues();
			values.put("from_time", item.getBrand());
			values.put("to_time", item.getModel());
			values.put("day", item.getLocale());
			values.put("type", item.getTimezone());
			values.put("date", item.getCarrier());
			if (!isScheduleExist(context, item)) {
				int rowsUpdated = db.update("schedule_table",
						values, selection, selectionArgs);
				Intent intent = new Intent(
						"vblocker.intent.action.SCHEDULE_LIST_UPDATE");
				context.sendBroadcast(intent);
				if (rowsUpdated > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logWithTag("TEST", "updateSchedule er:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Deletes one schedule by the same keys as removeSchedules and returns true when a row went.
	 */
	public synchronized static boolean removeSchedule(Context context,
			DeviceInfo item) {
		boolean isExist = false;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "to_time=? AND from_time=? AND day=?";
		String[] selectionArgs = args(item.getModel(), item.getBrand(),
				item.getLocale());
		if (item.getTimezone().equals("once_time")) {
			selection = "from_time=? AND to_time=? AND date=?";
			selectionArgs = args(item.getBrand(), item.getModel(),
					item.getCarrier());
		}

		int rows = db.delete("schedule_table", selection,
				selectionArgs);
		if (rows > 0) {
			isExist = true;
		}
		return isExist;
	}

	/**
	 * Maps each schedule row back onto a DeviceInfo using the field pairs listed at
	 * removeSchedules; the millisecond columns written by addSchedule are not read. Returns null
	 * for an empty table.
	 */
	public synchronized static ArrayList<DeviceInfo> getSchedules(Context context) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		Cursor cursor = db.query("schedule_table", null,
				null, null, null, null, null);
		ArrayList<DeviceInfo> scheduleItems = null;
		if (cursor != null && cursor.getCount() > 0) {
			scheduleItems = new ArrayList<DeviceInfo>();
			cursor.moveToFirst();
			int colCount = cursor.getCount();
			for (int i = 0; i < colCount; i++) {
				DeviceInfo scheduleItem = new DeviceInfo();
				scheduleItem.setBrand(cursor.getString(cursor
						.getColumnIndex("from_time")));
				scheduleItem.setModel(cursor.getString(cursor
						.getColumnIndex("to_time")));
				scheduleItem.setLocale(cursor.getString(cursor
						.getColumnIndex("day")));
				scheduleItem.setCarrier(cursor.getString(cursor
						.getColumnIndex("date")));
				scheduleItem.setTimezone(cursor.getString(cursor
						.getColumnIndex("type")));
				cursor.moveToNext();
				scheduleItems.add(scheduleItem);
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return scheduleItems;
	}

	/**
	 * Decides whether the current moment falls inside any schedule whose day column contains
	 * currentDay. A once_time schedule also needs its stored date to match today per
	 * VBlockerUtils.isSameDate, while other schedules apply on every matching day. The first hit
	 * stops the scan.
	 */
	public static synchronized boolean isBlockedBySchedule(Context context,
			String currentDay) {
		boolean result = false;
		Cursor resultSet = null;
		try {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "day LIKE ?";
			// The LIKE pattern matches currentDay anywhere in the day text, so one row can list
			// several days.
			resultSet = db.query("schedule_table", null,
					selection, args("%" + currentDay + "%"), null, null, null);

			if (resultSet != null && resultSet.getCount() > 0) {
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DATE);
				// Today's date is built as day-month-year without zero padding. Calendar months
				// start at 0, hence the plus one, so the fifth of March starts 5-3-.
				String currentDate = day + "-" + month + "-" + year;
				resultSet.moveToFirst();
				for (int i = 0; i < resultSet.getCount(); i++) {
					String fArrtime[] = resultSet
							.getString(resultSet
									.getColumnIndex("from_time")).split(":");
					String toArrtime[] = resultSet.getString(resultSet
							.getColumnIndex("to_time")).split(":");
					String dateValue = resultSet.getString(resultSet
							.getColumnIndex("date"));
					boolean isInValidDate = false;
					String type = resultSet.getString(resultSet
							.getColumnIndex("type"));
					if (type.equals("once_time")) {
						isInValidDate = VBlockerUtils.isSameDate(currentDate,
								dateValue);
					} else {
						isInValidDate = true;
					}
					if (isInValidDate) {
						// Each bound starts as the moment it was created and has only its hours
						// and minutes replaced, so all comparisons sit on today's timeline. For a
						// 09:00 to 17:30 schedule checked at 12:15, the current time lies strictly
						// between the bounds and the result is true.
						Date fromDate = new Date();
						Date toDate = new Date();
						Date currentTime = new Date();
						fromDate.setHours(Integer.parseInt(fArrtime[0]));
						fromDate.setMinutes(Integer.parseInt(fArrtime[1]));
						toDate.setHours(Integer.parseInt(toArrtime[0]));
						toDate.setMinutes(Integer.parseInt(toArrtime[1]));
						if (fromDate.getTime() == currentTime.getTime()
								|| toDate.getTime() == currentTime.getTime()) {
							DebugLog.logWithTag("TEST",
									"Schedule Blocking equal true");
							result = true;
							break;
						}

						if (currentTime.getTime() > fromDate.getTime()
								&& currentTime.getTime() < toDate.getTime()) {
							DebugLog.logWithTag("TEST",
									"Schedule Blocking bwt true");
							result = true;
							break;
						}
					}
					resultSet.moveToNext();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			DebugLog.logWithTag("TEST", "is sche er:" + e.getMessage());
		} finally {
			if (resultSet != null)
				resultSet.close();
		}
		return result;
	}

	/**
	 * Inserts a schedule unless one with the same keys exists, in which case it returns true
	 * without writing or broadcasting. A successful insert sends the schedule-list update
	 * broadcast.
	 */
	public synchronized static boolean addSchedule(Context context,
			DeviceInfo item) {
		boolean result = false;
		if (isScheduleExist(context, item)) {
			DebugLog.logWithTag("TEST", "isScheduleExist");
			result = true;
		} else {
			try {
				BlockerDatabase db = BlockerDatabase.getInstance(context);

				SQLiteDatabase databaseObj = db.getDatabase();
				databaseObj.beginTransaction();
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
						databaseObj, "schedule_table");
				final int toTimeColumn = ih
						.getColumnIndex("to_time");
				final int fromTimeColumn = ih
						.getColumnIndex("from_time");
				final int dateColumn = ih
						.getColumnIndex("date");
				final int dayColumn = ih
						.getColumnIndex("day");
				final int typeColumn = ih
						.getColumnIndex("type");
				final int toMillisColumn = ih
						.getColumnIndex("to_millies");
				final int fromMillisColumn = ih
						.getColumnIndex("from_millies");
				try {
					databaseObj.setLockingEnabled(false);
					ih.prepareForInsert();
					ih.bind(toTimeColumn, item.getModel());
					ih.bind(fromTimeColumn, item.getBrand());
					ih.bind(dateColumn, item.getCarrier());
					ih.bind(dayColumn, item.getLocale());
					ih.bind(typeColumn, item.getTimezone());
					// The serial and OS-version fields carry the to and from millisecond values
					// into to_millies and from_millies.
					ih.bind(toMillisColumn, item.getSerial());
					ih.bind(fromMillisColumn, item.getOsVersion());
					ih.execute();
					databaseObj.setTransactionSuccessful();
					result = true;
				} catch (Exception e) {
					result = false;
					DebugLog.logWithTag("TEST", "addSchedule error:" + e.getMessage());
					e.printStackTrace();
				} finally {
					if (ih != null) {
						ih.close();
						ih = null;
					}
					databaseObj.setLockingEnabled(true);
					databaseObj.endTransaction();
				}
			} catch (Exception e) {
				DebugLog.logWithTag("TEST", "addSchedule error:" + e.getMessage());
				e.printStackTrace();
			}
			if (result) {
				Intent intent = new Intent(
						"vblocker.intent.action.SCHEDULE_LIST_UPDATE");
				context.sendBroadcast(intent);
			}
		}
		return result;
	}

	/**
	 * Matches whitelist rows by upper-cased normalised body and quote-trimmed subject, the same
	 * forms addWhiteNumber and addWhiteNumbers store.
	 */
	public synchronized static boolean isWhitelistExist(Context context,
			MessageItem item) {

		boolean isWhitelistExist = false;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=? AND name=?";
		Cursor resultSet = db.query("whitelist_table",
				null, selection, args(
						VBlockerUtils.stripQuotesAndSpaces(context, item.getBody()).toUpperCase(),
						VBlockerUtils.trimQuotes(context, item.getSubject())),
				null, null, null);
		if (resultSet != null && resultSet.getCount() > 0) {
			isWhitelistExist = true;
		}
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
		return isWhitelistExist;
	}

	/**
	 * Inserts one whitelist row in its own transaction. With dontCheck false, an existing match
	 * returns true without inserting; with dontCheck true the row is always written, so identical
	 * rows can accumulate.
	 */
	public synchronized static boolean addWhiteNumber(Context context,
			MessageItem item, boolean dontCheck) {
		boolean result = false;
		if (!dontCheck && isWhitelistExist(context, item)) {
			result = true;
			DebugLog.logWithTag("TEST", "isWhiteContactExist");
		} else {
			try {
				BlockerDatabase db = BlockerDatabase.getInstance(context);
				SQLiteDatabase databaseObj = db.getDatabase();
				databaseObj.beginTransaction();
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
						databaseObj, "whitelist_table");
				final int numberColumn = ih
						.getColumnIndex("number");
				final int dateColumn = ih
						.getColumnIndex("date");
				final int typeColumn = ih
						.getColumnIndex("type");
				final int nameColumn = ih
						.getColumnIndex("name");
				final int timeColumn = ih
						.getColumnIndex("time");
				final int isWhitelistNumberColumn = ih
						.getColumnIndex("isWhitelistNumber");
				final int messageColumn = ih
						.getColumnIndex("message");
				final int statusColumn = ih
						.getColumnIndex("status");

				try {
					String number = VBlockerUtils.stripQuotesAndSpaces(context, item.getBody());
					String name = VBlockerUtils.trimQuotes(context,
							item.getSubject());
					databaseObj.setLockingEnabled(false);
					ih.prepareForInsert();
					ih.bind(numberColumn, number.toUpperCase());
					ih.bind(dateColumn, item.getDate());
					ih.bind(typeColumn, item.getAddress());
					ih.bind(nameColumn, name);
					ih.bind(timeColumn, item.getThreadId());
					ih.bind(isWhitelistNumberColumn, item.getEnabled());
					ih.bind(messageColumn, item.getStatus());
					ih.bind(statusColumn, item.getReadState());
					ih.execute();
					databaseObj.setTransactionSuccessful();
					result = true;
				} catch (Exception e) {
					result = false;
					e.printStackTrace();
					DebugLog.logWithTag("TEST", "addWhiteNumber error:"
							+ e.getMessage());
				} finally {
					if (ih != null) {
						ih.close();
						ih = null;
					}
					databaseObj.setLockingEnabled(true);
					databaseObj.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
				DebugLog.logWithTag("TEST", "addWhiteNumber error:" + e.getMessage());
			}

		}
		return result;
	}

	/**
	 * Returns the date and time columns of the last row the query yields for the normalised
	 * number, joined by a space, or null when there are none.
	 */
	public synchronized static String getLastWhitelistDatetime(Context context,
			String number) {
		String datetime = null;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=?";
		Cursor resultSet = db.query("whitelist_table",
				null, selection,
				args(VBlockerUtils.stripQuotesAndSpaces(context, number)),
				null, null, null);
		if (resultSet != null && resultSet.getCount() > 0) {
			resultSet.moveToLast();
			datetime = resultSet.getString(resultSet.getColumnIndex("date"))
					+ " "
					+ resultSet.getString(resultSet.getColumnIndex("time"));
		}
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
		return datetime;
	}

	/**
	 * Deletes whitelist rows by normalised number and date, whatever their isWhitelistNumber
	 * value, then marks all whitelist rows read.
	 */
	public synchronized static boolean removeWhitelistByDate(Context context,
			MessageItem item) {

		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=? AND date=?";
		int count = db.delete("whitelist_table", selection,
				args(VBlockerUtils.stripQuotesAndSpaces(context, item.getBody()),
						item.getDate()));
		boolean result = count > 0;
		markWhitelistRead(context);
		return result;
	}

	/**
	 * Deletes by normalised number and the subject exactly as given. The subject is not
	 * quote-trimmed here, so it matches only when the caller passes the stored form.
	 */
	public synchronized static boolean removeWhitelistItem(Context context,
			MessageItem item) {

		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=? AND name=?";
		int count = db.delete("whitelist_table", selection,
				args(VBlockerUtils.stripQuotesAndSpaces(context, item.getBody()),
						item.getSubject()));
		boolean result = count > 0;
		DebugLog.logWithTag("TEST", "removeWhitelistItem count :" + count);
		markWhitelistRead(context);
		return result;
	}

	/**
	 * Empties the whitelist table. The read-marking that follows then updates no rows, so no
	 * update broadcast is sent.
	 */
	public synchronized static boolean removeAllWhitelist(Context context) {

		BlockerDatabase db = BlockerDatabase.getInstance(context);
		int count = db.delete("whitelist_table", null, null);
		boolean result = count > 0;
		markWhitelistRead(context);
		return result;
	}

	/**
	 * Single-item form of the removeWhitelistItems delete: only rows with that number and date
	 * whose isWhitelistNumber is the text false.
	 */
	public synchronized static boolean removeNonWhitelistEntry(Context context,
			MessageItem item) {

		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=? AND date=? AND isWhitelistNumber=\"false\"";
		int count = db.delete("whitelist_table", selection,
				args(VBlockerUtils.stripQuotesAndSpaces(context, item.getBody()),
						item.getDate()));
		boolean result = count > 0;
		markWhitelistRead(context);
		return result;
	}

	/**
	 * Replaces the number column on every whitelist row equal to fromNumber. Neither number is
	 * normalised, so callers must pass stored forms.
	 */
	public synchronized static void updateWhitelistNumber(Context context,
			String fromNumber, String toNumber) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=?";
		ContentValues values = new ContentValues();
		values.put("number", toNumber);
		db.update("whitelist_table", values, selection,
				args(fromNumber));
	}

	/**
	 * Sets status to read on every whitelist row. It broadcasts the whitelist update whenever at
	 * least one row exists, whether or not any status actually changed.
	 */
	public synchronized static void markWhitelistRead(Context context) {
		ContentValues values = new ContentValues();
		values.put("status", "read");
		int rows = BlockerDatabase.getInstance(context).update(
				"whitelist_table", values, null, null);
		if (rows > 0) {
			context.sendBroadcast(new Intent("vblocker.intent.action.WHITELIST_UPDATED"));
		}
	}

	/**
	 * Same, limited to rows whose number equals the argument exactly, with no normalisation.
	 */
	public synchronized static void markWhitelistReadByNumber(Context context,
			String number) {
		ContentValues values = new ContentValues();
		String selection = "number=?";
		values.put("status", "read");
		int rows = BlockerDatabase.getInstance(context).update(
				"whitelist_table", values, selection, args(number));
		if (rows > 0) {
			context.sendBroadcast(new Intent("vblocker.intent.action.WHITELIST_UPDATED"));
		}
	}

	/**
	 * Counts unread whitelist log rows flagged isWhitelistNumber false for the normalised number.
	 * The list and search builders store this count as an item's priority or duration.
	 */
	public synchronized static int countUnreadNonWhitelistByNumber(
			Context context, String number) {
		int count = 0;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "status=\"unread\" AND number=? AND isWhitelistNumber=\"false\"";
		Cursor cursor = db.query("whitelist_table", null,
				selection, args(VBlockerUtils.stripQuotesAndSpaces(context, number)),
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			count = cursor.getCount();
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return count;
	}

	/**
	 * Counts all unread rows flagged isWhitelistNumber false; any exception yields 0.
	 */
	public synchronized static int countUnreadNonWhitelist(Context context) {
		int ret = 0;
		try {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "status=\"unread\" AND isWhitelistNumber=\"false\"";
			Cursor cursor = db.query("whitelist_table", null,
					selection, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				ret = cursor.getCount();
			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} catch (Exception ex) {

		}
		return ret;
	}

	/**
	 * Lists rows flagged isWhitelistNumber false for the normalised number. Each item gets its
	 * number's unread count as priority, and as folder the date and time of that number's last
	 * whitelist row, falling back to its own date and time. Two extra queries run per row under
	 * the same class lock; returns null when none.
	 */
	public synchronized static ArrayList<MessageItem> getWhitelistByNumber(
			Context context, String number) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=? AND isWhitelistNumber=\"false\"";
		Cursor cursor = db.query("whitelist_table", null,
				selection, args(VBlockerUtils.stripQuotesAndSpaces(context, number)),
				null, null, null);
		ArrayList<MessageItem> mItems = null;
		if (cursor != null && cursor.getCount() > 0) {
			mItems = new ArrayList<MessageItem>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				MessageItem item = new MessageItem();
				item.setSubject(cursor.getString(cursor.getColumnIndex("name")));
				item.setBody(cursor.getString(cursor.getColumnIndex("number")));
				item.setDate(cursor.getString(cursor.getColumnIndex("date")));
				item.setThreadId(cursor.getString(cursor.getColumnIndex("time")));
				item.setStatus(cursor.getString(cursor.getColumnIndex("message")));
				item.setAddress(cursor.getString(cursor.getColumnIndex("type")));
				item.setReadState(cursor.getString(cursor.getColumnIndex("status")));
				String priority = String.valueOf(countUnreadNonWhitelistByNumber(
						context, item.getBody()));
				String date = getLastWhitelistDatetime(context,
						item.getBody());
				if (!TextUtils.isEmpty(date)) {
					item.setFolder(date);
				} else {
					item.setFolder(item.getDate() + " "
							+ item.getThreadId());
				}
				item.setPriority(priority);
				mItems.add(item);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return mItems;
	}

	/**
	 * Lists whitelist rows whose isWhitelistNumber text equals type, decorated as in
	 * getWhitelistByNumber. An exception on any row stops the loop and returns the items built so
	 * far.
	 */
	public synchronized static ArrayList<MessageItem> getWhitelistByType(
			Context context, String type) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "isWhitelistNumber=?";
		Cursor cursor = db.query("whitelist_table", null,
				selection, args(type), null, null, null);
		ArrayList<MessageItem> mItems = null;
		if (cursor != null && cursor.getCount() > 0) {
			mItems = new ArrayList<MessageItem>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				try {
					MessageItem item = new MessageItem();
					item.setSubject(cursor.getString(cursor.getColumnIndex("name")));
					item.setBody(cursor.getString(cursor.getColumnIndex("number")));
					item.setDate(cursor.getString(cursor.getColumnIndex("date")));
					item.setThreadId(cursor.getString(cursor.getColumnIndex("time")));
					item.setStatus(cursor.getString(cursor.getColumnIndex("message")));
					item.setAddress(cursor.getString(cursor.getColumnIndex("type")));
					item.setReadState(cursor.getString(cursor.getColumnIndex("status")));
					String priority = String
							.valueOf(countUnreadNonWhitelistByNumber(context,
									item.getBody()));
					String date = getLastWhitelistDatetime(context,
							item.getBody());
					if (!TextUtils.isEmpty(date)) {
						item.setFolder(date);
					} else {
						item.setFolder(item.getDate() + " "
								+ item.getThreadId());
					}
					item.setPriority(priority);
					mItems.add(item);
					cursor.moveToNext();
				} catch (Exception ex) {
					DebugLog.log("getWhiteList Err->" + ex.getMessage());
					break;
				}
			}

		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return mItems;
	}

	/**
	 * Counts unread log rows for one word or series value. A null or empty w skips upper-casing,
	 * and null then binds through args as the text null.
	 */
	public synchronized static int countUnreadBySeriesWord(Context context,
			String w) {
		int count = 0;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String value = w;
		if (!TextUtils.isEmpty(value)) {
			value = value.toUpperCase();
		}
		String selection = "status=\"unread\" AND series_word_value=?";
		Cursor cursor = db.query("call_message_table", null,
				selection, args(value), null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			count = cursor.getCount();
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return count;
	}

	/**
	 * Counts unread log rows with the given block reason.
	 */
	public synchronized static int countUnreadByBlockReason(Context context,
			String blockReason) {
		int count = 0;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "status=\"unread\" AND block_reason=?";
		Cursor cursor = db.query("call_message_table", null,
				selection, args(blockReason), null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			count = cursor.getCount();
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return count;
	}

	/**
	 * Returns the date and time of the last log row for a block reason, joined by a space. Errors
	 * are logged and give null.
	 */
	public synchronized static String getLastBlockDatetimeByReason(
			Context context, String wReason) {
		String datetime = null;
		try {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "block_reason=?";
			Cursor resultSet = db.query("call_message_table",
					null, selection, args(wReason), null, null, null);
			if (resultSet != null && resultSet.getCount() > 0) {
				resultSet.moveToLast();
				datetime = resultSet.getString(resultSet.getColumnIndex("date"))
						+ " "
						+ resultSet.getString(resultSet.getColumnIndex("time"));
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		} catch (Exception e) {
			DebugLog.logWithTag("TEST", "getLastBlockDatetimeFromWordSeries err:"
					+ e.getMessage());
			e.printStackTrace();
		}

		return datetime;
	}

	/**
	 * Same for a normalised number and a log type; getBlockItems uses it for the url field.
	 */
	public synchronized static String getLastMessageDatetime(Context context,
			String number, String type) {
		String datetime = null;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=? AND type=?";
		Cursor resultSet = db.query("call_message_table",
				null, selection,
				args(VBlockerUtils.stripQuotesAndSpaces(context, number), type),
				null, null, null);
		if (resultSet != null && resultSet.getCount() > 0) {
			resultSet.moveToLast();
			datetime = resultSet.getString(resultSet.getColumnIndex("date"))
					+ " "
					+ resultSet.getString(resultSet.getColumnIndex("time"));
		}
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
		return datetime;
	}

	/**
	 * Counts unread log rows for the normalised number whose series_word_value is NULL, so
	 * messages caught by a word or series rule stay out of the number's count.
	 */
	public synchronized static int countUnreadNonSeriesByNumber(Context context,
			String number) {
		int count = 0;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "status=\"unread\" AND number=? AND series_word_value is null";
		Cursor cursor = db.query("call_message_table", null,
				selection, args(VBlockerUtils.stripQuotesAndSpaces(context, number)),
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			count = cursor.getCount();
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return count;
	}

	/**
	 * Counts unread log rows of one type, such as the call and message types
	 * getMessagesByDateAndKind selects.
	 */
	public synchronized static int countUnreadByType(Context context, String type) {
		int count = 0;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "status='unread' AND type=?";
		Cursor cursor = db.query("call_message_table", null,
				selection, args(type), null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			count = cursor.getCount();
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return count;
	}

	/**
	 * Marks all log rows of a type read, and broadcasts the message-database update when any row
	 * matched.
	 */
	public synchronized static void markMessagesReadByType(Context context,
			String type) {
		ContentValues values = new ContentValues();
		String selection = "type=?";
		values.put("status", "read");
		int rows = BlockerDatabase.getInstance(context).update(
				"call_message_table", values, selection, args(type));
		if (rows > 0) {
			context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
		}
	}

	/**
	 * Marks every log row of the number read. Normalisation happens here, so callers may pass raw
	 * numbers.
	 */
	public synchronized static void markMessagesReadByNumber(Context context,
			String number) {
		String selection = "number=?";
		ContentValues values = new ContentValues();
		values.put("status", "read");
		int rows = BlockerDatabase.getInstance(context).update(
				"call_message_table", values, selection,
				args(VBlockerUtils.stripQuotesAndSpaces(context, number)));
		if (rows > 0) {
			context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
		}
	}

	/**
	 * Marks one log entry read, identified by number, id, date and time. The id argument is
	 * compared with the type column, the item's email with date and its organization with time,
	 * following the mapping insertMessage writes. A null item does nothing, and a hit sends the
	 * status-update broadcast rather than the message-database one.
	 */
	public synchronized static void markMessageRead(Context context,
			ContactItem contactItem, String id) {
		if (contactItem != null) {
			String selection = "number=? AND type=? AND date=? AND time=?";
			ContentValues values = new ContentValues();
			values.put("status", "read");
			int rows = BlockerDatabase.getInstance(context).update(
					"call_message_table", values, selection,
					args(VBlockerUtils.stripQuotesAndSpaces(context, contactItem.getPhone()),
							id, contactItem.getEmail(),
							contactItem.getOrganization()));
			DebugLog.logWithTag("TEST", "rows:" + rows);
			if (rows > 0) {
				context.sendBroadcast(new Intent(
						"vblocker.intent.action.ACTION_INTENT_STATUS_DB_UPDATED"));
			}
		}
	}

	/**
	 * Deletes log rows by block reason, date, name and time, adding series_word_value when the
	 * item's title is set. Fields follow the insertMessage mapping: type is block_reason, email is
	 * date, organization is time and title is series_word_value.
	 */
	public synchronized static boolean deleteMessage(Context context,
			ContactItem contactItem) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = null;
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(contactItem.getTitle())) {
			selection = "block_reason=? AND date=? AND name=? AND time=?"
					+ " AND series_word_value=?";
			selectionArgs = args(contactItem.getType(), contactItem.getEmail(),
					contactItem.getName(), contactItem.getOrganization(),
					contactItem.getTitle());
		} else {
			selection = "block_reason=? AND date=? AND name=? AND time=?";
			selectionArgs = args(contactItem.getType(),
					contactItem.getEmail(), contactItem.getName(),
					contactItem.getOrganization());
		}
		boolean result = false;
		int rowAffected = db.delete("call_message_table",
				selection, selectionArgs);
		if (rowAffected > 0) {
			result = true;
			context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
		}
		return result;
	}

	/**
	 * Deletes one log row by number, date, row id and time. The row id comes from lookupKey, which
	 * the getMessagesBy methods fill from _id. Exceptions are logged and give false.
	 */
	public synchronized static boolean removeMessage(Context context,
			ContactItem contactItem) {
		boolean result = false;
		try {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "number=? AND date=? AND _id=? AND time=?";
			int rowAffected = db.delete(
					"call_message_table", selection,
					args(contactItem.getPhone(), contactItem.getEmail(),
							contactItem.getLookupKey(),
							contactItem.getOrganization()));
			if (rowAffected > 0) {
				result = true;
				context.sendBroadcast(new Intent(
						"vblocker.intent.action.MESSAGE_DB_UPDATED"));
			}
		} catch (Exception e) {
			DebugLog.logWithTag("TEST", "removeMessage erro:" + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes every log row whose type equals the item's address field.
	 */
	public synchronized static boolean removeMessagesByType(Context context,
			ContactItem contactItem) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "type=?";
		boolean result = false;
		int rowAffected = db.delete("call_message_table",
				selection, args(contactItem.getAddress()));
		if (rowAffected > 0) {
			result = true;
			context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
		}
		return result;
	}

	/**
	 * Deletes log rows for a block reason. An empty message, or a comma-separated one, clears the
	 * whole reason; a single value limits the delete to that series_word_value.
	 */
	public synchronized static boolean removeMessagesByBlockReason(
			Context context, String blockReason, String message) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = null;
		String[] selectionArgs = args(blockReason);
		if (TextUtils.isEmpty(message) || message.contains(",")) {
			selection = "block_reason=?";
		} else {
			// series_word_value is stored upper case, as countUnreadBySeriesWord expects.
			selection = "block_reason=? AND series_word_value=?";
			selectionArgs = args(blockReason, message.toUpperCase());
		}
		boolean result = false;
		int rowAffected = db.delete("call_message_table",
				selection, selectionArgs);
		if (rowAffected > 0) {
			result = true;
			context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
		}
		return result;
	}

	/**
	 * Deletes every log row for the normalised number and broadcasts when any went.
	 */
	public synchronized static boolean removeMessagesByNumber(Context context,
			String number) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=?";
		boolean result = false;
		int rowAffected = db.delete("call_message_table",
				selection, args(VBlockerUtils.stripQuotesAndSpaces(context, number)));
		if (rowAffected > 0) {
			result = true;
			context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
		}
		return result;
	}

	/**
	 * Deletes the block row by normalised pattern and category (the date column), then marks that
	 * number's log rows read. markMessagesReadByNumber normalises the raw pattern itself.
	 */
	public synchronized static boolean removeBlockItemByDate(Context context,
			RuleItem cItem) {

		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=? AND date=?";
		int count = db.delete("block_table", selection,
				args(VBlockerUtils.stripQuotesAndSpaces(context, cItem.getPattern()),
						cItem.getCategory()));
		boolean result = count > 0;
		markMessagesReadByNumber(context, cItem.getPattern());
		return result;
	}

	/**
	 * Writes one blocked call or message to the log in its own transaction. Phone maps to number,
	 * email to date, organization to time, note to message, address to type, readState to status,
	 * type to block_reason and title to series_word_value. The number is normalised but not
	 * upper-cased. Any failure returns false, and the outer catch swallows errors raised before
	 * the insert starts.
	 */
	public synchronized static boolean insertMessage(Context context,
			ContactItem contactItem) {
		boolean result = false;

		try {
			String number = VBlockerUtils.stripQuotesAndSpaces(context, contactItem.getPhone());
			String name = VBlockerUtils.trimQuotes(context, contactItem.getName());
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			SQLiteDatabase databaseObj = db.getDatabase();
			databaseObj.beginTransaction();
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
					databaseObj, "call_message_table");
			final int numberColumn = ih
					.getColumnIndex("number");
			final int dateColumn = ih
					.getColumnIndex("date");
			final int timeColumn = ih
					.getColumnIndex("time");
			final int messageColumn = ih
					.getColumnIndex("message");
			final int typeColumn = ih
					.getColumnIndex("type");
			final int nameColumn = ih
					.getColumnIndex("name");
			final int statusColumn = ih
					.getColumnIndex("status");
			final int blockReasonColumn = ih
					.getColumnIndex("block_reason");
			final int seriesWordValueColumn = ih
					.getColumnIndex("series_word_value");
			try {
				databaseObj.setLockingEnabled(false);
				ih.prepareForInsert();
				ih.bind(numberColumn, number);
				ih.bind(dateColumn, contactItem.getEmail());
				ih.bind(timeColumn, contactItem.getOrganization());
				ih.bind(messageColumn, contactItem.getNote());
				ih.bind(typeColumn, contactItem.getAddress());
				ih.bind(nameColumn, name);
				ih.bind(statusColumn, contactItem.getReadState());
				ih.bind(blockReasonColumn, contactItem.getType());
				ih.bind(seriesWordValueColumn, contactItem.getTitle());
				ih.execute();
				databaseObj.setTransactionSuccessful();
				result = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (ih != null) {
					ih.close();
					ih = null;
				}
				databaseObj.setLockingEnabled(true);
				databaseObj.endTransaction();
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Duplicate check used by the add paths, matching the upper-cased normalised pattern plus the
	 * quote-trimmed label. A null item returns false.
	 */
	public synchronized static boolean isBlockItemExist(Context context,
			RuleItem item) {

		boolean isBlockItemExist = false;
		if (item != null) {
			BlockerDatabase db = BlockerDatabase.getInstance(context);
			String selection = "number=? AND name=?";
			Cursor resultSet = db.query("block_table", null,
					selection, args(
							VBlockerUtils.stripQuotesAndSpaces(context, item.getPattern()).toUpperCase(),
							VBlockerUtils.trimQuotes(context, item.getLabel())),
					null, null, null);
			if (resultSet != null && resultSet.getCount() > 0) {
				isBlockItemExist = true;
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		}
		return isBlockItemExist;
	}

	/**
	 * Inserts one rule into the block table with the addBlockNumbers column mapping. If
	 * isBlockItemExist already finds it, returns true without writing.
	 */
	public synchronized static boolean addBlockItem(Context context,
			RuleItem item) {
		boolean result = false;
		if (isBlockItemExist(context, item)) {
			DebugLog.logWithTag("TEST", "isBlockContactExist");
			result = true;
		} else {
			try {
				BlockerDatabase db = BlockerDatabase.getInstance(context);
				SQLiteDatabase databaseObj = db.getDatabase();
				databaseObj.beginTransaction();
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
						databaseObj, "block_table");
				final int numberColumn = ih
						.getColumnIndex("number");
				final int dateColumn = ih
						.getColumnIndex("date");
				final int typeColumn = ih
						.getColumnIndex("type");
				final int callBlockStatusColumn = ih
						.getColumnIndex("call_block_status");
				final int smsBlockStatusColumn = ih
						.getColumnIndex("sms_block_status");
				final int nameColumn = ih
						.getColumnIndex("name");
				final int timeColumn = ih
						.getColumnIndex("time");
				try {
					String number = VBlockerUtils.stripQuotesAndSpaces(context, item.getPattern());
					context.getResources()
							.getString(R.string.auto_response_call_desc);
					String name = VBlockerUtils
							.trimQuotes(context, item.getLabel());
					databaseObj.setLockingEnabled(false);
					ih.prepareForInsert();
					ih.bind(numberColumn, number.toUpperCase());
					ih.bind(dateColumn, item.getCategory());
					ih.bind(typeColumn, item.getDescription());
					ih.bind(callBlockStatusColumn, item.getCallFlag());
					ih.bind(smsBlockStatusColumn, item.getSmsFlag());
					ih.bind(nameColumn, name);
					ih.bind(timeColumn, item.getTarget());
					ih.execute();
					databaseObj.setTransactionSuccessful();
					result = true;
				} catch (Exception ex) {
					DebugLog.logWithTag("TEST", "addBlockNumber error:"
							+ ex.getMessage());
					ex.printStackTrace();
				} finally {
					if (ih != null) {
						ih.close();
						ih = null;
					}
					databaseObj.setLockingEnabled(true);
					databaseObj.endTransaction();
				}
			} catch (Exception e) {
				DebugLog.logWithTag("TEST", "addBlockNumber error:"
						+ e.getMessage());
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Lists log rows of one type as ContactItems by reversing the insertMessage mapping, with _id
	 * in lookupKey for removeMessage. A row that throws ends the loop, keeping the items built so
	 * far; returns null when there are no rows.
	 */
	public synchronized static ArrayList<ContactItem> getMessagesByType(
			Context context, String type) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "type=?";
		Cursor cursor = db.query("call_message_table", null,
				selection, args(type), null, null, null);
		ArrayList<ContactItem> recordsArray = null;
		if (cursor != null && cursor.getCount() > 0) {
			recordsArray = new ArrayList<ContactItem>();
			cursor.moveToFirst();
			int colCount = cursor.getCount();
			for (int i = 0; i < colCount; i++) {
				try {
					ContactItem item = new ContactItem();
					item.setLookupKey(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
					item.setName(cursor.getString(cursor.getColumnIndex("name")));
					item.setPhone(cursor.getString(cursor.getColumnIndex("number")));
					item.setEmail(cursor.getString(cursor.getColumnIndex("date")));
					item.setOrganization(cursor.getString(cursor.getColumnIndex("time")));
					item.setNote(cursor.getString(cursor.getColumnIndex("message")));
					item.setAddress(cursor.getString(cursor.getColumnIndex("type")));
					item.setReadState(cursor.getString(cursor.getColumnIndex("status")));
					item.setType(cursor.getString(cursor.getColumnIndex("block_reason")));
					item.setTitle(cursor.getString(cursor.getColumnIndex("series_word_value")));
					recordsArray.add(item);
					cursor.moveToNext();
				} catch (Exception e) {
					DebugLog.log("getCallList Err->" + e.getMessage());
					break;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return recordsArray;
	}

	/**
	 * Returns the block rule whose number contains the argument, but only when exactly one row
	 * matches. If 123 matches both 0123 and 1234 the result is null, as it is for no match. The
	 * argument is not normalised, and time is not read into target.
	 */
	public synchronized static RuleItem getBlockItemByNumber(Context context,
			String number) {
		RuleItem item = null;
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number like ?";
		Cursor cursor = db.query("block_table", null, selection,
				args("%" + number + "%"), null, null, null);
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			item = new RuleItem();
			item.setLabel(cursor.getString(cursor.getColumnIndex("name")));
			item.setPattern(cursor.getString(cursor.getColumnIndex("number")));
			item.setCategory(cursor.getString(cursor.getColumnIndex("date")));
			item.setDescription(cursor.getString(cursor.getColumnIndex("type")));
			item.setCallFlag(cursor.getString(cursor.getColumnIndex("call_block_status")));
			item.setSmsFlag(cursor.getString(cursor.getColumnIndex("sms_block_status")));
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return item;
	}

	/**
	 * Applies addOrUpdateBlockItem to each rule in order; a null or empty list does nothing.
	 */
	public synchronized static void addOrUpdateBlockItems(Context context,
			ArrayList<RuleItem> ruleItems) {
		if (ruleItems != null && ruleItems.size() > 0) {
			for (RuleItem item : ruleItems) {
				addOrUpdateBlockItem(context, item);
			}
		}
	}

	/**
	 * Routes a rule by its description. Word and series rules are not stored in the block table:
	 * their comma-separated labels are merged into a preference string, with a timestamp saved
	 * beside it. Any other rule either updates the call and SMS flags of a row with the same
	 * number and name, or is inserted with the current date and time.
	 */
	public synchronized static void addOrUpdateBlockItem(Context context,
			RuleItem ruleItem) {
		if (ruleItem != null) {
			if ("series".equals(ruleItem.getDescription())
					|| "word".equals(ruleItem.getDescription())) {
				if ("word".equals(ruleItem.getDescription())) {
					ArrayList<String> keywordArray = VBlockerUtils
							.splitByComma(ruleItem.getLabel());
					String oldWords = PreferenceStore.getWordString(context);
					// An empty stored string means the new list becomes the whole value.
					if (!TextUtils.isEmpty(oldWords)) {
						String currentWords = VBlockerUtils
								.joinWithComma(keywordArray);
						// If the new joined list does not contain the stored text, the old text is
						// kept in front: stored spam plus new win,prize gives spam,win,prize. If
						// it does contain it, the new list replaces it: stored win plus new
						// win,prize gives win,prize.
						if (!currentWords.contains(oldWords)) {
							PreferenceStore.setWordString(context, oldWords + ","
									+ currentWords);
						} else {
							PreferenceStore.setWordString(context,
									VBlockerUtils.joinWithComma(keywordArray));
						}
					} else {
						PreferenceStore.setWordString(context,
								VBlockerUtils.joinWithComma(keywordArray));
					}
					// The timestamp joins the date and time strings with five hash marks, so a
					// reader splits on that separator.
					String date = VBlockerUtils.getDateString() + "#####"
							+ VBlockerUtils.getTimeWithMillis();
					PreferenceStore.setWordDate(context, date);
				} else {
					// Series rules follow the same merge into the series preference and its own
					// timestamp.
					ArrayList<String> keywordArray = VBlockerUtils
							.splitByComma(ruleItem.getLabel());
					String oldWords = PreferenceStore.getSeriesString(context);
					if (!TextUtils.isEmpty(oldWords)) {
						String currentWords = VBlockerUtils
								.joinWithComma(keywordArray);
						if (!currentWords.contains(oldWords)) {
							PreferenceStore.setSeriesString(context,
									oldWords + "," + currentWords);
						} else {
							PreferenceStore.setSeriesString(context,
									VBlockerUtils.joinWithComma(keywordArray));
						}
					} else {
						PreferenceStore.setSeriesString(context,
								VBlockerUtils.joinWithComma(keywordArray));
					}
					String date = VBlockerUtils.getDateString() + "#####"
							+ VBlockerUtils.getTimeWithMillis();
					PreferenceStore.setSeriesDate(context, date);
				}

			} else {
				BlockerDatabase db = BlockerDatabase.getInstance(context);
				String selection = "number=? AND name=?";
				// This lookup uses the raw pattern and label, not the normalised, upper-cased
				// forms addBlockItem stores. Only rules given in stored form reach the update
				// branch; others go to addBlockItem, whose own check prevents a second copy.
				String[] selectionArgs = args(ruleItem.getPattern(),
						ruleItem.getLabel());
				Cursor cursor = db.query("block_table", null,
						selection, selectionArgs, null, null, null);
				boolean isExist = false;
				if (cursor != null && cursor.getCount() > 0) {
					isExist = true;
				}
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				ContentValues values = new ContentValues();
				if (isExist) {
					// Flags are written as the text TRUE or FALSE from the rule's booleans, the
					// values the bulk updaters below select on.
					if (ruleItem.isBlockSms()) {
						values.put("sms_block_status", "TRUE");
					} else {
						values.put("sms_block_status", "FALSE");
					}
					if (ruleItem.isBlockCalls()) {
						values.put("call_block_status", "TRUE");
					} else {
						values.put("call_block_status", "FALSE");
					}
					db.update("block_table", values, selection,
							selectionArgs);
				} else {
					DebugLog.logWithTag("TEST", "addBlockNumber");
					// A new rule is stamped with the current date in category and the time in
					// target, which land in the date and time columns.
					ruleItem.setCategory(VBlockerUtils.getDateString());
					ruleItem.setTarget(VBlockerUtils.getTimeWithMillis());
					ruleItem.setBlockCalls(ruleItem.isBlockCalls());
					ruleItem.setBlockSms(ruleItem.isBlockSms());
					ruleItem.setCallFlag(ruleItem.getCallFlag());
					ruleItem.setSmsFlag(ruleItem.getSmsFlag());
					addBlockItem(context, ruleItem);
				}
			}
		} else {
			DebugLog.logWithTag("TEST", "item null:");
		}
	}

	/**
	 * Renames a block entry's number; fromNumber must equal the stored text exactly.
	 */
	public synchronized static void updateBlockNumber(Context context,
			String fromNumber, String toNumber) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=?";
		ContentValues values = new ContentValues();
		values.put("number", toNumber);
		db.update("block_table", values, selection, args(fromNumber));
	}

	/**
	 * Sets one number's call flag to TRUE or FALSE, matching the stored number exactly.
	 */
	public synchronized static void updateCallBlockStatus(Context context,
			String number, boolean status) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=?";
		ContentValues values = new ContentValues();
		if (status) {
			values.put("call_block_status", "TRUE");
		} else {
			values.put("call_block_status", "FALSE");
		}
		db.update("block_table", values, selection, args(number));
	}

	/**
	 * SMS-flag counterpart of updateCallBlockStatus, with the same exact match.
	 */
	public synchronized static void updateSmsBlockStatus(Context context,
			String number, boolean status) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "number=?";
		ContentValues values = new ContentValues();
		if (status) {
			values.put("sms_block_status", "TRUE");
		} else {
			values.put("sms_block_status", "FALSE");
		}
		db.update("block_table", values, selection, args(number));
	}

	/**
	 * Sets every call flag at once, but only on rows whose flag is already exactly TRUE or FALSE.
	 * A row holding NULL or other text keeps its value.
	 */
	public synchronized static void updateAllCallBlockStatus(Context context,
			boolean isBlock) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		ContentValues values = new ContentValues();
		if (isBlock) {
			values.put("call_block_status", "TRUE");
		} else {
			values.put("call_block_status", "FALSE");
		}
		db.update("block_table", values,
				"call_block_status='FALSE' OR call_block_status='TRUE'",
				null);
	}

	/**
	 * SMS-flag counterpart of updateAllCallBlockStatus, with the same restriction to rows already
	 * holding TRUE or FALSE.
	 */
	public synchronized static void updateAllSmsBlockStatus(Context context,
			boolean isBlock) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		ContentValues values = new ContentValues();
		if (isBlock) {
			values.put("sms_block_status", "TRUE");
		} else {
			values.put("sms_block_status", "FALSE");
		}
		db.update("block_table", values,
				"sms_block_status='FALSE' OR sms_block_status='TRUE'",
				null);
	}

	/**
	 * Lists every block rule with its unread non-series count in count. In url it stores the last
	 * log time for the rule's number and type, falling back to the rule's own date and time. An
	 * exception on any row stops the list there; returns null when the table is empty.
	 */
	public synchronized static ArrayList<RuleItem> getBlockItems(Context context) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		Cursor cursor = db.query("block_table", null, null, null,
				null, null, null);
		ArrayList<RuleItem> blackArray = null;
		if (cursor != null && cursor.getCount() > 0) {
			blackArray = new ArrayList<RuleItem>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				try {
					RuleItem item = new RuleItem();
					item.setLabel(cursor.getString(cursor.getColumnIndex("name")));
					item.setPattern(cursor.getString(cursor.getColumnIndex("number")));
					item.setCategory(cursor.getString(cursor.getColumnIndex("date")));
					item.setTarget(cursor.getString(cursor.getColumnIndex("time")));
					item.setDescription(cursor.getString(cursor.getColumnIndex("type")));
					item.setCallFlag(cursor.getString(cursor.getColumnIndex("call_block_status")));
					item.setSmsFlag(cursor.getString(cursor.getColumnIndex("sms_block_status")));
					String priority = String
							.valueOf(countUnreadNonSeriesByNumber(context,
									item.getPattern()));
					String date = getLastMessageDatetime(context,
							item.getPattern(), item.getDescription());
					if (!TextUtils.isEmpty(date)) {
						item.setUrl(date);
					} else {
						item.setUrl(item.getCategory() + " " + item.getTarget());
					}
					item.setCount(priority);
					blackArray.add(item);
					cursor.moveToNext();
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog.log("getBlackList Err->" + e.getMessage());
					break;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return blackArray;
	}

	/**
	 * Searches the block list for rows whose name contains the text or whose number ends with it,
	 * so 567 finds 1234567 but not 5678. Each hit holds the name, the number in mimeType, a
	 * contact URI string as thumbnail, the blacklist label as path and the unread count as
	 * duration. Size is always 1.
	 */
	public synchronized static ArrayList<AttachmentInfo> searchBlacklist(
			Context context, String searchName) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "name like ? OR number like ?";
		Cursor cursor = db.query("block_table", null, selection,
				args("%" + searchName + "%", "%" + searchName), null, null, null);
		ArrayList<AttachmentInfo> infoArray = null;
		if (cursor != null && cursor.getCount() > 0) {
			infoArray = new ArrayList<AttachmentInfo>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				AttachmentInfo item = new AttachmentInfo();
				item.setSize(1);
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setMimeType(cursor.getString(cursor.getColumnIndex("number")));
				item.setThumbnail(String.valueOf(VBlockerUtils.getContactUri(context,
						item.getMimeType())));
				item.setPath(context.getString(R.string.blacklist));
				item.setDuration(countUnreadNonSeriesByNumber(context,
						item.getMimeType()));
				infoArray.add(item);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return infoArray;
	}

	/**
	 * Whitelist search with the same matching and fields, counting unread rows flagged
	 * isWhitelistNumber false instead.
	 */
	public synchronized static ArrayList<AttachmentInfo> searchWhitelist(
			Context context, String searchName) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "name like ? OR number like ?";
		Cursor cursor = db.query("whitelist_table", null,
				selection, args("%" + searchName + "%", "%" + searchName),
				null, null, null);
		ArrayList<AttachmentInfo> infoArray = null;
		if (cursor != null && cursor.getCount() > 0) {
			infoArray = new ArrayList<AttachmentInfo>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				AttachmentInfo item = new AttachmentInfo();
				item.setSize(1);
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setMimeType(cursor.getString(cursor.getColumnIndex("number")));
				item.setThumbnail(String.valueOf(VBlockerUtils.getContactUri(context,
						item.getMimeType())));
				item.setPath(context.getString(R.string.search_type_whitelist));
				item.setDuration(countUnreadNonWhitelistByNumber(context,
						item.getMimeType()));
				infoArray.add(item);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return infoArray;
	}

	/**
	 * Moves log rows of a block reason from one status to another and returns how many changed,
	 * broadcasting only when some did.
	 */
	public synchronized static int updateMessageStatusByReason(Context context,
			String blockReason, String fromStatus, String toStatus,
			String message) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "block_reason=? AND status=?";
		String[] selectionArgs = args(blockReason, fromStatus);
		// A single word or series value narrows the change to that value, as in
		// getMessagesByReason; an empty or comma-separated one changes every value.
		if (!TextUtils.isEmpty(message) && !message.contains(",")) {
			selection += " AND series_word_value=?";
			selectionArgs = args(blockReason, fromStatus, message.toUpperCase());
		}
		ContentValues values = new ContentValues();
		values.put("status", toStatus);
		int rows = db.update("call_message_table", values,
				selection, selectionArgs);
		if (rows > 0) {
			context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
		}
		return rows;
	}

	/**
	 * Status change for one number, matched exactly without normalisation.
	 */
	public synchronized static int updateMessageStatusByNumber(Context context,
			String number, String fromStatus, String toStatus) {
		String selection = "number=? AND status=?";
		ContentValues values = new ContentValues();
		values.put("status", toStatus);
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		int rows = db.update("call_message_table", values,
				selection, args(number, fromStatus));
		if (rows > 0) {
			context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
		}
		return rows;
	}

	/**
	 * Lists log rows of a block reason, narrowed to one series_word_value when message is a single
	 * value. That value is bound as given, without the upper-casing the delete and status update
	 * apply.
	 */
	public synchronized static ArrayList<ContactItem> getMessagesByReason(
			Context context, String blockReason, String message) {
		ArrayList<ContactItem> recordsArray = null;
		String selection = null;
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(message) && !message.contains(",")) {
			selection = "block_reason=? AND series_word_value=?";
			selectionArgs = args(blockReason, message);
		} else {
			selection = "block_reason=?";
			selectionArgs = args(blockReason);
		}
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		Cursor cursor = db.query("call_message_table", null,
				selection, selectionArgs, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			recordsArray = new ArrayList<ContactItem>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				ContactItem item = new ContactItem();
				item.setLookupKey(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setPhone(cursor.getString(cursor.getColumnIndex("number")));
				item.setEmail(cursor.getString(cursor.getColumnIndex("date")));
				item.setOrganization(cursor.getString(cursor.getColumnIndex("time")));
				item.setNote(cursor.getString(cursor.getColumnIndex("message")));
				item.setAddress(cursor.getString(cursor.getColumnIndex("type")));
				item.setReadState(cursor.getString(cursor.getColumnIndex("status")));
				item.setType(cursor.getString(cursor.getColumnIndex("block_reason")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("series_word_value")));
				recordsArray.add(item);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return recordsArray;
	}

	/**
	 * Lists every log row for the number as given, without normalisation; returns null when there
	 * are none.
	 */
	public synchronized static ArrayList<ContactItem> getMessagesByNumber(
			Context context, String number) {
		ArrayList<ContactItem> recordsArray = null;
		String selection = "number=?";
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		Cursor cursor = db.query("call_message_table", null,
				selection, args(number), null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			recordsArray = new ArrayList<ContactItem>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				ContactItem item = new ContactItem();
				item.setLookupKey(String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setPhone(cursor.getString(cursor.getColumnIndex("number")));
				item.setEmail(cursor.getString(cursor.getColumnIndex("date")));
				item.setOrganization(cursor.getString(cursor.getColumnIndex("time")));
				item.setNote(cursor.getString(cursor.getColumnIndex("message")));
				item.setAddress(cursor.getString(cursor.getColumnIndex("type")));
				item.setReadState(cursor.getString(cursor.getColumnIndex("status")));
				item.setType(cursor.getString(cursor.getColumnIndex("block_reason")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("series_word_value")));
				recordsArray.add(item);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return recordsArray;
	}

	/**
	 * Builds the same ContactItems as getMessagesByType, but an exception on a row propagates to
	 * the caller instead of ending the loop quietly. Returns null when there are no rows.
	 */
	public synchronized static ArrayList<ContactItem> getMessagesByTypeSnapshot(
			Context context, String type) {
		BlockerDatabase db = BlockerDatabase.getInstance(context);
		String selection = "type=?";
		Cursor cursor = db.query("call_message_table", null,
				selection, args(type), null, null, null);
		ArrayList<ContactItem> recordsArray = null;
		if (cursor != null && cursor.getCount() > 0) {
			recordsArray = new ArrayList<ContactItem>();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				ContactItem item = new ContactItem();
				item.setLookupKey(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setPhone(cursor.getString(cursor.getColumnIndex("number")));
				item.setEmail(cursor.getString(cursor.getColumnIndex("date")));
				item.setOrganization(cursor.getString(cursor.getColumnIndex("time")));
				item.setNote(cursor.getString(cursor.getColumnIndex("message")));
				item.setAddress(cursor.getString(cursor.getColumnIndex("type")));
				item.setReadState(cursor.getString(cursor.getColumnIndex("status")));
				item.setType(cursor.getString(cursor.getColumnIndex("block_reason")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("series_word_value")));
				recordsArray.add(item);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		return recordsArray;
	}

	/**
	 * Lists log rows whose date text contains the date argument and whose type is call or message,
	 * as chosen by the two flags. Unlike the other list methods, it returns an empty list, never
	 * null.
	 */
	public synchronized static ArrayList<ContactItem> getMessagesByDateAndKind(
			Context context, String date, boolean isCall, boolean isMessage) {

		ArrayList<ContactItem> callLog = new ArrayList<ContactItem>();

		String call = "";
		String message = "";
		if (isCall) {
			call = "call";
		}
		if (isMessage) {
			message = "message";
		}

		// Neither kind selected means both kinds.
		if (!isCall && !isMessage) {
			call = "call";
			message = "message";
		}

		// With only isCall set, the second placeholder is the empty string, so only rows of type
		// call or of an empty type match. With only isMessage set, the same holds for message.
		String selection = "date like ? AND type IN (? , ?)";
		Cursor cursor;

		BlockerDatabase db = BlockerDatabase.getInstance(context);
		cursor = db.query("call_message_table", null, selection,
				args("%" + date + "%", call, message), null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				ContactItem item = new ContactItem();
				item.setLookupKey(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setNote(cursor.getString(cursor.getColumnIndex("message")));
				item.setEmail(cursor.getString(cursor.getColumnIndex("date")));
				item.setPhone(cursor.getString(cursor.getColumnIndex("number")));
				item.setOrganization(cursor.getString(cursor.getColumnIndex("time")));
				item.setAddress(cursor.getString(cursor.getColumnIndex("type")));
				item.setReadState(cursor.getString(cursor.getColumnIndex("status")));
				item.setType(cursor.getString(cursor.getColumnIndex("block_reason")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("series_word_value")));
				callLog.add(item);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return callLog;
	}

}
