/*
 * Lists collected friends from a jid-keyed map passed in by the caller, in the map's iteration
 * order, and builds each row with the static friendView, which GroupAdapter also uses. The star
 * icon in a row asks the server to collect or uncollect that friend. When the reply reports
 * success, the same map object is changed and a refresh callback redraws the list. Every adapter
 * holding that map therefore sees the change on its next redraw.
 */
package com.selnotro.cube.chat.collected;

import android.content.Context;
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
import com.selnotro.push.model.UserModel;

import java.util.ArrayList;
import java.util.Map;

/**
 * 收藏的好友，按map的遍历顺序显示(GroupActivity的点击事件按同一顺序取好友)
 */
public class CollectedAdapter extends BaseAdapter {

	private Context context;

	private Map<String, UserModel> collectedFriends;

	public CollectedAdapter(Context context, Map<String, UserModel> collectedFriends) {
		this.context = context;
		this.collectedFriends = collectedFriends;
	}

	@Override
	public int getCount() {
		return collectedFriends.size();
	}

	@Override
	public Object getItem(int position) {
		// Copies the map values into a new list on every call, so a position matches the iteration
		// order only while the map is unchanged, and each call costs time linear in the map size.
		return new ArrayList<UserModel>(collectedFriends.values()).get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when a friend is removed from the map.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The refresh callback redraws this adapter, so an uncollected friend drops out of the
		// list once getCount is read again.
		return friendView(context, convertView, (UserModel) getItem(position),
				collectedFriends, new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
	}

	/**
	 * 好友行(item_group_child)：状态图标、未读数、姓名、最后一条消息及时间、收藏角标。
	 * 点击角标时和RecentlyAdapter一样通过服务器收藏或取消收藏，服务器答复成功后按点击时的选择更新collected，再调用refresh。
	 */
	public static View friendView(final Context context, View convertView, final UserModel friend,
			final Map<String, UserModel> collected, final Runnable refresh) {
		// There is no view holder, so the findViewById lookups below run on every bind, including
		// for recycled rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_group_child, null, false);
		}
		ImageView headIv = (ImageView) convertView.findViewById(R.id.item_group_head_iv);
		TextView nameTv = (TextView) convertView.findViewById(R.id.item_group_friend_name_tv);
		TextView conversationTv = (TextView) convertView.findViewById(R.id.item_group_lastconversation_content);
		TextView timeTv = (TextView) convertView.findViewById(R.id.item_group_lastconversation_time);
		ImageView collectedBox = (ImageView) convertView.findViewById(R.id.collect_friend_icon);

		// Voice and image messages show a fixed placeholder and other types show their content.
		// With no last conversation both texts are cleared, so a recycled row never keeps another
		// friend's message.
		Conversation conversation = friend.getLastConversation();
		if (conversation != null) {
			if ("voice".equals(conversation.getType())) {
				conversationTv.setText("[声音]");
			} else if ("image".equals(conversation.getType())) {
				conversationTv.setText("[图片]");
			} else {
				conversationTv.setText(conversation.getContent());
			}
			timeTv.setText(conversation.getLocalTime());
		} else {
			conversationTv.setText("");
			timeTv.setText("");
		}
		nameTv.setText(friend.getName());
		friend.setIcon(headIv);
		headIv.setImageBitmap(PushUtil.drawPushCount(context, headIv, friend.getIsRead()));

		// Keeps the clickable icon from taking focus, so the list row itself can still receive
		// item clicks.
		collectedBox.setFocusable(false);
		collectedBox.setBackgroundResource(collected.get(friend.getJid()) != null
				? R.drawable.collected_on : R.drawable.collected_off);
		collectedBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Application application = (Application) context.getApplicationContext();
				// The user id sent to the server is the saved user name joined by "@" to the
				// service name of the current chat connection.
				String me = Preferences.getUserName(Application.sharePref) + "@"
						+ application.getChatManager().getConnection().getServiceName();
				// The state is captured at click time, and the reply is applied against it. A
				// success on a collected friend removes it; otherwise the friend is added.
				final boolean wasCollected = collected.get(friend.getJid()) != null;
				HttpRequestAsynTask task = new HttpRequestAsynTask(context) {
					@Override
					protected void doPostExecute(String result) {
						super.doPostExecute(result);
						// Any reply containing "success" counts as success. On other replies the
						// map stays as it was, but refresh still runs.
						if (result.contains("success")) {
							if (wasCollected) {
								collected.remove(friend.getJid());
							} else {
								collected.put(friend.getJid(), friend);
							}
						}
						refresh.run();
					}
				};
				// At this moment this check gives the same answer as wasCollected. A collected
				// friend is deleted with a GET whose path ends in the user id and the friend's
				// jid; otherwise a save is POSTed.
				if (collected.get(friend.getJid()) != null) {
					task.execute(URL.CHATDELETE + "/" + me + "/" + friend.getJid(), "", "UTF-8", "HTTP_GET");
				} else {
					// The form is "Form:" followed by key=value pairs separated by ";", for
					// example Form:jid=J;username=N;sex=S;status=T;userId=U.
					String info = "Form:jid=" + friend.getJid() + ";username=" + friend.getName()
							+ ";sex=" + friend.getSex() + ";status=" + friend.getStatus()
							+ ";userId=" + me;
					task.execute(URL.CHATSAVE, info, "UTF-8", "HTTP_POST");
				}
			}
		});
		return convertView;
	}
}
