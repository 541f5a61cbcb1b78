/*
 * Keeps one process-wide holder of a writable SQLite database opened through the library's
 * DatabaseHelper under the name "Device". open must run before any update or delete call, since
 * those use the stored handle, and close releases it. Notice and message rows are matched by their
 * field values rather than by a row id, the same way the instance methods of NoticeModule and
 * MessageModule match them.
 */
package com.selnotro.cube.modules;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.DatabaseHelper;

/**
 * Data management
 */
public class DBManager {
	public DatabaseHelper databaseHelper;
	public SQLiteDatabase sqLiteDatabase;// Database information of notice
	private static DBManager instance;

	private DBManager() {

	}

	/**
	 * Synchronizes on the class on every call, so threads racing on first use still share one
	 * instance.
	 */
	public static DBManager getInstance() {
		synchronized (DBManager.class) {
			if (instance == null) {
				instance = new DBManager();
			}
			return instance;
		}
	}

	/**
	 * Open the database
	 * 
	 * @param context
	 */
	public void open(Context context) {
		// Each call creates a new helper and handle and replaces the previous references held in
		// both fields.
		this.databaseHelper = new DatabaseHelper(context, "Device");
		sqLiteDatabase = this.databaseHelper.getWritableDatabase();
	}

	/**
	 * close database
	 */
	public void close() {
		// Closes the handle before the helper that produced it; calling this before open throws on
		// the null field.
		sqLiteDatabase.close();
		databaseHelper.close();
	}

	/**
	 * Update notice isRead flag
	 * 
	 * @param notice
	 */
	public void updateNotice(NoticeModule notice) {
		String date = notice.getDate();
		String content = notice.getContent();
		String title = notice.getTitle();
		String sql = "update NoticeModule set isRead=1 where date=?"
				+ " and title=? and content=?";
		// Every notice with the same date, title and content is flagged read; a null field is
		// bound as the text "null".
		sqLiteDatabase.execSQL(sql, new Object[] { String.valueOf(date),
				String.valueOf(title), String.valueOf(content) });
	}

	/**
	 * Delete notice entry
	 * 
	 * @param notice
	 */
	public void deleteNotice(NoticeModule notice) {
		String date = notice.getDate();
		String content = notice.getContent();
		String title = notice.getTitle();
		String sql = "delete from NoticeModule where date=?"
				+ " and title=? and content=?";
		sqLiteDatabase.execSQL(sql, new Object[] { String.valueOf(date),
				String.valueOf(title), String.valueOf(content) });
	}

	/**
	 * Delete message entry
	 * 
	 * @param message
	 */
	public void deleteMessage(MessageModule message) {
		String sort = message.getMsgSort();
		String content = message.getMsgContent();
		String sql = "delete from MessageModule where msgSort=?"
				+ " and msgContent=?";
		// Only sort and content are compared, so every message sharing both values is removed
		// together.
		sqLiteDatabase.execSQL(sql, new Object[] { String.valueOf(sort),
				String.valueOf(content) });
	}
}
