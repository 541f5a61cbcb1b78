/*
 * Stores a notice and two messages, then uses DBManager's open database to mark them read and
 * delete them. Each change is checked with a direct SQL query, and the test finally confirms that
 * close() shuts the database.
 */
package com.selnotro.cube.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	/**
	 * Runs a single-value query with one bound argument, so the Chinese text in the where clause
	 * needs no quoting.
	 */
	private static long query(SQLiteDatabase db, String sql, String arg) {
		return DatabaseUtils.longForQuery(db, sql, new String[] { arg });
	}

	@Test
	public void marksAndDeletesStoredNoticesAndMessages() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		NoticeModule notice = new NoticeModule(app);
		notice.setTitle("停电通知");
		notice.setDate("2013-05-01 10:00:00");
		notice.setContent("明天停电");
		notice.setIsRead(false);
		notice.save();
		MessageModule message = new MessageModule(app);
		message.setMsgSort("系统");
		message.setMsgContent("系统维护");
		message.save();

		DBManager manager = DBManager.getInstance();
		// open() must run before sqLiteDatabase is read, because every query below goes through
		// that same handle.
		manager.open(app);
		manager.updateNotice(notice);
		SQLiteDatabase db = manager.sqLiteDatabase;
		assertEquals(1, query(db, "select isRead from NoticeModule where title=?", "停电通知"));
		manager.deleteNotice(notice);
		assertEquals(0, query(db, "select count(*) from NoticeModule where title=?", "停电通知"));
		MessageModule pushed = new MessageModule(app);// 如推送收到的消息，未读
		pushed.setMsgSort("系统");
		pushed.setMsgContent("升级通知");
		pushed.setMsgRead(false);
		// This message is saved through the manager's handle with read set to false, so updateRead
		// can be seen changing msgRead to 1.
		pushed.save(db);
		pushed.updateRead();
		assertEquals(1, query(db, "select msgRead from MessageModule where msgContent=?", "升级通知"));
		manager.deleteMessage(message);
		assertEquals(0, query(db, "select count(*) from MessageModule where msgContent=?", "系统维护"));
		manager.close();
		// The handle taken earlier is checked after close() to show that the manager closed that
		// same database.
		assertFalse(db.isOpen());
	}
}
