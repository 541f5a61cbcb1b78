// Stand-in for Apache Cordova 2.x's org.apache.cordova.api.LOG (only the members this app calls).
package org.apache.cordova.api;

import android.util.Log;

public class LOG {

	public static void e(String tag, String s) {
		Log.e(tag, s);
	}
}
