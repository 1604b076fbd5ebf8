/*
 * Reads the phone book from ContactsContract.Data in one query: structured names, companies,
 * postal addresses and phones, grouped into one Contact per contact id and sorted by name.
 * Phones are normalised to digits and a leading "+", the form the server stores them in.
 */
package ru.garlanex.operator;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The device's phone book as the screen shows it. */
final class DeviceContacts {
    /** One phone-book contact. Strings are "" when absent, never null. */
    static final class Contact {
        long id;
        String lookup = "";
        String name = "";
        String firstName = "";
        String lastName = "";
        String company = "";
        String address = "";
        /** Normalised numbers in phone-book order, without duplicates. */
        final Set<String> phones = new LinkedHashSet<>();

        /** The lookup URI that Android's contact editor opens. */
        Uri uri() {
            return ContactsContract.Contacts.getLookupUri(id, lookup);
        }
    }

    /** Returns an empty list when the provider answers nothing. */
    static List<Contact> read(ContentResolver resolver) {
        Map<Long, Contact> grouped = new LinkedHashMap<>();
        String[] projection = {Data.CONTACT_ID, Data.LOOKUP_KEY, Data.DISPLAY_NAME,
                Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3};
        String[] kinds = {StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
                StructuredPostal.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE};
        try (Cursor rows = resolver.query(Data.CONTENT_URI, projection,
                Data.MIMETYPE + " IN (?, ?, ?, ?)", kinds, null)) {
            while (rows != null && rows.moveToNext()) {
                Contact contact = grouped.computeIfAbsent(rows.getLong(0), id -> new Contact());
                contact.id = rows.getLong(0);
                contact.lookup = value(rows, 1, contact.lookup);
                contact.name = value(rows, 2, contact.name);
                String data = value(rows, 4, "");
                switch (value(rows, 3, "")) {
                    case StructuredName.CONTENT_ITEM_TYPE -> {
                        contact.firstName = value(rows, 5, contact.firstName);
                        contact.lastName = value(rows, 6, contact.lastName);
                    }
                    case Organization.CONTENT_ITEM_TYPE ->
                            contact.company = contact.company.isEmpty() ? data : contact.company;
                    case StructuredPostal.CONTENT_ITEM_TYPE ->
                            contact.address = contact.address.isEmpty() ? data : contact.address;
                    case Phone.CONTENT_ITEM_TYPE -> {
                        String phone = PhoneNumberUtils.normalizeNumber(data);
                        if (!phone.isEmpty()) contact.phones.add(phone);
                    }
                    default -> { }
                }
            }
        }
        List<Contact> result = new ArrayList<>(grouped.values());
        result.sort(Comparator.comparing(contact -> contact.name, Collator.getInstance()));
        return result;
    }

    /** The column's text, or fallback when it is null or empty. */
    private static String value(Cursor rows, int column, String fallback) {
        String text = rows.getString(column);
        return text == null || text.isEmpty() ? fallback : text;
    }

    private DeviceContacts() {}
}
