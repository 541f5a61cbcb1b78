/*
 * Device-wide database built on DatabaseManager with a fixed file name and its own entity list.
 */
package com.activeandroid;

import android.content.Context;

import com.selnotro.cube.modules.MessageModule;
import com.selnotro.cube.modules.NoticeModule;

import java.util.Arrays;
import java.util.List;

/**
 * 设备数据库 Device：消息、公告，以及推送 store 与 MonitorLog 动态建的表
 */
public class LocalDatabaseManager extends DatabaseManager {

	// 存在设备库中的实体
	static final List<Class<?>> ENTITIES = Arrays.<Class<?>> asList(
			MessageModule.class, NoticeModule.class);

	public LocalDatabaseManager(Context context) {
		// Opens Device.db. This ENTITIES hides the parent's list, and getDatabase checks it first.
		super(context, "Device", ENTITIES);
	}
}
