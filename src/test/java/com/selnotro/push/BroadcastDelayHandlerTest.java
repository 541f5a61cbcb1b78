/*
 * Checks that BroadcastDelayHandler's timer writes each added MessageModule to the database
 * exactly once. After the first row appears, adding a second message must not store the first
 * again. count() matches rows by msgContent.
 */
package com.selnotro.push;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import com.activeandroid.Application;
import com.selnotro.cube.modules.MessageModule;
import com.zaldara.amp.android.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastDelayHandlerTest {

	private static long count(Application app, String content) {
		return DatabaseUtils.longForQuery(app.getLocalDataBaseManager().getDB(),
				"select count(*) from MessageModule where msgContent=?", new String[] { content });
	}

	private static MessageModule message(Application app, String content) {
		MessageModule m = new MessageModule(app);
		m.setMsgSort("系统");
		m.setMsgContent(content);
		return m;
	}

	@Test
	public void timerSavesEachAddedMessageOnce() {
		final Application app = (Application) RuntimeEnvironment.getApplication();
		BroadcastDelayHandler handler = new BroadcastDelayHandler(app);
		try {
			handler.add(message(app, "第一条"));
			Run.until(() -> count(app, "第一条") == 1);
			handler.add(message(app, "第二条"));
			Run.until(() -> count(app, "第二条") == 1);
			assertEquals(1, count(app, "第一条"));
		} finally {
			// Cancelled in finally so the timer can't keep writing after the test, even when a
			// wait times out.
			handler.timer.cancel();
		}
	}
}
