/*
 * Helpers shared by the tests. until() polls a condition while idling the main looper. started()
 * and next() consume Robolectric's queue of started activities, login() fills in and submits the
 * login screen, and main() chains login with next. started() takes only the oldest pending start,
 * so callers drain stale ones with clearStarted().
 */
package com.zaldara.amp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selnotro.cube.activity.LoginActivity;
import com.selnotro.cube.view.AppMainActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the program under Robolectric: the main looper is run while background work goes on,
 * and screens are opened from the intents the program starts.
 */
public final class Run {

	public static void until(Callable<Boolean> condition) {
		// Polls every 20 ms for up to 20 s, idling the main looper before each check so posted
		// work runs. An exception from the condition fails at once, and a timeout fails with
		// "timed out".
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/** Waits for the program to show the toast. */
	public static void toast(final String text) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The next activity the program started, which must be of the given class. */
	public static Intent started(final Class<? extends Activity> type) {
		// The one-element array lets the anonymous Callable hand back the intent it took.
		final Intent[] next = new Intent[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll removes one intent. The first one found must be of the given class, so
				// a leftover earlier start fails the assert.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertNotNull(next[0].getComponent());
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the next screen the program started, which must be of the given class. */
	public static <T extends Activity> T next(Class<T> type) {
		return open(type, started(type));
	}

	/**
	 * Logs in from a fresh login screen; returns the login screen after the click. The services are
	 * bound first, as after the splash (Application keeps the service in a static, so the screen would
	 * otherwise reach the previous test's one).
	 */
	public static LoginActivity login(String name, String pass, boolean offline) {
		return login(name, pass, offline, false);
	}

	/** The same, with 记住密码 ticked or not. */
	public static LoginActivity login(String name, String pass, boolean offline, boolean remember) {
		// Idling first lets pending service binding finish before the screen is built.
		shadowOf(Looper.getMainLooper()).idle();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Drops starts made while the screen was created, so the next started() sees the one the
		// click causes.
		clearStarted();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		((CheckBox) login.findViewById(R.id.login_cb_outline)).setChecked(offline);
		((CheckBox) login.findViewById(R.id.login_cb_rememeber)).setChecked(remember);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** Logs in online and opens the main screen. */
	public static AppMainActivity main(String name, String pass) {
		login(name, pass, false);
		return next(AppMainActivity.class);
	}

	public static void clearStarted() {
		// Empty body: each call removes one intent, until none remain.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}
}
