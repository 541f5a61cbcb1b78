/*
 * Horizontal pager that lays each child out as one full-width page, side by side, and scrolls
 * between them. Dragging moves the content directly. On release, the velocity or the nearest page
 * decides where snapToScreen animates through the Scroller, which computeScroll advances frame by
 * frame. The listener is told each time the page changes.
 */
package com.selnotro.cube.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页：每个子View占一整页，左右滑动翻页，翻页后通知PageListener
 */
public class JScrollLayout extends ViewGroup {

	public interface PageListener {
		void page(int page);
	}

	/**
	 * In pixels per second; a release faster than this flips one page regardless of position.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private PageListener pageListener;
	private int curScreen;
	private float lastX;

	public JScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Page i occupies x from i·width to (i+1)·width, so page i is shown at scrollX =
			// i·width.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed) {
			scroller.forceFinished(true);
			// After a size change the old offset no longer lines up with a page, so it jumps
			// straight to the current page without animation.
			scrollTo(curScreen * width, 0);
		}
	}

	/** 滚动到第which页 */
	public void snapToScreen(int which) {
		// Clamped to the pages that exist; with no children it becomes 0.
		which = Math.max(0, Math.min(which, getChildCount() - 1));
		int delta = which * getWidth() - getScrollX();
		// The duration in ms equals the distance in pixels; for example, 480 px takes 480 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		if (which != curScreen) {
			curScreen = which;
			if (pageListener != null) {
				pageListener.page(which);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				// Stops a running snap so the finger takes over from the current position.
				scroller.abortAnimation();
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (lastX - x), 0);
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// A positive velocity is a rightward swipe, which goes to the previous page.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(curScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(curScreen + 1);
			} else {
				// Rounds to the nearest page: width 480 and scrollX 700 give (700+240)/480 = 1.
				// The max guards against dividing by a zero width.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Consumes every touch event.
		return true;
	}
}
