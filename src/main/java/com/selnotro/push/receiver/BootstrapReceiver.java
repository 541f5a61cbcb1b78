/*
 * Starts the push service through ServiceManager when this receiver fires, unless "ENABLE_SERVICE"
 * is stored as false. A missing value defaults to true, so the service starts by default.
 */
package com.selnotro.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selnotro.cube.util.SharedPreferencesUtil;
import com.selnotro.push.client.ServiceManager;

public class BootstrapReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Boolean enableService = SharedPreferencesUtil.getInstance(context).getBoolean("ENABLE_SERVICE", true);
        if (enableService) {// 服务开关开启
            Log.d("BootstrapReceiver", "开机启动服务...");
            ServiceManager serviceManager = new ServiceManager(context);
            serviceManager.startService();
        }
    }

}
