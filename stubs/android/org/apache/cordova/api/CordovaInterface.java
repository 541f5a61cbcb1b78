// Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaInterface (only the members this app calls).
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {

	Activity getActivity();
}
