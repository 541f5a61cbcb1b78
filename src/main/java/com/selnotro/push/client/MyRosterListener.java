/*
 * Reacts to roster additions by announcing each contact not already known through an
 * "amp_push.model.addFriends" broadcast, and also posts a notification when the search-friend
 * screen is not on top. Updates and deletions are ignored, and presence changes are only logged.
 */
package com.selnotro.push.client;

import android.content.Intent;
import android.util.Log;

import com.activeandroid.Application;
import com.zaldara.amp.android.R;
import com.selnotro.cube.chat.search.SearchFriendActivity;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class MyRosterListener implements RosterListener {

	private XmppManager xmppManager;
	/**
	 * Loaded from the application on the first added entry and then reused, so friends added later
	 * are not reflected here.
	 */
	List<String> friendNames = null;

	public MyRosterListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
		for (String jid : addresses) {
			if (friendNames==null) {
				friendNames=((Application) xmppManager.getContext()).getFriendNames();	
			}
			if (friendNames.contains(jid)) {
				Log.i("添加好友",jid+" 已经添加好友了");
			}else {
				Intent intent=new Intent("amp_push.model.addFriends");
				intent.putExtra("jid", jid);
				// The "from" extra tells receivers whether the request arrived while the search
				// screen was showing or through the notification.
				if (Application.isTopActivity(xmppManager.getContext(),
						SearchFriendActivity.class)) {
					// 在查找好友界面
					intent.putExtra("from", "SearchFriendActivity");
				} else {
					// 不在好友界面,进入消息
					String identify = "com.foss.chat";
					intent.putExtra("from", "notify");
					Notifier.notifyInfo(xmppManager.getContext(),
							R.drawable.appicon, 104, jid,
							identify);
				}
				xmppManager.getContext().sendBroadcast(intent);
			}
		}
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {

	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {

	}

	@Override
	public void presenceChanged(Presence presence) {
		Log.d("mm-->", "presence:" + presence.toString());
	}

}
