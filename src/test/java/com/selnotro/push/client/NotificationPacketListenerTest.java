/*
 * Sends pushes through the stub server to the app's device account and checks what
 * NotificationPacketListener makes of them. The results are message rows, announcement rows
 * fetched from the server with their store payload in a per-module table, notification 102, and
 * downloaded files. Before each test the main looper is idled and a fresh remote message handler
 * installed. push() waits until this test's connection is online before sending. Pushes without an
 * announcement are handed on in batches, so those tests wait with batched().
 */
package com.selnotro.push.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.activeandroid.Application;
import com.selnotro.cube.model.CubeModuleManager;
import com.selnotro.cube.modules.MessageModule;
import com.selnotro.cube.modules.NoticeModule;
import com.selnotro.cube.util.DeviceInfoUtil;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.Run;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPacketListenerTest {

	/**
	 * Format arguments in order: the alert title, recordId, announcement id, and a JSON fragment
	 * spliced into data. The fragment is either empty or starts with a comma, as in a store
	 * object.
	 */
	public static final String ANNOUNCE = "{\"badge\":1,\"alert\":\"公告：%s\",\"data\":{\"recordId\":\"%s\","
			+ "\"module\":\"com.foss.announcement\",\"announcement\":\"%s\"%s}}";

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	@Before
	public void before() throws Exception {
		started();
	}

	/**
	 * The program as after its splash: services bound (Application keeps the service in a static, so the
	 * login screen would otherwise reach the previous test's one), and a push handler of this test's own
	 * (Application keeps it in a static made by the first Application of the JVM run).
	 */
	public static void started() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the static makes initRemoteMsgHandler build a handler for this test's
		// Application instead of reusing an earlier one.
		Field f = Application.class.getDeclaredField("remoteMsgHandler");
		f.setAccessible(true);
		f.set(null, null);
		app().initRemoteMsgHandler();
	}

	static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/**
	 * Sends a push from cube_admin to this install's device account once this test's connection is
	 * online (the previous test's connection to the same account stays open until this one takes over).
	 */
	public static void push(String body) {
		final String to = "com.zaldara.amp-" + DeviceInfoUtil.getDeviceId(app());
		// The account name is a fixed prefix plus the device id. Both checks are needed: the app
		// must be authenticated and the server must list the account as online, or the push could
		// reach an earlier test's session.
		Run.until(() -> app().getXmppManager().isAuthenticated() && Portal.start().online().contains(to));
		Portal.start().push(to, body);
	}

	/** Run.until for pushes without an announcement, which the listener hands on every 30 s. */
	public static void batched(Callable<Boolean> condition) throws Exception {
		// Waits up to 45 s, longer than Run.until's 20 s, to cover one full 30 s hand-off. The
		// looper is idled on every pass so posted work runs.
		long end = System.currentTimeMillis() + 45000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	public static List<MessageModule> messages() {
		return MessageModule.rawQuery(app().getLocalDataBaseManager().getDB(), app(), MessageModule.class,
				"select * from MessageModule order by id");
	}

	public static List<NoticeModule> notices() {
		return NoticeModule.rawQuery(app().getLocalDataBaseManager().getDB(), app(), NoticeModule.class,
				"select * from NoticeModule order by id");
	}

	private static String notification102() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null while no notification 102 exists; otherwise its content text as a string.
		return shadowOf(nm).getNotification(102) == null ? null
				: String.valueOf(shadowOf(shadowOf(nm).getNotification(102)).getContentText());
	}

	@Test
	public void moduleAndSystemPushesBecomeMessagesWithNotificationAndBadge() throws Exception {
		Run.main("alice", "alice123");
		// A module push is stored with the module identifier as its sort and the text after the
		// full-width colon as its content. A push with no module is sorted as 系统 and keeps the
		// whole alert.
		push("{\"badge\":1,\"alert\":\"会议：下午三点开会\",\"data\":{\"recordId\":\"m1\",\"module\":\"com.foss.chat\"}}");
		push("{\"badge\":2,\"alert\":\"今晚系统升级\",\"data\":{\"recordId\":\"s1\"}}");
		// The message-record module's count reaches 2 only once the batch is processed. Rows come
		// back in insertion order by id.
		batched(() -> CubeModuleManager.getModuleByIdentify("com.foss.message.record").getMsgCount() == 2);
		List<MessageModule> rows = messages();
		assertEquals(2, rows.size());
		assertEquals("com.foss.chat", rows.get(0).getMsgSort());
		assertEquals("下午三点开会", rows.get(0).getMsgContent());
		assertEquals("m1", rows.get(0).getRecordId());
		assertEquals("系统", rows.get(1).getMsgSort());
		assertEquals("今晚系统升级", rows.get(1).getMsgContent());
		String text = notification102(); // 两条依次通知, 同一id
		// Both pushes use id 102, so whichever came last is shown. Its text starts with the
		// module's display name rather than its identifier.
		assertTrue(text.equals("即时通讯:下午三点开会") || text.equals("系统:今晚系统升级"));
	}

	@Test
	public void announcementPushFetchesDetailAndStoresItsPayload() {
		Run.main("alice", "alice123");
		// An announcement push makes the app fetch the detail from the server. Title, content,
		// date and recordId in the NoticeModule come from that fetch, while the message row keeps
		// announcement id 1 as its warningId.
		push(String.format(ANNOUNCE, "系统维护通知", "a1", "1", ",\"store\":{\"notice\":{\"level\":\"3\",\"group\":\"运维\"}}"));
		Run.until(() -> notices().size() == 1 && messages().size() == 1 && notification102() != null);
		NoticeModule notice = notices().get(0);
		assertEquals("系统维护通知", notice.getTitle());
		assertEquals("本周六 22:00 至 24:00 系统维护，期间暂停服务。", notice.getContent());
		assertEquals("2024-03-01 09:00:00", notice.getDate());
		assertEquals("a1", notice.getRecordId());
		MessageModule message = messages().get(0);
		assertEquals("com.foss.announcement", message.getMsgSort());
		assertEquals("1", message.getWarningId());
		assertEquals("公告:系统维护通知", notification102());
		// The store.notice object goes into a table named after the module plus ".notice", with
		// one column per key plus phone_user and recordId. "group" and "order" are quoted because
		// they are SQL keywords.
		Cursor c = app().getLocalDataBaseManager().getDB()
				.rawQuery("select phone_user, level, \"group\", recordId from 'com.foss.announcement.notice'", null);
		assertTrue(c.moveToNext());
		assertEquals("alice|3|运维|a1", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
		c.close();
		// 后来的内容带新的键: 表上加列
		push(String.format(ANNOUNCE, "系统维护通知", "a2", "1", ",\"store\":{\"notice\":{\"order\":\"2\"}}"));
		// The second push carries order, a key the table lacks, so the row for a2 can only hold it
		// in a newly added column.
		Run.until(() -> notices().size() == 2);
		c = app().getLocalDataBaseManager().getDB()
				.rawQuery("select \"order\" from 'com.foss.announcement.notice' where recordId='a2'", null);
		assertTrue(c.moveToNext());
		assertEquals("2", c.getString(0));
		c.close();
	}

	@Test
	public void alertEndingWithTheColonStillBecomesAMessage() throws Exception {
		Run.main("alice", "alice123");
		// Nothing follows the colon, yet the message is still stored, with empty content.
		push("{\"badge\":1,\"alert\":\"会议：\",\"data\":{\"recordId\":\"m2\",\"module\":\"com.foss.chat\"}}");
		batched(() -> messages().size() == 1);
		assertEquals("com.foss.chat", messages().get(0).getMsgSort());
		assertEquals("", messages().get(0).getMsgContent());
	}

	@Test
	public void announcementAttachmentIsDownloadedAndOpens() {
		Run.main("alice", "alice123");
		// Attachments land under external storage in a folder named after the package. The wait
		// compares the file's bytes with what the server serves for the same path.
		final File file = new File(Environment.getExternalStorageDirectory(), app().getPackageName() + "/v2-drill-plan.txt");
		final String body = Portal.get("storage/attachments/v2-drill-plan.txt");
		push(String.format(ANNOUNCE, "应急演练方案", "an-35", "35", ""));
		Run.until(() -> notices().size() == 1 && file.isFile() && body.equals(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
		assertEquals("v2-drill-plan.txt", notices().get(0).getAttachment());
		// Opening the attachment starts an ACTION_VIEW intent whose data is the local file's URI.
		app().openAttachment("an-35", "v2-drill-plan.txt");
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
	}

	@Test
	public void downloadPushWritesTheFile() throws Exception {
		Run.main("alice", "alice123");
		final File file = new File(Environment.getExternalStorageDirectory(), app().getPackageName() + "/example.json");
		final String body = Portal.get("example/json");
		// A download command carries a URL and a file name. The file must appear in the package
		// folder with exactly the server's body, waited on with batched() because the push has no
		// announcement.
		push("{\"badge\":0,\"alert\":\"下载\",\"data\":{\"recordId\":\"d1\",\"command\":\"download\",\"downloadUrl\":\""
				+ System.getProperty("amp.portal.base") + "example/json\",\"fileName\":\"example.json\"}}");
		batched(() -> file.isFile() && body.equals(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
	}
}
