/*
 * Receives XMPP messages and routes them: push messages from the app's own sender or cube_admin
 * are queued, and chat messages are rebroadcast as ChatContent. Ordinary push messages collect in
 * list; a 30-second timer saves them to SQLite as MessageModule rows and feeds parsed items
 * through delayQueue to the application's remote handler, while a 3-second timer broadcasts all
 * parsed items. Messages containing "announcement" go to msgQueue instead, where a worker stores
 * their payload in a table created on demand from its JSON keys and then queues the parsed items.
 * The timers and consumer threads share these synchronized lists and blocking queues.
 */
package com.selnotro.push.client;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.selnotro.cube.modules.MessageModule;
import com.selnotro.push.cubeparser.PushContentParser;
import com.selnotro.push.cubeparser.type.AnnounceMent;
import com.selnotro.push.cubeparser.type.ChatContent;
import com.selnotro.push.cubeparser.type.MdmContent;
import com.selnotro.push.cubeparser.type.ModuleContent;
import com.selnotro.push.cubeparser.type.PushModule;
import com.selnotro.push.cubeparser.type.SystemConent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class notifies listeners for packet messages.
 * 
 */
public class NotificationPacketListener implements PacketListener {

	public static final String ANNOUNCE_INTENT = "ANNOUNCE_INTENT";
	public static final String MODULE_CONTENT_INTENT = "MODULE_CONTENT_INTENT";
	public static final String COMMAND_INTENT = "COMMAND_INTENT";
	private static final String LOGTAG = LogUtil
			.makeLogTag(NotificationPacketListener.class);

	/**
	 * Counts accepted push messages, used only in a log line.
	 */
	int num = 0;

	private final XmppManager xmppManager;

	/**
	 * Field initializers run before this body, so the queues, pools and lists already exist when
	 * the threads and timers below start; all of them run for the life of the process.
	 */
	public NotificationPacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
		new Thread(new Runnable() {
			Application app;

			{
				app = (Application) xmppManager.getContext()
						.getApplicationContext();
			}

			@Override
			public void run() {
				while (true) {
					try {
						// Blocks until an item's delay has expired; every item queued here must be
						// Parcelable or this cast throws.
						Parcelable parcelable = (Parcelable) delayQueue.take();
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putParcelable("data", parcelable);
						msg.setData(bundle);

						app.getRemoteMsgHandler().sendMessage(msg);
					} catch (InterruptedException e) {
						// An interrupt is only printed and the loop continues, so this thread
						// never exits.
						e.printStackTrace();
					}
				}
			}
		}).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						// Waits until a queued announcement message's delay expires, then handles
						// it on msgPool so several messages can be processed at once.
						final ReceiveMsg myMsg = msgQueue.take();

