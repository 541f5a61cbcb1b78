/*
 * Cordova activity that shows an HTML5 module. It registers itself in the Application's list of
 * web activities, overlays a close button on the web view, and loads a local file URL built from
 * intent extras.
 */
package com.selnotro.cube;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.Application;
import com.zaldara.amp.android.R;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.DroidGap;

/**
 * HTML5模块容器：打开 path/www/identify/index.html，recordId作为页面参数传入；悬浮的关闭按钮关闭页面
 */
public class CubeAndroid extends DroidGap {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((Application) getApplication()).pushWebActivity(this);
		// init creates appView through makeWebView, so it must run before appView is cast and
		// given the close overlay.
		super.init();
		View close = LayoutInflater.from(this).inflate(R.layout.web_close, null);
		close.findViewById(R.id.web_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((MyCordovaWebView) appView).addMyView(close, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		String url = "file://" + getIntent().getStringExtra("path") + "/www/"
				+ getIntent().getStringExtra("identify") + "/index.html";
		String recordId = getIntent().getStringExtra("recordId");
		if (recordId != null) {
			// recordId is appended as it is, without URL encoding.
			url += "?recordId=" + recordId;
		}
		super.loadUrl(url);
	}

	@Override
	protected CordovaWebView makeWebView() {
		// Makes appView a MyCordovaWebView so the cast in onCreate holds.
		return new MyCordovaWebView(this);
	}
}
