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
		// One helper per process, made by the first Application.onCreate: a fresh one for this run's application.
		Field instance = HandleReceiveHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		MessageModule m = new MessageModule(app);
		m.setMsgSort("系统");
		m.setMsgContent("排队的消息");
		HandleReceiveHelper.getInstance(app).getMessages().add(m);
		Run.until(() -> DatabaseUtils.longForQuery(app.getLocalDataBaseManager().getDB(),
				"select count(*) from MessageModule where msgContent=?", new String[] { "排队的消息" }) == 1
				&& shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
						.anyMatch("amp_push.main.modulecontent"::equals));
	}
}
