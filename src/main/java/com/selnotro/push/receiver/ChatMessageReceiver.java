/*
 * Stores an incoming chat message as a Conversation. If the sender is a known friend, it then
 * updates that friend's UserModel, decides whether to post a notification and broadcasts
 * refreshes. The save always happens first, so later early returns never lose the message.
 */
package com.selnotro.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.activeandroid.Application;
import com.zaldara.amp.android.R;
import com.selnotro.cube.chat.chatroom.ChatRoomActivity;
import com.selnotro.cube.chat.chatroom.Conversation;
import com.selnotro.push.client.Notifier;
import com.selnotro.push.cubeparser.type.ChatContent;
import com.selnotro.push.model.IMModelManager;
import com.selnotro.push.model.UserModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final Parcelable data = intent.getParcelableExtra("data");
		
		final ChatContent chatContent = (ChatContent) data;
		
		/**保存到数据库**/
		Conversation conversation = new Conversation(context);
		conversation.setFromWho(chatContent.getFrom());//当前好友username
		conversation.setToWho(chatContent.getTo());//用户自身
		conversation.setUser(chatContent.getTo());
		conversation.setChater(chatContent.getFrom());// 对话者就是接收的消息的发送者
		conversation.setType(chatContent.getType());
		conversation.setContent(chatContent.getContent());
		// For type "image" the content value is moved into picId and content is set to null.
		if (conversation.getType().equals("image")) {
			conversation.setPicId(conversation.getContent());
			conversation.setContent(null);
		}
		// The receive time is the device's local clock in 24-hour yyyy-MM-dd HH:mm:ss form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTime = sdf.format(new Date());
		conversation.setLocalTime(dateTime);
		conversation.save();
		
		
		/**更新最后一条数据库**/
				
		List<String> friendNames = null;
		// If the friend list cannot be read, the saved conversation is parked in IMModelManager's
		// temporary list and processing stops.
		try {
			friendNames = ((Application) context.getApplicationContext()).getFriendNames();
		} catch (Exception e) {
			e.printStackTrace();
			IMModelManager.instance().putTmpConversations(conversation);
			return;
		}
		
		// A sender missing from the friend list, or a null list, stops here: the message is saved,
		// but no notification or broadcast is sent.
		if(friendNames==null||!friendNames.contains(chatContent.getFrom())){
			return;
		}
		
		try {
			UserModel user = IMModelManager.instance().getUserModel(chatContent.getFrom());
			// A friend with no loaded UserModel also has the conversation parked as temporary.
			if(user==null){
				IMModelManager.instance().putTmpConversations(conversation);
				return;
			}
			
			//2 判断是否显示
			user.setLastConversation(conversation);
			// The unread count rises by one. It is cleared below only when ChatRoomActivity is on
			// top and its userModel jid equals this sender. Every other case posts a notification
			// with id 100.
			user.increaseIsReadCount();
			user.save();
			if (!Application.isTopActivity(context, ChatRoomActivity.class)) {
				// 不等于对话界面上端的activity
				Notifier.notifyMessage(context, R.drawable.appicon, 100, data);
			} else {
				// 在对话界面，并且 还接收的一样的人的消息。那么就进行显示，不然会进行提示
				if ((ChatRoomActivity.userModel != null) && ChatRoomActivity.userModel.getJid().equals(conversation.getChater())) {
					user.clearIsReadCount();
					user.save();
				} else {
					Notifier.notifyMessage(context, R.drawable.appicon, 100, data);
				}
			}
			
			//3 通知主界面可刷新(发送广播)
			Intent messageIntent = new Intent("amp_push.user.chat");
			// The main screen is told which sender changed. The intent parameter is then reused
			// for the chat-screen refresh.
			messageIntent.putExtra("from", chatContent.getFrom());//好友姓名是当前聊天的好友
			context.sendBroadcast(messageIntent);
			
			//4 通知对话界面可刷新
			intent = new Intent("amp_com.zaldara.cubeModelChange");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			
		}
		
		
	}

}
