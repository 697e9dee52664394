package com.obvovik.tt.Base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Search box: an EditText with the clear button of ClearEditText.
 */
public class SearchEditText extends ClearEditText {

	/**
	 * The constructors only pass through; the clear button is set up by ClearEditText.
	 */
	public SearchEditText(Context context) {
		super(context);
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
