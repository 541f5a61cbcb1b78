/*
 * Covers the login screen in three cases. An online login syncs modules and fills the main screen.
 * Input and credential errors keep the user on the login screen. An offline login is checked
 * against the account stored by an earlier online login.
 */
package com.selnotro.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.Application;
import com.activeandroid.Preferences;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.view.AppMainActivity;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	@Test
	public void onlineLoginShowsSyncedModules() {
		final AppMainActivity main = Run.main("alice", "alice123");
		// Module sync runs asynchronously, so the test polls until the report module appears.
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return CubeModuleManager.getCubeModuleByIdentifier("com.zaldara.report") != null;
			}
		});
		assertEquals(0, CubeModuleManager.getCubeModuleByIdentifier("com.zaldara.report").getModuleType());
		LinearLayout content = (LinearLayout) main.findViewById(R.id.scroll_content);
		// All synced modules fall under a single category section.
		assertEquals(1, content.getChildCount());
		assertEquals("基本功能", ((TextView) content.getChildAt(0).findViewById(R.id.list_title)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.welcome_title)).getText().toString().contains("张三"));
		assertEquals("张三", Preferences.getZhName(Application.sharePref));
		// The device must have been registered with Portal under its device id.
		assertTrue(Portal.get("devices").contains(com.selnotro.cube.util.DeviceInfoUtil.getDeviceId(main)));
		assertEquals("", Application.sharePref.getString("pwd", "")); // 记住密码未选: 密码不存
		String token = Preferences.getToken(Application.sharePref);
		assertFalse(token.isEmpty());
		// The session token must never appear in any log message.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg.contains(token));
		}
	}

	@Test
	public void refusedLogins() {
		// Empty fields are caught as EditText errors. A wrong password and an unknown user each
		// get their own toast.
		LoginActivity login = Run.login("", "x", false);
		assertEquals("用户名不能为空", ((EditText) login.findViewById(R.id.username)).getError().toString());
		login = Run.login("alice", "", false);
		assertEquals("密码不能为空", ((EditText) login.findViewById(R.id.password)).getError().toString());
		Run.login("alice", "wrong", false);
		Run.toast("用户名或密码错误");
		Run.login("nobody", "x", false);
		Run.toast("用户不存在");
		// None of the refused attempts starts an activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void offlineLoginComparesStoredAccount() {
		// An online login first stores the account. The later calls, with true as the third
		// argument, are then checked against it.
		Run.login("alice", "alice123", false, true);
		Run.next(AppMainActivity.class);
		Run.login("alice", "bad", true);
		Run.toast("用户名或密码不正确");
		Run.login("alice", "alice123", true);
		AppMainActivity main = Run.next(AppMainActivity.class);
		// A successful login here leaves the application in LOGIN_OUTLINE mode.
		assertEquals(Application.LOGIN_OUTLINE, ((Application) main.getApplication()).getLoginType());
	}
}
