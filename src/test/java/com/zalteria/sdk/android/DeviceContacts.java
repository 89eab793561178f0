/*
 * Serves an in-memory SQLite contacts store through the content resolver, so tests can add
 * contacts and the code under test can read them through ContactsContract URIs. install grants the
 * permissions and registers the provider, and onCreate builds the two tables. query, update and
 * delete map the URI through view to DATA_VIEW or raw_contacts plus a fixed filter, then merge the
 * caller's selection with and and orAll. Bare contacts and phone_lookup are assembled row by row
 * in query, and openAssetFile writes vCards and photos to temporary files. Each completed insert,
 * update and delete notifies on the authority URI, which every view-based cursor watches.
 */
package com.zalteria.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Test helper (not a test): the device's contacts provider, which Robolectric does not bring. Raw
 * contacts and their data rows (names, phones, emails, photos) live in SQLite; each raw contact is
 * its own aggregate contact, named by its structured name or else its first number. The tables and
 * views the app and SDK read: raw_contacts, data, data/phones, data/emails, contacts,
 * contacts/N/data, contacts/N/photo, contacts/N/display_photo, contacts/as_vcard/LOOKUP (the
 * contact as a vCard 2.1 of unknown length, as the real provider streams it) and phone_lookup.
 * Phone rows get their normalized number (data4) on insert, as on a device.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * Each data row is joined with its raw contact and gains contact_id, starred and lookup
     * ('lookup' plus the contact id, so contact 5 gives "lookup5"). display_name is the raw
     * contact's non-empty structured-name data1 (DISPLAY_NAME); failing that, it is the data1 of
     * the phone row with the lowest _id. A contact with neither gets a null name.
     */
    private static final String DATA_VIEW = "(SELECT d.*, r.contact_id, r.starred, 'lookup' || r.contact_id AS lookup,"
            + " COALESCE((SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND n.data1 IS NOT NULL AND n.data1 <> ''),"
            + " (SELECT p.data1 FROM data p WHERE p.raw_contact_id = d.raw_contact_id AND p.mimetype = '"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' ORDER BY p._id LIMIT 1)) AS display_name"
            + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id)";

    /**
     * Created by onCreate with SQLiteDatabase.create(null), so it is in memory and its rows last
     * only as long as this provider instance.
     */
    private SQLiteDatabase db;

    /** registers the provider under Robolectric and grants the contacts permissions */
    public static DeviceContacts install() {
        // Permissions are granted before registering, so code that checks READ_CONTACTS or
        // WRITE_CONTACTS finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** adds a contact with a structured name and one mobile number, as a contacts app would; returns its id */
    public static long add(String given, String family, String number) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // An empty insert is enough: insert fills contact_id itself and returns a URI whose id is
        // both the raw and the contact id.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family);
        // Stored in data1, which DATA_VIEW reads as the display name; given "A" and family "B"
        // give "A B".
        name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, given + " " + family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // Only data1 (number) and data2 (type) are set; insert adds the normalized number in
        // data4.
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        return raw;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        StringBuilder columns = new StringBuilder();
        // Adds untyped columns data1 to data15, so data2 can hold type integers and data15 a photo
        // blob.
        for (int i = 1; i <= 15; i++) columns.append(", data").append(i);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT"
                + columns + ")");
        return true;
    }

    /** the path after the authority, and the data view restricted to it */
    private String[] view(Uri uri) {
        List<String> path = uri.getPathSegments();
        // An empty path becomes "", matches no branch and ends in the IllegalArgumentException.
        String first = path.isEmpty() ? "" : path.get(0);
        if (first.equals("raw_contacts")) return new String[] {"raw_contacts", null};
        // Order matters: data/phones and data/emails are tested before bare data, and
        // contacts/N/photo before contacts/N, or the wider match would win.
        if (first.equals("data") && path.size() > 1 && path.get(1).equals("phones")) {
            return new String[] {DATA_VIEW, "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"};
        }
        if (first.equals("data") && path.size() > 1 && path.get(1).equals("emails")) {
            return new String[] {DATA_VIEW, "mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'"};
        }
        if (first.equals("data")) return new String[] {DATA_VIEW, null};
        if (first.equals("contacts") && path.size() > 2 && path.get(2).equals("photo")) {
            // Long.parseLong throws NumberFormatException on a non-numeric segment such as
            // contacts/abc/photo, so only a number reaches the SQL text.
            return new String[] {DATA_VIEW, "contact_id = " + Long.parseLong(path.get(1)) + " AND mimetype = '"
                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'"};
        }
        if (first.equals("contacts") && path.size() > 1) {
            return new String[] {DATA_VIEW, "contact_id = " + Long.parseLong(path.get(1))};
        }
        // Bare contacts and phone_lookup never get here from query, which handles them first;
        // update and delete with those URIs throw here.
        throw new IllegalArgumentException("not served here: " + uri);
    }

    /**
     * With no fixed filter, the caller's selection passes through unchanged, even if null.
     * Otherwise the caller's part is parenthesized so its OR cannot escape the filter: "contact_id
     * = 3" with "a OR b" gives "contact_id = 3 AND (a OR b)".
     */
    private static String and(String fixed, String selection) {
        if (fixed == null) return selection;
        return selection == null || selection.isEmpty() ? fixed : fixed + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        // These URIs are built by hand: one row per contact that has a phone, sorted by
        // display_name. An empty path throws IndexOutOfBoundsException here.
        if (path.get(0).equals("phone_lookup") || (path.get(0).equals("contacts") && path.size() == 1)) {
            String number = path.size() > 1 ? path.get(1) : null;
            // Without a projection the columns are _id, display_name and lookup. Any other
            // requested column comes back null, and selection, args and order are ignored on this
            // branch.
            MatrixCursor result = new MatrixCursor(projection != null ? projection : new String[] {"_id", "display_name", "lookup"});
            // GROUP BY contact_id, data1 folds identical numbers of one contact into a single row
            // before the loop sees them.
            try (Cursor phones = db.rawQuery("SELECT contact_id, display_name, lookup, data1 FROM " + DATA_VIEW
                    + " WHERE mimetype = ? GROUP BY contact_id, data1 ORDER BY display_name",
                    new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})) {
                java.util.Set<Long> seen = new java.util.HashSet<>();
                while (phones.moveToNext()) {
                    // PhoneNumberUtils.compare matches loosely against the stored data1, not the
                    // normalized data4.
                    if (number != null && !PhoneNumberUtils.compare(number, phones.getString(3))) continue;
                    // The contact is emitted once, at its first matching number; later matches are
                    // skipped because seen.add returns false.
                    if (!seen.add(phones.getLong(0))) continue;
                    Object[] row = new Object[result.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        String column = result.getColumnName(i);
                        row[i] = column.equals("_id") ? phones.getLong(0) : column.equals("lookup") ? phones.getString(2)
                                : column.equals("display_name") ? phones.getString(1) : null;
                    }
                    result.addRow(row);
                }
            }
            return result;
        }
        String[] view = view(uri);
        // Sort orders written for the device's LOCALIZED collation are rewritten to NOCASE, which
        // SQLite has built in.
        String sort = order == null ? null : order.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        Cursor cursor = db.query(view[0], projection, and(view[1], selection), args, null, null, sort);
        // Watching the whole authority means any write through this provider notifies every cursor
        // it returned.
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id;
        if (table.equals("raw_contacts")) {
            // The null-column hack lets SQLite insert a row when values is empty, as add passes.
            id = db.insert("raw_contacts", "contact_id", values);
            ContentValues own = new ContentValues();
            own.put("contact_id", id);
            // contact_id is set to the new _id, making every raw contact its own aggregate.
            db.update("raw_contacts", own, "_id = ?", new String[] {String.valueOf(id)});
        } else if (table.equals("data")) {
            // phones get their normalized (E.164) number, as the platform's provider gives them
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))
                    && values.getAsString("data1") != null && !values.containsKey("data4")) {
                // Formatted with the default locale's country; PhoneNumberUtils.formatNumberToE164
                // returns null when it cannot parse the number, leaving data4 null.
                values.put("data4", PhoneNumberUtils.formatNumberToE164(values.getAsString("data1"),
                        java.util.Locale.getDefault().getCountry()));
            }
            id = db.insert("data", null, values);
        } else {
            throw new IllegalArgumentException("not served here: " + uri);
        }
        // Notifies observers only after the row is written, so observers see the new row.
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] view = view(uri);
        // Writes go to the base table. Rows are chosen by _id through the view, so fixed filters
        // such as mimetype apply. The caller's args bind only to its own placeholders, since the
        // fixed filters contain none.
        String table = view[0].equals("raw_contacts") ? "raw_contacts" : "data";
        // orAll turns a missing condition into "1", so a null selection updates every row the
        // fixed filter allows.
        int count = db.update(table, values, "_id IN (SELECT _id FROM " + view[0] + " WHERE " + orAll(and(view[1], selection)) + ")", args);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] view = view(uri);
        int count;
        if (view[0].equals("raw_contacts")) {
            // For raw contacts only the caller's selection applies. Their data rows are deleted
            // first, chosen by the same condition, so no data row keeps a dangling raw_contact_id.
            String which = "SELECT _id FROM raw_contacts WHERE " + orAll(selection);
            // The bind-args form of execSQL takes an array, hence the empty array when args is
            // null.
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + which + ")", args == null ? new Object[0] : args);
            count = db.delete("raw_contacts", orAll(selection), args);
        } else {
            count = db.delete("data", "_id IN (SELECT _id FROM " + view[0] + " WHERE " + orAll(and(view[1], selection)) + ")", args);
        }
        changed();
        return count;
    }

    private static String orAll(String selection) {
        // "1" is true for every row, so an empty or null selection matches everything.
        return selection == null || selection.isEmpty() ? "1" : selection;
    }

    private void changed() {
        // Notifies on the authority URI, which both the view-based cursors and the row-by-row
        // lookup URIs fall under.
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    /** contacts/as_vcard/LOOKUP: the contact's name and numbers as a vCard */
    private AssetFileDescriptor vcard(String lookup) throws IOException {
        ezvcard.VCard card = new ezvcard.VCard();
        try (Cursor rows = db.rawQuery("SELECT mimetype, data1, data2, data3, display_name FROM " + DATA_VIEW
                + " WHERE lookup = ? ORDER BY _id", new String[] {lookup})) {
            // An unknown lookup key gives FileNotFoundException, which openAssetFile passes on
            // unchanged.
            if (!rows.moveToFirst()) throw new FileNotFoundException(lookup);
            // FN comes from display_name, which is the same on every row of the contact, so the
            // first row serves.
            card.setFormattedName(rows.getString(4));
            do {
                if (rows.getString(0).equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    ezvcard.property.StructuredName name = new ezvcard.property.StructuredName();
                    // data2 and data3 hold the given and family names, as add stores them.
                    name.setGiven(rows.getString(2));
                    name.setFamily(rows.getString(3));
                    card.setStructuredName(name);
                } else if (rows.getString(0).equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    // data1 is the number and data2 the type: mobile becomes CELL and any other
                    // type VOICE. Rows ordered by _id keep the numbers in insertion order.
                    card.addTelephoneNumber(rows.getString(1), rows.getInt(2)
                            == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ? ezvcard.parameter.TelephoneType.CELL
                            : ezvcard.parameter.TelephoneType.VOICE);
                }
            } while (rows.moveToNext());
        }
        // Each call makes a new temporary file, removed only when the JVM exits.
        File file = File.createTempFile("contact", ".vcf");
        file.deleteOnExit();
        // Written as vCard 2.1 with the PRODID line turned off.
        ezvcard.Ezvcard.write(card).version(ezvcard.VCardVersion.V2_1).prodId(false).go(file);
        // UNKNOWN_LENGTH makes readers read to the end of the stream instead of trusting a
        // declared size.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** contacts/N/display_photo: the contact's photo, as a file; contacts/as_vcard/LOOKUP: its vCard */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // In contacts/as_vcard/LOOKUP the second segment is "as_vcard"; in
        // contacts/N/display_photo it is the contact id N.
        if (path.get(1).equals("as_vcard")) {
            try {
                return vcard(path.get(2));
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        // The query runs before the last segment is checked. A path ending in anything but
        // display_photo, or a contact without a photo blob, throws FileNotFoundException.
        try (Cursor photo = db.rawQuery("SELECT data15 FROM " + DATA_VIEW + " WHERE contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[] {path.get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})) {
            if (!path.get(path.size() - 1).equals("display_photo") || !photo.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = File.createTempFile("photo", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The stored blob is written byte for byte; the .png suffix converts nothing.
                out.write(photo.getBlob(0));
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so callers get no MIME type from this provider.
        return null;
    }
}
