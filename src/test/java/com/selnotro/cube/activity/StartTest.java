package com.selnotro.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.zaldara.amp.android.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashThenAdminThenLogin() {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AdminActivity admin = Run.next(AdminActivity.class);
		assertTrue(loading.isFinishing());
		Intent ask = shadowOf(admin).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		shadowOf(admin).receiveResult(ask, Activity.RESULT_OK, null);
		assertNotNull(Run.next(LoginActivity.class));
		assertTrue(admin.isFinishing());
	}
}
