/*
 * Holds integer identifiers for an app's resources, sorted into one nested holder class per
 * resource kind. Callers refer to a value by its qualified name, such as LayoutIds.dialog_input,
 * and pass the number on wherever a resource is looked up. The only code that runs is one static
 * initializer in StyleableIds. It fills two arrays whose elements repeat the AttrIds values in
 * hex, and the index constants beside those arrays name positions inside them. No state is shared
 * and no call order is needed.
 */
package com.obvovik.jsapi;

/**
 * Serves only as a namespace, because every nested class and field is static and no instance is
 * needed. Each scalar field is a compile-time constant, so the Java compiler copies its value into
 * every class that reads it. After changing a number here, recompile all users, or they keep the
 * old value.
 */
public final class ResourceIds
{
    /**
     * Identifiers for images and drawable selectors. An id names an entry; it is not the image
     * itself. Lookups go by field name, so the gaps between values here have no meaning to
     * callers.
     */
    public static final class DrawableIds
    {
        public static final int add = 2130837508;
        public static final int appicon = 2130837512;
        public static final int appicon120x120 = 2130837513;
        public static final int appicon48x48 = 2130837515;
        /**
         * Field names repeat across groups. Here back is 2130837524, but StringIds.back is
         * 2131492870, so qualify with the group class to get the kind of resource you mean.
         */
        public static final int back = 2130837524;
        public static final int bg_button_radius = 2130837526;
        public static final int bg_edittext = 2130837528;
        public static final int bg_edittext_focused = 2130837529;
        public static final int bg_edittext_normal = 2130837530;
        public static final int bg_overlay_gradient = 2130837532;
        public static final int bg_svprogresshuddefault = 2130837534;
        public static final int btn_login_bg = 2130837550;
        public static final int btn_register = 2130837560;
        public static final int button_nostyle = 2130837581;
        public static final int button_radius_normal = 2130837582;
        public static final int button_radius_pressed = 2130837583;
        public static final int camera_icon = 2130837586;
        public static final int camera_mode = 2130837587;
        public static final int chatback = 2130837594;
        public static final int circular = 2130837609;
        public static final int close = 2130837611;
        public static final int close_dialog = 2130837612;
        public static final int common_nav_button_close_selector = 2130837640;
        public static final int common_nav_button_left_selector = 2130837641;
        public static final int common_nav_button_right_selector = 2130837642;
        public static final int default_ptr_flip = 2130837660;
        public static final int default_ptr_rotate = 2130837661;
        public static final int dialog_border_bg = 2130837665;
        public static final int exchange = 2130838515;
        public static final int filter = 2130838519;
        public static final int gestrue_nav_button_left_selector = 2130838524;
        public static final int home = 2130838530;
        public static final int ic_launcher = 2130838532;
        public static final int ic_svstatus_error = 2130838534;
        public static final int ic_svstatus_info = 2130838535;
        public static final int ic_svstatus_loading = 2130838536;
        public static final int ic_svstatus_success = 2130838537;
        public static final int indicator_arrow = 2130838546;
        public static final int indicator_bg_bottom = 2130838547;
        public static final int indicator_bg_top = 2130838548;
        public static final int list_layout_selector_noborder = 2130838570;
        public static final int login_register_button_selector = 2130838574;
        public static final int login_register_button_selector_right = 2130838575;
        public static final int login_yuanjiao_2 = 2130838576;
        public static final int login_yuanjiao_3 = 2130838577;
        public static final int minesetting = 2130838596;
        public static final int navmore_sel = 2130838605;
        public static final int nopic = 2130838609;
        public static final int paypassword_border_bg = 2130838610;
        public static final int progressbar_bg = 2130838622;
        public static final int shang = 2130838670;
    }

    /**
     * String identifiers. The pull_to_refresh labels cover three states: pull, refreshing and
     * release. Each state has a plain form and a from_bottom form, six constants in all, so keep
     * both sets in step when a state is added.
     */
    public static final class StringIds
    {
        public static final int abouttt = 2131492864;
        public static final int action_settings = 2131492865;
        public static final int app_name = 2131492868;
        public static final int back = 2131492870;
        public static final int description = 2131492907;
        public static final int hello_world = 2131492924;
        public static final int ok = 2131492945;
        public static final int operationtips = 2131492947;
        public static final int prompt = 2131492954;
        public static final int pull_to_refresh_from_bottom_pull_label = 2131492957;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 2131492958;
        public static final int pull_to_refresh_from_bottom_release_label = 2131492959;
        public static final int pull_to_refresh_pull_label = 2131492960;
        public static final int pull_to_refresh_refreshing_label = 2131492961;
        public static final int pull_to_refresh_release_label = 2131492962;
        public static final int shop = 2131492988;
        public static final int takephoto = 2131492996;
    }

