/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts, a device part):
 * answers the contacts, phone and email queries that the app makes, from the contacts that the
 * run using it adds.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Answers contacts, phone and email queries from lists that addContact fills, unlike the device
 * provider; the projection is ignored, so cursors always carry fixed columns, and selections are
 * never parsed: the first selection argument is taken as a contact id.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME,
            Contacts.DISPLAY_NAME_ALTERNATIVE, Contacts.HAS_PHONE_NUMBER};

    private final List<String[]> _contacts = new ArrayList<String[]>();
    private final List<String[]> _phones = new ArrayList<String[]>();
    private final List<String[]> _emails = new ArrayList<String[]>();

    /**
     * Adds a contact: its display name, its name last name first, and a phone number and an email
     * address, either of which may be null.
     */
    public synchronized void addContact(String name, String nameAlternative, String phone, String email) {
        String id = String.valueOf(_contacts.size() + 1);
        _contacts.add(new String[]{id, name, nameAlternative, phone == null ? "0" : "1"});
        if (phone != null) {
            _phones.add(new String[]{id, phone});
        }
        if (email != null) {
            _emails.add(new String[]{id, email});
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(Contacts.CONTENT_URI)) {
            List<String[]> rows = new ArrayList<String[]>(_contacts);
            if (sortOrder != null) {
                // Only a single sort column is understood, unlike SQL ordering on the device; an
                // unknown column throws.
                String[] order = sortOrder.trim().split("\\s+");
                final int column = indexOf(CONTACT_COLUMNS, order[0]);
                final int direction = order.length > 1 && order[1].equalsIgnoreCase("DESC") ? -1 : 1;
                Collections.sort(rows, new Comparator<String[]>() {
                    @Override
                    public int compare(String[] a, String[] b) {
                        return direction * String.CASE_INSENSITIVE_ORDER.compare(a[column], b[column]);
                    }
                });
            }
            return cursor(CONTACT_COLUMNS, rows, null);
        }
        // the data queries select "contact_id = ?"
        String contactId = selectionArgs == null ? null : selectionArgs[0];
        if (uri.equals(Phone.CONTENT_URI)) {
            return cursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER}, _phones, contactId);
        }
        if (uri.equals(Email.CONTENT_URI)) {
            return cursor(new String[]{Email.CONTACT_ID, Email.ADDRESS}, _emails, contactId);
        }
        return null;
    }

    private static int indexOf(String[] columns, String column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column " + column);
    }

    private static Cursor cursor(String[] columns, List<String[]> rows, String contactId) {
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : rows) {
            if (contactId == null || contactId.equals(row[0])) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The device provider accepts writes, while this one always throws.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
