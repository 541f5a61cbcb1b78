/*
 * Owns one DatabaseHelper for a named database plus the list of entity classes stored in it.
 * openDB opens the database and creates each listed table, getDB returns the writable handle, and
 * closeDB closes the helper. ActiveRecordBase.getDatabase uses ENTITIES to send these classes to
 * the Application's user database.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selnotro.cube.chat.chatroom.Conversation;
import com.selnotro.cube.chat.collected.CollectedFriends;
import com.selnotro.push.model.CommonGroupModel;
import com.selnotro.push.model.CommonUserModel;
import com.selnotro.push.model.GURelationship;
import com.selnotro.push.model.SharedGroupModel;
import com.selnotro.push.model.SharedUserModel;

import java.util.Arrays;
import java.util.List;

/**
 * 当前登录用户的数据库(聊天记录、好友、群组、收藏)，登录时按用户名打开
 */
public class DatabaseManager {

	// 存在用户库中的实体
	static final List<Class<?>> ENTITIES = Arrays.<Class<?>> asList(
			Conversation.class, SharedUserModel.class, CommonUserModel.class,
			SharedGroupModel.class, CommonGroupModel.class,
			GURelationship.class, CollectedFriends.class);

	private DatabaseHelper mHelper;
	/**
	 * The tables that openDB creates up front.
	 */
	private List<Class<?>> mEntities;

	public DatabaseManager(Context context, String user) {
		this(context, user, ENTITIES);
	}

	/**
	 * Package-private so that LocalDatabaseManager can pass its own file name and entity list.
	 */
	DatabaseManager(Context context, String name, List<Class<?>> entities) {
		mHelper = new DatabaseHelper(context, name);
		mEntities = entities;
	}

	/**
	 * 打开数据库，本库实体的表随之建好
	 */
	public SQLiteDatabase openDB() {
		// getWritableDatabase opens the connection or reuses the helper's open one. getDB calls it
		// too but creates no tables; ActiveRecordBase still creates each table on its first use.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		for (Class<?> type : mEntities) {
			ActiveRecordBase.createTable(db, type);
		}
		return db;
	}

	public SQLiteDatabase getDB() {
		return mHelper.getWritableDatabase();
	}

	public void closeDB() {
		mHelper.close();
	}
}
