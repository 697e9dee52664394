/*
 * Holds groups of fixed integer identifiers, one nested class per kind: animations, attributes,
 * colours, dimensions, drawables, integers, layouts, raw files, strings, styleables and views. The
 * classes contain only constants and no behaviour. Code looks up an entry by naming the nested
 * class and constant. The one link between groups is in StyleableIds: its arrays list AttrIds
 * values, and its index constants give each attribute's position in those arrays. Every value is a
 * compile-time constant, so code that uses one keeps its own copy and must be rebuilt if the value
 * here changes.
 */
package com.obvovik.thirdpart;

/**
 * Final, with only static nested classes, so there is never a reason to create an instance.
 */
public final class ResourceIds {

    /**
     * Each constant names an animation entry, and its value is an opaque identifier to be passed
     * through unchanged.
     */
    public static final class AnimIds {
        public static final int slide_in_from_bottom = 2130968582;
        public static final int slide_in_from_top = 2130968583;
        public static final int slide_out_to_bottom = 2130968584;
        public static final int slide_out_to_top = 2130968585;
        public static final int svfade_in_center = 2130968586;
        public static final int svfade_out_center = 2130968587;
        public static final int svslide_in_bottom = 2130968588;
        public static final int svslide_in_top = 2130968589;
        public static final int svslide_out_bottom = 2130968590;
        public static final int svslide_out_top = 2130968591;
    }

    /**
     * The values in this group also appear as elements of the StyleableIds arrays, so changing one
     * here means changing its copy there too.
     */
    public static final class AttrIds {
        /**
         * This value is element 3 of SVCircleProgressBar, which matches SVCircleProgressBar_max.
         */
        public static final int max = 2130771991;
        public static final int ptrAdapterViewBackground = 2130771985;
        public static final int ptrAnimationStyle = 2130771981;
        public static final int ptrDrawable = 2130771975;
        public static final int ptrDrawableBottom = 2130771987;
        public static final int ptrDrawableEnd = 2130771977;
        public static final int ptrDrawableStart = 2130771976;
        public static final int ptrDrawableTop = 2130771986;
        public static final int ptrHeaderBackground = 2130771970;
        public static final int ptrHeaderSubTextColor = 2130771972;
        public static final int ptrHeaderTextAppearance = 2130771979;
        public static final int ptrHeaderTextColor = 2130771971;
        public static final int ptrListViewExtrasEnabled = 2130771983;
        public static final int ptrMode = 2130771973;
        public static final int ptrOverScroll = 2130771978;
        public static final int ptrRefreshableViewBackground = 2130771969;
        public static final int ptrRotateDrawableWhilePulling = 2130771984;
        public static final int ptrScrollingWhileRefreshingEnabled = 2130771982;
        public static final int ptrShowIndicator = 2130771974;
        public static final int ptrSubHeaderTextAppearance = 2130771980;
        public static final int roundColor = 2130771988;
        public static final int roundProgressColor = 2130771989;
        public static final int roundWidth = 2130771990;
        /**
         * The last SVCircleProgressBar element, at index 4, is the same value as this one.
         */
        public static final int style = 2130771992;
    }

    /**
     * Colour identifiers, named by the screen area or widget they apply to.
     */
    public static final class ColorIds {
        public static final int bgColor_overlay = 2131296257;
        public static final int bgColor_overlay_black = 2131296258;
        public static final int bgColor_svprogressdefaultview = 2131296259;
        public static final int main_systemBar_color = 2131296295;
        public static final int main_systemBar_color_press = 2131296296;
        public static final int roundColor_svprogresshuddefault = 2131296308;
        public static final int roundProgressColor_svprogresshuddefault = 2131296309;
        public static final int textColor_svprogresshuddefault_msg = 2131296312;
    }

    /**
     * Dimension identifiers, used for padding, radii, sizes and text size.
     */
    public static final class DimenIds {
        public static final int header_footer_left_right_padding = 2131165206;
        public static final int header_footer_top_bottom_padding = 2131165207;
        public static final int indicator_corner_radius = 2131165209;
        public static final int indicator_internal_padding = 2131165210;
        public static final int indicator_right_padding = 2131165211;
        public static final int margintop_svprogresshuddefault_msg = 2131165212;
        public static final int padding_svprogresshuddefault = 2131165213;
        public static final int radius_svprogresshuddefault = 2131165214;
        public static final int size_image_bigloading = 2131165215;
        public static final int size_image_smallloading = 2131165216;
        public static final int size_minwidth_svprogresshuddefault = 2131165217;
        public static final int textSize_svprogresshuddefault_msg = 2131165218;
    }