    /**
     * Layout identifiers, declared in no numeric order. For example, dialog_confirm_share
     * (2130903094) sits above custom_paypasswordview (2130903088). Callers look up by name, so
     * moving declarations changes nothing.
     */
    public static final class LayoutIds
    {
        public static final int activity_camera = 2130903046;
        public static final int activity_set_gesturelock = 2130903070;
        public static final int activity_webbrowser = 2130903079;
        public static final int dialog_confirm_share = 2130903094;
        public static final int custom_paypasswordview = 2130903088;
        public static final int dialog_complement = 2130903091;
        public static final int dialog_input = 2130903095;
        public static final int dialog_paypassword = 2130903096;
        public static final int include_childtop = 2130903108;
        public static final int include_shoptop = 2130903112;
        public static final int include_top = 2130903113;
        public static final int layout_svprogresshud = 2130903142;
        public static final int pull_to_refresh_header_horizontal = 2130903156;
        public static final int pull_to_refresh_header_vertical = 2130903157;
        public static final int view_svprogressdefault = 2130903177;
    }

    /**
     * Identifiers for individual views inside layouts, also in no numeric order. Each is a plain
     * int, and comparing a view id against one of these is a simple integer equality.
     */
    public static final class ViewIds
    {
        public static final int STROKE = 2131361813;
        public static final int FILL = 2131361812;
        public static final int ll_gestruebackbtn = 2131361912;
        public static final int ll_cancel = 2131362141;
        public static final int btn_ok = 2131362135;
        public static final int btnCameraCancel = 2131361881;
        public static final int rotate = 2131361811;
        public static final int pull_to_refresh_sub_text = 2131362324;
        public static final int tvShareTitle = 2131362138;
        public static final int btnComplementDone = 2131362132;
        public static final int pb_net = 2131362209;
        public static final int input = 2131362121;
        public static final int listSelectCard = 2131362153;
        public static final int fl_inner = 2131362320;
        public static final int line1 = 2131361870;
        public static final int gv_textview = 2131362038;
        public static final int scrollview = 2131361800;
        public static final int dialg_input_edit = 2131362144;
        public static final int iv_image = 2131362100;
        public static final int btnRight = 2131362191;
        public static final int shopTopTitle = 2131362207;
        public static final int webview_container = 2131362086;
        public static final int backTitle = 2131362190;
        public static final int view_temp = 2131362134;
        public static final int btnPaypassClose = 2131362145;
        public static final int topbar_add = 2131362170;
        public static final int layoutSelectCard = 2131362152;
        public static final int listPaypass = 2131362149;
        public static final int topIcon = 2131361913;
        public static final int tv_abouttitle = 2131362199;
        public static final int pull_to_refresh_text = 2131362323;
        public static final int pull_to_refresh_progress = 2131362322;
        public static final int txtTitle = 2131362041;
        public static final int edit_leavemsg = 2131362140;
        public static final int rightTitle = 2131362193;
        public static final int relative_full = 2131362082;
        public static final int etComplementInput = 2131362131;
        public static final int layoutComplex = 2131362147;
        public static final int gridview = 2131361796;
        public static final int topbar = 2131362083;
        public static final int resetpwd = 2131362040;
        public static final int both = 2131361803;
        public static final int pullFromStart = 2131361808;
        public static final int surfaceView1 = 2131361877;
        public static final int paypass = 2131362151;
        public static final int progressbar = 2131362087;
        public static final int pullDownFromTop = 2131361806;
        public static final int rightIcon = 2131362192;
        public static final int webtopbar = 2131362085;
        public static final int disabled = 2131361804;
        public static final int tvPaypassMessage = 2131362148;
        public static final int webview = 2131361802;
        public static final int layoutInput = 2131362150;
        public static final int shoptopbar = 2131362084;
        public static final int tv_dialoginput_Title = 2131362142;
        public static final int gestrue_container = 2131361911;
        public static final int tvPaypassTitle = 2131362146;
        public static final int tvComplementMessage = 2131362129;
        public static final int sv_outmost_container = 2131362303;
        public static final int skipsettings = 2131362039;
        public static final int btnShopBack = 2131362206;
        public static final int flip = 2131361810;
        public static final int btnHome = 2131362208;
        public static final int tvTitle = 2131362136;
        public static final int camerabar = 2131361878;
        public static final int btnCameraMode = 2131361880;
        public static final int pullUpFromBottom = 2131361809;
        public static final int ivSmallLoading = 2131362401;
        public static final int tvComplementGiven = 2131362130;
        public static final int ivBigLoading = 2131362400;
        public static final int layoutNewCard = 2131362154;
        public static final int tvDescription = 2131362139;
        public static final int tvMsg = 2131362403;
        public static final int gestureLockView = 2131361915;
        public static final int circleProgressBar = 2131362402;
        public static final int btn_cancel = 2131362125;
        public static final int btnBack = 2131362189;
        public static final int btnComplementClose = 2131362127;
        public static final int manualOnly = 2131361805;
        public static final int pullFromEnd = 2131361807;
        public static final int btnSetting = 2131362201;
        public static final int layoutPreview = 2131362137;
        public static final int btnTakePhoto = 2131361879;
        public static final int topTitle = 2131362200;
        public static final int btnDismiss = 2131362198;
        public static final int tvComplementTitle = 2131362128;
        public static final int pull_to_refresh_image = 2131362321;
        public static final int tv_input_message = 2131362143;
    }

