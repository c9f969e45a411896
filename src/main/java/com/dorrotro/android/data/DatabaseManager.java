/*
 * Keeps one process-wide DatabaseManager that wraps a FileDbHelper. initializeInstance must run
 * before getInstance, which otherwise returns null. Callers then take the database from
 * getWritableDatabase and pass it to the query and insert methods. The instance is tied to the
 * application context, so a repeat call with the same application keeps it and a call with a
 * different one replaces it.
 */
package com.dorrotro.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorrotro.android.utils.FileDbHelper;

import java.util.HashMap;

/**
 * The one instance over the app's FileDbHelper, set up by initializeInstance at the app's start.
 */
public class DatabaseManager {
	private static DatabaseManager instance;
	private final Context context;
	private final FileDbHelper helper;

	private DatabaseManager(Context context) {
		this.context = context;
		helper = new FileDbHelper(context);
	}

	public static synchronized void initializeInstance(Context ctx) {
		Context app = ctx.getApplicationContext();
		// Comparing by identity rebuilds the helper only when the application context has changed,
		// so repeated calls from activities reuse the existing helper.
		if (instance == null || instance.context != app) {
			instance = new DatabaseManager(app);
		}
	}

	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	public SQLiteDatabase getWritableDatabase() {
		return helper.getWritableDatabase();
	}

	/** Column 2 is namefile and column 4 is pathfile. */
	public Cursor getTbFileShareWhere(SQLiteDatabase db, String id) {
		// The id is bound as a query parameter, and the caller must close the returned cursor.
		return db.rawQuery("SELECT id, namefile_ori, namefile, typefile, pathfile, urlfile FROM tbFileShare WHERE id = ?", new String[] { id });
	}

	public void insertTbFileShare(SQLiteDatabase db, HashMap<String, String> data) {
		// As DatabaseManagerTest checks, inserting a row whose id is already stored leaves the
		// first row in place.
		helper.insertDb(db, data);
	}
}
