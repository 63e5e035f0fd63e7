/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), written for this
 * project: the rows, queries and batch operations of ContactsContract that the app uses, in an
 * in-memory SQLite database. The phone stand-in installs a fresh one for each phone.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Each raw contact is a contact of its own (no joining), with the same id. Tables: raw_contacts, data
 * (raw_contact_id, mimetype, data1.., is_super_primary); views: contacts (_id, display_name,
 * has_phone_number) and data_view (the data rows with contact_id and display_name). Paths:
 * contacts, raw_contacts, data, data/phones (the phone rows).
 */
public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		String name = "(SELECT COALESCE(n.data1, COALESCE(n.data3, '') || COALESCE(n.data2, '')) FROM data n"
				+ " WHERE n.raw_contact_id = r._id AND n.mimetype = '"
				+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')";
		String phone = "'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)");
		db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts"
				+ " BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
		db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, " + name + " AS display_name,"
				+ " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = " + phone
				+ ") AS has_phone_number FROM raw_contacts r");
		db.execSQL("CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id AS contact_id, " + name.replace("r._id", "d.raw_contact_id")
				+ " AS display_name FROM data d");
		db.execSQL("CREATE VIEW phones AS SELECT * FROM data_view WHERE mimetype = " + phone);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		// Only the first path segment counts here, apart from data and data/phones. So contacts/5
		// gives every contact the selection lets through, unlike Android's provider, which limits
		// it to that id.
		String view = path.equals("/data/phones") ? "phones" : path.equals("/data") ? "data_view" : table(uri);
		return db.query(view, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		long id = db.insertOrThrow(table, "_id", values);
		return ContentUris.withAppendedId(uri, id);
	}

	/** Updates the data rows that the selection finds in data_view (so it may name contact_id). */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("data", values, "_id IN (SELECT _id FROM data_view" + where(selection) + ")", selectionArgs);
	}

	/** Deletes data rows, or contacts (their raw contacts) with their data. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Rows go at once in this stub. Android's provider only marks a raw contact deleted unless
		// a sync adapter asks.
		return db.delete(table(uri).equals("data") ? "data" : "raw_contacts", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, unlike Android's contacts provider, which answers each
		// contacts URI with its MIME type.
		return null;
	}

	/** The table of the path's first segment: contacts, raw_contacts or data. */
	private static String table(Uri uri) {
		String first = uri.getPathSegments().get(0);
		if (!first.equals("contacts") && !first.equals("raw_contacts") && !first.equals("data")) {
			throw new IllegalArgumentException("no such contacts path: " + uri);
		}
		return first;
	}

	private static String where(String selection) {
		return selection == null || selection.length() == 0 ? "" : " WHERE " + selection;
	}
}
