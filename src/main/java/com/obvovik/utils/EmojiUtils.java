/*
 * Finds and strips characters outside a set of allowed UTF-16 code units, checking one char at a
 * time. removeEmoji first runs the containsEmoji scan and rebuilds the string only when that scan
 * finds a flagged char.
 */
package com.obvovik.utils;

import android.text.TextUtils;
import android.util.Log;

public class EmojiUtils {
	public static boolean containsEmoji(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }

        int len = source.length();

        for (int i = 0; i < len; i++) {
            // This works on UTF-16 units, so a supplementary character such as U+1F600 is seen as
            // two surrogate halves, and both fall in the flagged 0xD800–0xDFFF gap.
            char codePoint = source.charAt(i);

            if (isEmojiChar(codePoint)) {
                return true;
            }
        }

        return false;
    }

    //不属于普通字符范围的字符视为emoji
    private static boolean isEmojiChar(char codePoint) {
        // Kept: NUL, tab, LF, CR, 0x20–0xD7FF and 0xE000–0xFFFD. Other controls, surrogates,
        // 0xFFFE and 0xFFFF return true.
        return (codePoint != 0x0)
                && (codePoint != 0x9)
                && (codePoint != 0xA)
                && (codePoint != 0xD)
                && ((codePoint < 0x20) || (codePoint > 0xD7FF))
                && ((codePoint < 0xE000) || (codePoint > 0xFFFD))
                && ((codePoint < 0x10000) || (codePoint > 0x10FFFF));
    }
	
	public static String removeEmoji(String source) {
        if (containsEmoji(source)) {
            Log.e("jj", "\u5b57\u7b26\u4e32\u4e2d\u542b\u6709emoji\u8868\u60c5");
            StringBuilder buf = null;
            int len = source.length();

            for (int i = 0; i < len; i++) {
                char codePoint = source.charAt(i);

                if (!isEmojiChar(codePoint)) {
                    if (buf == null) {
                        buf = new StringBuilder(source.length());
                    }

                    buf.append(codePoint);
                }
            }

            // The builder stays null only when every char was flagged, so such input returns an
            // empty string. Null or unflagged input skips this branch and is returned as it is.
            if (buf == null) {
                return "";
            } else {
                return buf.toString();
            }
        } else {
            return source;
        }
    }

}
