/*
 * Starts the push notification service from the given context through its explicit intent.
 */
package com.selnotro.push.client;

import android.content.Context;

/**
 * 启动推送服务,服务启动后连接设备推送账号(NotificationService.onStartCommand)。
 */
public class ServiceManager {

	private Context context;

	public ServiceManager(Context context) {
		this.context = context;
	}

	public void startService() {
		context.startService(NotificationService.getIntent());
	}

}
