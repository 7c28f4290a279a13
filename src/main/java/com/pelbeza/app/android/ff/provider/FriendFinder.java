/*
 * Defines the user table's contract for the content provider: the column names, each column's
 * position in a cursor, and the content URI made from the authority plus the "user" path.
 */
package com.pelbeza.app.android.ff.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class FriendFinder {

	public static final String USER_ID = BaseColumns._ID;
	public static final String USER_NAME = "name";
	public static final String USER_STATUS = "status";

	public static final int ID_COLUMN = 0;
	public static final int NAME_COLUMN = 1;
	public static final int STATUS_COLUMN = 2;

	public static final String AUTHORITY = "com.pelbeza.app.android.ff.provider.FriendFinder";
	
	private static final String USER_BASE_PATH = "user";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + USER_BASE_PATH);
	
}
