/*
 * Stands in for the call log, contacts and SMS content providers with one in-memory SQLite
 * database. It is registered under all three authorities, so resolver calls from the app and from
 * the test helpers land in the same tables. Each URI is mapped to a table by its authority, and
 * its path segments become extra WHERE conditions that are ANDed with the caller's selection.
 * Inserts fill in columns that are left out, such as SMS type, SMS thread and a contact id for
 * each phone row, and then notify observers of the URI. The helpers call, contact and sms write
 * through the resolver, while numbers and inbox read the tables back as list strings for
 * assertions.
 */
package com.lorreto.vblocker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device's call log, contacts and SMS providers as the app reads them: a table each
 * ("calls", "phones": one row per phone number of a contact, "sms"), with the columns of the
 * real providers that the app reads.
 */
public class Device extends ContentProvider {
    /**
     * In-memory database created in onCreate; it lives only as long as this provider instance, so
     * each installed Device starts empty.
     */
    private SQLiteDatabase db;

    public static Device install() {
        // Robolectric creates the provider, calls onCreate and registers it under the call log
        // authority; the same instance is then registered for contacts and for SMS.
        Device device = Robolectric.setupContentProvider(Device.class, CallLog.AUTHORITY);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, device);
        ShadowContentResolver.registerProviderInternal("sms", device);
        return device;
    }

    /** A call of the given CallLog type, made at the given time; name is the cached name, or null. */
    public void call(String number, String name, int type, long seconds, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DURATION, seconds);
        values.put(CallLog.Calls.DATE, date);
        // Goes through the resolver rather than db, so that insert() runs and observers are
        // notified.
        getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    public void contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        getContext().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** An SMS in the inbox (type 1) or sent (type 2), a second after the one before. */
    public void sms(String address, int type, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        // Each new SMS is dated now plus one second for every row already stored. With two rows
        // stored, the third gets now + 2000 ms, which keeps dates in insertion order.
        values.put("date", System.currentTimeMillis() + 1000 * DatabaseUtils.queryNumEntries(db, "sms"));
        // The box path sets the row's type in insert(): type 1 goes to the inbox and any other
        // value goes to sent.
        getContext().getContentResolver().insert(Uri.parse(type == 1 ? "content://sms/inbox" : "content://sms/sent"), values);
    }

    /** The numbers in the call log. */
    public String numbers() {
        return rows("SELECT number FROM calls ORDER BY _id");
    }

    /** The texts of the inbox, as "address: body". */
    public String inbox() {
        return rows("SELECT address || ': ' || body FROM sms WHERE type = 1 ORDER BY _id");
    }

    /**
     * Reads the first column of each row and returns List.toString, such as "[5550100, 5550111]",
     * or "[]" when there are no rows.
     */
    private String rows(String sql) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        return rows.toString();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, name TEXT, numberlabel TEXT, numbertype INTEGER, countryiso TEXT, geocoded_location TEXT, new INTEGER)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT,"
                + " lookup TEXT, photo_uri TEXT, photo_id INTEGER, has_phone_number INTEGER DEFAULT 1,"
                + " mimetype TEXT DEFAULT 'vnd.android.cursor.item/phone_v2')");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT, subject TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        String authority = uri.getAuthority();
        // Any authority other than the call log and contacts, "sms" included, maps to the sms
        // table.
        return CallLog.AUTHORITY.equals(authority) ? "calls" : ContactsContract.AUTHORITY.equals(authority) ? "phones" : "sms";
    }

    /** The selection with the rows that the path names: an SMS box, an id, a phone lookup. */
    private static String where(Uri uri, String selection, List<String> args) {
        List<String> conditions = new ArrayList<String>();
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if ("inbox".equals(first) || "sent".equals(first)) {
            conditions.add("type = " + ("inbox".equals(first) ? 1 : 2));
        } else if ("phone_lookup".equals(first)) {
            conditions.add("replace(data1, ' ', '') = ?");
            // The path must carry the number after phone_lookup. The number goes at index 0
            // because its placeholder is the first condition in the AND list, ahead of any ? in
            // the caller's selection. Spaces are dropped on both sides, so a lookup of "555 0111"
            // matches a stored "5550111".
            args.add(0, path.get(1).replace(" ", ""));
        } else if ("contacts".equals(first) && path.size() > 1) {
            conditions.add("contact_id = " + Long.parseLong(path.get(1)));
        }
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        // A trailing numeric segment, as in calls/7, selects _id = 7. isDigitsOnly is true for an
        // empty string, which is why the emptiness check is needed. Lookup and contacts paths are
        // skipped because their last segment is a number or a contact id, not a row id.
        if (TextUtils.isDigitsOnly(last) && !last.isEmpty() && !"phone_lookup".equals(first) && !"contacts".equals(first)) {
            conditions.add("_id = " + last);
        }
        if (!TextUtils.isEmpty(selection)) {
            conditions.add("(" + selection + ")");
        }
        // Returns null when nothing restricts the rows, which SQLite takes as all rows.
        return conditions.isEmpty() ? null : TextUtils.join(" AND ", conditions);
    }

    private static List<String> args(String[] selectionArgs) {
        // A mutable copy, since where() may insert the lookup argument at its front.
        return selectionArgs == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Columns the app asks for that the table lacks are selected as NULL under their own name.
        // The cursor still has those columns, and reading them gives null instead of making the
        // query fail.
        if (projection != null) {
            Set<String> columns = new HashSet<String>();
            Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (info.moveToNext()) {
                columns.add(info.getString(1));
            }
            info.close();
            // Cloned so the caller's projection array is left as it was passed in.
            projection = projection.clone();
            for (int i = 0; i < projection.length; i++) {
                if (!columns.contains(projection[i])) {
                    projection[i] = "NULL AS " + projection[i];
                }
            }
        }
        List<String> args = args(selectionArgs);
        String where = where(uri, selection, args);
        return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Copied so that the defaults added below don't change the caller's values.
        values = new ContentValues(values);
        if ("sms".equals(table)) {
            List<String> path = uri.getPathSegments();
            if (!values.containsKey("type")) {
                values.put("type", !path.isEmpty() && "sent".equals(path.get(0)) ? 2 : 1);
            }
            if (!values.containsKey("thread_id")) {
                // An address already in the table keeps its thread, and a new address gets one
                // more than the number of threads so far. For example, the first sender gets 1, a
                // second sender gets 2, and the first sender again gets 1.
                values.put("thread_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ?),"
                        + " (SELECT COUNT(DISTINCT thread_id) + 1 FROM sms))", new String[]{values.getAsString("address")}));
            }
        }
        long id = db.insert(table, null, values);
        if ("phones".equals(table) && !values.containsKey("contact_id")) {
            // A phone inserted without a contact becomes its own contact: contact_id equals its
            // _id, and its lookup key is "lookup" followed by the id, as in lookup3 for row 3.
            db.execSQL("UPDATE phones SET contact_id = _id, lookup = 'lookup' || _id WHERE _id = " + id);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = args(selectionArgs);
        // Uses the same path rules as query, so an id or box in the URI narrows the update; delete
        // below works the same way.
        return db.update(table(uri), values, where(uri, selection, args), args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = args(selectionArgs);
        return db.delete(table(uri), where(uri, selection, args), args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
