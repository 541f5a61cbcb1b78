/*
 * Tests the push settings screen, which shows and toggles two connections: push and chat. Saving
 * both as off must disconnect both managers, store false for both preference keys and drop the
 * user from Portal's online list. Saving them back on reverses all of that and also brings the
 * device's own push account online.
 */
package com.selnotro.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.activeandroid.Application;
import com.selnotro.cube.util.DeviceInfoUtil;
import com.selnotro.cube.util.PreferencesUtil;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushSettingActivityTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	private static void connected(final Application app, final boolean on) {
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				// Both managers must reach the requested authenticated state, and Run.until polls
				// until they do.
				return app.getXmppManager().isAuthenticated() == on && app.getChatManager().isAuthenticated() == on;
			}
		});
	}

	private static void online(final String user, final boolean on) {
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				// The quotes make the match exact, so one account name cannot match inside a
				// longer one.
				return Portal.get("admin/online").contains("\"" + user + "\"") == on;
			}
		});
	}

	private static String text(PushSettingActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/** Opens push settings, flips both switches with their labels and saves. */
	private static PushSettingActivity flipAndSave(boolean wasOn, String status) {
		// The status labels and the push checkbox must show the current state before anything is
		// flipped.
		PushSettingActivity s = Run.open(PushSettingActivity.class, null);
		assertEquals(status, text(s, R.id.pushsetting_status_xmpp));
		assertEquals(status, text(s, R.id.pushsetting_status_chat));
		assertEquals(wasOn, ((CheckBox) s.findViewById(R.id.pushsetting_cb_xmpp)).isChecked());
		// Clicking the label views toggles the checkboxes. Afterwards the chat label names the
		// opposite action, showing 打开 once the switch is off.
		s.findViewById(R.id.pushsetting_cbstatus_xmpp).performClick();
		s.findViewById(R.id.pushsetting_cbstatus_chat).performClick();
		assertEquals(!wasOn, ((CheckBox) s.findViewById(R.id.pushsetting_cb_chat)).isChecked());
		assertEquals(wasOn ? "打开" : "关闭", text(s, R.id.pushsetting_cbstatus_chat));
		s.findViewById(R.id.pushsetting_save).performClick();
		assertTrue(s.isFinishing());
		return s;
	}

	@Test
	public void savesBothConnectionsOffThenOn() {
		Application app = (Application) Run.main("dave", "dave123").getApplication();
		connected(app, true);
		PushSettingActivity s = flipAndSave(true, "已连接");
		connected(app, false);
		// A default of true makes these assertions prove that false was actually stored.
		assertFalse(PreferencesUtil.getBoolean(s, "xmppConnect", true));
		assertFalse(PreferencesUtil.getBoolean(s, "chatConnect", true));
		online("dave", false);

		flipAndSave(false, "未连接");
		connected(app, true);
		// A default of false here proves that true was stored.
		assertTrue(PreferencesUtil.getBoolean(s, "chatConnect", false));
		online("dave", true);
		online("com.zaldara.amp-" + DeviceInfoUtil.getDeviceId(s), true); // the device's own push account
	}
}
