/*
 * Tests the friends screen and also gives the chat-room tests their shared helpers. friends logs a
 * user in and opens the friends screen from the main screen's chat module, client opens a second
 * XMPP connection to the local server, kick ends a session an earlier test left open, and room
 * opens a chat by tapping a friend in the all-friends tab. The tests cover groups and vCard sex,
 * collecting friends through the portal, quick local search, the offline banner, recent friends
 * after a recreate, the order of collected friends by presence, and roster edits made elsewhere
 * showing at the next login.
 */
package com.selnotro.cube.chat.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.activeandroid.Application;
import com.selnotro.cube.activity.PushSettingActivity;
import com.selnotro.cube.chat.chatroom.ChatRoomActivity;
import com.selnotro.cube.modules.CubeModule;
import com.selnotro.push.client.PresencePacketListener;
import com.selnotro.push.model.GroupModel;
import com.selnotro.push.model.IMModelManager;
import com.selnotro.push.model.SharedUserModel;
import com.selnotro.push.model.UserModel;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	/** Logs in, waits for the chat account and opens the friends screen from the main screen's chat module. */
	public static GroupActivity friends(String name, String pass) throws Exception {
		Application.taskExecuted = false; // a new process: the friend query has not run yet, no friend models
		// Clears the shared model manager, so no earlier user's friends remain.
		IMModelManager.instance().cleanAll();
		// Ends any session left open under this name, so the login below starts from offline.
		kick(name);
		// The module list is taken from the main screen before the chat login is awaited.
		View modules = Run.main(name, pass).findViewById(R.id.scroll_content);
		final Application app = (Application) RuntimeEnvironment.getApplication();
		// Waits for the chat connection to authenticate before opening the chat module.
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return app.getChatManager().isAuthenticated();
			}
		});
		// Searches the module views for the item whose identifier is com.foss.chat and taps it.
		click(modules, "com.foss.chat");
		final GroupActivity g = Run.next(GroupActivity.class);
		// The friends screen is ready once its progress bar is hidden.
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return !g.findViewById(R.id.new_progressBar).isShown();
			}
		});
		return g;
	}

	/** A second chat client: the user logs in with the user name as password. */
	public static XMPPConnection client(String name) throws Exception {
		// Resource test and initial presence sent, so the user shows as online to friends.
		return client(name, "test", true);
	}

	private static XMPPConnection client(String name, String resource, boolean presence) throws Exception {
		// The port comes from the system property amp.xmpp.port; Integer.getInteger gives null
		// when it is unset, and unboxing then throws.
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", Integer.getInteger("amp.xmpp.port"), "chat.example");
		// No TLS toward the local server.
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		c.setSendPresence(presence);
		XMPPConnection x = new XMPPConnection(c);
		x.connect();
		// The password is the name itself.
		x.login(name, name, resource);
		return x;
	}

	/**
	 * Takes name offline: logging in with the app's resource kicks the session an earlier test's app
	 * left open, and waits until that app has said so, before the screens of this test listen.
	 */
	public static void kick(String name) throws Exception {
		final Application app = (Application) RuntimeEnvironment.getApplication();
		// Offline broadcasts seen so far, plus one if the portal shows name online, since only
		// then will the app report a drop. With 3 broadcasts and name online, the wait ends at the
		// 4th; with name offline it ends at once.
		final int before = offlines(app) + (Portal.start().online().contains(name) ? 1 : 0);
		// Logging in with resource amp and no presence replaces the app's session on that same
		// resource, then disconnects at once.
		client(name, "amp", false).disconnect();
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return offlines(app) >= before;
			}
		});
	}

	private static int offlines(Application app) {
		int n = 0;
		// Counts every broadcast the application has sent with action amp_xmpp.connection, manager
		// chat and status offline.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("amp_xmpp.connection".equals(i.getAction()) && "chat".equals(i.getStringExtra("manager"))
					&& "offline".equals(i.getStringExtra("status"))) {
				n++;
			}
		}
		return n;
	}

	/** Opens the chat room with jid by tapping it in the all-friends tab. */
	public static ChatRoomActivity room(GroupActivity g, String jid) {
		// The tab is switched first because jid is looked up in the all-friends adapter.
		tab(g, R.id.friend_all);
		ExpandableListView ex = (ExpandableListView) g.findViewById(R.id.chat_group_expand);
		int[] at = find(ex.getExpandableListAdapter(), jid);
		// The group must be expanded before its child has a flat list position.
		ex.expandGroup(at[0]);
		// Turns the packed group and child position into the flat position the list's item click
		// expects.
		ex.performItemClick(null, ex.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), 0);
		return Run.next(ChatRoomActivity.class);
	}

	/** Group and child position of jid in the all-friends list. */
	private static int[] find(ExpandableListAdapter a, String jid) {
		for (int i = 0; i < a.getGroupCount(); i++) {
			for (int j = 0; j < a.getChildrenCount(i); j++) {
				if (jid.equals(((UserModel) a.getChild(i, j)).getJid())) {
					return new int[] { i, j };
				}
			}
		}
		// Fails the test, naming the jid, when it is in no group.
		throw new AssertionError(jid);
	}

	private static void click(View v, String module) {
		// Walks the view tree; in each AdapterView every item whose module identifier matches is
		// tapped, and each item must be a CubeModule or the cast fails.
		if (v instanceof AdapterView) {
			ListAdapter a = (ListAdapter) ((AdapterView<?>) v).getAdapter();
			// The adapter may be null while the list has no data; then nothing is tapped.
			for (int i = 0; a != null && i < a.getCount(); i++) {
				if (module.equals(((CubeModule) a.getItem(i)).getIdentifier())) {
					((AdapterView<?>) v).performItemClick(null, i, i);
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				click(((ViewGroup) v).getChildAt(i), module);
			}
		}
	}

	/**
	 * Joins the names with single spaces and trims the last one, so two friends give "张三 李四".
	 */
	private static String names(ListAdapter a) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			s.append(((UserModel) a.getItem(i)).getName()).append(' ');
		}
		return s.toString().trim();
	}

	/** The collected tab once it shows the names (the portal's answer and the mark's are on their way). */
	private static ListView collected(GroupActivity g, final String names) {
		tab(g, R.id.friend_collect);
		final ListView list = (ListView) g.findViewById(R.id.collectFriendList);
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				// The whole joined string is compared, so both the names and their order must
				// match.
				return names.equals(names(list.getAdapter()));
			}
		});
		return list;
	}

	/**
	 * Checking the radio button switches the tab; the condition is already true, so the wait
	 * returns after the first round of Run.until.
	 */
	public static void tab(GroupActivity g, int id) {
		((RadioGroup) g.findViewById(R.id.choice_group)).check(id);
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
	}

	private static void post(String path, String form) throws Exception {
		// Posts the form to the portal base URL from amp.portal.base and requires HTTP 200.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("amp.portal.base") + path).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// Sent as UTF-8, so the Chinese names arrive intact.
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void friendsScreen() throws Exception {
		// carol is saved on the portal as a collected friend of alice before alice logs in.
		post("chat/save", "jid=carol@chat.example&username=王五&sex=female&status=0&userId=alice@chat.example");
		final GroupActivity g = friends("alice", "alice123");
		assertEquals("所有好友", ((TextView) g.findViewById(R.id.title_barcontent)).getText().toString());
		ExpandableListView ex = (ExpandableListView) g.findViewById(R.id.chat_group_expand);
		ExpandableListAdapter groups = ex.getExpandableListAdapter();
		// Two groups, the first named after the airport and followed by a bracket.
		assertEquals(2, groups.getGroupCount());
		TextView pek = (TextView) groups.getGroupView(0, false, null, ex).findViewById(R.id.item_group_name_tv);
		assertTrue(pek.getText().toString().startsWith("北京首都国际机场 ("));
		final int[] at = find(groups, "bob@chat.example");
		// bob is in the first group.
		assertEquals(0, at[0]);
		final UserModel bob = (UserModel) groups.getChild(0, at[1]);
		assertEquals("李四", bob.getName());
		Run.until(new Callable<Boolean>() { // the sex from the vCard
			public Boolean call() {
				return "male".equals(bob.getSex());
			}
		});

		// the collected friends come from the portal; the mark uncollects and collects through it
		final ListView collected = collected(g, "王五");
		// Tapping carol's mark in the collected tab uncollects her.
		collected.getAdapter().getView(0, null, collected).findViewById(R.id.collect_friend_icon).performClick();
		tab(g, R.id.friend_all);
		ex = (ExpandableListView) g.findViewById(R.id.chat_group_expand);
		// bob's mark in the all-friends list collects him; his row view is built from the adapter
		// fetched earlier.
		groups.getChildView(0, at[1], false, null, ex).findViewById(R.id.collect_friend_icon).performClick();
		// The portal must list bob and no longer carol before the tab is checked for 李四 alone.
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				String show = Portal.get("chat/show/alice@chat.example");
				return show.contains("bob@chat.example") && !show.contains("carol");
			}
		});
		collected(g, "李四");

		// local search by name or jid, typed quickly: one search per key, one result shown
		final ListView search = (ListView) g.findViewById(R.id.searchList);
		// One character per append, so each key is a separate text change.
		for (char key : "dave@chat.example".toCharArray()) {
			((EditText) g.findViewById(R.id.app_search_edt)).append(String.valueOf(key));
		}
		// The search list shows once the typed jid matches exactly one friend.
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return search.isShown() && search.getAdapter().getCount() == 1;
			}
		});
		// A short wall-clock wait and an idle let any searches still queued for earlier keys run;
		// the list must still show the one name afterwards.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("赵六", names(search.getAdapter()));
		// The close button must hide the search list.
		g.findViewById(R.id.app_search_close_chat).performClick();
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return !search.isShown();
			}
		});

		// the offline banner leads to the push settings
		View banner = g.findViewById(R.id.chat_group_flowview);
		// The banner is hidden while the chat connection is online.
		assertFalse(banner.isShown());
		// A connection broadcast with status offline must bring the banner up.
		g.sendBroadcast(new Intent("amp_xmpp.connection").putExtra("status", "offline"));
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return g.findViewById(R.id.chat_group_flowview).isShown();
			}
		});
		// Cleared so the check sees only what the banner tap starts.
		Run.clearStarted();
		banner.performClick();
		assertTrue(Run.started(PushSettingActivity.class) != null);
	}

	/** bob writes to carol; her friends screen is turned, then his mark in the recent tab tapped twice before the portal answers. */
	@Test
	public void recentFriendAfterATurnAndAMarkTappedTwice() throws Exception {
		XMPPConnection bob = client("bob");
		try {
			final GroupActivity first = friends("carol", "carol123");
			Message m = new Message("carol@chat.example", Message.Type.chat);
			m.setSubject("text");
			m.setBody("在吗");
			bob.sendPacket(m);
			// Waits until the recent-contact query returns a row, meaning bob's message has been
			// stored.
			Run.until(new Callable<Boolean>() {
				public Boolean call() {
					return !SharedUserModel.rawQuery(first, SharedUserModel.class, first.queryLastDateSQL).isEmpty();
				}
			});
			// A second friends screen is built directly; the list with id collectFriendList is
			// expected to show the recent friend.
			ActivityController<GroupActivity> c = Robolectric.buildActivity(GroupActivity.class).setup();
			c.recreate(); // the device is turned: the tab fragment is re-created by the system
			ListView recent = (ListView) c.get().findViewById(R.id.collectFriendList);
			// After the recreate the list still shows bob, named 李四.
			assertEquals("李四", names(recent.getAdapter()));
			View mark = recent.getAdapter().getView(0, null, recent).findViewById(R.id.collect_friend_icon);
			mark.performClick();
			mark.performClick(); // again, before the portal answers the first
			// A wall-clock second for both portal calls to settle.
			final long t = System.currentTimeMillis();
			Run.until(new Callable<Boolean>() {
				public Boolean call() {
					return System.currentTimeMillis() > t + 1000;
				}
			});
			// However the two taps interleave, bob must end up collected both on the portal and in
			// the local model.
			assertTrue(Portal.get("chat/show/carol@chat.example").contains("bob@chat.example"));
			assertTrue(IMModelManager.instance().getCollectedData().containsKey("bob@chat.example"));
		} finally {
			bob.disconnect();
		}
	}

	@Test
	public void collectedTabListsOnlineFriendsFirstThenByName() throws Exception {
		// bob and alice are both saved as collected friends of dave.
		post("chat/save", "jid=bob@chat.example&username=李四&sex=male&status=0&userId=dave@chat.example");
		post("chat/save", "jid=alice@chat.example&username=张三&sex=female&status=0&userId=dave@chat.example");
		PresencePacketListener.stateMap.clear(); // a new process: no presence seen yet
		// alice stays online through this connection for the whole test.
		XMPPConnection alice = client("alice");
		try {
			GroupActivity g = friends("dave", "dave123");
			client("bob").disconnect(); // bob goes offline, whatever an earlier test left
			// Needs alice at 1 and bob at 0 in stateMap and both collected friends loaded before
			// the order is checked.
			Run.until(new Callable<Boolean>() {
				public Boolean call() {
					return Integer.valueOf(1).equals(PresencePacketListener.stateMap.get("alice@chat.example"))
							&& Integer.valueOf(0).equals(PresencePacketListener.stateMap.get("bob@chat.example"))
							&& IMModelManager.instance().getCollectedData().size() == 2;
				}
			});
			// Leaving the tab and coming back through collected shows the list afresh.
			tab(g, R.id.friend_all);
			// Online alice (张三) must come before offline bob (李四).
			collected(g, "张三 李四");
		} finally {
			alice.disconnect();
		}
	}

	@Test
	public void nextLoginShowsTheRosterAsItIsNow() throws Exception {
		// Ends any app session, so the edits are made while the app is not logged in as alice.
		kick("alice");
		XMPPConnection other = client("alice"); // alice edits her roster on another device
		// Creates the 好友 group on the roster with bob and carol in it.
		other.getRoster().createGroup("好友").addEntry(other.getRoster().getEntry("bob@chat.example"));
		other.getRoster().getGroup("好友").addEntry(other.getRoster().getEntry("carol@chat.example"));
		other.disconnect();
		try {
			// Waits until the portal no longer lists alice online after the other client has left.
			Run.until(() -> !Portal.start().online().contains("alice"));
			// One login stores the roster, and finishing the screen ends that visit.
			friends("alice", "alice123").finish();
			final Application app = (Application) RuntimeEnvironment.getApplication();
			// The local GURelationship table must hold two rows for group 好友, bob and carol.
			Run.until(() -> DatabaseUtils.longForQuery(app.getDatabaseManager().getDB(),
					"select count(*) from GURelationship where groupCode='好友'", null) == 2);
			other = client("alice");
			// The second edit renames bob and takes carol out of the group while the app is away.
			other.getRoster().getEntry("bob@chat.example").setName("小李");
			other.getRoster().getGroup("好友").removeEntry(other.getRoster().getEntry("carol@chat.example"));
			other.disconnect();
			// The next login must show the roster as edited.
			ExpandableListAdapter groups = ((ExpandableListView) friends("alice", "alice123")
					.findViewById(R.id.chat_group_expand)).getExpandableListAdapter();
			int[] bob = find(groups, "bob@chat.example");
			assertEquals("小李", ((UserModel) groups.getChild(bob[0], bob[1])).getName());
			int friendsGroup = -1;
			for (int i = 0; i < groups.getGroupCount(); i++) {
				if ("好友".equals(((GroupModel) groups.getGroup(i)).getGroupCode())) {
					friendsGroup = i;
				}
			}
			assertEquals(1, groups.getChildrenCount(friendsGroup)); // carol no longer in it
		} finally {
			// Restores bob's name and takes him out of 好友, leaving that group empty for later
			// tests.
			Roster roster = (other = client("alice")).getRoster();
			roster.getEntry("bob@chat.example").setName("李四");
			roster.getGroup("好友").removeEntry(roster.getEntry("bob@chat.example"));
			other.disconnect();
		}
	}
}
