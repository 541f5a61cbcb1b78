/*
 * Checks the monitor log pipeline. Rows written to the local monitor table are held until the main
 * looper has advanced a full minute. They are then sent, so that Portal reports them under
 * "monitor/logs", and deleted from the local table.
 */
package com.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.Run;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorUploadTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	/**
	 * Builds one module-usage row. className and methodName are single spaces, and the username is
	 * a fixed test value.
	 */
	private static JSONObject row(String module, String time) throws Exception {
		return new JSONObject().put("action", "Module").put("appName", "com.zaldara.amp").put("moduleName", module)
				.put("username", "monitor-test").put("datetime", time).put("className", " ").put("methodName", " ");
	}

	@Test
	public void everyMinuteRowsAreUploadedThenDeleted() throws Exception {
		final Application app = (Application) RuntimeEnvironment.getApplication();
		for (JSONObject row : new JSONObject[] { row("com.foss.chat", "2024-01-02 08:00:00"),
				row("com.foss.voice", "2024-01-02 08:00:05") }) {
			app.createTableIfNeed(row);
			app.insertDataToTable(row);
		}
		// At 59 seconds nothing has been sent, so both rows remain. The 60th second starts the
		// upload, which finishes asynchronously, so the test polls until the table is empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(2, app.getJsonFromTable().length());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Run.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return app.getJsonFromTable().length() == 0;
			}
		});
		String uploaded = Portal.get("monitor/logs");
		assertTrue(uploaded.contains("\"moduleName\":\"com.foss.chat\""));
		assertTrue(uploaded.contains("\"datetime\":\"2024-01-02 08:00:05\""));
		// The uploaded text must not contain the string phone_user.
		assertTrue(!uploaded.contains("phone_user"));
	}
}