    /**
     * Attribute identifiers, declared alphabetically rather than by value. The nineteen ptr values
     * fill 2130771969 to 2130771987 with none missing, and roundColor through style continue at
     * 2130771988 to 2130771992. These are the same numbers the StyleableIds arrays list in hex, so
     * a change here has to be mirrored there.
     */
    public static final class AttrIds
    {
        /**
         * Worked link to StyleableIds: 2130771985 is 0x7f010011, which is element 16 of
         * PullToRefresh, and PullToRefresh_ptrAdapterViewBackground is 16.
         */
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
         * This max and the style below are attribute ids. SVCircleProgressBar_max and
         * SVCircleProgressBar_style are array positions instead, so the two must not be swapped.
         */
        public static final int max = 2130771991;
        public static final int style = 2130771992;
    }

    /**
     * Theme and style identifiers, used by qualified name like the other groups.
     */
    public static final class StyleIds
    {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230725;
        public static final int NavButtonLeft = 2131230749;
        public static final int NavButtonRight = 2131230750;
        public static final int ShopNavImageView = 2131230754;
        public static final int gestruebackNavButtonLeft = 2131230768;
        public static final int messageNavImageView = 2131230769;
    }

    /**
     * The single raw resource still gets its own holder class, so it is referenced the same way as
     * every other kind.
     */
    public static final class RawIds
    {
        public static final int beep = 2131099648;
    }

    /**
     * Pairs each attribute array with int constants that name positions inside it. Name_attr
     * equals the position at which AttrIds.attr appears in the array Name. The arrays list ids in
     * rising order, so the indices follow numeric order, not the alphabetical order in which
     * AttrIds declares the attributes.
     */
    public static final class StyleableIds
    {
        /**
         * Not a compile-time constant, unlike the index ints. It is assigned once by the static
         * initializer below, when StyleableIds is first initialized, and callers read the live
         * field rather than an inlined copy.
         */
        public static final int[] PullToRefresh;
        public static final int PullToRefresh_ptrAdapterViewBackground = 16; // 0x10
        public static final int PullToRefresh_ptrAnimationStyle = 12; // 0xc
        public static final int PullToRefresh_ptrDrawable = 6; // 0x6
        public static final int PullToRefresh_ptrDrawableBottom = 18; // 0x12
        public static final int PullToRefresh_ptrDrawableEnd = 8; // 0x8
        public static final int PullToRefresh_ptrDrawableStart = 7; // 0x7
        public static final int PullToRefresh_ptrDrawableTop = 17; // 0x11
        public static final int PullToRefresh_ptrHeaderBackground = 1; // 0x1
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3; // 0x3
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10; // 0xa
        public static final int PullToRefresh_ptrHeaderTextColor = 2; // 0x2
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14; // 0xe
        /**
         * Trace: index 4 selects 0x7f010005, which equals 2130771973, the value of
         * AttrIds.ptrMode.
         */
        public static final int PullToRefresh_ptrMode = 4; // 0x4
        public static final int PullToRefresh_ptrOverScroll = 9; // 0x9
        /**
         * Index 0 pairs with the smallest entry, 0x7f010001, which is 2130771969,
         * AttrIds.ptrRefreshableViewBackground.
         */
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0; // 0x0
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15; // 0xf
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13; // 0xd
        public static final int PullToRefresh_ptrShowIndicator = 5; // 0x5
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11; // 0xb
        /**
         * Five-entry array for the circular progress bar attributes, also assigned in the static
         * initializer.
         */
        public static final int[] SVCircleProgressBar;
        public static final int SVCircleProgressBar_max = 3; // 0x3
        /**
         * Indices 0 to 4 run roundColor, roundProgressColor, roundWidth, max, style, matching
         * their rising AttrIds values from 2130771988 to 2130771992. For example, max is index 3,
         * whose element is 0x7f010017, or 2130771991.
         */
        public static final int SVCircleProgressBar_roundColor = 0; // 0x0
        public static final int SVCircleProgressBar_roundProgressColor = 1; // 0x1
        public static final int SVCircleProgressBar_roundWidth = 2; // 0x2
        public static final int SVCircleProgressBar_style = 4; // 0x4

