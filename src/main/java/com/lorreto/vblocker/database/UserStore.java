/*
 * Reads, updates and inserts the app user's row in user_table through the shared BlockerDatabase
 * helper. All three methods are static and synchronized on the class, so calls from different
 * threads run one at a time within this class. insertUser adds a row with every field, updateUser
 * overwrites only the non-empty fields on every row, and loadUser maps the first row back into a
 * UserProfile.
 */
package com.lorreto.vblocker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.DebugLog;

public class UserStore {

	/**
	 * Reads the stored user from the first row of the user table.
	 * 
	 * @return the stored user, or null if there is none
	 */
	public static synchronized UserProfile loadUser(Context mContext) {
		UserProfile userItem = null;
		BlockerDatabase database = BlockerDatabase.getInstance(mContext);
		// Asks for all columns with no filter or order, so when there are several rows, the one
		// read is whichever SQLite returns first.
		Cursor cursor = database.query("user_table", null, null, null, null, null, null);
		// An empty table gives a count of 0, which leaves the result null.
		if (cursor != null && cursor.getCount() >= 1) {
			cursor.moveToFirst();
			userItem = new UserProfile();
			userItem.setCountryLocale(cursor.getString(cursor.getColumnIndex("countrylocale")));
			userItem.setCountryCode(cursor.getString(cursor.getColumnIndex("countrycode")));
			userItem.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobno")));
			userItem.setFirstName(cursor.getString(cursor.getColumnIndex("firstname")));
			userItem.setLastName(cursor.getString(cursor.getColumnIndex("lastname")));
			userItem.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			userItem.setPhotoBlob(cursor.getString(cursor.getColumnIndex("photoblob")));
			userItem.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceid")));
			userItem.setAppVersion(cursor.getString(cursor.getColumnIndex("appversion")));
			userItem.setCreatedTimestamp(cursor.getString(cursor.getColumnIndex("createdtimestamp")));
			userItem.setDeviceName(cursor.getString(cursor.getColumnIndex("devicename")));
			userItem.setGender(cursor.getString(cursor.getColumnIndex("gender")));
			userItem.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			userItem.setUserType(cursor.getString(cursor.getColumnIndex("usertype")));
			userItem.setLastModified(cursor.getString(cursor.getColumnIndex("lastmodified")));
			userItem.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));

		}

		// The cursor is closed whether or not a row was read.
		if (cursor != null) {
			cursor.close();
		}
		return userItem;
	}

	/**
	 * Updates the stored user with every non-empty field of the given user.
	 * 
	 * @return true if at least one row was updated
	 */
	public static synchronized boolean updateUser(Context mContext, UserProfile userItem) {
		boolean isUpdated = false;
		BlockerDatabase database = BlockerDatabase.getInstance(mContext);
		// Empty and null fields are skipped, so a profile that carries only a new server id
		// changes just server_id and keeps every other stored value. deviceid is never put here,
		// so it keeps the value it was inserted with.
		ContentValues contentValues = new ContentValues();
		if (!TextUtils.isEmpty(userItem.getPhotoBlob())) {
			contentValues.put("photoblob", userItem.getPhotoBlob());
		}
		if (!TextUtils.isEmpty(userItem.getServerId())) {
			contentValues.put("server_id", userItem.getServerId());
		}
		if (!TextUtils.isEmpty(userItem.getFirstName())) {
			contentValues.put("firstname", userItem.getFirstName());	
		}
		if (!TextUtils.isEmpty(userItem.getLastName())) {
			contentValues.put("lastname", userItem.getLastName());
		}
		if (!TextUtils.isEmpty(userItem.getCountryCode())) {
			contentValues.put("countrycode", userItem.getCountryCode());
		}
		if (!TextUtils.isEmpty(userItem.getCountryLocale())) {
			contentValues.put("countrylocale", userItem.getCountryLocale());
		}
		if (!TextUtils.isEmpty(userItem.getMobileNumber())) {
			contentValues.put("mobno", userItem.getMobileNumber());
		}
		if (!TextUtils.isEmpty(userItem.getEmail())) {
			contentValues.put("email", userItem.getEmail());
		}
		if (!TextUtils.isEmpty(userItem.getAddress())) {
			contentValues.put("address", userItem.getAddress());
		}
		if (!TextUtils.isEmpty(userItem.getAppVersion())) {
			contentValues.put("appversion", userItem.getAppVersion());
		}
		if (!TextUtils.isEmpty(userItem.getCreatedTimestamp())) {
			contentValues.put("createdtimestamp", userItem.getCreatedTimestamp());
		}
		if (!TextUtils.isEmpty(userItem.getLastModified())) {
			contentValues.put("lastmodified", userItem.getLastModified());
		}
		if (!TextUtils.isEmpty(userItem.getDeviceName())) {
			contentValues.put("devicename", userItem.getDeviceName());
		}
		if (!TextUtils.isEmpty(userItem.getGender())) {
			contentValues.put("gender", userItem.getGender());
		}
		if (!TextUtils.isEmpty(userItem.getUserType())) {
			contentValues.put("usertype", userItem.getUserType());
		}
		// There is no where clause, so every row in the table gets these values; with one stored
		// user the count is 1.
		int count = database.update("user_table", contentValues, null, null);
		if (count > 0) {
			isUpdated = true;
		}
		DebugLog.log("updateUserItem count-->" + count);
		return isUpdated;
	}

	/**
	 * Inserts the given user as a new row of the user table.
	 * 
	 * @return true if the row was inserted
	 */
	public static synchronized boolean insertUser(Context context, UserProfile userItem) {
		boolean dataAdded = false;
		try {
			BlockerDatabase database = BlockerDatabase.getInstance(context);
			SQLiteDatabase db = database.getDatabase();
			// The insert runs inside a transaction that commits at endTransaction only if
			// setTransactionSuccessful was reached; otherwise the row is rolled back.
			db.beginTransaction();
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "user_table");
			try {
				// Locking is switched off for the insert and switched back on in the finally
				// block, whatever the outcome.
				db.setLockingEnabled(false);
				ih.prepareForInsert();
				// Unlike updateUser, all sixteen columns are bound, null fields included, so the
				// new row can hold nulls.
				ih.bind(ih.getColumnIndex("countrylocale"), userItem.getCountryLocale());
				ih.bind(ih.getColumnIndex("countrycode"), userItem.getCountryCode());
				ih.bind(ih.getColumnIndex("mobno"), userItem.getMobileNumber());
				ih.bind(ih.getColumnIndex("firstname"), userItem.getFirstName());
				ih.bind(ih.getColumnIndex("lastname"), userItem.getLastName());
				ih.bind(ih.getColumnIndex("email"), userItem.getEmail());
				ih.bind(ih.getColumnIndex("photoblob"), userItem.getPhotoBlob());
				ih.bind(ih.getColumnIndex("deviceid"), userItem.getDeviceId());
				ih.bind(ih.getColumnIndex("appversion"), userItem.getAppVersion());
				ih.bind(ih.getColumnIndex("createdtimestamp"), userItem.getCreatedTimestamp());
				ih.bind(ih.getColumnIndex("devicename"), userItem.getDeviceName());
				ih.bind(ih.getColumnIndex("gender"), userItem.getGender());
				ih.bind(ih.getColumnIndex("address"), userItem.getAddress());
				ih.bind(ih.getColumnIndex("usertype"), userItem.getUserType());
				ih.bind(ih.getColumnIndex("server_id"), userItem.getServerId());
				ih.bind(ih.getColumnIndex("lastmodified"), userItem.getLastModified());
				ih.execute();
				db.setTransactionSuccessful();
				// Set only after execute and the success mark return without throwing; any
				// exception leaves it false, and the caller gets false.
				dataAdded = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (ih != null) {
					ih.close();
				}
				db.setLockingEnabled(true);
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DebugLog.log("addUserItem-->" + dataAdded);
		return dataAdded;
	}

}
