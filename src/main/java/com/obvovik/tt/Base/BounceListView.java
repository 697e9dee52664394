/*
 * List view that allows vertical overscroll up to a fixed distance.
 */
package com.obvovik.tt.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that can be pulled past its ends by up to MAX_OVERSCROLL dp and springs back.
 */
public class BounceListView extends ListView {
	private static final int MAX_OVERSCROLL = 100;
	private int maxOverScroll;

	public BounceListView(Context context) {
		super(context);
		init(context);
	}

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BounceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Converts dp to pixels: at density 2.0 the limit is 200 px.
		maxOverScroll = (int) (MAX_OVERSCROLL * context.getResources().getDisplayMetrics().density);
		// ALWAYS lets the list overscroll even when its items fit the view.
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Only the vertical limit that ListView passes is replaced with maxOverScroll; the
		// horizontal one passes through.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScroll, isTouchEvent);
	}
}
