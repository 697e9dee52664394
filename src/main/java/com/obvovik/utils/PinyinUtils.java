/*
 * Converts text containing Chinese characters into pinyin through pinyin4j: two methods build an
 * uppercase abbreviation from the first letter of each character's first reading, and toPinyin
 * builds the full lowercase readings without tones. Each call creates its own output format, so
 * the methods share no state. Looked-up characters with no reading are dropped, while characters
 * that are not looked up are copied unchanged.
 */
package com.obvovik.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {
    //get Pinyin initial
    public static String getPinyinAbbreviation(String text) {
        char[] chars = text.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        String hanyuPinyinStringArray = "";

        for (int i = 0; i < chars.length; ++i) {
            // Only values above 128 are looked up; lower ones are copied as they are, so "中国A"
            // gives "ZGA".
            if (chars[i] > 128) {
                try {
                    // pinyin4j returns null when the character has no Chinese reading, so such
                    // characters add nothing.
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(chars[i], defaultFormat);
                    if (pinyins != null)
                        hanyuPinyinStringArray += pinyins[0].charAt(0);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    // A bad format combination only prints the trace and skips this character; the
                    // loop goes on.
                    e.printStackTrace();
                }
            } else {
                hanyuPinyinStringArray += chars[i];
            }
        }

        return hanyuPinyinStringArray;
    }

    // get Pinyin
    public static String toPinyin(String text) {
        String pinyin = "";
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 绿 becomes "lv".
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        // Leading and trailing whitespace is trimmed first, which the abbreviation methods do not
        // do.
        char[] chars = text.trim().toCharArray();

        // The try wraps the whole loop, so a format exception ends conversion and returns the text
        // built so far.
        try {
            for (int i = 0; i < chars.length; i++) {
                String str = Character.toString(chars[i]);
                // Only characters in the range 4E00 to 9FA5 are converted, e.g. "中国ab" becomes
                // "zhongguoab".
                if (str.matches("[\\u4E00-\\u9FA5]+")) {
                    String[] strings = PinyinHelper.toHanyuPinyinStringArray(chars[i], defaultFormat);
                    // Where a character has several readings, only the first one is used.
                    if (strings != null)
                        pinyin += strings[0];
                } else {
                    pinyin += Character.toString(chars[i]);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }

        return pinyin;
    }

    //get Pinyin initial
    public static String getPinyinAbbreviationAlt(String text) {
        // Builds its result by the same per-character steps as getPinyinAbbreviation: look up
        // characters above 128, keep the first letter of the first reading, copy the rest.
        String hanyuPinyinStringArray = "";
        char[] chars = text.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > 128) {
                try {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(chars[i], defaultFormat);
                    if (pinyins != null)
                        hanyuPinyinStringArray += pinyins[0].charAt(0);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                hanyuPinyinStringArray += chars[i];
            }
        }

        return hanyuPinyinStringArray;
    }
}
