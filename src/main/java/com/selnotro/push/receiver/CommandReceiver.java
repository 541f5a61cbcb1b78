/*
 * Receives a Command parcel under "data", gives it the receiver's Context and calls execute() on
 * it. An intent without that extra does nothing.
 */
package com.selnotro.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.selnotro.push.cubeparser.type.cmd.Command;

public class CommandReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final Parcelable cmd = intent.getParcelableExtra("data");
		
		if(cmd!=null) {
		((Command) cmd).setContext(context);
		((Command) cmd).execute();
		}
		
	}

}
