/*
 * Handles a module-content push. If a module with the parcel's sort identifier is installed, a
 * MessageModule is built, saved only for the announcement module, and the parcel is rebroadcast
 * with a notification titled by the module's name. Otherwise a notification goes out under a fixed
 * system title. Both paths then recount unread MessageModule rows on a background thread and store
 * that total in the message record module.
 */
package com.selnotro.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.util.Log;

import com.activeandroid.Application;
import com.zaldara.amp.android.R;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.cube.modules.MessageModule;
import com.selnotro.push.client.Notifier;
import com.selnotro.push.cubeparser.type.ModuleContent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleContentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final Parcelable data = intent.getParcelableExtra("data");
		
		final ModuleContent moduleContent = (ModuleContent) data;
		MessageModule messageModule = new MessageModule(context);
		// The parcel's sort doubles as the identifier of the target module.
		String identify = moduleContent.getSort();

		Application app = (Application) context.getApplicationContext();
		Map<String, List<CubeModule>> maps = CubeModuleManager.getInstalled_map();
		List<CubeModule> moduleList = new ArrayList<CubeModule>();
		Iterator<Map.Entry<String, List<CubeModule>>> iter = maps
				.entrySet().iterator();
		// After this loop moduleList holds the value of the last entry the iterator returns. An
		// empty map leaves the empty list created above.
		while (iter.hasNext()) {
			Map.Entry<String, List<CubeModule>> entry = iter.next();
			moduleList = entry.getValue();
		}
		
		Log.e("ModuleContentReceiver","接收推送消息的模块="+identify);
		Map<String, CubeModule> cubeModuleMap = new HashMap<String, CubeModule>();
		for (CubeModule cubeModule : moduleList) {
			// Modules sharing an identifier overwrite earlier ones in this map.
			cubeModuleMap.put(cubeModule.getIdentifier(), cubeModule);
			Log.e("ModuleContentReceiver","已有模块="+cubeModule.getIdentifier());
		}
		
		//1 需要判断模块是否安装
		if (CubeModuleManager.getModuleCount(identify) != 0) {
			
			// This branch is reached only when getModuleCount reports a non-zero count for the
			// identifier.
			messageModule.setMsgContent(moduleContent.getContent());
			messageModule.setRecordId(moduleContent.getRecordId());
			messageModule.setMsgEditable(false);
			messageModule.setMsgRead(false);
			messageModule.setMsgSelected(false);
			// Time and date get the same minute-resolution string in yyyy-MM-dd HH:mm form.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			messageModule.setMsgTime(sdf.format(new Date()));
			messageModule.setMsgDate(sdf.format(new Date()));
			messageModule.setMsgSort(moduleContent.getSort());
			messageModule.setWarningId(moduleContent.getWarningId());
		// Only announcement content is saved and bumps the record module's in-memory count. Other
		// modules' content is only rebroadcast and notified.
		if(identify.equals("com.foss.announcement")){
			CubeModule messageRecordModule = CubeModuleManager.getModuleByIdentify("com.foss.message.record");//系统消息记录模块
			messageRecordModule.increaseMsgCount();
			
			messageModule.save(app.getLocalDataBaseManager().getDB());
		}
			Intent messageModuleIntent = new Intent(
					"amp_com.foss.modulecontent");
			messageModuleIntent.putExtra("data", data);
			context.sendBroadcast(messageModuleIntent);

			//2 需要显示
				CubeModule module = CubeModuleManager.getModuleByIdentify(moduleContent.getSort());
				// The notification text is "<module name>:<content>", with the identifier passed
				// alongside. Id 102 is shared with the else branch.
				String title = module.getName();
				Notifier.notifyInfo(context, R.drawable.appicon, 102 ,title +":"+moduleContent.getContent(),identify);
				sendNumberChangeBroadCast(context);
		}else{
			// Content for a module that is not installed still notifies, with "系统" as both the
			// title and the identifier.
			String title = "系统";
			Notifier.notifyInfo(context, R.drawable.appicon, 102 ,title + ":" +moduleContent.getContent(),"系统");
			sendNumberChangeBroadCast(context);
		}
	}
	/**
	 * 当接收到一条信息后,发送广播刷新数目
	 * @param context
	 */
	private void sendNumberChangeBroadCast(final Context context){
		// The count query runs on a new thread rather than on the receiver's thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Unread rows are matched both as the text 'false' and as 0, covering either
				// stored form of msgRead.
				final String sql = "select count(*) from MessageModule"
						+ " where msgRead='false' or msgRead=0";
				Application app = (Application) context.getApplicationContext();
				Cursor cursor = app.getLocalDataBaseManager().openDB()
						.rawQuery(sql, null);
				int total = 0;
				// When no row comes back, the total stays 0.
				if(cursor.moveToNext()) {
					total = cursor.getInt(0);					
				}
				cursor.close();
				Log.e("total>>>>>>>>>>>>>>>>>>",total+"");
				CubeModule messageRecordModule = CubeModuleManager.getModuleByIdentify("com.foss.message.record");//系统消息记录模块
				// This overwrites any earlier increment, so the module's count ends equal to the
				// database's unread total.
				messageRecordModule.setMsgCount(total);
				Intent refreshMainIntent = new Intent(
						"amp_push.main.modulecontent");
				app.sendBroadcast(refreshMainIntent);
				Thread.interrupted();
			}
		});
		t.start();
	}
}
