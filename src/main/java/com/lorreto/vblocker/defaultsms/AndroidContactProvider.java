/*
 * Resolves phone numbers and lookup keys to contacts through the Android contacts provider, and
 * fills a ContactInfo with what it finds. findContactUri and findContactCursor each answer one
 * lookup: a lookup URI, or a cursor already moved to its first row that the caller must close.
 * updateContactDetails2 works on one ContactInfo in up to three stages. It may reload the number
 * by id, then match that number against phone data rows to copy contact id, lookup key, name,
 * presence and status, then read photo bytes through loadContactPhoto. The remaining methods build
 * intents or URIs, or delegate to QuickContact.
 */
package com.lorreto.vblocker.defaultsms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.QuickContact;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lorreto.vblocker.defaultsms.model.ContactInfo;

import java.io.IOException;
import java.io.InputStream;

public final class AndroidContactProvider extends ContactProvider {
    private static final Uri CONTACTS_DATA_URI = Data.CONTENT_URI;

    /**
     * The column indexes read in updateContactDetails2 depend on this order: number 0, name 1,
     * contact id 2, presence 3, status 4, lookup key 5. Reordering entries breaks those reads.
     */
    private static final String[] CONTACT_PROJECTION = {
            CommonDataKinds.Phone.NUMBER,        // 0
            CommonDataKinds.Phone.DISPLAY_NAME,  // 1
            CommonDataKinds.Phone.CONTACT_ID,
            Data.CONTACT_PRESENCE,               // 3
            Data.CONTACT_STATUS,                 // 4
            CommonDataKinds.Phone.LOOKUP_KEY
    };

    /**
     * Both cursors that findContactCursor can return use this projection, so callers always get
     * lookup key, name, number and type at indexes 0 to 3, whichever path produced the row.
     */
    private static final String[] PHONE_PROJECTION = new String[]{
            CommonDataKinds.Phone.LOOKUP_KEY,
            CommonDataKinds.Phone.DISPLAY_NAME,
            CommonDataKinds.Phone.NUMBER,
            CommonDataKinds.Phone.TYPE
    };

    private static final String[] DATA_PROJECTION = new String[]{
            Data._ID,
            CommonDataKinds.Phone.DISPLAY_NAME,
            CommonDataKinds.Phone.NUMBER,
            CommonDataKinds.Phone.TYPE
    };

    @Override
    public Uri getContactUri(long id) {
        // Builds a plain row URI, such as .../contacts/42 for id 42, not a lookup URI.
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
    }

    @Override
    public Uri findContactUri(ContentResolver resolver, String lookupKey) {
        Uri result = null;

        // A null or empty key skips the query entirely, and the method returns null.
        if (!TextUtils.isEmpty(lookupKey)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
            // Querying the lookup URI resolves the key to a current row id. Ordering by _ID puts
            // the lowest id first when several rows match.
            Cursor cursor = resolver.query(uri, new String[]{Contacts.LOOKUP_KEY, Contacts._ID}, null, null, ContactsContract.Contacts._ID + " ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 1 is _ID in this query's projection, so the lookup URI carries both
                    // the id and the key.
                    result = ContactsContract.Contacts.getLookupUri(cursor.getLong(1), lookupKey);
                }
                cursor.close();
            }
            // If the query gives no cursor or no row, a key-only lookup URI is returned, so any
            // non-empty key yields a non-null URI.
            result = result != null ? result : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        }

