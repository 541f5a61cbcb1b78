/*
 * Activity base class that registers each page with the Application on create and removes it on
 * destroy. It also provides a shared progress dialog and a tablet/phone check.
 */
package com.selnotro.cube.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;

import com.activeandroid.Application;

/**
 * 页面基类：创建时压入Application的activity堆栈，销毁时移出
 */
public class BaseActivity extends Activity {

	/** 只有持有此权限(本应用)发出的广播才送到页面的接收器，见AndroidManifest */
	protected static final String BROADCAST_PERMISSION = "com.zaldara.amp.android.permission.BROADCAST";

	protected Application application;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (Application) getApplication();
		application.pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity goes away, so its window is not left
		// attached to a destroyed activity.
		cancelDialog();
		application.popActivity(this);
		super.onDestroy();
	}

	/** 显示进度框 */
	public void showCustomDialog(boolean cancelable) {
		// One dialog is created lazily and reused; only the cancelable flag changes between calls.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在加载数据，请稍候...");
		}
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	public void cancelDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/** 1: 平板, 0: 手机 */
	public int getDeviceType() {
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and xlarge screens return 1; small and normal screens return 0.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
	}
}
