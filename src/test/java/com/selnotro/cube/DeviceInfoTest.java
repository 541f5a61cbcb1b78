/*
 * Checks that getDevicepw is empty before any save and returns the reset password once a policy is
 * saved. Saving also stores maximumFailedPasswordsForWipe in the "config" preferences under
 * timesForWrongPasswordInput.
 */
package com.selnotro.cube;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void savedPolicyGivesBackTheResetPassword() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("", DeviceInfo.getDevicepw(app));
		DeviceInfo info = new DeviceInfo();
		info.resetedPassword = "8642";
		info.maximumFailedPasswordsForWipe = 5;
		DeviceInfo.saveDeviceInfo(app, info);
		assertEquals("8642", DeviceInfo.getDevicepw(app));
		assertEquals(5, app.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("timesForWrongPasswordInput", 0));
	}
}
