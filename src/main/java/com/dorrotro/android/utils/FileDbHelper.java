/*
 * Creates and fills the local SQLite table of shared files. The helper opens the database at
 * version 1, builds a six-column table the first time the database is created, and inserts one row
 * per file from a string map. The caller passes an already open database into the insert.
 */
package com.dorrotro.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class FileDbHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "dbTelkomChat";
	private static final String TBNAME = "tbFileShare";

	public FileDbHelper(Context ctx) {
		super(ctx, DBNAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE if not exists " + TBNAME + " (id VARCHAR(50) PRIMARY KEY, namefile_ori varchar(100), namefile varchar(100),typefile varchar(20),urlfile text);");
		// The downloaded file's local path, which FileSpannable reads back as column 4.
		db.execSQL("ALTER TABLE " + TBNAME + " ADD COLUMN pathfile text;");
	}

	/**
	 * The body is empty, so raising the version passed to the constructor leaves any existing
	 * table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	/**
	 * A key missing from the map stores null in its column. SQLiteDatabase.insert reports a failed
	 * row, such as a duplicate id, by returning -1 rather than throwing.
	 */
	public void insertDb(SQLiteDatabase db,HashMap<String,String> data) {
		ContentValues cv = new ContentValues();
		cv.put("id", data.get("id"));
		cv.put("namefile_ori", data.get("namefile_ori")); 
		cv.put("namefile", data.get("namefile")); 
		cv.put("typefile", data.get("typefile")); 
		cv.put("urlfile", data.get("urlfile")); 
		cv.put("pathfile", data.get("pathfile"));
		db.insert(TBNAME, null, cv);
	}
}