    /**
     * Drawable identifiers; each constant names one image or background entry.
     */
    public static final class DrawableIds {
        public static final int appicon120x120 = 2130837513;
        public static final int appicon48x48 = 2130837515;
        public static final int bg_overlay_gradient = 2130837532;
        public static final int bg_svprogresshuddefault = 2130837534;
        public static final int button_nostyle = 2130837581;
        public static final int default_ptr_flip = 2130837660;
        public static final int default_ptr_rotate = 2130837661;
        public static final int ic_svstatus_error = 2130838534;
        public static final int ic_svstatus_info = 2130838535;
        public static final int ic_svstatus_loading = 2130838536;
        public static final int ic_svstatus_success = 2130838537;
        public static final int indicator_arrow = 2130838546;
        public static final int indicator_bg_bottom = 2130838547;
        public static final int indicator_bg_top = 2130838548;
        public static final int nopic = 2130838609;
    }

    /**
     * A single integer-valued entry, with an animation duration in its name.
     */
    public static final class IntegerIds {
        public static final int svanimation_default_duration = 2131427328;
    }

    /**
     * Layout identifiers for the progress display and for both the horizontal and vertical pull
     * header.
     */
    public static final class LayoutIds {
        public static final int layout_svprogresshud = 2130903142;
        public static final int pull_to_refresh_header_horizontal = 2130903156;
        public static final int pull_to_refresh_header_vertical = 2130903157;
        public static final int view_svprogressdefault = 2130903177;
    }

    /**
     * Holds one raw file identifier.
     */
    public static final class RawIds {
        public static final int beep = 2131099648;
    }

    /**
     * Identifiers for the app name and the pull-to-refresh labels.
     */
    public static final class StringIds {
        public static final int app_name = 2131492868;
        public static final int pull_to_refresh_from_bottom_pull_label = 2131492957;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 2131492958;
        public static final int pull_to_refresh_from_bottom_release_label = 2131492959;
        public static final int pull_to_refresh_pull_label = 2131492960;
        public static final int pull_to_refresh_refreshing_label = 2131492961;
        public static final int pull_to_refresh_release_label = 2131492962;
    }

    /**
     * Each array here lists attribute identifiers from AttrIds in ascending order. The index
     * constants that follow give the position of one attribute in its array, so a value read at
     * that position belongs to the attribute named in the constant.
     */
    public static final class StyleableIds {
        /**
         * Reordering or adding elements shifts the positions, so every PullToRefresh_ index
         * constant would have to change with it.
         */
        public static final int[] PullToRefresh = {2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987};
        /**
         * Index 16 of PullToRefresh holds 2130771985, which is AttrIds.ptrAdapterViewBackground,
         * as this name says.
         */
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrOverScroll = 9;
        /**
         * Index 0 holds the smallest value in the array, 2130771969, which is
         * AttrIds.ptrRefreshableViewBackground.
         */
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        /**
         * The five AttrIds values from roundColor through style, in ascending order.
         */
        public static final int[] SVCircleProgressBar = {2130771988, 2130771989, 2130771990, 2130771991, 2130771992};
        public static final int SVCircleProgressBar_max = 3;
        /**
         * The index constants in this group run from 0 to 4, one for each element of the array,
         * with no gaps or repeats.
         */
        public static final int SVCircleProgressBar_roundColor = 0;
        public static final int SVCircleProgressBar_roundProgressColor = 1;
        public static final int SVCircleProgressBar_roundWidth = 2;
        public static final int SVCircleProgressBar_style = 4;
    }

    /**
     * View identifiers, covering both named views and option names such as FILL, STROKE, flip and
     * rotate.
     */
    public static final class ViewIds {
        public static final int FILL = 2131361812;
        public static final int STROKE = 2131361813;
        public static final int both = 2131361803;
        public static final int circleProgressBar = 2131362402;
        public static final int disabled = 2131361804;
        public static final int fl_inner = 2131362320;
        public static final int flip = 2131361810;
        public static final int gridview = 2131361796;
        public static final int ivBigLoading = 2131362400;
        public static final int ivSmallLoading = 2131362401;
        public static final int manualOnly = 2131361805;
        public static final int pullDownFromTop = 2131361806;
        public static final int pullFromEnd = 2131361807;
        public static final int pullFromStart = 2131361808;
        public static final int pullUpFromBottom = 2131361809;
        public static final int pull_to_refresh_image = 2131362321;
        public static final int pull_to_refresh_progress = 2131362322;
        public static final int pull_to_refresh_sub_text = 2131362324;
        public static final int pull_to_refresh_text = 2131362323;
        public static final int rotate = 2131361811;
        public static final int scrollview = 2131361800;
        public static final int sv_outmost_container = 2131362303;
        public static final int tvMsg = 2131362403;
        /**
         * The last constant of the last group; no group in the class holds any code besides
         * constants.
         */
        public static final int webview = 2131361802;
    }
}
