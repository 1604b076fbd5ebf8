/*
 * Serves contacts to the app from an in-memory list: reset clears the list and registers this
 * provider for the contacts authority, add and row append one map per Data row, and query returns
 * every stored row shaped to the caller's projection. The list is static, so the registered
 * instance and every test in the JVM share it; call reset before adding, or earlier rows stay in.
 */
package ru.garlanex.operator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** The device's part: a contacts provider that answers the Data table from rows a test adds. */
public final class Phonebook extends ContentProvider {
    /**
     * Each map is one Data row keyed by column name; list order is insertion order, and query
     * returns rows in that order.
     */
    private static final List<Map<String, Object>> rows = new ArrayList<>();

    /** Empties the phone book and installs this provider for the contacts authority. */
    static void reset() {
        rows.clear();
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
    }

    /** One contact with id and lookup key "lookup-" + id, its name split into first and last. */
    static void add(long id, String name, String company, String address, String... phones) {
        // Splits at the first space only: "Анна Петрова" gives first "Анна" and last "Петрова"; a
        // one-word name gives a null last name.
        String[] parts = name.split(" ", 2);
        row(id, name, StructuredName.CONTENT_ITEM_TYPE, name, parts[0],
                parts.length > 1 ? parts[1] : null);
        if (company != null) row(id, name, Organization.CONTENT_ITEM_TYPE, company, null, null);
        if (address != null) row(id, name, StructuredPostal.CONTENT_ITEM_TYPE, address, null, null);
        // Every phone, even a blank one, becomes its own Phone row; company and address rows are
        // written only when non-null.
        for (String phone : phones) row(id, name, Phone.CONTENT_ITEM_TYPE, phone, null, null);
    }

    /**
     * Appends one raw row, so a test can put one contact's rows on both sides of another's; DATA2
     * and DATA3 hold first and last name only in name rows.
     */
    static void row(long id, String name, String kind, String data1, String data2, String data3) {
        Map<String, Object> row = new HashMap<>();
        row.put(Data.CONTACT_ID, id);
        row.put(Data.LOOKUP_KEY, "lookup-" + id);
        row.put(Data.DISPLAY_NAME, name);
        row.put(Data.MIMETYPE, kind);
        row.put(Data.DATA1, data1);
        row.put(Data.DATA2, data2);
        row.put(Data.DATA3, data3);
        rows.add(row);
    }

    /** Rows of one contact are replaced by a later add with the same id. */
    static void remove(long id) {
        rows.removeIf(row -> row.get(Data.CONTACT_ID).equals(id));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String order) {
        // Uri, selection, arguments and order are not applied: every stored row comes back, and a
        // column outside the seven keys a row holds reads as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int column = 0; column < projection.length; column++) {
                values[column] = row.get(projection[column]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Writes are not supported: insert gives null, and delete and update report zero rows changed.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] arguments) { return 0; }
}
