/*
 * Covers the two XMPP connections the app keeps. The device push account registers on first use
 * and broadcasts its status. The chat account receives presence and messages from a second client
 * and can be switched off in the push settings. The @Before idle lets the services bind, and the
 * tests poll because connections complete after the calls that start them return.
 */
package com.selnotro.push.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.Application;
import com.selnotro.cube.activity.LoginActivity;
import com.selnotro.cube.activity.PushSettingActivity;
import com.selnotro.cube.chat.chatroom.Conversation;
import com.selnotro.cube.util.DeviceInfoUtil;
import com.selnotro.push.model.UserStatus;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	@Before
	public void bound() {
		shadowOf(Looper.getMainLooper()).idle(); // 服务已绑定, 如启动画面之后
	}

	private static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	@Test
	public void deviceAccountRegistersOnFirstUseAndReportsOnline() {
		final List<String> status = new ArrayList<String>(); // an earlier test's app may still be connecting its own
		app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// Only broadcasts whose manager extra is "push" are kept, so the chat connection's
				// status is ignored.
				if ("push".equals(i.getStringExtra("manager"))) {
					status.add(i.getStringExtra("status"));
				}
			}
		}, new IntentFilter("amp_xmpp.connection"));
		// Opening the login screen alone starts the device connection; no login happens here.
		Robolectric.buildActivity(LoginActivity.class).setup();
		String device = "com.zaldara.amp-" + DeviceInfoUtil.getDeviceId(app());
		Run.until(() -> Portal.start().online().contains(device) && app().getXmppManager().isAuthenticated());
		Run.until(() -> status.contains("online"));
		// No offline status may appear on the way to online.
		assertFalse(status.contains("offline"));
	}

	@Test
	public void presenceAndChatMessageFromSecondClient() throws Exception {
		Run.main("alice", "alice123");
		Run.until(() -> app().getChatManager().isAuthenticated());
		// Removing the second client's entry first means the wait below can only pass on a state
		// set after this point.
		PresencePacketListener.stateMap.remove("bob@chat.example");
		// A plain Smack connection to the local XMPP port, with TLS off and no automatic presence.
		// The only presence sent is then the do-not-disturb one below.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Integer.getInteger("amp.xmpp.port"), "chat.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(false);
		XMPPConnection bob = new XMPPConnection(config);
		bob.connect();
		bob.login("bob", "bob", "test");
		bob.sendPacket(new Presence(Presence.Type.available, "", 0, Presence.Mode.dnd));
		// the presence of a session an earlier test's app left open for bob may come first
		Run.until(() -> Integer.valueOf(UserStatus.USER_STATE_BUSY).equals(PresencePacketListener.stateMap.get("bob@chat.example")));
		Message m = new Message("alice@chat.example", Message.Type.chat);
		m.setBody("你好");
		bob.sendPacket(m);
		final String sql = "select * from Conversation where chater='bob@chat.example'";
		// The incoming chat message must be stored as a Conversation row of type text for its
		// sender.
		Run.until(() -> !ActiveRecordBase.rawQuery(app(), Conversation.class, sql).isEmpty());
		List<Conversation> rows = ActiveRecordBase.rawQuery(app(), Conversation.class, sql);
		assertEquals("你好", rows.get(0).getContent());
		assertEquals("text", rows.get(0).getType());
		bob.disconnect();
		Run.until(() -> PresencePacketListener.stateMap.get("bob@chat.example") == UserStatus.USER_STATE_OFFLINE);
	}

	@Test
	public void stoppedManagerStaysOffWhenNetworkReturns() {
		app().isConflict = true; // 上次登录被挤掉: 登录界面不连推送, 登录后连接并监听网络
		Run.main("carol", "carol123");
		final XmppManager device = app().getXmppManager();
		final XmppManager chat = app().getChatManager();
		Run.until(() -> device.isAuthenticated() && chat.isAuthenticated());
		PushSettingActivity settings = Run.open(PushSettingActivity.class, new Intent());
		// Unticking the chat box and saving stops the chat manager. It must then disconnect and
		// leave the server's online list.
		settings.findViewById(R.id.pushsetting_cbstatus_chat).performClick();
		settings.findViewById(R.id.pushsetting_save).performClick();
		Run.until(() -> !chat.isConnected() && !Portal.start().online().contains("carol"));
		// Closes the device connection directly to act as a lost network.
		device.getConnection().disconnect(); // 网络断开
		Run.until(() -> !device.isConnected());
		// The connectivity broadcast brings the device manager back, but the stopped chat manager
		// must stay off.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Run.until(() -> device.isAuthenticated());
		assertFalse(chat.isConnected());
		assertFalse(Portal.start().online().contains("carol"));
	}
}
