/*
 * Answers contact queries from an in-memory list during tests. The URI path picks one of three
 * cursors: a phone lookup by number, the numbers of one contact, or the contact list sorted by
 * name. Writes are ignored.
 */
package com.pelbeza.app.android.ff;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The phone's contacts for a test: one number a contact, answered to the queries the app makes.
 */
public class ContactsProvider extends ContentProvider {

	/**
	 * Static, so every provider instance answers from the same rows; each row holds id, name,
	 * number as typed, and type.
	 */
	static final List<String[]> rows = new ArrayList<String[]>();

	/** Adds a contact (name, number as typed, ContactsContract phone type). */
	static void add(String name, String number, int type) {
		// The id is the row count plus one, so ids run 1, 2, 3 in the order rows are added.
		rows.add(new String[] { String.valueOf(rows.size() + 1), name, number, String.valueOf(type) });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		if (path.startsWith("/phone_lookup/")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "number", "display_name", "photo_id" });
			for (String[] row : rows) {
				// The stored number is cut to digits and a leading 60 is dropped from the
				// looked-up one. For example, a stored 012-345 6789 becomes 0123456789 and a
				// lookup of 60123456789 becomes 123456789, and the first ends with the second, so
				// the row matches.
				if (row[2].replaceAll("[^0-9]", "").endsWith(uri.getLastPathSegment().replaceAll("^60", ""))) {
					cursor.addRow(new Object[] { row[0], row[2], row[1], null });
				}
			}
			return cursor;
		}
		if (path.equals("/data/phones")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE });
			for (String[] row : rows) {
				// The selection's digits must equal the row id, so a selection that names contact
				// 2 matches only row 2.
				if (selection.replaceAll("[^0-9]", "").equals(row[0])) {
					cursor.addRow(new Object[] { row[2], Integer.valueOf(row[3]) });
				}
			}
			return cursor;
		}
		// Any path other than the two above gets this cursor, but it is filled only for /contacts,
		// with every row marked as having a number.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
		List<String[]> sorted = new ArrayList<String[]>(rows);
		sorted.sort(Comparator.comparing(row -> row[1]));
		if (path.equals("/contacts")) {
			for (String[] row : sorted) {
				cursor.addRow(new Object[] { row[0], row[1], 1 });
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
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
