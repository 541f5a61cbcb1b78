/*
 * Settings screen whose buttons lead to push settings, feedback, feature introduction, update
 * check and logoff. Every button shares one listener that dispatches by view id.
 */
package com.selnotro.cube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldara.amp.android.R;
import com.selnotro.cube.update.AutoCheckUpdateListener;
import com.selnotro.cube.update.CheckUpdateTask;
import com.selnotro.cube.view.ShowNewFunction;

/**
 * 设置：推送设置、意见反馈、功能介绍、检查更新、注销
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// The right title button is not used on this screen.
		findViewById(R.id.title_barright).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_barcontent)).setText("设置");
		// Each id must exist in the setting layout, or findViewById returns null here.
		int[] ids = { R.id.title_barleft, R.id.setting_btn_pushstting, R.id.feedback, R.id.introduce,
				R.id.setting_btn_update, R.id.logoff };
		for (int id : ids) {
			findViewById(id).setOnClickListener(clickListener);
		}
	}

	/**
	 * A field initializer runs before onCreate, so the listener already exists when it is
	 * attached.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_barleft:
				finish();
				break;
			case R.id.setting_btn_pushstting:
				startActivity(new Intent(SettingsActivity.this, PushSettingActivity.class));
				break;
			case R.id.feedback:
				startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
				break;
			case R.id.introduce:
				startActivity(new Intent(SettingsActivity.this, ShowNewFunction.class));
				break;
			case R.id.setting_btn_update:
				// Runs an update check whose listener overrides the no-new-version and failure
				// callbacks to show toasts; context is the listener's own field.
				new CheckUpdateTask(application.getCubeApplication(), new AutoCheckUpdateListener(SettingsActivity.this) {
					@Override
					public void noNewVersion() {
						Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void checkFail() {
						Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
					}
				}).execute();
				break;
			case R.id.logoff:
				application.logOff();
				break;
			}
		}
	};
}
