/*
 * Checks the first-run intro. Its three pages in a JScrollLayout are swiped with synthetic touch
 * events, and the start button shows only on the last page. Clicking that button opens
 * AdminActivity and finishes the intro.
 */
package com.selnotro.cube.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selnotro.cube.activity.AdminActivity;
import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowNewFunctionTest {

	/** A quick swipe: to the next page (dx < 0) or the previous one. */
	private static void swipe(View pages, int dx) {
		// Down, move and up share one down time and span 40 ms, which makes the gesture a fling. A
		// left swipe starts at x=300 and a right one at x=20, so dx=-280 moves 300→160→20.
		long t = SystemClock.uptimeMillis();
		int x = dx < 0 ? 300 : 20;
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 100, 0));
	}

	@Test
	public void pagesTheNavigationImagesThenStarts() {
		ShowNewFunction intro = Run.open(ShowNewFunction.class, null);
		JScrollLayout pages = (JScrollLayout) intro.findViewById(R.id.scroll_layout);
		View start = intro.findViewById(R.id.start_land);
		assertEquals(3, pages.getChildCount());
		// The first left swipe reaches page 2 with start still hidden, and the second reaches page
		// 3 where it shows. A right swipe hides it again, and a final left swipe returns before
		// the click.
		swipe(pages, -280);
		assertEquals(View.GONE, start.getVisibility());
		swipe(pages, -280);
		assertEquals(View.VISIBLE, start.getVisibility());
		swipe(pages, 280);
		assertEquals(View.GONE, start.getVisibility());
		swipe(pages, -280);
		start.performClick();
		Run.started(AdminActivity.class);
		assertTrue(intro.isFinishing());
	}
}
