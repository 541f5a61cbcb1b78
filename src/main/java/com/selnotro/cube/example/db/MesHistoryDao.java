/*
 * Reads and writes chat message rows in the msg_history table. Each method is synchronized on the
 * DAO, opens the helper's database, runs one statement and closes it again, so calls on one
 * instance never overlap but each reopens the database. Exceptions from the statements are caught
 * inside the methods: writes just stop, the lookup returns whatever rows it had collected,
 * updateFlag returns 0, and the existence check answers true.
 */
package com.selnotro.cube.example.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnotro.cube.example.db.domain.MesHistory;

import java.util.ArrayList;
import java.util.List;

public class MesHistoryDao extends DAOHelper {

	public MesHistoryDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// insert
	public synchronized void insertMes(MesHistory mesHistory) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// msgType is not in the column list, so inserted rows leave it null; the twelve values
			// bind in the same order as the twelve listed columns.
			String sql = "insert into msg_history(id,apikey,flag,subType,senderAccount,senderNameAndMe,mestime "
					+ ",title,msgBody,url,isLocal,packetId)"
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?);";
			db.execSQL(
					sql,
					new Object[] { mesHistory.get_ID(), mesHistory.getApikey(),
							mesHistory.getFlag(), mesHistory.getSubType(),
							mesHistory.getSenderAccount(),
							mesHistory.getSenderNameAndMe(),
							mesHistory.getMestime(), mesHistory.getTitle(),
							mesHistory.getMsgBody(), mesHistory.getUrl(),
							mesHistory.getIsLocal(), mesHistory.getPacketId() });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			db.close();
		}
	}

	// query
	public synchronized List<MesHistory> findMesHistory(String senderNameAndMe) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		List<MesHistory> mlist = new ArrayList<MesHistory>();
		try {
			// Matches senderNameAndMe exactly; with no ORDER BY, rows come back in whatever order
			// SQLite yields them.
			db = getWritableDatabase();
			String sql = "select id,apikey,flag,subType,senderAccount,senderNameAndMe,mestime "
					+ ",title,msgBody,url,isLocal,packetId from msg_history where senderNameAndMe=? ";
			cur = db.rawQuery(sql, new String[] { senderNameAndMe });
			while (cur.moveToNext()) {
				MesHistory m = new MesHistory();
				m.set_ID((cur.getString(cur.getColumnIndex("id"))));
				m.setApikey(cur.getString(cur.getColumnIndex("apikey")));
				// The flag column is declared varchar, so getInt relies on SQLite converting the
				// stored text, for example "1" to 1.
				m.setFlag((cur.getInt(cur.getColumnIndex("flag"))));
				m.setSubType(cur.getString(cur.getColumnIndex("subType")));

				m.setSenderAccount((cur.getString(cur
						.getColumnIndex("senderAccount"))));
				m.setSenderNameAndMe((cur.getString(cur
						.getColumnIndex("senderNameAndMe"))));
				m.setMestime((cur.getString(cur.getColumnIndex("mestime"))));
				m.setTitle((cur.getString(cur.getColumnIndex("title"))));
				m.setMsgBody((cur.getString(cur.getColumnIndex("msgBody"))));
				m.setUrl((cur.getString(cur.getColumnIndex("url"))));
				m.setIsLocal((cur.getString(cur.getColumnIndex("isLocal"))));

				m.setPacketId((cur.getString(cur.getColumnIndex("packetId"))));

				mlist.add(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && cur != null) {
				db.close();
				cur.close();
			}

		}

		return mlist;
	}

	// update
	public synchronized int updateFlag(String id, int flag) {
		SQLiteDatabase db = null;
		int updateCount = 0;
		try {
			db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("flag", flag);
			// Returns the number of rows changed; since id is not unique, one call can update
			// several rows.
			updateCount = db.update("msg_history", cv, "id=?",
					new String[] { id });
		} catch (Exception e) {
		} finally {

			db.close();
		}
		return updateCount;
	}

	// 根据发送方删除
	public synchronized void deleteForG(String senderNameAndMe) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			String sql = "delete from msg_history where senderNameAndMe= ?";
			db.execSQL(sql, new Object[] { senderNameAndMe });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			db.close();
		}
	}

	/**
	 * Every row with this packetId is deleted, duplicates included.
	 */
	public synchronized void deleteForPacketId(String packetId) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			String sql = "delete from msg_history where packetId= ?";
			db.execSQL(sql, new Object[] { packetId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			db.close();
		}
	}

	// 查询是否存在
	public synchronized boolean isIdExist(String packetId) {
		SQLiteDatabase db = null;
		int count = 0;
		try {

			db = getReadableDatabase();
			// Only the row count matters: any count above zero, duplicates included, means the
			// packetId is present.
			Cursor cur = db.query("msg_history",
					new String[] { "packetId" }, "packetId=?",
					new String[] { packetId }, null, null, null);
			count = cur.getCount();// 记录条数
			cur.close();
		} catch (Exception e) {
			// On any error the answer is true, as if the packet were already stored.
			return true;
		} finally {

			db.close();
		}

		if (count == 0) {

			return false;
		} else {

			return true;
		}

	}
}
