/*
 * Gives each install a stable random device id, created on the first call and kept in the private
 * "device" preferences.
 */
package com.selnotro.cube.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceInfoUtil {

	/** 本机安装的设备号: 第一次使用时生成并保存 */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String deviceId = prefs.getString("deviceId", null);
		// Synchronized, so two first callers in one process cannot generate and store different
		// ids.
		if (deviceId == null) {
			// The id is the UUID's 32 hex digits without dashes, written with a blocking commit
			// before it is returned.
			deviceId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("deviceId", deviceId).commit();
		}
		return deviceId;
	}

}