						msgPool.submit(new Runnable() {

							@Override
							public void run() {

								try {
									JSONObject jsonObj = new JSONObject(
											myMsg.getMsg());
									JSONObject dataObj = jsonObj
											.getJSONObject("data");
									String recordId = dataObj
											.getString("recordId");
									String moduleName = dataObj
											.getString("module");
									// "store" holds JSON as a string, so it is parsed a second
									// time.
									String storeStr = dataObj.getString("store");
									JSONObject storeObj = new JSONObject(
											storeStr);
									Iterator<String> it = storeObj.keys();
									// Only the first key of store is used, and its object becomes
									// one row.
									if (it.hasNext()) {
										String tableName = it.next();
										JSONObject realObj = storeObj
												.getJSONObject(tableName);
										// For module "m" and key "orders" the table is "m.orders";
										// an empty key gives just "m".
										if (!"".equals(tableName))
											tableName = moduleName + "."
													+ tableName;
										else
											tableName = moduleName;
										// recordId is copied into the row, so it becomes a column
										// too.
										realObj.put("recordId", recordId);

										// The schema must be extended before inserting, or unknown
										// keys would name missing columns.
										createTableIfNeed(tableName, realObj);
										insertDataToTable(tableName, realObj);
									}

								} catch (JSONException e) {
									// A parse error skips storage, but the parsed items are still
									// queued below.
									Log.v("RECEIVEDJSON_PARSE_TAG",
											"receivedJSON parse error");
								}

								pool.submit(new Runnable() {

									@Override
									public void run() {

										List<Delayed> list = PushContentParser
												.parseRemoteModel(myMsg.getMsg());
										Iterator<Delayed> iterator = list
												.iterator();
										while (iterator.hasNext()) {
											Delayed obj = iterator.next();

											((PushModule) obj).delay();
											// Items enter delayQueue after delay() is called, and
											// the first thread releases each once its getDelay
											// reaches zero.
											delayQueue.put(obj);
										}

									}
								});
							}
						});

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		prepare();
		prepareSendBroadCast();
	}

	private void prepareSendBroadCast() {
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				// Every three seconds, items collected by parseDBObj are sent together as one
				// parcelable list in a single broadcast.
				if (!itemAddList.isEmpty()) {
					ArrayList<Delayed> items = new ArrayList<Delayed>();
					// Copy and clear under the list's lock so items added meanwhile stay for the
					// next run.
					synchronized (itemAddList) {
						items.addAll(itemAddList);
						itemAddList.clear();
					}
					Intent intent = new Intent("amp_com.foss.modulecontent_forModule");
					intent.putParcelableArrayListExtra("data", (ArrayList) items);
					Application app = (Application) xmppManager.getContext()
							.getApplicationContext();
					app.sendBroadcast(intent);
				}

			}
		}, 0, 3000);
	}

	public void prepare() {
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				// Every 30 seconds the pending push messages are drained, all stored, and only the
				// last ten forwarded.
				if (!list.isEmpty()) {
					List<ReceiveMsg> msgs = new ArrayList<ReceiveMsg>();
					synchronized (list) {
						msgs.addAll(list);
						list.clear();
					}
					insert2db(msgs);
					// 只广播最近的10条
					if (msgs.size() > 10) {
						// For 25 messages, all 25 are saved but only indexes 15 to 24 are queued
						// for the remote handler.
						msgs = msgs.subList(msgs.size() - 10, msgs.size());
					}
					sendBroadcast(msgs);
				}
			}
		}, 0, 30000);
	}

	/**
	 * Saves each message's records in its own transaction, so one message's records are committed
	 * together.
	 */
	public void insert2db(List<ReceiveMsg> msgs) {
		Log.i(">>>>>>>>>>>>>NUME====", String.valueOf(msgs.size()));
		Application app = (Application) xmppManager.getContext()
				.getApplicationContext();
		SQLiteDatabase db = app.getLocalDataBaseManager().openDB();
		for (ReceiveMsg receiveMsg : msgs) {
			String msg = receiveMsg.getMsg();
			// Parsing here also adds every parsed item to itemAddList for the periodic broadcast.
			List<ActiveRecordBase<?>> records = parseDBObj(msg);
			db.beginTransaction();
			for (ActiveRecordBase<?> record : records) {
				record.save(db);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	private List<ActiveRecordBase<?>> parseDBObj(String msgJson) {
		List<Delayed> list = PushContentParser.parseRemoteModel(msgJson);
		List<ActiveRecordBase<?>> mylist = new ArrayList<ActiveRecordBase<?>>();
		for (Delayed delayed : list) {
			// Module content becomes an unread, non-editable MessageModule stamped with the
			// current minute as "yyyy-MM-dd HH:mm".
			if (delayed instanceof ModuleContent) {
				ModuleContent moduleContent = (ModuleContent) delayed;
				MessageModule messageModule = new MessageModule(
						xmppManager.getContext());
				messageModule.setMsgContent(moduleContent.getContent());
				messageModule.setRecordId(moduleContent.getRecordId());
				messageModule.setMsgEditable(false);
				messageModule.setMsgRead(false);
				messageModule.setMsgSelected(false);
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				messageModule.setMsgTime(dateFormat.format(new Date()));
				messageModule.setMsgDate(dateFormat.format(new Date()));
				messageModule.setMsgSort(moduleContent.getSort());
				messageModule.setWarningId(moduleContent.getWarningId());
				mylist.add(messageModule);
			} else if (delayed instanceof AnnounceMent
					|| delayed instanceof MdmContent) {

			} else if (delayed instanceof SystemConent) {
				// Announcements and MDM items yield no record; system items do, with their sort
				// replaced by a fixed label.
				SystemConent systemContent = (SystemConent) delayed;
				MessageModule messageModule = new MessageModule(
						xmppManager.getContext());
				@SuppressWarnings("unused")
				String sort = systemContent.getSort();
				messageModule.setMsgContent(systemContent.getContent());
				messageModule.setMsgEditable(false);
				messageModule.setMsgRead(false);
				messageModule.setMsgSelected(false);
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				messageModule.setMsgTime(dateFormat.format(new Date()));
				messageModule.setMsgDate(dateFormat.format(new Date()));
				messageModule.setMsgSort("系统");
				mylist.add(messageModule);
			}
		}
		// All parsed items, whatever their type, are broadcast later, including those that
		// produced no record.
		itemAddList.addAll(list);
		return mylist;
	}

	private List<Delayed> parseDelayed(String msgJson) {
		return PushContentParser.parseRemoteModel(msgJson);
	}

	/**
	 * Parses each message again, so the queued items are new objects distinct from those in
	 * itemAddList.
	 */
	public void sendBroadcast(List<ReceiveMsg> msgs) {
		for (ReceiveMsg msg : msgs) {
			delayQueue.addAll(parseDelayed(msg.getMsg()));
		}
	}

	private ExecutorService msgPool = Executors.newCachedThreadPool();

	/**
	 * Holds parsed items until their delay ends; filled by sendBroadcast and the announcement
	 * workers, drained by the first thread.
	 */
	private DelayQueue<Delayed> delayQueue = new DelayQueue<Delayed>();
	/**
	 * Holds announcement messages only, drained by the second thread.
	 */
	private DelayQueue<ReceiveMsg> msgQueue = new DelayQueue<ReceiveMsg>();

	private ExecutorService pool = Executors.newCachedThreadPool();
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Ordinary push messages awaiting the 30-second batch.
	 */
	private List<ReceiveMsg> list = Collections
			.synchronizedList(new ArrayList<ReceiveMsg>());
	private List<Delayed> itemAddList = Collections
			.synchronizedList(new ArrayList<Delayed>());

	@Override
	public void processPacket(Packet packet) {
		Log.d(LOGTAG, "NotificationPacketListener.processPacket()...");
		Log.i(LOGTAG, "packet.toXML()=" + packet.toXML());

		if (packet instanceof org.jivesoftware.smack.packet.Message) {
			org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

			// Process notification packet.

			String applicationId = xmppManager.getContext().getPackageName();
			// A package name like "com.x.app.android" becomes "com.x.app", the sender prefix
			// accepted below.
			if (applicationId.endsWith(".android")) {
				int strIndex = applicationId.lastIndexOf(".");
				applicationId = applicationId.substring(0, strIndex);
			}

			// This sender check comes first, so a chat-type message from these senders is still
			// treated as a push message.
			if ((message.getFrom() != null && message.getFrom().startsWith(
					applicationId))
					|| (message.getFrom() != null && message.getFrom()
							.startsWith("cube_admin"))) {

				String receivedJson = message.getBody();
				ReceiveMsg msg = new ReceiveMsg();
				msg.setMsg(receivedJson);
				// Messages whose body mentions "announcement" skip the batch and go to the
				// table-storing path.
				if (msg.getMsg().indexOf("announcement") != -1)
					msgQueue.add(msg);
				else
					list.add(msg);
				Log.i(">>>>>>>>>>>>>ADD====", String.valueOf(num++));
			} else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
				// Chat messages from other senders are forwarded at once as a ChatContent, with
				// the sender reduced by parseBareAddress.
				ChatContent chatContent = new ChatContent();
				chatContent.setContent(message.getBody());
				chatContent.setFrom(PresencePacketListener
						.parseBareAddress(message.getFrom()));
				chatContent.setTo(message.getTo());
				chatContent.setType(message.getSubject());

				Log.i(LOGTAG, "message.getType()==Type.chat=" + packet.toXML()
						+ "  _SUB=" + message.getSubject());

				// A "voice" subject means the body is Base64 audio; it is written to a file and
				// the content is replaced by that path.
				if (message.getSubject() != null
						&& message.getSubject().equals("voice")) {
					String base64 = chatContent.getContent();
					String voicePath = makeVoiceReceiveDir(chatContent
							.getFrom());
					Base64.decodeToFile(base64, voicePath);
					chatContent.setContent(voicePath);
				} else if (message.getSubject() != null
						&& message.getSubject().equals("image")) {
					chatContent.setType("image");
				} else {
					// Any other subject, including none, is treated as text.
					chatContent.setType("text");
				}

				Intent intent = new Intent("amp_push.type.chat");
				intent.putExtra("data", chatContent);
				xmppManager.getContext().sendBroadcast(intent);
			} else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.normal) {
				Log.v("message.v", "normal");
			}

		} else {
			// Only Message packets are handled; other packets are just logged.
			Log.i("NotificationPacketListener", "未知类型!");
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		pool.shutdown();
	}

	/**
	 * 
	 * @param chater
	 *            语音发送者
	 */
	private String makeVoiceReceiveDir(String chater) {

		long time = System.currentTimeMillis();
		@SuppressWarnings("deprecation")
		String datetime = DateFormat.format("yyyyMMddhhmmssfff", time)
				.toString();

		// Files go under external storage's CubeRecorder/VoiceReceive, and the folder is created
		// if needed.
		String dir = Environment.getExternalStorageDirectory().getPath() + "/"
				+ "CubeRecorder/VoiceReceive";

		File fileDir = new File(dir);

		if (!fileDir.exists())
			fileDir.mkdirs();

		// Slashes in the sender become underscores so the result stays one file name; "a/b" gives
		// "a_b <timestamp>.aac", and a null sender appears as "null".
		String fileChater = chater == null ? null : chater.replace('/', '_')
				.replace('\\', '_');
		return dir + "/" + fileChater + " " + datetime + ".aac";
	}

	/**
	 * Looks the table up in sqlite_master with a bound name and reports whether any row matched.
	 */
	private boolean tableIsExist(String tableName) {
		Application app = (Application) xmppManager.getContext()
				.getApplicationContext();
		SQLiteDatabase db = app.getLocalDataBaseManager().getDB();
		String sql = "select * from  sqlite_master where type='table' and name=?";
		Cursor cursor = db.rawQuery(sql, new String[] { tableName });
		int count = cursor.getCount();
		cursor.close();
		return count > 0 ? true : false;

	}

	/** 表名、列名作为SQLite标识符: 加双引号, 其中的双引号重复 */
	private static String quote(String identifier) {
		// For my"tbl this gives "my""tbl"; a name like "m.orders" is thus one table name, not a
		// schema-qualified one.
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Inserts one row: phone_user gets the current user name, then each JSON key becomes a quoted
	 * column with its value bound as a string.
	 */
	private void insertDataToTable(String table, JSONObject json) {

		Iterator<String> it = json.keys();

		StringBuilder sb = new StringBuilder(512);
		StringBuilder valueSb = new StringBuilder(512);
		List<Object> bindArgs = new ArrayList<Object>();
		sb.append("insert into ").append(quote(table))
				.append("(phone_user,");
		Application app = (Application) xmppManager.getContext()
				.getApplicationContext();
		SQLiteDatabase db = app.getLocalDataBaseManager().getDB();
		valueSb.append(" values(");
		valueSb.append("?,");
		bindArgs.add(Preferences.getUserName(Application.sharePref));
		while (it.hasNext()) {
			String key = it.next();
			sb.append(quote(key)).append(",");
			String value = "";
			try {
				// A key whose value can't be read as a string is stored as an empty string.
				value = json.getString(key);
			} catch (JSONException e) {
				Log.v("JSONVALUE_PARSE_TAG", "从json对象中获取值出错");
			}
			valueSb.append("?").append(",");
			bindArgs.add(value);
		}
		sb.append(")");
		valueSb.append(")");
		String keySQL = sb.toString();
		String valueSQL = valueSb.toString();
		// Removes the trailing comma; for keys a and recordId the statement becomes insert into
		// "m.orders"(phone_user,"a","recordId") values(?,?,?).
		keySQL = keySQL.replaceAll("\\,\\)", "\\)");
		valueSQL = valueSQL.replaceAll("\\,\\)", "\\)");
		Log.v("SQL_TAG", keySQL + valueSQL);
		db.execSQL(keySQL + valueSQL, bindArgs.toArray());

	}

	/**
	 * Synchronized because msgPool workers can run at once; without it two workers could both
	 * create or alter the same table.
	 */
	private synchronized void createTableIfNeed(String tableName, JSONObject json) {

		if (tableIsExist(tableName)) {
			// Known columns come from the tb_column bookkeeping table, not from SQLite's schema,
			// so the two must stay in step.
			String columnSQL = "select column_name from tb_column where table_name=?";
			Application app = (Application) xmppManager.getContext()
					.getApplicationContext();
			SQLiteDatabase db = app.getLocalDataBaseManager().getDB();
			Cursor cursor = db.rawQuery(columnSQL, new String[] { tableName });
			List<String> columnNames = new ArrayList<String>();
			while (cursor.moveToNext()) {
				columnNames.add(cursor.getString(0));
			}
			cursor.close();

			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				// Each new key is added as a text column and recorded in tb_column.
				if (!columnNames.contains(key)) {
					String alterSQL = "alter table " + quote(tableName)
							+ " ADD " + quote(key) + " text";
					String valueSQL = "insert into 'tb_column' (table_name,column_name) values(?,?)";
					db.execSQL(alterSQL);
					db.execSQL(valueSQL, new Object[] { tableName, key });
				}
			}

		} else {
			Iterator<String> it = json.keys();
			List<String> columns = new ArrayList<String>();
			StringBuilder sb = new StringBuilder(512);
			sb.append("create table ").append(quote(tableName))
					.append("(");
			// New tables always start with phone_user, and every column is text.
			sb.append("phone_user ").append("text").append(", ");
			columns.add("phone_user");
			while (it.hasNext()) {
				String key = it.next();
				columns.add(key);
				sb.append(quote(key)).append(" text").append(",");
			}
			sb.append(")");
			String sql = sb.toString();
			sql = sql.replaceAll("\\,\\)", "\\)");
			Application app = (Application) xmppManager.getContext()
					.getApplicationContext();
			SQLiteDatabase db = app.getLocalDataBaseManager().getDB();
			// A failed create is only logged, and the column records below are still written.
			try {
				db.execSQL(sql);
			} catch (SQLException e) {
				Log.i("SQL_ERROR_TAG", e.getMessage());

			}
			Log.v("SQL_TAG", sql);
			// tb_column is created the first time a dynamic table is made.
			String tableSQL = "create table 'tb_column' ( table_name text, column_name text)";
			if (!tableIsExist("tb_column"))
				db.execSQL(tableSQL);
			// Every column, phone_user included, is recorded so later messages only add what is
			// missing.
			for (String column : columns) {
				String valueSQL = "insert into 'tb_column' (table_name,column_name) values(?,?)";
				db.execSQL(valueSQL, new Object[] { tableName, column });
			}
		}

	}
}