        return result;
    }

    /**
     * Looks the number up through the phone filter URI; if that finds nothing,
     * falls back to {@link ContactSearcher} and queries the phones whose number
     * matches the value it returns.
     *
     * @param phoneNumber phone number for which we need to get the contact details
     * @return Cursor positioned on the first result, or null if nothing was found
     */
    @Override
    public Cursor findContactCursor(ContentResolver resolver, String phoneNumber) {
        Cursor cursor = null;

        // normalizeNumber may produce null or an empty string, and the check below treats both as
        // nothing found.
        phoneNumber = normalizeNumber(phoneNumber);

        if (phoneNumber != null && phoneNumber.length() != 0) {
            Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, phoneNumber);
            Cursor phoneCursor = resolver.query(uri, PHONE_PROJECTION, null, null, null);
            if (phoneCursor != null && phoneCursor.moveToFirst()) {
                // The cursor comes back already on its first row. The caller owns it and must
                // close it.
                return phoneCursor;
            } else {
                ContactSearcher service = new ContactSearcher();
                Cursor resultCursor = service.findContactCursor(resolver, phoneNumber);

                if (resultCursor != null && resultCursor.moveToFirst()) {
                    // Column 2 of the ContactSearcher cursor is read as a string and becomes the
                    // value compared with Phone.NUMBER in the follow-up query.
                    String contactID = resultCursor.getString(2);
                    String selection = PHONE_PROJECTION[2] + " = ?";
                    // The ContactSearcher cursor reference is replaced here, so only the re-query
                    // result can be returned, again positioned on its first row.
                    resultCursor = resolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, selection,
                            new String[]{String.valueOf(contactID)}, null);
                    if (resultCursor != null && resultCursor.moveToFirst()) {
                        return resultCursor;
                    }
                }
            }
        }

        // This is reached only when neither path produced a row. cursor is never assigned, so the
        // result is null.
        return cursor;
    }

    @Override
    public Intent createInsertContactIntent(String phoneNumber) {
        // The user can either create a new contact or add the number to an existing one, with the
        // number pre-filled as a mobile type.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, Phone.TYPE_MOBILE);
        return intent;
    }

    @Override
    public void showQuickContact(Context context, View view, Uri personUri, int mode, String[] prioritizedMimeTypes) {
        QuickContact.showQuickContact(context, view, personUri, mode, prioritizedMimeTypes);
    }

    /**
     * Fills in the number, contact id, lookup key, name, type, label and, if requested,
     * the photo of the given contact.
     *
     * @return whether any of the contact's details changed
     */
    @Override
    public boolean updateContactDetails2(Context context, boolean blockingAllowed, boolean loadPhoto, ContactInfo info) {
        boolean changed = false;

        if (info == null) {
            Log.w("TEST", "updateContactDetails(null)");
        } else {
            boolean requiresRefresh = false;

            long id = info.id;
            ContentResolver resolver = context.getContentResolver();

            String phoneNumber = info.getNumber();

            // Only a positive id allows re-reading the record to recover its number. Zero or a
            // negative id skips this stage.
            if (id > 0) {
                // The number is re-read when blocking is not allowed or the entry has no number
                // yet. Otherwise the stored number is kept.
                if (!blockingAllowed || (phoneNumber == null)) {
                    Uri uri = ContentUris.withAppendedId(CONTACTS_URI_BASE, id);
                    Cursor cursor = resolver.query(uri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            changed = true;
                            requiresRefresh = true;
                            phoneNumber = cursor.getString(0);

                            if (phoneNumber != null) {
                                // A leading 00 becomes +, so 0044123 turns into +44123. Numbers
                                // starting with 000 are left unchanged.
                                if (!phoneNumber.startsWith("000")) {
                                    if (phoneNumber.startsWith("00")) {
                                        phoneNumber = phoneNumber.replaceFirst("^00", "+");
                                    }
                                }
                            }
                            info.setNumber(phoneNumber);
                        }
                        cursor.close();
                    }
                }
            }

            if (phoneNumber != null) {
                // The contact match runs when blocking is not allowed, or the entry still lacks a
                // name or a contact id. An entry with a name and a non-negative contact id is not
                // queried again while blocking is allowed.
                if (!blockingAllowed || (info.getName() == null) || (info.contactId < 0)) {

                    String minMatch = PhoneNumberUtils.toCallerIDMinMatch(phoneNumber);

                    // An empty min-match string skips the contact query, leaving the fields below
                    // untouched.
                    if (!TextUtils.isEmpty(minMatch)) {
                        // PHONE_NUMBERS_EQUAL lets the provider compare numbers loosely. The MIME
                        // type filter keeps only phone rows out of all Data rows.
                        String selection = "PHONE_NUMBERS_EQUAL(" + CommonDataKinds.Phone.NUMBER + ",?)" + " AND "
                                + CommonDataKinds.Phone.MIMETYPE + "='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                        selection = selection.replace("+", minMatch);

                        Cursor cursor = resolver.query(CONTACTS_DATA_URI, CONTACT_PROJECTION, selection, new String[]{phoneNumber},
                                null);

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // Only the first matching row is used. Each field sets changed
                                // only when it differs, so repeating the call on unchanged data
                                // leaves this stage reporting no change.
                                long contactId = cursor.getLong(2);
                                String lookUpKey = cursor.getString(5);
                                String name = cursor.getString(1);
                                int presenceState = cursor.getInt(3);
                                String presenceText = cursor.getString(4);
                                if (contactId != info.contactId) {
                                    info.contactId = contactId;
                                    changed = true;
                                }
                                // Null values from the row for lookup key, name or status never
                                // overwrite what the entry already holds.
                                if (lookUpKey != null && !lookUpKey.equals(info.lookupKey)) {
                                    info.lookupKey = lookUpKey;
                                    changed = true;
                                }
                                // A new name is the only field in this block that also forces a
                                // refresh; reloading the number above does the same.
                                if (name != null && !name.equals(info.getName())) {
                                    info.setName(name);
                                    changed = true;
                                    requiresRefresh = true;
                                }

                                // The presence state from column 3 is stored in info.type, and the
                                // status text from column 4 in info.label.
                                if (presenceState != info.type) {
                                    info.type = presenceState;
                                    changed = true;
                                }

                                if (presenceText != null && !presenceText.equals(info.label)) {
                                    info.label = presenceText;
                                    changed = true;
                                }
                            }

                            cursor.close();
                        }
                    }
                }
            }

            // refresh runs once, after all field updates, and only when the number was reloaded or
            // the name changed.
            if (requiresRefresh) {
                info.refresh();
            }

            // A photo is fetched only when requested and the entry holds neither a thumbnail nor a
            // full photo.
            if (loadPhoto && (info.photoThumbnail == null) && (info.photo == null)) {
                byte[] data = loadContactPhoto(context, info);

                // The thumbnail is assigned while holding the ContactInfo monitor. A null result
                // leaves it unchanged and does not count as a change.
                synchronized (info) {
                    if (data != null) {
                        info.photoThumbnail = data;
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private byte[] loadContactPhoto(Context context, ContactInfo info) {
        byte[] bytes = null;
        // A contact id of zero or below returns null without touching the provider.
        if ((info.contactId > 0) && (info.photo == null)) {

            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, info.contactId);
            ContentResolver cr = context.getContentResolver();
            // The stream is null when the contact has no photo, and then bytes stays null.
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);

            try {
                if (inputStream != null) {
                    // The buffer is sized from available() and filled by one read call.
                    bytes = new byte[inputStream.available()];
                    inputStream.read(bytes, 0, bytes.length);
                }
            } catch (IOException e) {
                Log.e("TEST", "error recoding stream", e);
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e){
                    Log.e("TEST", "error closing stream", e);
                }
            }
        }

        return bytes;
    }

}
