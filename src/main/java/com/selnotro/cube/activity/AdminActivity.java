/*
 * Entry screen that makes sure the app is an active device administrator. If it already is, the
 * screen goes straight to login; otherwise it launches the system activation request and goes to
 * login once that returns.
 */
package com.selnotro.cube.activity;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaldara.amp.android.R;

/**
 * 设备管理器激活：未激活时请求激活，之后进入登录页
 */
public class AdminActivity extends BaseActivity {

	private static final int REQUEST_ENABLE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mdm_main);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(this, AdminReceiver.class);
		if (dpm.isAdminActive(admin)) {
			// Already active: go straight to login.
			toLogin();
		} else {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.add_admin_extra_app_text));
			startActivityForResult(intent, REQUEST_ENABLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE) {
			// Any result, granted or cancelled, leads on to login.
			toLogin();
		}
	}

	private void toLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing keeps Back on the login screen from returning here.
		finish();
	}

	/** 应用的设备管理器(策略见 res/xml/device_admin_sample) */
	public static class AdminReceiver extends DeviceAdminReceiver {
	}
}
