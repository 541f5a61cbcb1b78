/*
 * Checks the boot receiver: a BOOT_COMPLETED broadcast starts NotificationService unless the
 * ENABLE_SERVICE preference is false. boot() empties the started-service queue first, so the
 * service it returns can only come from the broadcast.
 */
package com.selnotro.push.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selnotro.push.client.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootstrapReceiverTest {

	private static Intent boot(Application app) {
		// Empty body: each call removes one earlier start, such as those from
		// Application.onCreate. A null after the broadcast therefore means the receiver started
		// nothing.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsThePushServiceUnlessSwitchedOff() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(NotificationService.getIntent().getComponent(), boot(app).getComponent());
		// commit writes the preference before returning, so the receiver reads false on the next
		// boot.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ENABLE_SERVICE", false).commit();
		assertNull(boot(app));
	}
}
