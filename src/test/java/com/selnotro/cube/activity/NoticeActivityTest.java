/*
 * Tests the notice screen and its link to the message centre. Pushed announcements are stored both
 * as notices and as messages. The screen lists notices newest first and marks a tapped one read,
 * and in edit mode it deletes the selected ones together with their messages. Opening the screen
 * for a recordId that is not stored fetches that notice, and opening it by recordId never closes
 * the screen, even for an unknown id.
 */
package com.selnotro.cube.activity;

import static com.selnotro.push.client.NotificationPacketListenerTest.ANNOUNCE;
import static com.selnotro.push.client.NotificationPacketListenerTest.messages;
import static com.selnotro.push.client.NotificationPacketListenerTest.notices;
import static com.selnotro.push.client.NotificationPacketListenerTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.activeandroid.Application;
import com.selnotro.cube.modules.MessageModule;
import com.selnotro.cube.modules.NoticeModule;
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
public class NoticeActivityTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	@Before
	public void before() throws Exception {
		NotificationPacketListenerTest.started();
	}

	/**
	 * Builds the row view at position and clicks it, passing position as both the position and the
	 * id.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void listShowsStoredAndPushedNoticesTapMarksReadDeleteRemovesMessages() {
		Run.main("alice", "alice123");
		push(String.format(ANNOUNCE, "系统维护通知", "a1", "1", ""));
		// Both stores must hold the first announcement before the screen opens.
		Run.until(() -> notices().size() == 1 && messages().size() == 1);
		ActivityController<NoticeActivity> screen = Robolectric.buildActivity(NoticeActivity.class).setup();
		NoticeActivity notice = screen.get();
		final ListView list = (ListView) notice.findViewById(R.id.noticelist);
		assertEquals(1, list.getAdapter().getCount());
		push(String.format(ANNOUNCE, "新版本发布", "a2", "2", ""));
		Run.until(() -> list.getAdapter().getCount() == 2);
		// The newer push is listed first.
		final NoticeModule pushed = (NoticeModule) list.getAdapter().getItem(0);
		assertEquals("新版本发布", pushed.getTitle());
		assertEquals("移动保障新版本已发布，请在设置中检查更新。", pushed.getContent());
		tap(list, 0);
		Run.until(() -> pushed.getIsRead());
		assertEquals(2, notices().size());
		// notices() keeps storage order, so the same notice sits at index 1 there.
		assertTrue(notices().get(1).getIsRead());
		// In edit mode, tapping row 1, the older notice, selects it for deletion.
		notice.findViewById(R.id.title_barright).performClick();
		tap(list, 1);
		notice.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.until(() -> list.getAdapter().getCount() == 1);
		assertEquals("a2", notices().get(0).getRecordId());
		// Deleting a notice also removes the message with the same recordId.
		assertEquals(1, messages().size());
		assertEquals("a2", messages().get(0).getRecordId());
		screen.pause().stop().destroy();
		// Tearing the screen down leaves the deletion in place.
		assertEquals(1, notices().size());
	}

	@Test
	public void messageOfAnAnnouncementNotStoredOpensNoticeWhichFetchesIt() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		MessageModule m = new MessageModule(app); // 早先收到的公告消息, 公告本身未存
		m.setMsgSort("com.foss.announcement");
		m.setMsgContent("新版本发布");
		m.setRecordId("a9");
		m.setWarningId("2");
		m.setMsgRead(false);
		m.setMsgDate("2024-03-05 10:30");
		m.save(app.getLocalDataBaseManager().getDB());
		MessageActivity centre = Run.open(MessageActivity.class, new Intent());
		final ExpandableListView list = (ExpandableListView) centre.findViewById(R.id.msglist);
		Run.until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		list.expandGroup(0);
		// Tapping an announcement's message opens the notice screen with that recordId instead of
		// a module page.
		list.performItemClick(null, 1, 0);
		Intent open = Run.started(NoticeActivity.class);
		assertEquals("a9", open.getStringExtra("recordId"));
		NoticeActivity notice = Run.open(NoticeActivity.class, open);
		ListView notices = (ListView) notice.findViewById(R.id.noticelist);
		// The notice is not stored yet, so the list fills asynchronously once it has been fetched,
		// and it is then stored under a9.
		Run.until(() -> notices.getAdapter().getCount() == 1);
		assertEquals("移动保障新版本已发布，请在设置中检查更新。", ((NoticeModule) notices.getAdapter().getItem(0)).getContent());
		assertEquals("a9", notices().get(0).getRecordId());
	}

	private static NoticeModule stored(String recordId, String date) {
		Application app = (Application) RuntimeEnvironment.getApplication();
		NoticeModule n = new NoticeModule(app);
		// A null recordId gives the title "通知null", and every row is saved unread.
		n.setTitle("通知" + recordId);
		n.setContent("内容");
		n.setDate(date);
		n.setRecordId(recordId);
		n.setIsRead(false);
		n.save(app.getLocalDataBaseManager().getDB());
		return n;
	}

	@Test
	public void openingByRecordIdPassesOldNoticesAndTapMarksTheTappedOneRead() {
		stored("a4", "2024-03-04 09:00");
		stored(null, null); // 旧数据: 无recordId, 无日期
		stored("a6", "2024-03-06 09:00");
		NoticeActivity notice = Run.open(NoticeActivity.class, new Intent().putExtra("recordId", "a4"));
		assertFalse(notice.isFinishing());
		final ListView list = (ListView) notice.findViewById(R.id.noticelist);
		final NoticeModule old = (NoticeModule) list.getAdapter().getItem(1);
		// Row 1 is taken from the adapter before the tap, so the wait watches that exact object.
		tap(list, 1);
		Run.until(() -> old.getIsRead());
		// Only the tapped row is marked, so row 0 stays unread.
		assertFalse(((NoticeModule) list.getAdapter().getItem(0)).getIsRead());
		// An unknown recordId still leaves the screen open.
		assertFalse(Run.open(NoticeActivity.class, new Intent().putExtra("recordId", "a404")).isFinishing());
	}
}
