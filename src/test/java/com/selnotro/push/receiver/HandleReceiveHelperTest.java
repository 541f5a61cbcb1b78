/*
 * Checks that HandleReceiveHelper's timer saves the MessageModules queued in its list and
 * broadcasts amp_push.main.modulecontent. Its statics are reset by reflection so that getInstance
 * builds a helper for this test's Application. The second message is queued only after the first
 * is saved, which shows the timer keeps running.
 */
package com.selnotro.push.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;

import com.activeandroid.Application;
import com.selnotro.cube.modules.MessageModule;
import com.zaldara.amp.android.Run;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandleReceiveHelperTest {

	@Test
	public void timerSavesQueuedMessagesAndTellsTheMessageCentre() throws Exception {
		final Application app = (Application) RuntimeEnvironment.getApplication();
		// One helper per process, made by the first Application.onCreate: a fresh one for this run's application,
		// after the timers of the helpers made so far (each keeps its own application) end on a missing list.
		Field messages = HandleReceiveHelper.class.getDeclaredField("messages");
		messages.setAccessible(true);
		messages.set(null, null);
		Thread.sleep(3500);
		// instance is cleared only after the sleep, so getInstance below makes a new helper with
		// its own list.
		Field instance = HandleReceiveHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		for (final String content : new String[] { "排队的消息", "三秒后才来的消息" }) {
			MessageModule m = new MessageModule(app);
			m.setMsgSort("系统");
			m.setMsgContent(content);
			HandleReceiveHelper.getInstance(app).getMessages().add(m);
			// Each message must be saved exactly once, matched by its content. The broadcast must
			// also have been sent at least once by then.
			Run.until(() -> DatabaseUtils.longForQuery(app.getLocalDataBaseManager().getDB(),
					"select count(*) from MessageModule where msgContent=?", new String[] { content }) == 1
					&& shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
							.anyMatch("amp_push.main.modulecontent"::equals));
		}
	}
}
