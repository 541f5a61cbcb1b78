/*
 * Turns a system push into a locally saved MessageModule filed under "系统" and bumps the message
 * record module's count. It notifies unless MessageActivity is on top. It then rebroadcasts the
 * content wrapped as a ModuleContent, so module-content listeners receive it too. Nothing is saved
 * or sent when the stored user name is empty.
 */
package com.selnotro.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.MessageActivity;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.cube.modules.MessageModule;
import com.selnotro.push.client.Notifier;
import com.selnotro.push.cubeparser.type.ModuleContent;
import com.selnotro.push.cubeparser.type.SystemConent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemContentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final Parcelable data = intent.getParcelableExtra("data");
		
		final SystemConent systemContent = (SystemConent) data;
		MessageModule messageModule = new MessageModule(context);
		// The incoming sort is used only as the notification identifier; the saved record's sort
		// is always "系统".
		String identify = systemContent.getSort();

		messageModule.setMsgContent(systemContent.getContent());
		messageModule.setMsgEditable(false);
		messageModule.setMsgRead(false);
		messageModule.setMsgSelected(false);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		messageModule.setMsgTime(sdf.format(new Date()));
		messageModule.setMsgDate(sdf.format(new Date()));
		messageModule.setMsgSort("系统");
		String userName = Preferences.getUserName(Application.sharePref);
		// With an empty stored user name the method returns after building the record but before
		// saving, counting or broadcasting.
		if(userName.equals("")||userName.length()==0){return;}
		Application app = (Application) context.getApplicationContext();
		messageModule.save(app.getLocalDataBaseManager().getDB());
		
		CubeModule messageRecordModule = CubeModuleManager.getModuleByIdentify("com.foss.message.record");//系统消息记录模块
		messageRecordModule.increaseMsgCount();
		
		// The notification is skipped when the message list is already on top. The broadcasts
		// below are sent in both cases.
		if (!Application.isTopActivity(context, MessageActivity.class)) {				

			String title = "系统消息";
			
			Notifier.notifyInfo(context, R.drawable.appicon, 102 ,title + ":" + systemContent.getContent(),identify);
		}
		Intent messageModuleIntent = new Intent(
				"amp_com.foss.modulecontent");
		// The wrapper carries only the content and sort "系统", with no record id or warning id.
		ModuleContent moduleContent = new ModuleContent();
		moduleContent.setContent(systemContent.getContent());
		moduleContent.setSort("系统");
		messageModuleIntent.putExtra("data", moduleContent);
		context.sendBroadcast(messageModuleIntent);

		Intent refreshMainIntent = new Intent(
				"amp_push.main.modulecontent");
		context.sendBroadcast(refreshMainIntent);
		
	}

	
}
