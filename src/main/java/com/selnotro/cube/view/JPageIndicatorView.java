/*
 * Draws a row of dots, one per page, with the current page's dot in a highlight color; each setter
 * triggers a redraw.
 */
package com.selnotro.cube.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页码圆点：当前页高亮
 */
public class JPageIndicatorView extends View {

	private int totalPage;
	private int currentPage;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public JPageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is a quarter of the height, centers are 4r apart, and the row is centered;
		// for example, width 200, height 20 and 3 pages give r 5 and centers at 80, 100 and 120.
		float r = getHeight() / 4f;
		float gap = r * 4;
		float x = (getWidth() - gap * (totalPage - 1)) / 2;
		for (int i = 0; i < totalPage; i++) {
			// A currentPage outside 0 to totalPage - 1 leaves every dot unhighlighted.
			paint.setColor(i == currentPage ? 0xFF2D7BD8 : 0xFFBBBBBB);
			canvas.drawCircle(x + gap * i, getHeight() / 2f, r, paint);
		}
	}
}
