/*
 * Checks the start-up chain. The loading screen hands over to the admin screen and finishes, the
 * admin screen asks for device-admin rights through a result request, and an OK result leads on to
 * the login screen. A second case installs a package record so the loading screen shows an
 * old-version notice, and checks that backing out of that dialog still reaches the admin screen.
 */
package com.selnotro.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zaldara.amp.android.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashThenAdminThenLogin() {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AdminActivity admin = Run.next(AdminActivity.class);
		assertTrue(loading.isFinishing());
		// The admin request is taken from the shadow so that a result can be fed back for exactly
		// that intent.
		Intent ask = shadowOf(admin).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		// RESULT_OK with no data is what the system returns once rights are granted, and it is
		// what lets the admin screen move on.
		shadowOf(admin).receiveResult(ask, Activity.RESULT_OK, null);
		assertNotNull(Run.next(LoginActivity.class));
		assertTrue(admin.isFinishing());
	}

	@Test
	public void oldVersionNoticeDismissedWithBackGoesOnToAdmin() {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.zaldara.amp";
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		// The package is registered with only its name; the test expects this to make the loading
		// screen raise the notice dialog read next.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// Back dismisses the notice instead of a button, and start-up must still continue.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Run.next(AdminActivity.class);
	}
}
