/*
 * Runs a contact-phone filter query for the typed text off the main thread. It shows each match as
 * name over number, and returns the number as the text to enter when the user picks a row.
 */
package com.lorreto.vblocker.defaultsms.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Contact phones matching the typed name or number, for a number field; picking one enters its
 * number.
 */
public class ContactSuggestionAdapter extends CursorAdapter {
	/**
	 * CursorAdapter requires an _id column, and the other two columns are read by index below: 1
	 * is the name, 2 the number.
	 */
	private static final String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };

	/** Shared by all instances, so each screen sets it before use. */
	private static boolean suggestionsEnabled = true;

	private final ContentResolver resolver;

	public ContactSuggestionAdapter(Activity activity) {
		super(activity, null, 0);
		resolver = activity.getContentResolver();
	}

	public static void setSuggestionsEnabled(boolean enabled) {
		suggestionsEnabled = enabled;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A null cursor shows no suggestions, both while they are turned off and when the field is
		// empty.
		if (!suggestionsEnabled || TextUtils.isEmpty(constraint)) {
			return null;
		}
		// The filter URI matches names and numbers; the text is encoded so that characters such as
		// "/" or "#" stay inside the path segment.
		return resolver.query(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(constraint.toString())),
				PROJECTION, null, null, null);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Column 2 is Phone.NUMBER, so picking a row enters the number, not the name.
		return cursor.getString(2);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
		((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(2));
	}
}
