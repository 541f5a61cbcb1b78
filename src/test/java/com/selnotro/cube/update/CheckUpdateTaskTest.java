/*
 * Checks the update flow at two installed builds. With an older build, the login screen offers the
 * portal's newer version, and accepting it opens a view intent for the download. With a matching
 * build, the settings screen's update button reports that the app is current. The installed
 * version code is changed through the shadow package manager between the two steps.
 */
package com.selnotro.cube.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.selnotro.cube.activity.LoginActivity;
import com.selnotro.cube.activity.SettingsActivity;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTaskTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	private static void installedBuild(int build) {
		Application app = RuntimeEnvironment.getApplication();
		// Sets versionCode on the package info that the shadow package manager hands out, so the
		// update check compares against this value.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = build;
	}

	@Test
	public void loginOffersNewerBuildAndSettingsTellsCurrentOne() {
		installedBuild(0);// the portal's build 1 is newer
		Robolectric.buildActivity(LoginActivity.class).setup();
		Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("1.0"));
		// Activities recorded as started so far are cleared, so the next one taken is the intent
		// fired by the dialog button.
		Run.clearStarted();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click handler finish starting the download activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Only the end of the link is checked, so the portal's host and port do not matter.
		assertTrue(download.getDataString().endsWith("/storage/attachments/amp-android-1.0.apk"));

		installedBuild(1);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.setting_btn_update).performClick();
		Run.until(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}
}