        /**
         * Runs once, on first use of StyleableIds and before any read of the array fields. The
         * index constants above stay correct only while the element order here stays as written.
         * Inserting an id shifts every later position, and each affected index constant would then
         * point at the wrong attribute.
         */
        static 
        {
            // Nineteen entries, indices 0 to 18, one for each PullToRefresh_ index constant. Each
            // entry is one more than the previous, ending at 0x7f010013 for index 18, which
            // matches PullToRefresh_ptrDrawableBottom and AttrIds.ptrDrawableBottom (2130771987).
            PullToRefresh = (new int[] {
                0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 
                0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013
            });
            // Continues the numbering: 0x7f010014 at index 0 follows 0x7f010013, the last
            // PullToRefresh entry. The two arrays together cover every AttrIds value once.
            SVCircleProgressBar = (new int[] {
                0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018
            });
        }
    }

    /**
     * One integer resource identifier. As with the other groups, the field holds the id, not the
     * integer value stored under it.
     */
    public static final class IntegerIds
    {
        public static final int svanimation_default_duration = 2131427328;
    }

    /**
     * Dimension identifiers. Each int names a size entry and is not a measurement, so using it
     * directly in pixel arithmetic would give meaningless results.
     */
    public static final class DimenIds
    {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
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
     * Color identifiers, not packed color values. Both are Java ints, so passing one of these
     * where an actual color is expected compiles without complaint but yields the wrong color.
     */
    public static final class ColorIds
    {
        public static final int bgColor_nonettip = 2131296256;
        public static final int bgColor_overlay = 2131296257;
        public static final int bgColor_overlay_black = 2131296258;
        public static final int bgColor_svprogressdefaultview = 2131296259;
        public static final int bgcolor_empty = 2131296260;
        public static final int black = 2131296261;
        public static final int blue = 2131296262;
        public static final int bottom_text_color_normal = 2131296263;
        public static final int btn_blue_normal = 2131296264;
        public static final int btn_blue_pressed = 2131296265;
        public static final int btn_gray_normal = 2131296266;
        public static final int btn_logout_normal = 2131296267;
        public static final int btn_logout_pressed = 2131296268;
        public static final int common_bg = 2131296282;
        public static final int common_title_bg = 2131296283;
        public static final int common_top_bar_blue = 2131296284;
        public static final int custom_dialog_line_color = 2131296285;
        public static final int custom_username = 2131296286;
        public static final int darkgray = 2131296287;
        public static final int divider_list = 2131296288;
        public static final int gestrue_back_color_press = 2131296289;
        public static final int gray = 2131296290;
        public static final int gray_font = 2131296291;
        public static final int lightgray = 2131296292;
        public static final int lighttext = 2131296293;
        public static final int logoutbg = 2131296294;
        public static final int main_systemBar_color = 2131296295;
        public static final int main_systemBar_color_press = 2131296296;
        public static final int menu_bar = 2131296297;
        public static final int mine_setting_color_press = 2131296298;
        public static final int orange = 2131296299;
        public static final int possible_result_points = 2131296301;
        public static final int profile_back_color_press = 2131296302;
        public static final int red = 2131296303;
        public static final int redpacket = 2131296304;
        public static final int redpacket_istop = 2131296305;
        public static final int redpacket_systemBar_color = 2131296306;
        public static final int result_view = 2131296307;
        public static final int roundColor_svprogresshuddefault = 2131296308;
        public static final int roundProgressColor_svprogresshuddefault = 2131296309;
        public static final int systemBar_color = 2131296310;
        public static final int tab_bar_color = 2131296311;
        public static final int textColor_svprogresshuddefault_msg = 2131296312;
        public static final int top_bar_normal_bg = 2131296313;
        public static final int transparent = 2131296314;
        public static final int viewfinder_mask = 2131296328;
        public static final int white = 2131296329;
    }

    /**
     * Animation identifiers in in/out pairs: slide from and to the bottom and the top, plus
     * centered fades. Pair an entering animation with its matching exit counterpart by name.
     */
    public static final class AnimIds
    {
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
     * A single XML resource identifier. Like every scalar here, it is inlined into callers when
     * they compile.
     */
    public static final class XmlIds
    {
        public static final int file_paths = 2131034112;
    }

}
