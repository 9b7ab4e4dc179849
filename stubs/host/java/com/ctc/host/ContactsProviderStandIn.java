// Stand-in for the phone's contacts provider (authority com.android.contacts) under Robolectric, kept in SQLite.
package com.ctc.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One aggregate contact per raw contact (same _id). Queries go to views that join the stored rows;
 * writes go to the raw_contacts and data tables. Every change notifies the authority and its
 * top-level collections, since Robolectric only reaches observers at or above the notified path.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, RAW = 4, RAW_ID = 5,
            DATA = 6, DATA_ID = 7, PHONES = 8, PHONE_ID = 9, PHONE_FILTER = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Uri[] NOTIFIED = {ContactsContract.AUTHORITY_URI,
            ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI,
            ContactsContract.Data.CONTENT_URI};
    private static final String IS_PHONE = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
    /** The stored number without spaces, dashes and +86, as ContactsFragment cleans it. */
    private static final String PLAIN_NUMBER = "replace(replace(replace(data1, ' ', ''), '-', ''), '+86', '')";

    static {
        String[] paths = {"contacts", "contacts/#", "contacts/#/photo", "raw_contacts", "raw_contacts/#",
                "data", "data/#", "data/phones", "data/phones/#", "data/phones/filter/*"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(ContactsContract.AUTHORITY, paths[i], i + 1);
        }
    }

    private SQLiteOpenHelper helper;
    private boolean inBatch;

    /** Registers a fresh provider for com.android.contacts in the running Robolectric sandbox. */
    public static ContactsProviderStandIn register() {
        return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : "");
                }
                String name = "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                        + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY _id LIMIT 1)";
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " dirty INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0" + dataColumns + ")");
                db.execSQL("CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts"
                        + " BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
                db.execSQL("CREATE VIEW v_raw AS SELECT *, _id AS contact_id FROM raw_contacts");
                db.execSQL("CREATE VIEW v_contacts AS SELECT r._id AS _id, " + name + " AS display_name, "
                        + name + " AS sort_key, (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                        + Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL ORDER BY is_super_primary DESC, _id"
                        + " LIMIT 1) AS photo_id, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND "
                        + IS_PHONE + " AND data1 IS NOT NULL) AS has_phone_number FROM raw_contacts r");
                db.execSQL("CREATE VIEW v_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name,"
                        + " c.sort_key, c.photo_id, c.has_phone_number FROM data d JOIN v_contacts c"
                        + " ON c._id = d.raw_contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** {view to read, table to write or null, filter the URI itself adds or null}. */
    private static String[] target(Uri uri) {
        String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
        switch (MATCHER.match(uri)) {
            case CONTACTS: return new String[]{"v_contacts", null, null};
            case CONTACT: return new String[]{"v_contacts", null, "_id = " + id};
            case CONTACT_PHOTO: return new String[]{"v_data", null,
                    "_id IN (SELECT photo_id FROM v_contacts WHERE _id = " + id + ")"};
            case RAW: return new String[]{"v_raw", "raw_contacts", null};
            case RAW_ID: return new String[]{"v_raw", "raw_contacts", "_id = " + id};
            case DATA: return new String[]{"v_data", "data", null};
            case DATA_ID: return new String[]{"v_data", "data", "_id = " + id};
            case PHONES: return new String[]{"v_data", null, IS_PHONE};
            case PHONE_ID: return new String[]{"v_data", null, IS_PHONE + " AND _id = " + uri.getLastPathSegment()};
            // The filter matches a number here only when it equals the stored number exactly after
            // spaces, dashes and +86 are dropped; the real provider matches phone numbers more
            // leniently.
            case PHONE_FILTER: return new String[]{"v_data", null, IS_PHONE + " AND " + PLAIN_NUMBER + " = "
                    + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment().replaceAll("\\+86| |-", ""))};
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String writable(Uri uri, String[] target) {
        // Writes to the contacts, contact photo and phone URIs are refused here, unlike the real
        // provider, which for example deletes a contact through its contacts URI by removing its
        // raw contacts.
        if (target[1] == null) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return target[1];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] columns = null;
        if (projection != null) {
            Cursor empty = db.rawQuery("SELECT * FROM " + t[0] + " LIMIT 0", null);
            List<String> known = Arrays.asList(empty.getColumnNames());
            empty.close();
            columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A projected column that the view lacks comes back as NULL here, whereas the real
                // contacts provider rejects an unknown column with IllegalArgumentException.
                columns[i] = known.contains(projection[i]) ? projection[i] : "NULL AS \"" + projection[i] + "\"";
            }
        }
        return db.query(t[0], columns, DatabaseUtils.concatenateWhere(t[2], selection), selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        if (t[2] != null) {
            throw new UnsupportedOperationException("Insert into a single row " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(writable(uri, t), "_id", values);
        changed(1);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return changed(helper.getWritableDatabase().update(writable(uri, t), values,
                DatabaseUtils.concatenateWhere(t[2], selection), selectionArgs));
    }

    /** Deleting a raw contact also deletes its data rows (trigger) and so its aggregate contact. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return changed(helper.getWritableDatabase().delete(writable(uri, t),
                DatabaseUtils.concatenateWhere(t[2], selection), selectionArgs));
    }

    /** All operations in one transaction, observers told once at the end. */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        inBatch = true;
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            inBatch = false;
            db.endTransaction();
        }
        changed(1);
        return results;
    }

    private int changed(int rows) {
        for (int i = 0; rows > 0 && !inBatch && i < NOTIFIED.length; i++) {
            getContext().getContentResolver().notifyChange(NOTIFIED[i], null);
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI here, whereas the real provider returns the directory
        // or item type for its contacts, raw contact and data URIs.
        return null;
    }
}
