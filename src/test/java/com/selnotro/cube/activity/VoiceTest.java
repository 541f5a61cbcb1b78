/*
 * Exercises the voice screens by pressing the record button with touch events. hold plays the
 * device's part by writing 2048 bytes to the recorder's output path between press and release,
 * then advances the main looper; record checks the stored row, the list count and the upload the
 * portal reports. The phone test plays the newest row and checks that a zero-length press deletes
 * its file, shows a too-short toast and adds no row. The pad test, reached through the xlarge
 * qualifier, clears every sent and received recording.
 */
package com.selnotro.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selnotro.cube.example.db.DAOFactory;
import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	private static void touch(View v, int action) {
		// Coordinates and times are all zero; only the action tells the button what happened.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Holds the record button for ms, then lifts (or loses) the touch; the device's part: the recorder writes 2 KB at its output path. */
	private static File hold(Activity a, long ms, int end) throws Exception {
		View button = a.findViewById(R.id.recorder_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		// Read after the press, so the output path is the one that press set up; the private field
		// mr is read by reflection and cast to MediaRecorder.
		Field mr = a.getClass().getDeclaredField("mr");
		mr.setAccessible(true);
		File file = new File(shadowOf((MediaRecorder) mr.get(a)).getOutputPath());
		// 2048 bytes: record expects the row's filelength to read "2" for such a file.
		Files.write(file.toPath(), new byte[2048]);
		// A wall-clock wait that sets how long the press lasts; 0 gives a press short enough to be
		// dropped.
		Thread.sleep(ms);
		touch(button, end);
		// Runs main-looper work due within the next 600 ms, so what the release posts has run
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return file;
	}

	/** A long press saves the row, lists it and uploads the file to the voice address. */
	private static File record(Activity a) throws Exception {
		// 600 ms is long enough to be kept, unlike the 0 ms press in the phone test.
		final File file = hold(a, 600, MotionEvent.ACTION_UP);
		List<Map<String, Object>> rows = DAOFactory.getInstance().getAudioDao(a).getData();
		// The newest row is the last one getData returns.
		Map<String, Object> row = rows.get(rows.size() - 1);
		assertEquals(file.getAbsolutePath(), row.get("path"));
		assertEquals("2", row.get("filelength"));
		// The list must show exactly one item per stored row.
		assertEquals(rows.size(), ((ListView) a.findViewById(R.id.talk_body)).getAdapter().getCount());
		// Waits until the portal's audio record listing names the file, meaning the upload has
		// arrived.
		Run.until(() -> Portal.get("m/audiorecord").contains(file.getName()));
		return file;
	}

	@Test
	public void phoneRecordsUploadsPlaysAndDropsShortPresses() throws Exception {
		VoiceIndexActivity index = Run.open(VoiceIndexActivity.class, null);
		Run.clearStarted();
		index.findViewById(R.id.onlineanswer).performClick();
		VoicePhoneActivity voice = Run.next(VoicePhoneActivity.class);
		File file = record(voice);

		final MediaPlayer[] player = new MediaPlayer[1];
		// Keeps the player the screen creates, and gives the shadow player a 1000 ms duration for
		// the file so it can be prepared and started.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ListView list = (ListView) voice.findViewById(R.id.talk_body);
		// Builds the view of the last row, the one just recorded, and taps its local-message
		// bubble.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.local_msg).performClick();
		assertTrue(player[0].isPlaying());

		// Row count before the short press, compared with the count after it.
		int rows = list.getAdapter().getCount();
		File shortOne = hold(voice, 0, MotionEvent.ACTION_UP);
		// A press released at once is discarded: its file is deleted, the too-short toast shows
		// and no row is added.
		assertFalse(shortOne.exists());
		assertEquals("录制时间过短，请重新录制", ShadowToast.getTextOfLatestToast());
		assertEquals(rows, DAOFactory.getInstance().getAudioDao(voice).getData().size());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void padRecordsAndClearsAll() throws Exception {
		// Under the xlarge qualifier the index screen routes to the pad screen and finishes
		// itself.
		VoiceIndexActivity index = Run.open(VoiceIndexActivity.class, null);
		VoicePadActivity pad = Run.next(VoicePadActivity.class);
		assertTrue(index.isFinishing());
		hold(pad, 1100, MotionEvent.ACTION_CANCEL); // the system takes the touch away: the press ends there
		// The cancelled 1100 ms press is not checked; this full press must still end in a saved,
		// listed and uploaded row.
		File sent = record(pad);
		// A received recording is placed straight in the receive folder, so the clear-all can be
		// seen to remove it too.
		File received = new File(Environment.getExternalStorageDirectory(), "CubeRecorder/VoiceReceive/r.mp4");
		received.getParentFile().mkdirs();
		Files.write(received.toPath(), new byte[1]);

		// Opens the clear-all dialog and confirms it with its positive button.
		pad.findViewById(R.id.clearup).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the deletion work posted on confirm run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DAOFactory.getInstance().getAudioDao(pad).getData().isEmpty());
		assertEquals(0, ((ListView) pad.findViewById(R.id.talk_body)).getAdapter().getCount());
		// Both the sent file and the placed received file must be gone.
		assertFalse(sent.exists());
		assertFalse(received.exists());
	}
}
