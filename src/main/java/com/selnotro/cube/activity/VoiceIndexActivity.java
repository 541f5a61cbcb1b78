/*
 * Entry screen for the voice feature. When getDeviceType returns 1 it finishes itself and opens
 * VoicePadActivity instead. Otherwise it shows four buttons that share one listener, and only
 * onlineanswer navigates, to VoicePhoneActivity.
 */
package com.selnotro.cube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaldara.amp.android.R;

public class VoiceIndexActivity extends BaseActivity {

	private Button onlineanswer = null;
	private Button normallline = null;
	private Button feedback = null;
	private Button introduce = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish comes first so this screen leaves the back stack. The layout and initView are
		// skipped in this branch, so the button fields stay null.
		if(getDeviceType() == 1){//pad
			finish();
			Intent i = new Intent();
			i.setClass(VoiceIndexActivity.this, VoicePadActivity.class);
			startActivity(i);
		}else{
		
		setContentView(R.layout.voice_index);
		initView();
		
		}
	}

	/**
	 * Must run after setContentView, since findViewById searches the inflated layout.
	 */
	private void initView() {
		onlineanswer = (Button) findViewById(R.id.onlineanswer);
		feedback = (Button) findViewById(R.id.feedback);
		introduce = (Button) findViewById(R.id.introduce);
		normallline = (Button) findViewById(R.id.normallline);
		onlineanswer.setOnClickListener(clicklistener);
		feedback.setOnClickListener(clicklistener);
		introduce.setOnClickListener(clicklistener);
		normallline.setOnClickListener(clicklistener);
	}

	// 添加对button监听事件
	View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.onlineanswer:
				Intent i = new Intent();
				i.setClass(VoiceIndexActivity.this, VoicePhoneActivity.class);
				startActivity(i);
				break;
			case R.id.feedback:
				
				break;
			case R.id.introduce:
				
				break;
			case R.id.normallline:
				
				break;
			}
		}
	};
	
}
