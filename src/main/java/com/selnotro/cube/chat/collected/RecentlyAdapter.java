/*
 * Binds a list of users to chat rows that show the name, the avatar with a push-count image drawn
 * from the read flag, a preview and time of the last message, and an icon marking collected
 * friends. The icon's state comes from a map keyed by JID that the adapter shares with its caller.
 * Tapping the icon sends either a delete request (GET) or a save request (POST) to the portal.
 * Only a reply containing "success" changes that map, and the list is redrawn afterwards.
 */
package com.selnotro.cube.chat.collected;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.zaldara.amp.android.R;
import com.selnotro.cube.chat.chatroom.Conversation;
import com.selnotro.cube.modules.task.HttpRequestAsynTask;
import com.selnotro.cube.util.PushUtil;
import com.selnotro.cube.view.URL;
import com.selnotro.push.model.GroupModel;
import com.selnotro.push.model.UserModel;

import java.util.List;
import java.util.Map;

public class RecentlyAdapter extends BaseAdapter {

	Context context;
	List<UserModel> userData;
	Map<String, GroupModel> groupMap;
	/**
	 * Keyed by friend JID, and a non-null entry means the friend is collected. getView reads this
	 * same map object and the click task changes it, so the caller sees those changes as well.
	 */
	Map<String, UserModel> collectedFriends;

	/**
	 * Only references are kept, so changes the caller makes to the list or the map appear after
	 * notifyDataSetChanged.
	 */
	public RecentlyAdapter(Context context, List<UserModel> userData, Map<String, UserModel> collectedFriends) {
		this.context = context;
		this.userData = userData;
		this.collectedFriends = collectedFriends;
		
	}

	@Override
	public int getCount() {
		return userData.size();
	}

	@Override
	public Object getItem(int position) {
		return userData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids change whenever the order of the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Rows are recycled. A view is inflated and its children cached in a holder only when
		// convertView is null; otherwise the cached holder is reused, and every field below is
		// reset for the new position.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_group_child, null, false);
			holder.headIv = (ImageView) convertView.findViewById(R.id.item_group_head_iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.item_group_friend_name_tv);
			holder.conversationTv = (TextView) convertView.findViewById(R.id.item_group_lastconversation_content);
			holder.conversationTimeTv = (TextView) convertView.findViewById(R.id.item_group_lastconversation_time);
			// friendPic and headIv look up the same view id, so setIcon and the count bitmap below
			// both act on one ImageView.
			holder.friendPic = (ImageView) convertView.findViewById(R.id.item_group_head_iv);
			holder.collectedBox = (ImageView) convertView.findViewById(R.id.collect_friend_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UserModel friend = userData.get(position);
		Conversation conversation = friend.getLastConversation();

		// Voice and image messages show a fixed label instead of their content. With no last
		// conversation both texts are cleared, so a recycled row keeps none of the old text.
		if (conversation != null) {
			if (conversation.getType().equals("voice")) {
				holder.conversationTv.setText("[声音]");
			} else if (conversation.getType().equals("image")) {
				holder.conversationTv.setText("[图片]");
			} else {
				holder.conversationTv.setText(conversation.getContent());
			}
			holder.conversationTimeTv.setText(conversation.getLocalTime());
		} else {
			holder.conversationTv.setText("");
			holder.conversationTimeTv.setText("");
		}

		holder.nameTv.setText(friend.getName());
		friend.setIcon(holder.friendPic);
		holder.headIv.setImageBitmap(PushUtil.drawPushCount(context, holder.headIv, friend.getIsRead()));
		
		// Stops the icon from taking focus, which in a ListView row would keep the row itself from
		// receiving item clicks.
		holder.collectedBox.setFocusable(false);
		
		//设置关注内容初始角标
		if (collectedFriends.get(friend.getJid()) != null) {
			holder.collectedBox.setBackgroundResource(R.drawable.collected_on);
		} else {
			holder.collectedBox.setBackgroundResource(R.drawable.collected_off);
		}

		// The listener is installed again on every bind, so a recycled view's listener refers to
		// its current position.
		setListener(holder, position);

		return convertView;

	}

	/**
	 * holder's listener setup
	 * 
	 * @param holder
	 * @param position
	 */
	private void setListener(ViewHolder holder, final int position) {
		
		holder.collectedBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final UserModel friend = userData.get(position);
				final Application application = (Application) context.getApplicationContext();
				final boolean wasCollected = collectedFriends.get(friend.getJid()) != null;
				
				HttpRequestAsynTask collectedFriendTask = new HttpRequestAsynTask(context){
		
					@Override
					protected void doPostExecute(String result) {
						Log.e("collectedFriendTask", result);
						super.doPostExecute(result);
						// The map changes only when the portal reports success, and as chosen at the
						// tap, so a second tap before the reply cannot undo the first.
						if (result.contains("success")) {
							if (wasCollected) {
								collectedFriends.remove(friend.getJid());
								Log.e("删除好友", friend.getName());
							} else {
								collectedFriends.put(friend.getJid(), friend);
								Log.e("添加好友", friend.getName());
							}
						}
						
						// Runs whether or not the request succeeded, so the icon is always
						// recomputed from the map.
						notifyDataSetChanged();
					}
				  };
				  
				  // This is the same check as wasCollected. A collected friend is removed by a
				  // GET; for user u on service s and friend f the path is CHATDELETE followed by
				  // "/u@s/f".
				  if (collectedFriends.get(friend.getJid()) != null) {
					  String data = URL.CHATDELETE + "/" + Preferences.getUserName(Application.sharePref) + "@" + application.getChatManager().getConnection().getServiceName() + "/" + friend.getJid();
						collectedFriendTask.execute(data,"","UTF-8","HTTP_GET");
				  } else {
					  String data = URL.CHATSAVE;
					  		Log.e("添加删除好友", friend.getName());
							// Builds a body of semicolon-separated pairs. For example, friend f
							// named n with sex m and status 1, for user u on service s, gives
							// "Form:jid=f;username=n;sex=m;status=1;userId=u@s".
							StringBuilder info = new StringBuilder();
							info.append("Form:");
							info.append("jid=").append(friend.getJid()).append(";");
							info.append("username=").append(friend.getName()).append(";");
							info.append("sex=").append(friend.getSex()).append(";");
							info.append("status=").append(friend.getStatus()).append(";");
							info.append("userId=").append(Preferences.getUserName(Application.sharePref)+"@"+application.getChatManager().getConnection().getServiceName());
							
							collectedFriendTask.execute(data,info.toString().trim(),"UTF-8","HTTP_POST");
				  }	
			}
		});
		
			
		
	
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so findViewById runs once per
	 * inflated row.
	 */
	class ViewHolder {
		ImageView headIv;
		TextView nameTv;
		ImageView friendPic;
		TextView conversationTv;
		TextView conversationTimeTv;
		ImageView collectedBox;
	}

}
