/*
 * Batches objects passed to add and, every three seconds on a timer thread, saves the
 * MessageModule ones to the local database in one transaction; objects of other types are drained
 * and dropped.
 */
package com.selnotro.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Application;
import com.selnotro.cube.modules.MessageModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BroadcastDelayHandler {

	private Context mContext;

	Timer timer = new Timer();
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			// Holding the synchronized list's lock makes copy-then-clear atomic, so nothing added
			// in between is lost.
			synchronized (cache) {
				cacheToExecute.addAll(cache);
				cache.clear();
			}
			Application app=(Application) mContext.getApplicationContext();
			SQLiteDatabase db = app.getLocalDataBaseManager().openDB();
			db.beginTransaction();
			for (int i = 0; i < cacheToExecute.size(); i++) {
				if (cacheToExecute.get(i) instanceof MessageModule) {
					((MessageModule)cacheToExecute.get(i)).save();
				}
			}
			cacheToExecute.clear();
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	};

	private List<Object> cache = Collections.synchronizedList(new ArrayList<Object>());
	/**
	 * Touched only by the timer thread, so it needs no lock.
	 */
	private List<Object> cacheToExecute = new ArrayList<Object>();

	public BroadcastDelayHandler(Context mContext) {
		this.mContext = mContext;
		// Saving starts one second after construction and repeats every three seconds.
		timer.schedule(task, 1000L, 3000L);
	}

	public void add(Object object) {
		cache.add(object);
	}

}
