/*
 * Shared SQLite base for the example DAOs: a subclass that passes DATABASE_NAME and
 * DATABASE_VERSION opens the one message.db file, and whichever such DAO first opens it runs
 * onCreate and creates all three tables in one go.
 */
package com.selnotro.cube.example.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DAOHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "message.db";
	public static final int DATABASE_VERSION = 1;

	public DAOHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// msg_history has no primary key, so several rows may share an id, while filedownlog and
		// audio number their rows themselves.
		String mesSql = "CREATE TABLE msg_history(id INTEGER ,apikey varchar,flag varchar,msgType INTEGER,subType varchar,senderAccount varchar(64),senderNameAndMe varchar(64),mestime varcher(64),title INTEGER,msgBody TEXT,url TEXT,isLocal  varchar,packetId  varchar);";
		db.execSQL(mesSql);

		mesSql = "CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, downlength INTEGER)";
		db.execSQL(mesSql);

		// 音频
		mesSql = "CREATE TABLE IF NOT EXISTS audio (id integer primary key autoincrement, path varchar(100), msgtime varchar(20),filelength varchar(100),type varchar)";
		db.execSQL(mesSql);

	}

	/**
	 * Left empty, so raising DATABASE_VERSION would leave the existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * These close helpers accept null, for finally blocks where opening the cursor or database may
	 * have failed.
	 */
	protected void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	protected void closeDB(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

}
