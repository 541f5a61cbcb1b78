/*
 * Saves, reads and clears rows of the "audio" table in the database opened through DAOHelper, each
 * row holding path, msgtime, filelength and type. Every method is synchronized and opens its own
 * database handle, which it closes in finally even when a call throws.
 */
package com.selnotro.cube.example.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the audio table: the voice messages recorded on this device.
 */
public class AudioDao extends DAOHelper {

	private static final String[] COLUMNS = { "path", "msgtime", "filelength", "type" };

	public AudioDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// insert
	public synchronized void save(Map<String, Object> map) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			for (String column : COLUMNS) {
				Object value = map.get(column);
				// Each value is stored as its string form, and a missing key or null becomes SQL
				// NULL. For example, a filelength of 1024 is stored as "1024".
				values.put(column, value == null ? null : String.valueOf(value));
			}
			db.insert("audio", null, values);
		} finally {
			closeDB(db);
		}
	}

	// query, in insertion order
	public synchronized List<Map<String, Object>> getData() {
		SQLiteDatabase db = null;
		Cursor cur = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			db = getWritableDatabase();
			cur = db.query("audio", COLUMNS, null, null, null, null, "id");
			while (cur.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (String column : COLUMNS) {
					// Values come back as Strings or null, whatever type was saved, so callers
					// must parse numbers themselves.
					map.put(column, cur.getString(cur.getColumnIndex(column)));
				}
				list.add(map);
			}
		} finally {
			closeCursor(cur);
			closeDB(db);
		}
		return list;
	}

	public synchronized void deleteAllData() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// A null where clause deletes every row of the table.
			db.delete("audio", null, null);
		} finally {
			closeDB(db);
		}
	}
}
