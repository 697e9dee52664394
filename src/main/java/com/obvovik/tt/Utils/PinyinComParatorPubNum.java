/*
 * Orders LabelHolder items by label for the public-account list. "@" sorts before everything, "#"
 * sorts after everything, and other labels follow String.compareTo, so B, #, @, A becomes @, A, B,
 * #.
 */
package com.obvovik.tt.Utils;

import com.obvovik.tt.model.LabelHolder;

import java.util.Comparator;

public class PinyinComParatorPubNum implements Comparator<LabelHolder> {

    /*
    * 用于公众号列表的sort的比较方法
    * */
    @Override
    public int compare(LabelHolder o1, LabelHolder o2) {
        if (o1.getLabel().equals(o2.getLabel())) {
            return 0;
        } else if (o1.getLabel().equals("@")
                || o2.getLabel().equals("#")) {
            return -1;
        } else if (o1.getLabel().equals("#")
                || o2.getLabel().equals("@")) {
            return 1;
        } else {
            return o1.getLabel().compareTo(o2.getLabel());
        }
    }

}
