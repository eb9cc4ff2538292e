/*
 * Declares the contact operations that a concrete subclass must supply: building, finding and
 * showing contact URIs, cursors and intents. It also shares a helper that normalizes numbers
 * before lookup.
 */
package com.lorreto.vblocker.defaultsms;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import com.lorreto.vblocker.defaultsms.model.ContactInfo;

/**
 * Contact lookups and contact intents used by the SMS screens.
 */
public abstract class ContactProvider {
	/** One address of the SMS provider by its id (ContactInfo.id); column 0 is the number. */
	protected static final Uri CONTACTS_URI_BASE = Uri.parse("content://mms-sms/canonical-address");

	public abstract Uri getContactUri(long id);

	public abstract Uri findContactUri(ContentResolver resolver, String lookupKey);

	public abstract Cursor findContactCursor(ContentResolver resolver, String phoneNumber);

	public abstract Intent createInsertContactIntent(String phoneNumber);

	public abstract void showQuickContact(Context context, View view, Uri personUri, int mode, String[] prioritizedMimeTypes);

	public abstract boolean updateContactDetails2(Context context, boolean blockingAllowed, boolean loadPhoto, ContactInfo info);

	/** The number without separators, e.g. "+1 (555) 123-4567" gives "+15551234567". */
	protected String normalizeNumber(String number) {
		// A null number passes through as null instead of failing.
		return number == null ? null : PhoneNumberUtils.stripSeparators(number);
	}
}
