/*
 * A lazily created single holder of the default shared preferences, so booleans can be read
 * without passing a context each time.
 */
package com.selnotro.cube.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesUtil {

	private static SharedPreferencesUtil instance;
	private SharedPreferences prefs;

	private SharedPreferencesUtil(Context context) {
		// Uses the application context, so the singleton keeps no reference to the caller's
		// activity.
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/**
	 * Synchronized so that only one instance is ever made; the context only matters on the first
	 * call.
	 */
	public static synchronized SharedPreferencesUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesUtil(context);
		}
		return instance;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

}
