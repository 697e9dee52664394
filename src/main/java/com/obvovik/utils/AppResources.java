/*
 * Groups integer identifiers for colors, drawables and strings as constants in nested holder
 * classes, each field taking its value from the matching R entry so callers can reach them through
 * one type.
 */
package com.obvovik.utils;

public final class AppResources {

    public static final class ColorRes {
        public final static int main_systemBar_color = R.color.main_systemBar_color;
        public final static int main_systemBar_color_press = R.color.main_systemBar_color_press;
    }

    public static final class DrawableRes {
        public final static int nopic = R.drawable.nopic;
        public final static int appicon48x48 = R.drawable.appicon48x48;
        public final static int appicon120x120 = R.drawable.appicon120x120;
    }

    public static final class StringRes {
        public final static int app_name = R.string.app_name;
    }
}
