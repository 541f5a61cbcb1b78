/*
 * Hands out one lazily created Otto bus shared by all callers, with ThreadEnforcer.MAIN requiring
 * registration and posting on the main thread.
 */
package com.selnotro.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * 将模块安装完成信息反馈到模块管理
 */
public class EventBus extends Bus{

	private static EventBus installFinishEventBus;

	public EventBus() {
		super(ThreadEnforcer.MAIN);
	}

	public static EventBus getInstallFinishEventBus() {
		if (installFinishEventBus == null) {
			installFinishEventBus = new EventBus();
		}
		return installFinishEventBus;
	}
}
