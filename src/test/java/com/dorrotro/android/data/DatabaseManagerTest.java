/*
 * Checks under Robolectric that a tbFileShare row stored through DatabaseManager reads back by its
 * id. It also checks that a second insert with the same id leaves the first row untouched.
 */
package com.dorrotro.android.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
	@Test
	public void storedRowReadsBackAndDuplicateIdKeepsFirst() {
		DatabaseManager.initializeInstance(RuntimeEnvironment.getApplication());
		DatabaseManager manager = DatabaseManager.getInstance();
		SQLiteDatabase db = manager.getWritableDatabase();
		// Both rows share id 7 and differ only in pathfile, so the path read back shows which
		// insert was kept.
		for (String path : new String[] { "/sd/ChatQu/a.pdf", "/elsewhere/a.pdf" }) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", "7");
			row.put("namefile_ori", "a.pdf");
			row.put("namefile", "a.pdf");
			row.put("typefile", "pdf");
			row.put("urlfile", "http://server/files/a.pdf");
			row.put("pathfile", path);
			manager.insertTbFileShare(db, row);
		}
		Cursor row = manager.getTbFileShareWhere(db, "7");
		// A count of one, with column 4 holding the first path, shows that the duplicate was
		// dropped rather than replacing or adding to the original.
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("a.pdf", row.getString(2));
		assertEquals("/sd/ChatQu/a.pdf", row.getString(4));
		row.close();
	}
}
