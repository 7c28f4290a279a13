/*
 * Base content provider whose subclasses must expose their backing SQLite database.
 */
package com.pelbeza.app.android.ff.provider;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;

public abstract class RESTfulContentProvider extends ContentProvider {
	
	public abstract SQLiteDatabase getDatabase();

}
