/*
 * Drives a friend request and a server-side friend search from end to end. A second XMPP client
 * adds the logged-in account to its roster, and the test waits for the app's add-friends broadcast
 * and its notification. It then searches from the group screen, checks that the single non-friend
 * result is returned, and taps it to add that user. The second client is disconnected in the
 * finally block, so a failed assertion never leaves its connection open.
 */
package com.selnotro.cube.chat.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.Application;
import com.selnotro.cube.chat.group.GroupActivity;
import com.selnotro.cube.chat.group.GroupActivityTest;
import com.selnotro.push.model.UserModel;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	@Test
	public void friendRequestThenServerSearchAndAdd() throws Exception {
		XMPPConnection dave = GroupActivityTest.client("dave");
		try {
			GroupActivity g = GroupActivityTest.friends("carol", "carol123");
			final Application app = (Application) RuntimeEnvironment.getApplication();

			// dave, not carol's friend, adds carol
			dave.getRoster().createEntry("carol@chat.example", "王五", null);
			// The roster request reaches the app asynchronously, so the recorded broadcasts are
			// polled rather than checked once. Only an add-friends action whose jid extra names
			// the requesting client counts.
			Run.until(new Callable<Boolean>() {
				public Boolean call() {
					for (Intent i : shadowOf(app).getBroadcastIntents()) {
						if ("amp_push.model.addFriends".equals(i.getAction())
								&& "dave@chat.example".equals(i.getStringExtra("jid"))) {
							return true;
						}
					}
					return false;
				}
			});
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertNotNull(shadowOf(nm).getNotification(104));

			// the server search lists the matching users that are not friends, without carol herself
			g.findViewById(R.id.app_search_btn).performClick();
			SearchFriendActivity search = Run.next(SearchFriendActivity.class);
			((EditText) search.findViewById(R.id.friend_search_et)).setText("a");
			search.findViewById(R.id.friend_search_btn).performClick();
			final ListView list = (ListView) search.findViewById(R.id.searchList);
			// The search result comes back after a server round trip, so the test waits for a
			// non-empty adapter before asserting that exactly one row arrived.
			Run.until(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter().getCount() > 0;
				}
			});
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("dave@chat.example", ((UserModel) list.getAdapter().getItem(0)).getJid());

			// a tap adds dave to the roster's 好友列表
			list.performItemClick(null, 0, 0);
			assertEquals("添加好友成功", ShadowToast.getTextOfLatestToast());
			// The roster update is also asynchronous. The condition checks that the group exists
			// before looking up the entry, because getGroup gives null until that group has been
			// created.
			Run.until(new Callable<Boolean>() {
				public Boolean call() {
					RosterGroup friends = app.getChatManager().getConnection().getRoster().getGroup("好友列表");
					return friends != null && friends.getEntry("dave@chat.example") != null;
				}
			});
		} finally {
			dave.disconnect();
		}
	}
}
