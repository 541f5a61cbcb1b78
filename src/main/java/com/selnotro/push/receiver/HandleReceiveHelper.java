/*
 * Batches MessageModule records. Callers add them to the list returned by getMessages(), and a
 * timer started on the first getInstance call flushes that list every three seconds. Each flush
 * writes the records to the local database in one transaction, then broadcasts a refresh. The
 * Context given on that first call is the one the timer keeps; later calls ignore their argument.
 */
package com.selnotro.push.receiver;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.Application;
import com.selnotro.cube.modules.MessageModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HandleReceiveHelper {

	private static List<MessageModule> messages;
	private static List<MessageModule> insertMsgs;
	private static HandleReceiveHelper instance = null;

	private HandleReceiveHelper() {
	}

	public static HandleReceiveHelper getInstance(final Context mContext) {
		if (instance == null) {
			instance = new HandleReceiveHelper();
			messages = Collections.synchronizedList(new ArrayList<MessageModule>());
			insertMsgs = new ArrayList<MessageModule>();
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {

					// Draining under the list's lock moves all queued records at once. Records
					// added during the save stay queued for the next tick.
					synchronized (messages) {
						insertMsgs.addAll(messages);
						messages.clear();
					}
					if (insertMsgs.size() > 0) {
						Application app = (Application) mContext.getApplicationContext();
						SQLiteDatabase db = app.getLocalDataBaseManager()
								.openDB();
						db.beginTransaction();
						for (MessageModule messageModule : insertMsgs) {
							messageModule.save(db);
						}
						db.setTransactionSuccessful();
						db.endTransaction();
						insertMsgs.clear();
						Intent messageIntent = new Intent("amp_push.main.modulecontent");
						mContext.sendBroadcast(messageIntent);
						Log.i("MT", "发送广播");
					}
				}
			};
			// The first run is after 3000 ms, then every 3000 ms, on the Timer's own background
			// thread.
			timer.schedule(task, 3000, 3000);
		}
		return instance;
	}

	public List<MessageModule> getMessages() {
		return messages;
	}

	/**
	 * The timer locks and drains whatever list this field holds at each tick, so a replacement
	 * takes effect on the next run.
	 */
	public void setMessages(List<MessageModule> messages) {
		HandleReceiveHelper.messages = messages;
	}

}
