/*
 * Cordova plugin whose "login" action starts AppMainActivity and finishes the current Cordova
 * activity, so pressing back does not return to it. The callback is never answered.
 */
package com.selnotro.cube;

import android.content.Intent;
import android.util.Log;

import com.selnotro.cube.view.AppMainActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LoginPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
        Log.i("_KKK_","action is "+action);
        if (action.equals("login")) {
            Intent intent = new Intent(this.cordova.getActivity(),AppMainActivity.class);
            this.cordova.getActivity().startActivity(intent);
            this.cordova.getActivity().finish();
            return true;
        }
        // Returning false makes Cordova treat any other action as an invalid action.
        return false;
    }

    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}
