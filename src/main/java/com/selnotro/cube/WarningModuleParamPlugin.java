/*
 * Cordova plugin that passes warning ids from app broadcasts to a long-lived JavaScript callback.
 * The "startReceiver" action stores the callback and registers one broadcast receiver on the
 * application context. It then answers NO_RESULT with keep-callback set, so the JavaScript
 * callback stays open. Each matching broadcast then sends a warning id through that stored
 * callback. onDestroy and onReset clear the callback and unregister the receiver, and after that a
 * new startReceiver can begin again.
 */
package com.selnotro.cube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.selnotro.push.cubeparser.type.ModuleContent;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class WarningModuleParamPlugin extends CordovaPlugin{
    /**
     * Set by startReceiver and cleared by removeWarningReceiver. While it is non-null, further
     * startReceiver calls are rejected.
     */
    CallbackContext warningModuleCallback;
    BroadcastReceiver broadcastReceiver;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("startReceiver")){
            // Only one listening callback is allowed at a time, so a second start fails at once.
            if (this.warningModuleCallback != null ) {
                callbackContext.error("WarningModuleParamPlugin already running.");
            }else{
//                添加广播接收器
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("amp_com.foss.modulecontent");
                // This action is registered, but onReceive only handles the first one.
                intentFilter.addAction("com.foss.moduleContentChange");
                this.warningModuleCallback = callbackContext;

                // A receiver is created and registered only when none is held. After a successful
                // removal the field is null again, so a restart registers a fresh receiver.
                if(broadcastReceiver == null){
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction().equals("amp_com.foss.modulecontent")) {
                                ModuleContent moduleContent = (ModuleContent) intent.getParcelableExtra("data");
                                // Only module content whose sort equals the fixed warning value is
                                // forwarded, and all other sorts are dropped.
                                if (moduleContent.getSort().equals("com.zaldara.warning")){
                                    if (warningModuleCallback != null) {
                                        PluginResult result = new PluginResult(PluginResult.Status.OK, moduleContent.getWarningId());
                                        // Keep-callback lets the same JavaScript callback receive
                                        // every later warning id, not just the first.
                                        result.setKeepCallback(true);
                                        warningModuleCallback.sendPluginResult(result);
                                    }
                                }
                            }
                        }
                    };
                    this.cordova.getActivity().getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }

        }else{
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        removeWarningReceiver();
    }

    @Override
    public void onReset() {
        removeWarningReceiver();
    }

    private void removeWarningReceiver() {
        // The callback is cleared first, so the receiver stops forwarding even if unregistering
        // fails.
        this.warningModuleCallback = null;
        if (this.broadcastReceiver != null) {
            try {
                this.cordova.getActivity().getApplicationContext().unregisterReceiver(this.broadcastReceiver);
                // The field is reset only after a successful unregister. If unregisterReceiver
                // throws, the old receiver stays in the field, and a later startReceiver will not
                // register a new one.
                this.broadcastReceiver  = null;
            } catch (Exception e) {
                Log.e("KKK", "Error unregistering WarningModuleParamPlugin receiver: " + e.getMessage(), e);
            }
        }
    }
}
