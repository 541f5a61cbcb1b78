/*
 * Walks through the feedback screens for a logged-in user. An empty list is hidden and a toast is
 * shown, and the right title button opens the input screen. An empty submission is refused while a
 * real one is sent, and the list, reloaded on resume, then shows the new entry as unanswered.
 */
package com.selnotro.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldara.amp.android.Portal;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@BeforeClass
	public static void portal() {
		Portal.start();
	}

	@Test
	public void listsAndSubmitsFeedbackRefusingEmpty() {
		Run.main("carol", "carol123");
		ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
		FeedbackActivity feedback = controller.get();
		Run.toast("没有意见反馈");
		final ListView list = (ListView) feedback.findViewById(R.id.feedback_list);
		assertEquals(View.GONE, list.getVisibility());

		// Clears activities started earlier, so the check below sees only what this tap launches.
		Run.clearStarted();
		// The button is driven with down, move and up events at (0,0) instead of performClick.
		// Exactly one input screen must start from this single gesture.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) { // one tap
			feedback.findViewById(R.id.title_barright).dispatchTouchEvent(
					MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
		}
		FeedbackInputActivity input = Run.next(FeedbackInputActivity.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		input.findViewById(R.id.title_barright).performClick();
		assertEquals("请输入内容再提交", ShadowToast.getTextOfLatestToast());
		// The refused submission leaves the input screen open.
		assertFalse(input.isFinishing());
		((EditText) input.findViewById(R.id.feedback_edt)).setText("首页加载慢");
		input.findViewById(R.id.title_barright).performClick();
		Run.toast("提交成功");

		// Pausing and resuming reloads the list, which becomes visible only once the asynchronous
		// load has finished.
		controller.pause().resume();
		Run.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE;
			}
		});
		// Row 0 is built directly from the adapter, so no layout pass is needed.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("首页加载慢", ((TextView) row.findViewById(R.id.feedback_msg)).getText().toString());
		assertEquals("未回复", ((TextView) row.findViewById(R.id.feedback_deal)).getText().toString());
	}
}
