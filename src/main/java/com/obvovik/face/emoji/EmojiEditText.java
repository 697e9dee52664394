/*
 * Edit field that turns emoji into pictures after every change to its text.
 */
package com.obvovik.face.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that shows typed or pasted emoji as the app's emoji pictures, at the height of its
 * text.
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context) {
		super(context);
		init();
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on the editable itself after each edit. setEmojiSize skips ranges that
				// already carry an ImageSpan, so earlier emoji are not spanned twice. getTextSize
				// is in pixels, so the pictures match the text height.
				EmojiHelper.setEmojiSize(getContext(), s, (int) getTextSize());
			}
		});
	}
}
