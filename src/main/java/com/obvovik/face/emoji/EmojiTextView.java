/*
 * Text view that swaps emoji for pictures whenever its text is set.
 */
package com.obvovik.face.emoji;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that shows emoji as the app's emoji pictures, at the height of its text.
 */
public class EmojiTextView extends TextView {

	public EmojiTextView(Context context) {
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text == null || text.length() == 0) {
			super.setText(text, type);
			return;
		}
		// The text is copied into a builder so spans can be added without touching the caller's
		// CharSequence. The buffer type is forced to SPANNABLE to keep them.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		EmojiHelper.setEmojiSize(getContext(), builder, (int) getTextSize());
		super.setText(builder, BufferType.SPANNABLE);
	}

	public void setHtmlText(String html) {
		// Goes through the overridden setText, so emoji in the HTML also become pictures.
		setText(Html.fromHtml(html));
	}
}
