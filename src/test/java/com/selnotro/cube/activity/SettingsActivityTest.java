/*
 * Drives the settings screen: it logs in as alice, taps the main screen's left title-bar button to
 * reach settings, then taps each settings entry and checks which activity it starts. Logging off
 * last must start the login screen and finish both the main and the settings activities.
 */
package com.selnotro.cube.activity;

import static org.junit.Assert.assertTrue;

import com.selnotro.cube.view.AppMainActivity;
import com.selnotro.cube.view.ShowNewFunction;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	@Test
	public void opensEachEntryAndLogsOff() {
		AppMainActivity main = Run.main("alice", "alice123");
		// Clears the record of started activities, so the checks below see only what the settings
		// taps start.
		Run.clearStarted();
		main.findViewById(R.id.title_barleft).performClick();
		SettingsActivity settings = Run.next(SettingsActivity.class);
		settings.findViewById(R.id.setting_btn_pushstting).performClick();
		Run.started(PushSettingActivity.class);
		settings.findViewById(R.id.feedback).performClick();
		Run.started(FeedbackActivity.class);
		settings.findViewById(R.id.introduce).performClick();
		Run.started(ShowNewFunction.class);
		settings.findViewById(R.id.logoff).performClick();
		Run.started(LoginActivity.class);
		// Logging off must close the main screen as well as settings, not only the screen it was
		// tapped on.
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
	}
}
