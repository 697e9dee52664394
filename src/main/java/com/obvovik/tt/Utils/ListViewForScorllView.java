/*
 * Measures the list with an AT_MOST height far larger than any screen, Integer.MAX_VALUE shifted
 * right by two so it fits the MeasureSpec size bits. As a result, the list reports the full height
 * of all its rows instead of scrolling itself.
 */
package com.obvovik.tt.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewForScorllView extends ListView {

	public ListViewForScorllView(Context context) {
		super(context);
	}

	public ListViewForScorllView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewForScorllView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	
	}

}
