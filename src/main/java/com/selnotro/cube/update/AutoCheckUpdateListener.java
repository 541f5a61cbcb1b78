/*
 * Receives update-check results from CheckUpdateTask. By default only hasNewVersion acts: it shows
 * a confirm dialog whose download button opens url through ACTION_VIEW. noNewVersion and checkFail
 * are empty hooks for subclasses to override.
 */
package com.selnotro.cube.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 版本检查结果：有新版本时弹框提示下载，否则不提示
 */
public class AutoCheckUpdateListener {

	protected Context context;

	public AutoCheckUpdateListener(Context context) {
		this.context = context;
	}

	public void hasNewVersion(String version, final String url) {
		new AlertDialog.Builder(context).setTitle("版本更新").setMessage("发现新版本 " + version + "，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The url is handed to whatever activity handles ACTION_VIEW for it,
						// typically a browser.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton("取消", null).show();
	}

	public void noNewVersion() {
	}

	public void checkFail() {
	}
}
