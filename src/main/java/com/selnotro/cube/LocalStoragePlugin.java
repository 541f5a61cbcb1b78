/*
 * Cordova plugin that, for any action, builds one JSON object string describing the current
 * session and app. The user name and token come from the Application's shared preferences, and the
 * app identifier, OS version, app version and build come from the Application object. The string
 * is put together by hand and sent back through the success callback.
 */
package com.selnotro.cube;

import android.util.Log;

import com.activeandroid.Application;
import com.activeandroid.Preferences;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LocalStoragePlugin extends CordovaPlugin{
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i("_KKK_","action is "+action);
        // The action and args are not examined, so every call gives the same result.
        String username = Preferences.getUserName(Application.sharePref);
        String token = Preferences.getToken(Application.sharePref);
        String app = ((Application) this.cordova.getActivity().getApplication()).getAppIdentifier();
        String osVersion = String.valueOf(((Application) this.cordova.getActivity().getApplication()).getOsVersion());
        String appVersion = ((Application) this.cordova.getActivity().getApplication()).getAppVersion();
        String appBuild = String.valueOf(((Application) this.cordova.getActivity().getApplication()).getAppBuild());
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        // Values are placed between quotes as they are, with no escaping, so a value that contains
        // a quote changes the JSON that is produced.
        sb.append("\"username\":").append("\"").append(username).append("\"")
                .append(",\"app\":").append("\"").append(app).append("\"")
                .append(",\"token\":").append("\"").append(token).append("\"")
                .append(",\"osVersion\":").append("\"").append(osVersion).append("\"")
                .append(",\"appVersion\":").append("\"").append(appVersion).append("\"")
                .append(",\"appBuild\":").append(appBuild)
                .append("}");
        // The built string always holds at least the braces, so echo always takes the success path
        // here.
        echo(sb.toString(), callbackContext);
        return true;
    }

    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}
