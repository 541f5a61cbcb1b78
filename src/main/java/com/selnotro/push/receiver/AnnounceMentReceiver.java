/*
 * Handles an announcement push: the Parcelable under "data" is cast to AnnounceMent, its sync()
 * future is awaited, and its fields are copied into a NoticeModule that is saved to the local
 * database. Two broadcasts then go out, one carrying the original parcel and one only signalling a
 * refresh.
 */
package com.selnotro.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.activeandroid.Application;
import com.selnotro.cube.modules.NoticeModule;
import com.selnotro.push.cubeparser.type.AnnounceMent;

import java.util.concurrent.ExecutionException;

public class AnnounceMentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final Parcelable data = intent.getParcelableExtra("data");
		
		final AnnounceMent announceMent = (AnnounceMent) data;
		try {
			announceMent.setContext(context);
			// get() blocks this receiver until the sync future completes. An InterruptedException
			// or ExecutionException skips the save and both broadcasts, and leaves only a stack
			// trace.
			announceMent.sync().get();
			NoticeModule noticeModule = new NoticeModule(context);			
			noticeModule.setTitle(announceMent.getTitle());
			noticeModule.setContent(announceMent.getContent());
			// A new notice starts unread, unselected and not editable.
			noticeModule.setIsRead(false);
			noticeModule.setSelected(false);
			noticeModule.setEditable(false);
			noticeModule.setRecordId(announceMent.getRecordId());
			noticeModule.setSort(announceMent.getSort());
			noticeModule.setDate(announceMent.getCreatedAt());
			noticeModule.setIdentify(announceMent.getIdentify());
			noticeModule.setAttachment(announceMent.getAttachment());
			
			Application app = (Application) context.getApplicationContext();
			noticeModule.save(app.getLocalDataBaseManager().getDB());
			
			// The first broadcast passes the untouched parcel on under the same "data" key. The
			// second has no extras.
			Intent noticeIntent = new Intent("amp_com.foss.announcement");
			noticeIntent.putExtra("data", data);			
			context.sendBroadcast(noticeIntent);
			
			Intent refreshNoticeIntent = new Intent("amp_push.main.announcement");
			context.sendBroadcast(refreshNoticeIntent);
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		
	}

}
