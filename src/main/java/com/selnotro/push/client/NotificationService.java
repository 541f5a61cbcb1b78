/*
 * Android service that owns two XmppManager instances, one for the device push account and one for
 * chat, plus the broadcast receivers for push types. onCreate builds both managers and registers
 * the push-type receivers. onStartCommand hands the service to the application and asks it to
 * connect device push. A connectivity receiver, registered on demand, reconnects both managers
 * when the network comes back, and onDestroy unregisters every receiver that was registered.
 */
package com.selnotro.push.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.activeandroid.Application;
import com.selnotro.cube.util.CheckNetworkUtil;
import com.selnotro.push.receiver.AnnounceMentReceiver;
import com.selnotro.push.receiver.ChatMessageReceiver;
import com.selnotro.push.receiver.CommandReceiver;
import com.selnotro.push.receiver.ModuleContentReceiver;
import com.selnotro.push.receiver.SystemContentReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送服务: 持有设备推送连接(xmppManager)和聊天连接(chatManager)。
 */
public class NotificationService extends Service {

	private XmppManager xmppManager;
	private XmppManager chatManager;
	/**
	 * Local binder: clients bound in the same process get this service directly through
	 * getService.
	 */
	private final IBinder binder = new NotificationServiceBinder();
	private BroadcastReceiver connectivityReceiver;
	private List<BroadcastReceiver> notificationReceivers;

	public class NotificationServiceBinder extends Binder {
		public NotificationService getService() {
			return NotificationService.this;
		}
	}

	public static Intent getIntent() {
		// Explicit component with a fixed package name, so it only ever starts this class in that
		// package.
		return new Intent().setClassName("com.zaldara.amp.android",
				NotificationService.class.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		xmppManager = new XmppManager(this, "device");
		chatManager = new XmppManager(this, "chat");
		registerNotificationReceiver();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// 由ServiceManager启动(开机)时连接设备推送账号
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Application app = (Application) getApplication();
		app.setNotificationService(this);
		app.connectDevicePush();
		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Each field is non-null only after its register method has run, so only receivers that
		// were registered get unregistered.
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
		if (notificationReceivers != null) {
			for (BroadcastReceiver r : notificationReceivers) {
				unregisterReceiver(r);
			}
		}
		super.onDestroy();
	}

	public XmppManager getXmppManager() {
		return xmppManager;
	}

	public XmppManager getChatManager() {
		return chatManager;
	}

	// XmppManager在自己的后台线程中连接、断开
	public void connect(XmppManager xmppManager) {
		// Returns at once; the manager queues the work on its own thread.
		xmppManager.connect();
	}

	public void disconnect(XmppManager xmppManager) {
		xmppManager.disconnect();
	}

	/** 网络恢复时重连未被用户停止的连接 */
	public void registerConnectivityReceiver() {
		// This guard stops a second call from registering another receiver.
		if (connectivityReceiver != null) {
			return;
		}
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on every connectivity change, so it only reconnects when a network is up.
				if (CheckNetworkUtil.checkNetWork(context)) {
					xmppManager.connect(); // 已登录或被用户停止时不做任何事
					chatManager.connect();
				}
			}
		};
		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** 注册推送类型的广播接收者(只注册一次) */
	public void registerNotificationReceiver() {
		if (notificationReceivers != null) {
			return;
		}
		notificationReceivers = new ArrayList<BroadcastReceiver>();
		// Each push type has its own action, and each receiver fires only for broadcasts with that
		// exact action string.
		register("amp_push.type.command", new CommandReceiver());
		register("amp_push.type.announcement", new AnnounceMentReceiver());
		register("amp_push.type.modulecontent", new ModuleContentReceiver());
		register("amp_push.type.systemcontent", new SystemContentReceiver());
		register("amp_push.type.chat", new ChatMessageReceiver());
	}

	private void register(String action, BroadcastReceiver receiver) {
		registerReceiver(receiver, new IntentFilter(action));
		// Kept in the list so onDestroy can unregister it.
		notificationReceivers.add(receiver);
	}

}
