/*
 * Orders TextHolder items for the contact list, with "@" first, "#" last and all other texts in
 * String.compareTo order; equal texts compare as 0.
 */
package com.obvovik.tt.Utils;

import com.obvovik.tt.model.TextHolder;

import java.util.Comparator;

/**
 * 联系人列表的排序比较方法
 */
public class PinyinComparator implements Comparator<TextHolder> {

    @Override
    public int compare(TextHolder o1, TextHolder o2) {
        if (o1.getText().equals(o2.getText())) {
            return 0;
        } else if (o1.getText().equals("@")
                || o2.getText().equals("#")) {
            return -1;
        } else if (o1.getText().equals("#")
                || o2.getText().equals("@")) {
            return 1;
        } else {
            return o1.getText().compareTo(o2.getText());
        }
    }

}
