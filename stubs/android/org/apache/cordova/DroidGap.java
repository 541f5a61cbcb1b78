// Stand-in for Apache Cordova 2.x's org.apache.cordova.DroidGap (only the members this app calls): an
// Activity that shows its pages in a CordovaWebView.
package org.apache.cordova;

import android.app.Activity;

import org.apache.cordova.api.CordovaInterface;

public class DroidGap extends Activity implements CordovaInterface {
	protected CordovaWebView appView;

	public void init() {
		appView = makeWebView();
		setContentView(appView);
	}

	protected CordovaWebView makeWebView() {
		return new CordovaWebView(this);
	}

	public void loadUrl(String url) {
		if (appView == null) {
			init();
		}
		appView.loadUrl(url);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public void clearCache() {
		if (appView == null) {
			init();
		}
		appView.clearCache(true);
	}

	public void clearHistory() {
		appView.clearHistory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (appView != null) {
			appView.handleDestroy();
		}
	}
}
