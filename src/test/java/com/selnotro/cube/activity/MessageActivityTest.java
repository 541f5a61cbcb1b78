/*
 * Tests the message centre, which groups stored messages by module in an expandable list. The
 * first test mixes a stored announcement with live pushes and checks grouping, unread counts and
 * relative times. It also checks deletion of selected messages in edit mode and marking as read
 * when the screen is destroyed. The second test checks that tapping a warning message opens its
 * HTML5 module with the warning id.
 */
package com.selnotro.cube.activity;

import static com.selnotro.push.client.NotificationPacketListenerTest.ANNOUNCE;
import static com.selnotro.push.client.NotificationPacketListenerTest.batched;
import static com.selnotro.push.client.NotificationPacketListenerTest.messages;
import static com.selnotro.push.client.NotificationPacketListenerTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.activeandroid.Application;
import com.selnotro.cube.CubeAndroid;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.MessageModule;
import com.selnotro.cube.modules.SectionListElement;
import com.selnotro.push.client.NotificationPacketListenerTest;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	@Before
	public void before() throws Exception {
		NotificationPacketListenerTest.started();
	}

	/**
	 * Builds a fresh group row when child is negative, otherwise that child row of the group, and
	 * returns the text of the view with the given id.
	 */
	private static String text(ExpandableListView list, int group, int child, int id) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		return ((TextView) (child < 0 ? a.getGroupView(group, true, null, list)
				: a.getChildView(group, child, false, null, list)).findViewById(id)).getText().toString();
	}

	@Test
	public void centreGroupsByModuleAddsLivePushesDeletesSelectedAndMarksRead() throws Exception {
		Run.main("alice", "alice123");
		push(String.format(ANNOUNCE, "系统维护通知", "a1", "1", ""));
		// The announcement must be stored before the screen opens, so the list starts with one
		// group.
		Run.until(() -> messages().size() == 1);
		ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class).setup();
		MessageActivity centre = screen.get();
		final ExpandableListView list = (ExpandableListView) centre.findViewById(R.id.msglist);
		Run.until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		push("{\"badge\":1,\"alert\":\"会议：下午三点开会\",\"data\":{\"recordId\":\"m1\",\"module\":\"com.foss.chat\"}}");
		// The push that names no module lands in the 系统 group. The one naming the chat module gets
		// a group of its own.
		push("{\"badge\":2,\"alert\":\"今晚系统升级\",\"data\":{\"recordId\":\"s1\"}}");
		batched(() -> list.getExpandableListAdapter().getGroupCount() == 3);
		// Groups come in the order announcement, system, instant messaging, and each shows one
		// unread message.
		String[] names = { "公告", "系统", "即时通讯" };
		for (int g = 0; g < 3; g++) {
			assertEquals(names[g], ((SectionListElement) list.getExpandableListAdapter().getGroup(g)).getText());
			assertEquals("1", text(list, g, -1, R.id.msg_readnum));
			// The pattern allows for a minute boundary passing between the push and the check.
			assertTrue(text(list, g, 0, R.id.msg_time).matches("最新信息|1分钟前"));
		}
		assertEquals("今晚系统升级", text(list, 1, 0, R.id.msg_content));
		centre.findViewById(R.id.title_barright).performClick();
		((CheckBox) centre.findViewById(R.id.allselected)).setChecked(true);
		// After select-all, tapping the system message clears its selection. Flat position 3
		// counts group 0, its child, group 1, and then this child.
		list.performItemClick(list.getExpandableListAdapter().getChildView(1, 0, false, null, list), 3, 0);
		centre.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the deselected system message survives the confirmed delete.
		Run.until(() -> messages().size() == 1 && list.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals("系统", messages().get(0).getMsgSort());
		screen.pause().stop().destroy();
		// Leaving the screen marks the remaining message as read, asynchronously.
		Run.until(() -> messages().get(0).getMsgRead());
	}

	@Test
	public void tapOnAWarningMessageOpensItsHtml5ModuleWithTheWarningId() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		app.install(CubeModuleManager.getCubeModuleByIdentifier("com.zaldara.warning"));
		// Waits until the install has set the module type to 2.
		Run.until(() -> CubeModuleManager.getCubeModuleByIdentifier("com.zaldara.warning").getModuleType() == 2);
		MessageModule m = new MessageModule(app);
		m.setMsgSort("com.zaldara.warning");
		m.setMsgContent("跑道温度超限");
		m.setRecordId("r7");
		m.setWarningId("w7");
		m.setMsgRead(false);
		m.setMsgDate("2024-03-05 10:30");
		m.save(app.getLocalDataBaseManager().getDB());
		MessageActivity centre = Run.open(MessageActivity.class, new Intent());
		final ExpandableListView list = (ExpandableListView) centre.findViewById(R.id.msglist);
		Run.until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		// An older stored date is shown as written, not as a relative time.
		assertEquals("2024-03-05 10:30", text(list, 0, 0, R.id.msg_time));
		list.expandGroup(0);
		// Flat position 1 is the first child of the expanded group 0, so no row view is needed.
		list.performItemClick(null, 1, 0);
		Intent open = Run.started(CubeAndroid.class);
		assertEquals("com.zaldara.warning", open.getStringExtra("identify"));
		// The recordId extra carries the message's warningId, w7, not its recordId, r7.
		assertEquals("w7", open.getStringExtra("recordId"));
	}
}
