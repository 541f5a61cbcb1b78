/*
 * Test application that registers the real NotificationService and ModuleOperationService binders
 * before handing on to the program's own onCreate.
 */
package com.zaldara.amp.android;

import android.content.ComponentName;

import com.activeandroid.Application;
import com.selnotro.cube.service.ModuleOperationService;
import com.selnotro.push.client.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Android does for a bound service and Robolectric does not: the real
 * services are created and their binders registered for their explicit intents before
 * Application.onCreate binds them. Nothing else.
 */
public class HostApplication extends Application {

	@Override
	public void onCreate() {
		ShadowApplication shadow = Shadows.shadowOf(this);
		// Each service is set up with Robolectric and its onBind result is registered under the
		// same intent the program binds with.
		NotificationService notification = Robolectric.setupService(NotificationService.class);
		shadow.setComponentNameAndServiceForBindServiceForIntent(NotificationService.getIntent(),
				new ComponentName(this, NotificationService.class), notification.onBind(null));
		ModuleOperationService modules = Robolectric.setupService(ModuleOperationService.class);
		shadow.setComponentNameAndServiceForBindServiceForIntent(ModuleOperationService.getIntent(),
				new ComponentName(this, ModuleOperationService.class), modules.onBind(null));
		// Called last because this onCreate binds the services, and those binds need the binders
		// registered above.
		super.onCreate();
	}
}
