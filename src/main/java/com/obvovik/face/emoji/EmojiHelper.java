package com.obvovik.face.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.obvovik.tt.Base.CenteredImageSpan;

/**
 * Shows Unicode emoji in text as the app's emoji pictures: drawables named "emoji_" plus the code
 * point in lowercase hex (at least 4 digits), "emoji_1f1e8_1f1f3" for a pair such as a flag, and
 * "emoji_0023" for the keycap "#" + U+20E3.
 */
public class EmojiHelper {
	private static final int KEYCAP = 0x20e3;
	private static final int VARIATION_SELECTOR = 0xfe0f;

	// Puts a size x size picture span on every emoji of the text that has a picture and no span yet
	public static void setEmojiSize(Context context, Spannable text, int size) {
		int i = 0;
		int length = text.length();
		while (i < length) {
			int cp = Character.codePointAt(text, i);
			int cpLen = Character.charCount(cp);
			int end = i + cpLen;
			// 0 at the end of the text; it never matches the keycap or pair tests.
			int next = end < length ? Character.codePointAt(text, end) : 0;
			int resId = 0;
			// ASCII gets a picture only as a keycap, optionally with U+FE0F before U+20E3. For
			// example, "#" U+FE0F U+20E3 spans 3 chars and uses emoji_0023.
			if (cp < 0x80) {
				// digits and '#' only as keycaps
				int keycapEnd = end;
				if (next == VARIATION_SELECTOR) {
					keycapEnd++;
					next = keycapEnd < length ? Character.codePointAt(text, keycapEnd) : 0;
				}
				if (next == KEYCAP) {
					resId = findEmoji(context, "emoji_" + hex(cp));
					end = keycapEnd + 1;
				}
			} else if (cp >= 0x2000 || cp == 0xa9 || cp == 0xae) {
				// A pair picture is tried first; if there is none, the single code point is used.
				if (next >= 0x1f000) {
					resId = findEmoji(context, "emoji_" + hex(cp) + "_" + hex(next));
					if (resId != 0) {
						end += Character.charCount(next);
					}
				}
				if (resId == 0) {
					resId = findEmoji(context, "emoji_" + hex(cp));
				}
				// A trailing U+FE0F is taken into the span so it is hidden under the picture.
				if (resId != 0 && end < length && text.charAt(end) == VARIATION_SELECTOR) {
					end++;
				}
			}
			// Existing spans are left alone, so repeated calls do not stack pictures.
			if (resId != 0 && text.getSpans(i, end, ImageSpan.class).length == 0) {
				Drawable drawable = context.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, size, size);
				text.setSpan(new CenteredImageSpan(drawable), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				i = end;
			} else {
				i += cpLen;
			}
		}
	}

	private static int findEmoji(Context context, String name) {
		// getIdentifier returns 0 when there is no such drawable; 0 means "no picture" throughout.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private static String hex(int codePoint) {
		// For example, 0x23 gives "0023" and 0x1f600 gives "1f600".
		return String.format("%04x", codePoint);
	}
}
