/*
 * Thin wrappers that read or write single values in the app's default shared preferences. Writes
 * are committed synchronously before the method returns.
 */
package com.selnotro.cube.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesUtil {

	/**
	 * defValue is returned when the key is absent.
	 */
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setValue(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

}
