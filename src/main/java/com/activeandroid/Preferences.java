/*
 * Static helpers that read and write login data in a SharedPreferences under fixed keys. Every
 * write uses commit, which saves synchronously before returning.
 */
package com.activeandroid;

import android.content.SharedPreferences;

/**
 * 登录用户信息的存取，未存的值读作 ""
 */
public class Preferences {

	public static String getUserName(SharedPreferences prefs) {
		return prefs.getString("username", "");
	}

	// 记住的密码(未选记住密码时为 "")
	public static String getPassword(SharedPreferences prefs) {
		return prefs.getString("password", "");
	}

	public static String getToken(SharedPreferences prefs) {
		return prefs.getString("token", "");
	}

	public static String getZhName(SharedPreferences prefs) {
		return prefs.getString("zhName", "");
	}

	public static void saveUser(String pass, String name,
			SharedPreferences prefs) {
		// Both keys are written in a single commit.
		prefs.edit().putString("password", pass).putString("username", name)
				.commit();
	}

	// 本次登录所用的密码(未选记住密码时为 "")，与记住的密码分开存
	public static void savePWD(String pass, SharedPreferences prefs) {
		// Stored under "pwd", which is not the "password" key that getPassword reads. Nothing in
		// this class reads "pwd".
		prefs.edit().putString("pwd", pass).commit();
	}

	public static void saveUserInfo(String userName, String token,
			String expertDate, SharedPreferences prefs, String zhName,
			String sex, String phone, String loginTime) {
		// All seven values go in one commit. expertDate, sex, phone and loginTime have no getter
		// in this class.
		prefs.edit().putString("username", userName).putString("token", token)
				.putString("expertDate", expertDate).putString("zhName", zhName)
				.putString("sex", sex).putString("phone", phone)
				.putString("loginTime", loginTime).commit();
	}
}
