/*
 * Posts status bar notifications that open a module, the message center or a chat room when
 * tapped. Both public methods build the target intent and pass it, with the text, to notify.
 * notify wraps the intent in a PendingIntent and shows the notification under the given id.
 */
package com.selnotro.push.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;

import com.zaldara.amp.android.R;
import com.selnotro.cube.CubeAndroid;
import com.selnotro.cube.activity.MessageActivity;
import com.selnotro.cube.chat.chatroom.ChatRoomActivity;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.push.cubeparser.type.ChatContent;

/**
 * 状态栏通知。
 */
public class Notifier {

	/** 点击打开identify对应的模块(没有该模块时打开消息中心) */
	public static void notifyInfo(Context context, int icon, int id, String text, String identify) {
		Intent intent = new Intent();
		CubeModule module = CubeModuleManager.getModuleByIdentify(identify);
		// A module with a local class name is launched directly. A module without one opens
		// through CubeAndroid, with its identify and a path under external storage named after the
		// package. An unknown identify opens MessageActivity.
		if (module != null && module.getLocal() != null) {
			intent.setClassName(context, module.getLocal());
		} else if (module != null) {
			intent.setClass(context, CubeAndroid.class);
			intent.putExtra("from", "main");
			intent.putExtra("identify", identify);
			intent.putExtra("path", Environment.getExternalStorageDirectory().getPath()
					+ "/" + context.getPackageName());
		} else {
			intent.setClass(context, MessageActivity.class);
		}
		notify(context, icon, id, text, intent);
	}

	/** 即时消息,点击打开与发送者的聊天室 */
	public static void notifyMessage(Context context, int icon, int id, Parcelable data) {
		ChatContent chatContent = (ChatContent) data;
		String text = chatContent.getContent();
		// Voice and image messages show a placeholder instead of their content, and the final text
		// reads "sender:text".
		if ("voice".equals(chatContent.getType())) {
			text = "[声音]";
		} else if ("image".equals(chatContent.getType())) {
			text = "[图片]";
		}
		Intent intent = new Intent(context, ChatRoomActivity.class);
		intent.putExtra("jid", chatContent.getFrom());
		notify(context, icon, id, chatContent.getFrom() + ":" + text, intent);
	}

	private static void notify(Context context, int icon, int id, String text, Intent intent) {
		// Needed because the context may not be an activity, and starting an activity from a
		// non-activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// id is also the request code. With FLAG_UPDATE_CURRENT, a later notification with the
		// same id refreshes the extras of the existing PendingIntent, and manager.notify with that
		// id replaces the one on screen; different ids stay separate.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon).setTicker(text)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text).setContentIntent(pi).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND).build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}

}
