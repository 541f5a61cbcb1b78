/*
 * Owns one XMPP connection, for either the device push account or the chat account depending on
 * name. Saved credentials and server settings are read at construction. connect and disconnect
 * only queue work on a single-thread executor, so they run one at a time in call order. A connect
 * logs in (registering the account if login fails), then installs message, presence and, for chat,
 * roster listeners, and announces presence. Status changes go out as amp_xmpp.connection
 * broadcasts.
 */
package com.selnotro.push.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

/**
 * 管理一个XMPP连接(设备推送账号或聊天账号)。服务器设置读自res/raw/<name>,
 * 系统属性amp.xmpp.host/amp.xmpp.port可覆盖。连接、断开在后台线程中依次执行。
 */
public class XmppManager {

	private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

	private Context context;
	private String name;
	private SharedPreferences sharedPrefs;
	private String username;
	private String password;
	private boolean connectStop = false;
	private ConnectionConfiguration config;
	public volatile XMPPConnection connection;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private NotificationPacketListener notificationPacketListener;
	private PresencePacketListener presencePacketListener;
	private MyRosterListener rosterListener;

	/**
	 * @param name 设置文件名: "chat"为聊天账号, "device"为设备推送账号
	 */
	public XmppManager(Context context, String name) {
		this.context = context.getApplicationContext();
		this.name = name;
		// Credentials are kept per account in preferences named xmpp_ plus name, so the device and
		// chat accounts never share them.
		sharedPrefs = context.getSharedPreferences("xmpp_" + name, Context.MODE_PRIVATE);
		username = sharedPrefs.getString("username", null);
		password = sharedPrefs.getString("password", null);
		Properties props = loadProperties(name);
		// A system property overrides the file value; a port missing from both makes parseInt
		// throw here.
		String host = System.getProperty("amp.xmpp.host", props.getProperty("host"));
		int port = Integer.parseInt(System.getProperty("amp.xmpp.port", props.getProperty("port")));
		config = new ConnectionConfiguration(host, port, props.getProperty("serviceName"));
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(false); // 监听器装好后再上线
		// An unconnected placeholder, so the getters and status checks work before the first
		// connect.
		connection = new XMPPConnection(config);
	}

	public Context getContext() {
		return context;
	}

	/** 读取res/raw/下的设置文件(properties, UTF-8) */
	public Properties loadProperties(String name) {
		Properties props = new Properties();
		try {
			// getIdentifier gives 0 when no raw resource has this name, so the open fails and the
			// catch returns empty properties.
			int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			InputStream in = context.getResources().openRawResource(id);
			props.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (Exception e) {
			Log.e(LOGTAG, "读取设置失败: " + name, e);
		}
		return props;
	}

	/**
	 * The setters only change memory; the pair is saved only after a successful login.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * While true, queued connects return at once, including those from the connectivity receiver.
	 */
	public void setConnectStop(boolean connectStop) {
		this.connectStop = connectStop;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	public boolean isAuthenticated() {
		return connection != null && connection.isAuthenticated();
	}

	public void connectWithUserName(String username, String password) {
		setUsername(username);
		setPassword(password);
		connect();
	}

	/** 登录(账号不存在时先注册),用户停止的连接不再打开 */
	public void connect() {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// Skips when stopped, when no username is known, or when already logged in, so
				// repeated calls do no harm.
				if (connectStop || username == null || isAuthenticated()) {
					return;
				}
				try {
					if (isConnected()) {
						// A connection that is connected but not logged in is dropped, so login
						// always starts on a fresh one.
						connection.disconnect();
					}
					connection = openConnection();
					try {
						connection.login(username, password, "amp");
					} catch (XMPPException e) {
						// 登录失败视为账号不存在: 新连接上注册后登录
						Log.i(LOGTAG, "login failed, register " + username);
						connection.disconnect();
						// Registration uses a fresh connection because the one from the failed
						// login has been closed.
						connection = openConnection();
						connection.getAccountManager().createAccount(username, password);
						connection.login(username, password, "amp");
					}
					// Saved only after login succeeds, so the next start reconnects with these
					// credentials.
					sharedPrefs.edit().putString("username", username)
							.putString("password", password).commit();
					onAuthenticated();
				} catch (Exception e) {
					Log.e(LOGTAG, "connect failed: " + username, e);
					// Whatever connection the field holds at the failure is closed, and listeners
					// are told the status is offline.
					if (connection.isConnected()) {
						connection.disconnect();
					}
					sendBroadcastWithStatus("offline");
				}
			}
		});
	}

	private XMPPConnection openConnection() throws XMPPException {
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		return conn;
	}

	private void onAuthenticated() {
		// The listener objects are made once and reused, but each new connection needs them added
		// again below.
		if (notificationPacketListener == null) {
			notificationPacketListener = new NotificationPacketListener(this);
			presencePacketListener = new PresencePacketListener(this);
			// Only the chat account tracks a roster.
			if ("chat".equals(name)) {
				rosterListener = new MyRosterListener(this);
			}
		}
		connection.addPacketListener(notificationPacketListener, new PacketTypeFilter(Message.class));
		connection.addPacketListener(presencePacketListener, new PacketTypeFilter(Presence.class));
		if (rosterListener != null) {
			connection.getRoster().addRosterListener(rosterListener);
		}
		connection.addConnectionListener(new ConnectionListener() {
			public void connectionClosed() {
			}

			public void connectionClosedOnError(Exception e) {
				// Only a close caused by an error reports offline here.
				sendBroadcastWithStatus("offline");
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
				// Presence is not sent automatically, so it is sent again after every automatic
				// reconnect.
				connection.sendPacket(new Presence(Presence.Type.available));
				sendBroadcastWithStatus("online");
			}

			public void reconnectionFailed(Exception e) {
			}
		});
		// Sent last, after all the listeners are in place.
		connection.sendPacket(new Presence(Presence.Type.available));
		sendBroadcastWithStatus("online");
	}

	public void disconnect() {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				if (isConnected()) {
					connection.disconnect();
				}
				// Offline is broadcast even when nothing was connected.
				sendBroadcastWithStatus("offline");
			}
		});
	}

	/** 发送下线状态 */
	public void offline(XMPPConnection connection) {
		// Works on the connection passed in, not the field, and does nothing when that connection
		// is null or closed.
		if (connection != null && connection.isConnected()) {
			connection.sendPacket(new Presence(Presence.Type.unavailable));
		}
	}

	/** 忘记保存的账号 */
	public void removeAccount() {
		sharedPrefs.edit().remove("username").remove("password").commit();
		// After clearing, connect does nothing until a username is set again.
		username = null;
		password = null;
	}

	public void sendBroadcastWithStatus(String status) {
		Intent intent = new Intent("amp_xmpp.connection");
		// Only the name "chat" reports as "chat"; every other name, including "device", reports as
		// "push".
		intent.putExtra("manager", "chat".equals(name) ? "chat" : "push");
		intent.putExtra("status", status);
		context.sendBroadcast(intent);
	}

}
