/*
 * Opens a SQLite file per name at fixed version 1 and does nothing in onCreate or onUpgrade, so
 * the schema comes entirely from the CREATE TABLE IF NOT EXISTS statements that entities issue.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 按名称打开数据库文件：name.db，名称为空时为缺省库 Application.db。
 * 表由实体在需要时创建(CREATE TABLE IF NOT EXISTS)。
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name) {
		// For example, "Device" opens Device.db and "" opens Application.db.
		super(context, (name.length() == 0 ? "Application" : name) + ".db",
				null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
