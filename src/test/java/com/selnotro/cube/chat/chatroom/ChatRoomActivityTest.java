/*
 * Tests the one-to-one chat screen against a local chat server, using a second XMPP connection
 * from GroupActivityTest as the other person. Messages that connection receives are collected and
 * read with next, and the messages it sends always go to alice. The tests cover text, gallery
 * pictures that are cropped and uploaded, held-to-record voice sent as Base64 and played back,
 * opening a notification after another user logs in, unread counts and paging of older history on
 * scroll, and the face panel with the refusals for an offline peer and an offline login.
 */
package com.selnotro.cube.chat.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.Preferences;
import com.activeandroid.Application;
import com.selnotro.cube.activity.Player;
import com.selnotro.cube.activity.SettingsActivity;
import com.selnotro.cube.chat.group.GroupActivity;
import com.selnotro.cube.chat.group.GroupActivityTest;
import com.selnotro.cube.view.AppMainActivity;
import com.selnotro.push.model.IMModelManager;
import com.selnotro.push.model.UserStatus;
import com.selnotro.util.ExpressionUtil;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomActivityTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	/**
	 * Waits for the next message the collector has taken: pollResult returns null while none has
	 * arrived, so the poll repeats until one comes. The result goes through a one-slot array
	 * because an anonymous class can only capture effectively final locals.
	 */
	private static Message next(final PacketCollector from) {
		final Message[] m = new Message[1];
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return (m[0] = (Message) from.pollResult()) != null;
			}
		});
		return m[0];
	}

	/**
	 * The subject carries the kind (text, voice, image) and the body the content; every message is
	 * a chat addressed to alice.
	 */
	private static void send(XMPPConnection from, String subject, String body) {
		Message m = new Message("alice@chat.example", Message.Type.chat);
		m.setSubject(subject);
		m.setBody(body);
		from.sendPacket(m);
	}

	/**
	 * Header rows are part of the adapter count, so count means message rows only: with one
	 * header, waiting for 2 messages waits for an adapter count of 3.
	 */
	private static void rows(final ListView list, final int count) {
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count + list.getHeaderViewsCount();
			}
		});
	}

	/**
	 * i is a message index; it is shifted past the header rows to reach the Conversation at that
	 * place.
	 */
	private static Conversation row(ListView list, int i) {
		return (Conversation) list.getAdapter().getItem(i + list.getHeaderViewsCount());
	}

	@Test
	public void talkWithSecondClient() throws Exception {
		// try/finally so the second connection is closed even when an assertion fails.
		XMPPConnection bob = GroupActivityTest.client("bob");
		try {
			// Created before anything is sent, so no message to bob is missed.
			PacketCollector got = bob.createPacketCollector(new PacketTypeFilter(Message.class));
			ChatRoomActivity room = GroupActivityTest.room(GroupActivityTest.friends("alice", "alice123"), "bob@chat.example");
			ListView list = (ListView) room.findViewById(R.id.chat_history_lv);
			((EditText) room.findViewById(R.id.chat_content_et)).setText("你好");
			room.findViewById(R.id.chat_btn_sendcontent).performClick();
			assertEquals("你好", next(got).getBody());
			send(bob, "text", "收到");
			// Two rows: alice's sent text and bob's reply, which is row 1.
			rows(list, 2);
			assertEquals("收到", row(list, 1).getContent());

			// a picture from the gallery, cropped, uploaded and sent as its id
			room.findViewById(R.id.chat_plus_btn).performClick();
			((AdapterView<?>) room.findViewById(R.id.grideView)).performItemClick(null, 2, 2);
			// Item 2 of the plus panel's grid starts the gallery pick; the request is taken from
			// the shadow so a result can be fed back.
			ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
			// A 60×40 PNG written to the cache directory becomes the picked image through the
			// result's data URI.
			File png = new File(room.getCacheDir(), "pick.png");
			FileOutputStream out = new FileOutputStream(png);
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			// Receiving the pick starts a crop request; the crop activity is run on that intent
			// and its result code and intent are passed back to the room.
			ShadowActivity.IntentForResult crop = shadowOf(room).getNextStartedActivityForResult();
			CropImage cropped = Run.open(CropImage.class, crop.intent);
			shadowOf(room).receiveResult(crop.intent, shadowOf(cropped).getResultCode(), shadowOf(cropped).getResultIntent());
			// The picture goes out with subject image and its attachment id as the body, which the
			// portal must serve under storage/attachments.
			Message picture = next(got);
			assertEquals("image", picture.getSubject());
			assertNotNull(Portal.get("storage/attachments/" + picture.getBody()));

			// hold to record: the device writes the recording where the recorder was told to
			View voice = room.findViewById(R.id.chat_btn_sendvoice);
			// The first press is cancelled at once and must send nothing: the next message read
			// from the collector has to be the voice from the second press.
			voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0)); // taken away at once
			Thread.sleep(1100); // the next recording is named after another second
			voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// Read after the second press, so the output path belongs to the recording now
			// running.
			MediaRecorder recorder = ReflectionHelpers.getField(room, "mr");
			FileOutputStream rec = new FileOutputStream(shadowOf(recorder).getOutputPath());
			// These bytes are what must arrive, Base64-encoded, as the message body.
			rec.write("AAC-voice".getBytes());
			rec.close();
			// Held 600 ms before lifting, long enough for the recording to be kept.
			Thread.sleep(600);
			voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			Message sent = next(got);
			assertEquals("voice", sent.getSubject());
			assertEquals("AAC-voice", new String(Base64.decode(sent.getBody())));

			// a voice reply plays through the player
			send(bob, "voice", Base64.encodeBytes("AAC-reply".getBytes()));
			// Five rows now: text, reply, picture, voice and, at index 4, the voice reply.
			rows(list, 5);
			// Row 4's content is used as the player's data source, and the shadow player gets a
			// 1000 ms duration for it so it can start.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row(list, 4).getContent()),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
			// getView takes an adapter position: with the one header row this test expects,
			// position 5 is message 4, and tapping its friend-voice bubble plays it.
			list.getAdapter().getView(5, null, list).findViewById(R.id.chatroom_friend_voice).performClick();
			// The player is held in a static field of Player, read by reflection.
			MediaPlayer player = ReflectionHelpers.getStaticField(Player.class, "mediaPlayer");
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		} finally {
			bob.disconnect();
		}
	}

	/** alice's notification of dave's message is opened after she logs off and carol, who does not know dave, logs in. */
	@Test
	public void replyFromANotificationOfSomeoneUnknown() throws Exception {
		XMPPConnection dave = GroupActivityTest.client("dave");
		try {
			PacketCollector got = dave.createPacketCollector(new PacketTypeFilter(Message.class));
			// alice is on the friends screen before dave writes, so his message raises
			// notification 100.
			GroupActivity g = GroupActivityTest.friends("alice", "alice123");
			send(dave, "text", "在吗");
			final NotificationManager nm = (NotificationManager) g.getSystemService(Context.NOTIFICATION_SERVICE);
			Run.until(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(nm).getNotification(100) != null;
				}
			});
			// The notification's content intent is kept before alice logs off, to be opened later
			// under carol.
			Intent open = shadowOf(shadowOf(nm).getNotification(100).contentIntent).getSavedIntent();
			Run.open(SettingsActivity.class, null).findViewById(R.id.logoff).performClick();
			GroupActivityTest.friends("carol", "carol123");
			// carol's models hold nothing for dave, so the room has to open for a peer with no
			// user model.
			assertNull(IMModelManager.instance().getUserModel("dave@chat.example"));
			// The room is built directly from the saved intent, as tapping the notification would
			// do.
			ActivityController<ChatRoomActivity> c = Robolectric.buildActivity(ChatRoomActivity.class, open).setup();
			ListView list = (ListView) c.get().findViewById(R.id.chat_history_lv);
			((EditText) c.get().findViewById(R.id.chat_content_et)).setText("你好");
			c.get().findViewById(R.id.chat_btn_sendcontent).performClick();
			assertEquals("你好", next(got).getBody());
			// The sent text becomes the only row.
			rows(list, 1);
			// Builds that row's view, so rendering a message for an unknown peer is exercised.
			list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
			// Pause, state saving and stop must also get through for the unknown peer.
			c.pause().saveInstanceState(new Bundle()).stop();
		} finally {
			dave.disconnect();
		}
	}

	@Test
	public void unreadAndHistoryPages() throws Exception {
		XMPPConnection bob = GroupActivityTest.client("bob");
		try {
			final GroupActivity g = GroupActivityTest.friends("alice", "alice123");
			// 25 messages arrive while no room is open, so all of them count as unread.
			for (int i = 0; i < 25; i++) {
				send(bob, "text", "m" + i);
			}
			Run.until(new Callable<Boolean>() {
				public Boolean call() {
					// getIsRead holds the unread count here, which must reach 25.
					return IMModelManager.instance().getUserModel("bob@chat.example").getIsRead() == 25;
				}
			});
			NotificationManager nm = (NotificationManager) g.getSystemService(Context.NOTIFICATION_SERVICE);
			assertNotNull(shadowOf(nm).getNotification(100));

			ChatRoomActivity room = GroupActivityTest.room(g, "bob@chat.example");
			// Opening the room resets the unread count to 0.
			assertEquals(0, IMModelManager.instance().getUserModel("bob@chat.example").getIsRead());
			ListView list = (ListView) room.findViewById(R.id.chat_history_lv);
			// Only the newest 20 rows show at first, m5 to m24, so row 0 is m5.
			rows(list, 20);
			assertEquals("m5", row(list, 0).getContent());
			send(bob, "text", "m25");
			// A live message is appended as row 21.
			rows(list, 21);
			// scrolled to the top: the older rows page in before the shown ones
			AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
			// A touch scroll followed by a scroll with first visible item 0 and 5 visible asks for
			// the older page.
			scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			scroll.onScroll(list, 0, 5, list.getCount());
			// The 5 older rows, m0 to m4, go in above the rest, giving 26 rows m0 to m25 in order.
			rows(list, 26);
			for (int i = 0; i < 26; i++) {
				assertEquals("m" + i, row(list, i).getContent());
			}
		} finally {
			bob.disconnect();
		}
	}

	@Test
	public void panelAndRefusals() throws Exception {
		GroupActivity g = GroupActivityTest.friends("alice", "alice123");
		GroupActivityTest.kick("dave"); // an earlier test may have left dave online
		// Waits until the model has seen dave go offline, since the voice refusal below depends on
		// it.
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return IMModelManager.instance().getUserModel("dave@chat.example").getStatus() == UserStatus.USER_STATE_OFFLINE;
			}
		});
		ChatRoomActivity room = GroupActivityTest.room(g, "dave@chat.example");
		EditText text = (EditText) room.findViewById(R.id.chat_content_et);
		text.setText("好");
		// The caret sits after the one character, so the face is inserted there.
		text.setSelection(1);
		// Item 0 of the plus panel opens the face panel; idling lets its pages be laid out.
		room.findViewById(R.id.chat_plus_btn).performClick();
		((AdapterView<?>) room.findViewById(R.id.grideView)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) room.findViewById(R.id.viewpagerLayout);
		AdapterView<?> faces = null;
		for (int i = 0; i < pager.getChildCount(); i++) { // the first page begins with f000
			AdapterView<?> page = (AdapterView<?>) pager.getChildAt(i);
			if (((Map<?, ?>) page.getItemAtPosition(0)).get("image").equals(R.drawable.f000)) {
				faces = page;
			}
		}
		// Face 3 inserts its code at the caret.
		faces.performItemClick(null, 3, 3);
		assertEquals("好" + ExpressionUtil.getInstance().getExpressionElement(3).getCode(), text.getText().toString());
		// The position equal to the expression count is tapped as the delete key; it must remove
		// the whole inserted code, not just one character.
		int del = ExpressionUtil.getInstance().getLength();
		faces.performItemClick(null, del, del);
		assertEquals("好", text.getText().toString());

		// dave is offline: no voice
		room.findViewById(R.id.chat_btn_change).performClick();
		// In voice mode, pressing the button for an offline peer only shows a refusal toast.
		room.findViewById(R.id.chat_btn_sendvoice).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("用户处于离线状态不支持发送离线语音", ShadowToast.getTextOfLatestToast());

		// after an offline login nothing is sent
		Preferences.saveUser("alice123", "alice", Application.sharePref);
		// Credentials are saved first so that this login, with true as its last argument, can
		// finish and open the main screen.
		Run.login("alice", "alice123", true);
		Run.next(AppMainActivity.class);
		// Back in text mode, sending is refused with a toast and the typed text stays.
		room.findViewById(R.id.chat_btn_change).performClick();
		room.findViewById(R.id.chat_btn_sendcontent).performClick();
		assertEquals("离线登录无法使用该功能", ShadowToast.getTextOfLatestToast());
		assertEquals("好", text.getText().toString());
	}
}
