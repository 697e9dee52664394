package com.obvovik.tt.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import com.obvovik.face.emoji.EmojiHelper;
import com.obvovik.tt.Base.CenteredImageSpan;
import com.obvovik.tt.R;
import com.obvovik.tt.ttapplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only static helpers. The one piece of shared state is the emoji table, which the static
 * initializer writes and every later call only reads.
 */
public class FaceUtils {

    /**
     * Keys are code points and values are names with a colon at each end. 846 is only the initial
     * capacity. SparseArray keeps its keys sorted, so a lookup by code point is a binary search,
     * while a lookup by name needs a full scan. Each key holds a single name: a later put with the
     * same code point replaces the earlier one.
     */
    private final static SparseArray<String> sEmojisMap = new SparseArray<>(846);

    static {
        // Entries are listed roughly alphabetically by name, not by code point. SparseArray sorts
        // them by key as they go in, so the order of these lines only decides which of two names
        // for the same code point is kept, and that is always the later one.
        sEmojisMap.put(0x1F44D, ":+1:");
        sEmojisMap.put(0x1F44E, ":-1:");
        sEmojisMap.put(0x1F4AF, ":100:");
        sEmojisMap.put(0x1F522, ":1234:");
        sEmojisMap.put(0x1F3B1, ":8ball:");
        sEmojisMap.put(0x1F170, ":a:");
        sEmojisMap.put(0x1F18E, ":ab:");
        sEmojisMap.put(0x1F524, ":abc:");
        sEmojisMap.put(0x1F521, ":abcd:");
        sEmojisMap.put(0x1F251, ":accept:");
        sEmojisMap.put(0x1F6A1, ":aerial_tramway:");
        sEmojisMap.put(0x2708, ":airplane:");
        sEmojisMap.put(0x23F0, ":alarm_clock:");
        sEmojisMap.put(0x1F47D, ":alien:");
        sEmojisMap.put(0x1F691, ":ambulance:");
        sEmojisMap.put(0x2693, ":anchor:");
        sEmojisMap.put(0x1F47C, ":angel:");
        sEmojisMap.put(0x1F4A2, ":anger:");
        sEmojisMap.put(0x1F620, ":angry:");
        sEmojisMap.put(0x1F627, ":anguished:");
        sEmojisMap.put(0x1F41C, ":ant:");
        sEmojisMap.put(0x1F34E, ":apple:");
        sEmojisMap.put(0x2652, ":aquarius:");
        sEmojisMap.put(0x2648, ":aries:");
        sEmojisMap.put(0x25C0, ":arrow_backward:");
        sEmojisMap.put(0x23EC, ":arrow_double_down:");
        sEmojisMap.put(0x23EB, ":arrow_double_up:");
        sEmojisMap.put(0x2B07, ":arrow_down:");
        sEmojisMap.put(0x1F53D, ":arrow_down_small:");
        sEmojisMap.put(0x25B6, ":arrow_forward:");
        sEmojisMap.put(0x2935, ":arrow_heading_down:");
        sEmojisMap.put(0x2934, ":arrow_heading_up:");
        sEmojisMap.put(0x2B05, ":arrow_left:");
        sEmojisMap.put(0x2199, ":arrow_lower_left:");
        sEmojisMap.put(0x2198, ":arrow_lower_right:");
        sEmojisMap.put(0x27A1, ":arrow_right:");
        sEmojisMap.put(0x21AA, ":arrow_right_hook:");
        sEmojisMap.put(0x2B06, ":arrow_up:");
        sEmojisMap.put(0x2195, ":arrow_up_down:");
        sEmojisMap.put(0x1F53C, ":arrow_up_small:");
        sEmojisMap.put(0x2196, ":arrow_upper_left:");
        sEmojisMap.put(0x2197, ":arrow_upper_right:");
        sEmojisMap.put(0x1F503, ":arrows_clockwise:");
        sEmojisMap.put(0x1F504, ":arrows_counterclockwise:");
        sEmojisMap.put(0x1F3A8, ":art:");
        sEmojisMap.put(0x1F69B, ":articulated_lorry:");
        sEmojisMap.put(0x1F632, ":astonished:");
        sEmojisMap.put(0x1F45F, ":athletic_shoe:");
        sEmojisMap.put(0x1F3E7, ":atm:");
        sEmojisMap.put(0x1F171, ":b:");
        sEmojisMap.put(0x1F476, ":baby:");
        sEmojisMap.put(0x1F37C, ":baby_bottle:");
        sEmojisMap.put(0x1F424, ":baby_chick:");
        sEmojisMap.put(0x1F6BC, ":baby_symbol:");
        sEmojisMap.put(0x1F519, ":back:");
        sEmojisMap.put(0x1F6C4, ":baggage_claim:");
        sEmojisMap.put(0x1F388, ":balloon:");
        sEmojisMap.put(0x2611, ":ballot_box_with_check:");
        sEmojisMap.put(0x1F38D, ":bamboo:");
        sEmojisMap.put(0x1F34C, ":banana:");
        sEmojisMap.put(0x203C, ":bangbang:");
        sEmojisMap.put(0x1F3E6, ":bank:");
        sEmojisMap.put(0x1F4CA, ":bar_chart:");
        sEmojisMap.put(0x1F488, ":barber:");
        sEmojisMap.put(0x26BE, ":baseball:");
        sEmojisMap.put(0x1F3C0, ":basketball:");
        sEmojisMap.put(0x1F6C0, ":bath:");
        sEmojisMap.put(0x1F6C1, ":bathtub:");
        sEmojisMap.put(0x1F50B, ":battery:");
        sEmojisMap.put(0x1F43B, ":bear:");
        sEmojisMap.put(0x1F41D, ":bee:");
        sEmojisMap.put(0x1F37A, ":beer:");
        sEmojisMap.put(0x1F37B, ":beers:");
        sEmojisMap.put(0x1F41E, ":beetle:");
        sEmojisMap.put(0x1F530, ":beginner:");
        sEmojisMap.put(0x1F514, ":bell:");
        sEmojisMap.put(0x1F371, ":bento:");
        sEmojisMap.put(0x1F6B4, ":bicyclist:");
        sEmojisMap.put(0x1F6B2, ":bike:");
        sEmojisMap.put(0x1F459, ":bikini:");
        sEmojisMap.put(0x1F426, ":bird:");
        sEmojisMap.put(0x1F382, ":birthday:");
        sEmojisMap.put(0x26AB, ":black_circle:");
        sEmojisMap.put(0x1F0CF, ":black_joker:");
        sEmojisMap.put(0x2B1B, ":black_large_square:");
        sEmojisMap.put(0x25FE, ":black_medium_small_square:");
        sEmojisMap.put(0x25FC, ":black_medium_square:");
        sEmojisMap.put(0x2712, ":black_nib:");
        sEmojisMap.put(0x25AA, ":black_small_square:");
        sEmojisMap.put(0x1F532, ":black_square_button:");
        sEmojisMap.put(0x1F33C, ":blossom:");
        sEmojisMap.put(0x1F421, ":blowfish:");
        sEmojisMap.put(0x1F4D8, ":blue_book:");
        sEmojisMap.put(0x1F699, ":blue_car:");
        sEmojisMap.put(0x1F499, ":blue_heart:");
        sEmojisMap.put(0x1F60A, ":blush:");
        sEmojisMap.put(0x1F417, ":boar:");
        sEmojisMap.put(0x26F5, ":boat:");
        sEmojisMap.put(0x1F4A3, ":bomb:");
        sEmojisMap.put(0x1F4D6, ":book:");
        sEmojisMap.put(0x1F516, ":bookmark:");
        sEmojisMap.put(0x1F4D1, ":bookmark_tabs:");
        sEmojisMap.put(0x1F4DA, ":books:");
        sEmojisMap.put(0x1F4A5, ":boom:");
        sEmojisMap.put(0x1F462, ":boot:");
        sEmojisMap.put(0x1F490, ":bouquet:");
        sEmojisMap.put(0x1F647, ":bow:");
        sEmojisMap.put(0x1F3B3, ":bowling:");
        sEmojisMap.put(0x1F466, ":boy:");
        sEmojisMap.put(0x1F35E, ":bread:");
        sEmojisMap.put(0x1F470, ":bride_with_veil:");
        sEmojisMap.put(0x1F309, ":bridge_at_night:");
        sEmojisMap.put(0x1F4BC, ":briefcase:");
        sEmojisMap.put(0x1F494, ":broken_heart:");
        sEmojisMap.put(0x1F41B, ":bug:");
        sEmojisMap.put(0x1F4A1, ":bulb:");
        sEmojisMap.put(0x1F685, ":bullettrain_front:");
        sEmojisMap.put(0x1F684, ":bullettrain_side:");
        sEmojisMap.put(0x1F68C, ":bus:");
        sEmojisMap.put(0x1F68F, ":busstop:");
        sEmojisMap.put(0x1F464, ":bust_in_silhouette:");
        sEmojisMap.put(0x1F465, ":busts_in_silhouette:");
        sEmojisMap.put(0x1F335, ":cactus:");
        sEmojisMap.put(0x1F370, ":cake:");
        sEmojisMap.put(0x1F4C6, ":calendar:");
        sEmojisMap.put(0x1F4F2, ":calling:");
        sEmojisMap.put(0x1F42B, ":camel:");
        sEmojisMap.put(0x1F4F7, ":camera:");
        sEmojisMap.put(0x264B, ":cancer:");
        sEmojisMap.put(0x1F36C, ":candy:");
        sEmojisMap.put(0x1F520, ":capital_abcd:");
        sEmojisMap.put(0x2651, ":capricorn:");
        sEmojisMap.put(0x1F697, ":car:");
        sEmojisMap.put(0x1F4C7, ":card_index:");
        sEmojisMap.put(0x1F3A0, ":carousel_horse:");
        sEmojisMap.put(0x1F431, ":cat:");
        sEmojisMap.put(0x1F408, ":cat2:");
        sEmojisMap.put(0x1F4BF, ":cd:");
        sEmojisMap.put(0x1F4B9, ":chart:");
        sEmojisMap.put(0x1F4C9, ":chart_with_downwards_trend:");
        sEmojisMap.put(0x1F4C8, ":chart_with_upwards_trend:");
        sEmojisMap.put(0x1F3C1, ":checkered_flag:");
        sEmojisMap.put(0x1F352, ":cherries:");
        sEmojisMap.put(0x1F338, ":cherry_blossom:");
        sEmojisMap.put(0x1F330, ":chestnut:");
        sEmojisMap.put(0x1F414, ":chicken:");
        sEmojisMap.put(0x1F6B8, ":children_crossing:");
        sEmojisMap.put(0x1F36B, ":chocolate_bar:");
        sEmojisMap.put(0x1F384, ":christmas_tree:");
        sEmojisMap.put(0x26EA, ":church:");
        sEmojisMap.put(0x1F3A6, ":cinema:");
        sEmojisMap.put(0x1F3AA, ":circus_tent:");
        sEmojisMap.put(0x1F307, ":city_sunrise:");
        sEmojisMap.put(0x1F306, ":city_sunset:");
        sEmojisMap.put(0x1F191, ":cl:");
        sEmojisMap.put(0x1F44F, ":clap:");
        sEmojisMap.put(0x1F3AC, ":clapper:");
        sEmojisMap.put(0x1F4CB, ":clipboard:");
        sEmojisMap.put(0x1F550, ":clock1:");
        sEmojisMap.put(0x1F559, ":clock10:");
        sEmojisMap.put(0x1F565, ":clock1030:");
        sEmojisMap.put(0x1F55A, ":clock11:");
        sEmojisMap.put(0x1F566, ":clock1130:");
        sEmojisMap.put(0x1F55B, ":clock12:");
        sEmojisMap.put(0x1F567, ":clock1230:");
        sEmojisMap.put(0x1F55C, ":clock130:");
        sEmojisMap.put(0x1F551, ":clock2:");
        sEmojisMap.put(0x1F55D, ":clock230:");
        sEmojisMap.put(0x1F552, ":clock3:");
        sEmojisMap.put(0x1F55E, ":clock330:");
        sEmojisMap.put(0x1F553, ":clock4:");
        sEmojisMap.put(0x1F55F, ":clock430:");
        sEmojisMap.put(0x1F554, ":clock5:");
        sEmojisMap.put(0x1F560, ":clock530:");
        sEmojisMap.put(0x1F555, ":clock6:");
        sEmojisMap.put(0x1F561, ":clock630:");
        sEmojisMap.put(0x1F556, ":clock7:");
        sEmojisMap.put(0x1F562, ":clock730:");
        sEmojisMap.put(0x1F557, ":clock8:");
        sEmojisMap.put(0x1F563, ":clock830:");
        sEmojisMap.put(0x1F558, ":clock9:");
        sEmojisMap.put(0x1F564, ":clock930:");
        sEmojisMap.put(0x1F4D5, ":closed_book:");
        sEmojisMap.put(0x1F510, ":closed_lock_with_key:");
        sEmojisMap.put(0x1F302, ":closed_umbrella:");
        sEmojisMap.put(0x2601, ":cloud:");
        sEmojisMap.put(0x2663, ":clubs:");
        sEmojisMap.put(0x1F378, ":cocktail:");
        sEmojisMap.put(0x2615, ":coffee:");
        sEmojisMap.put(0x1F630, ":cold_sweat:");
        // 0x1F4A5 was already given ":boom:". This put replaces it, so emojistring writes
        // ":collision:" for that character and getEmojiCode no longer finds ":boom:".
        sEmojisMap.put(0x1F4A5, ":collision:");
        sEmojisMap.put(0x1F4BB, ":computer:");
        sEmojisMap.put(0x1F38A, ":confetti_ball:");
        sEmojisMap.put(0x1F616, ":confounded:");
        sEmojisMap.put(0x1F615, ":confused:");
        sEmojisMap.put(0x3297, ":congratulations:");
        sEmojisMap.put(0x1F6A7, ":construction:");
        sEmojisMap.put(0x1F477, ":construction_worker:");
        sEmojisMap.put(0x1F3EA, ":convenience_store:");
        sEmojisMap.put(0x1F36A, ":cookie:");
        sEmojisMap.put(0x1F192, ":cool:");
        sEmojisMap.put(0x1F46E, ":cop:");
        sEmojisMap.put(0x00A9, ":copyright:");
        sEmojisMap.put(0x1F33D, ":corn:");
        sEmojisMap.put(0x1F46B, ":couple:");
        sEmojisMap.put(0x1F491, ":couple_with_heart:");
        sEmojisMap.put(0x1F48F, ":couplekiss:");
        sEmojisMap.put(0x1F42E, ":cow:");
        sEmojisMap.put(0x1F404, ":cow2:");
        sEmojisMap.put(0x1F4B3, ":credit_card:");
        sEmojisMap.put(0x1F319, ":crescent_moon:");
        sEmojisMap.put(0x1F40A, ":crocodile:");
        sEmojisMap.put(0x1F38C, ":crossed_flags:");
        sEmojisMap.put(0x1F451, ":crown:");
        sEmojisMap.put(0x1F622, ":cry:");
        sEmojisMap.put(0x1F63F, ":crying_cat_face:");
        sEmojisMap.put(0x1F52E, ":crystal_ball:");
        sEmojisMap.put(0x1F498, ":cupid:");
        sEmojisMap.put(0x27B0, ":curly_loop:");
        sEmojisMap.put(0x1F4B1, ":currency_exchange:");
        sEmojisMap.put(0x1F35B, ":curry:");
        sEmojisMap.put(0x1F36E, ":custard:");
        sEmojisMap.put(0x1F6C3, ":customs:");
        sEmojisMap.put(0x1F300, ":cyclone:");
        sEmojisMap.put(0x1F483, ":dancer:");
        sEmojisMap.put(0x1F46F, ":dancers:");
        sEmojisMap.put(0x1F361, ":dango:");
        sEmojisMap.put(0x1F3AF, ":dart:");
        sEmojisMap.put(0x1F4A8, ":dash:");
        sEmojisMap.put(0x1F4C5, ":date:");
        sEmojisMap.put(0x1F333, ":deciduous_tree:");
        sEmojisMap.put(0x1F3EC, ":department_store:");
        sEmojisMap.put(0x1F4A0, ":diamond_shape_with_a_dot_inside:");
        sEmojisMap.put(0x2666, ":diamonds:");
        sEmojisMap.put(0x1F61E, ":disappointed:");
        sEmojisMap.put(0x1F625, ":disappointed_relieved:");
        sEmojisMap.put(0x1F4AB, ":dizzy:");
        sEmojisMap.put(0x1F635, ":dizzy_face:");
        sEmojisMap.put(0x1F6AF, ":do_not_litter:");
        sEmojisMap.put(0x1F436, ":dog:");
        sEmojisMap.put(0x1F415, ":dog2:");
        sEmojisMap.put(0x1F4B5, ":dollar:");
        sEmojisMap.put(0x1F38E, ":dolls:");
        sEmojisMap.put(0x1F42C, ":dolphin:");
        sEmojisMap.put(0x1F6AA, ":door:");
        sEmojisMap.put(0x1F369, ":doughnut:");
        sEmojisMap.put(0x1F409, ":dragon:");
        sEmojisMap.put(0x1F432, ":dragon_face:");
        sEmojisMap.put(0x1F457, ":dress:");
        sEmojisMap.put(0x1F42A, ":dromedary_camel:");
        sEmojisMap.put(0x1F4A7, ":droplet:");
        sEmojisMap.put(0x1F4C0, ":dvd:");
        sEmojisMap.put(0x1F4E7, ":e-mail:");
        sEmojisMap.put(0x1F442, ":ear:");
        sEmojisMap.put(0x1F33E, ":ear_of_rice:");
        sEmojisMap.put(0x1F30D, ":earth_africa:");
        sEmojisMap.put(0x1F30E, ":earth_americas:");
        sEmojisMap.put(0x1F30F, ":earth_asia:");
        sEmojisMap.put(0x1F373, ":egg:");
        sEmojisMap.put(0x1F346, ":eggplant:");
        sEmojisMap.put(0x2734, ":eight_pointed_black_star:");
        sEmojisMap.put(0x2733, ":eight_spoked_asterisk:");
        sEmojisMap.put(0x1F50C, ":electric_plug:");
        sEmojisMap.put(0x1F418, ":elephant:");
        sEmojisMap.put(0x2709, ":email:");
        sEmojisMap.put(0x1F51A, ":end:");
        // Same code point as ":email:" just above. After this put, ":envelope:" is the only name
        // kept for 0x2709.
        sEmojisMap.put(0x2709, ":envelope:");
        sEmojisMap.put(0x1F4E9, ":envelope_with_arrow:");
        sEmojisMap.put(0x1F4B6, ":euro:");
        sEmojisMap.put(0x1F3F0, ":european_castle:");
        sEmojisMap.put(0x1F3E4, ":european_post_office:");
        sEmojisMap.put(0x1F332, ":evergreen_tree:");
        sEmojisMap.put(0x2757, ":exclamation:");
        sEmojisMap.put(0x1F611, ":expressionless:");
        sEmojisMap.put(0x1F453, ":eyeglasses:");
        sEmojisMap.put(0x1F440, ":eyes:");
        sEmojisMap.put(0x1F44A, ":facepunch:");
        sEmojisMap.put(0x1F3ED, ":factory:");
        sEmojisMap.put(0x1F342, ":fallen_leaf:");
        sEmojisMap.put(0x1F46A, ":family:");
        sEmojisMap.put(0x23E9, ":fast_forward:");
        sEmojisMap.put(0x1F4E0, ":fax:");
        sEmojisMap.put(0x1F628, ":fearful:");
        sEmojisMap.put(0x1F43E, ":feet:");
        sEmojisMap.put(0x1F3A1, ":ferris_wheel:");
        sEmojisMap.put(0x1F4C1, ":file_folder:");
        sEmojisMap.put(0x1F525, ":fire:");
        sEmojisMap.put(0x1F692, ":fire_engine:");
        sEmojisMap.put(0x1F386, ":fireworks:");
        sEmojisMap.put(0x1F313, ":first_quarter_moon:");
        sEmojisMap.put(0x1F31B, ":first_quarter_moon_with_face:");
        sEmojisMap.put(0x1F41F, ":fish:");
        sEmojisMap.put(0x1F365, ":fish_cake:");
        sEmojisMap.put(0x1F3A3, ":fishing_pole_and_fish:");
        sEmojisMap.put(0x270A, ":fist:");
        sEmojisMap.put(0x1F38F, ":flags:");
        sEmojisMap.put(0x1F526, ":flashlight:");
        sEmojisMap.put(0x1F42C, ":flipper:");
        sEmojisMap.put(0x1F4BE, ":floppy_disk:");
        sEmojisMap.put(0x1F3B4, ":flower_playing_cards:");
        sEmojisMap.put(0x1F633, ":flushed:");
        sEmojisMap.put(0x1F301, ":foggy:");
        sEmojisMap.put(0x1F3C8, ":football:");
        sEmojisMap.put(0x1F463, ":footprints:");
        sEmojisMap.put(0x1F374, ":fork_and_knife:");
        sEmojisMap.put(0x26F2, ":fountain:");
        sEmojisMap.put(0x1F340, ":four_leaf_clover:");
        sEmojisMap.put(0x1F193, ":free:");
        sEmojisMap.put(0x1F364, ":fried_shrimp:");
        sEmojisMap.put(0x1F35F, ":fries:");
        sEmojisMap.put(0x1F438, ":frog:");
        sEmojisMap.put(0x1F626, ":frowning:");
        sEmojisMap.put(0x26FD, ":fuelpump:");
        sEmojisMap.put(0x1F315, ":full_moon:");
        sEmojisMap.put(0x1F31D, ":full_moon_with_face:");
        sEmojisMap.put(0x1F3B2, ":game_die:");
        sEmojisMap.put(0x1F48E, ":gem:");
        sEmojisMap.put(0x264A, ":gemini:");
        sEmojisMap.put(0x1F47B, ":ghost:");
        sEmojisMap.put(0x1F381, ":gift:");
        sEmojisMap.put(0x1F49D, ":gift_heart:");
        sEmojisMap.put(0x1F467, ":girl:");
        sEmojisMap.put(0x1F310, ":globe_with_meridians:");
        sEmojisMap.put(0x1F410, ":goat:");
        sEmojisMap.put(0x26F3, ":golf:");
        sEmojisMap.put(0x1F347, ":grapes:");
        sEmojisMap.put(0x1F34F, ":green_apple:");
        sEmojisMap.put(0x1F4D7, ":green_book:");
        sEmojisMap.put(0x1F49A, ":green_heart:");
        sEmojisMap.put(0x2755, ":grey_exclamation:");
        sEmojisMap.put(0x2754, ":grey_question:");
        sEmojisMap.put(0x1F62C, ":grimacing:");
        sEmojisMap.put(0x1F601, ":grin:");
        sEmojisMap.put(0x1F600, ":grinning:");
        sEmojisMap.put(0x1F482, ":guardsman:");
        sEmojisMap.put(0x1F3B8, ":guitar:");
        sEmojisMap.put(0x1F52B, ":gun:");
        sEmojisMap.put(0x1F487, ":haircut:");
        sEmojisMap.put(0x1F354, ":hamburger:");
        sEmojisMap.put(0x1F528, ":hammer:");
        sEmojisMap.put(0x1F439, ":hamster:");
        sEmojisMap.put(0x270B, ":hand:");
        sEmojisMap.put(0x1F45C, ":handbag:");
        sEmojisMap.put(0x1F4A9, ":hankey:");
        sEmojisMap.put(0x1F425, ":hatched_chick:");
        sEmojisMap.put(0x1F423, ":hatching_chick:");
        sEmojisMap.put(0x1F3A7, ":headphones:");
        sEmojisMap.put(0x1F649, ":hear_no_evil:");
        sEmojisMap.put(0x2764, ":heart:");
        sEmojisMap.put(0x1F49F, ":heart_decoration:");
        sEmojisMap.put(0x1F60D, ":heart_eyes:");
        sEmojisMap.put(0x1F63B, ":heart_eyes_cat:");
        sEmojisMap.put(0x1F493, ":heartbeat:");
        sEmojisMap.put(0x1F497, ":heartpulse:");
        sEmojisMap.put(0x2665, ":hearts:");
        sEmojisMap.put(0x2714, ":heavy_check_mark:");
        sEmojisMap.put(0x2797, ":heavy_division_sign:");
        sEmojisMap.put(0x1F4B2, ":heavy_dollar_sign:");
        // Replaces ":exclamation:" for 0x2757, so emojicodestring leaves ":exclamation:" in text
        // as typed.
        sEmojisMap.put(0x2757, ":heavy_exclamation_mark:");
        sEmojisMap.put(0x2796, ":heavy_minus_sign:");
        sEmojisMap.put(0x2716, ":heavy_multiplication_x:");
        sEmojisMap.put(0x2795, ":heavy_plus_sign:");
        sEmojisMap.put(0x1F681, ":helicopter:");
        sEmojisMap.put(0x1F33F, ":herb:");
        sEmojisMap.put(0x1F33A, ":hibiscus:");
        sEmojisMap.put(0x1F506, ":high_brightness:");
        sEmojisMap.put(0x1F460, ":high_heel:");
        sEmojisMap.put(0x1F52A, ":hocho:");
        sEmojisMap.put(0x1F36F, ":honey_pot:");
        sEmojisMap.put(0x1F41D, ":honeybee:");
        sEmojisMap.put(0x1F434, ":horse:");
        sEmojisMap.put(0x1F3C7, ":horse_racing:");
        sEmojisMap.put(0x1F3E5, ":hospital:");
        sEmojisMap.put(0x1F3E8, ":hotel:");
        sEmojisMap.put(0x2668, ":hotsprings:");
        sEmojisMap.put(0x231B, ":hourglass:");
        sEmojisMap.put(0x23F3, ":hourglass_flowing_sand:");
        sEmojisMap.put(0x1F3E0, ":house:");
        sEmojisMap.put(0x1F3E1, ":house_with_garden:");
        sEmojisMap.put(0x1F62F, ":hushed:");
        sEmojisMap.put(0x1F368, ":ice_cream:");
        sEmojisMap.put(0x1F366, ":icecream:");
        sEmojisMap.put(0x1F194, ":id:");
        sEmojisMap.put(0x1F250, ":ideograph_advantage:");
        sEmojisMap.put(0x1F47F, ":imp:");
        sEmojisMap.put(0x1F4E5, ":inbox_tray:");
        sEmojisMap.put(0x1F4E8, ":incoming_envelope:");
        sEmojisMap.put(0x1F481, ":information_desk_person:");
        sEmojisMap.put(0x2139, ":information_source:");
        sEmojisMap.put(0x1F607, ":innocent:");
        sEmojisMap.put(0x2049, ":interrobang:");
        sEmojisMap.put(0x1F4F1, ":iphone:");
        sEmojisMap.put(0x1F3EE, ":izakaya_lantern:");
        sEmojisMap.put(0x1F383, ":jack_o_lantern:");
        sEmojisMap.put(0x1F5FE, ":japan:");
        sEmojisMap.put(0x1F3EF, ":japanese_castle:");
        sEmojisMap.put(0x1F47A, ":japanese_goblin:");
        sEmojisMap.put(0x1F479, ":japanese_ogre:");
        sEmojisMap.put(0x1F456, ":jeans:");
        sEmojisMap.put(0x1F602, ":joy:");
        sEmojisMap.put(0x1F639, ":joy_cat:");
        sEmojisMap.put(0x1F511, ":key:");
        sEmojisMap.put(0x1F51F, ":keycap_ten:");
        sEmojisMap.put(0x1F458, ":kimono:");
        sEmojisMap.put(0x1F48B, ":kiss:");
        sEmojisMap.put(0x1F617, ":kissing:");
        sEmojisMap.put(0x1F63D, ":kissing_cat:");
        sEmojisMap.put(0x1F61A, ":kissing_closed_eyes:");
        sEmojisMap.put(0x1F618, ":kissing_heart:");
        sEmojisMap.put(0x1F619, ":kissing_smiling_eyes:");
        sEmojisMap.put(0x1F428, ":koala:");
        sEmojisMap.put(0x1F201, ":koko:");
        sEmojisMap.put(0x1F3EE, ":lantern:");
        sEmojisMap.put(0x1F535, ":large_blue_circle:");
        sEmojisMap.put(0x1F537, ":large_blue_diamond:");
        sEmojisMap.put(0x1F536, ":large_orange_diamond:");
        sEmojisMap.put(0x1F317, ":last_quarter_moon:");
        sEmojisMap.put(0x1F31C, ":last_quarter_moon_with_face:");
        sEmojisMap.put(0x1F606, ":laughing:");
        sEmojisMap.put(0x1F343, ":leaves:");
        sEmojisMap.put(0x1F4D2, ":ledger:");
        sEmojisMap.put(0x1F6C5, ":left_luggage:");
        sEmojisMap.put(0x2194, ":left_right_arrow:");
        sEmojisMap.put(0x21A9, ":leftwards_arrow_with_hook:");
        sEmojisMap.put(0x1F34B, ":lemon:");
        sEmojisMap.put(0x264C, ":leo:");
        sEmojisMap.put(0x1F406, ":leopard:");
        sEmojisMap.put(0x264E, ":libra:");
        sEmojisMap.put(0x1F688, ":light_rail:");
        sEmojisMap.put(0x1F517, ":link:");
        sEmojisMap.put(0x1F444, ":lips:");
        sEmojisMap.put(0x1F484, ":lipstick:");
        sEmojisMap.put(0x1F512, ":lock:");
        sEmojisMap.put(0x1F50F, ":lock_with_ink_pen:");
        sEmojisMap.put(0x1F36D, ":lollipop:");
        sEmojisMap.put(0x27BF, ":loop:");
        sEmojisMap.put(0x1F4E2, ":loudspeaker:");
        sEmojisMap.put(0x1F3E9, ":love_hotel:");
        sEmojisMap.put(0x1F48C, ":love_letter:");
        sEmojisMap.put(0x1F505, ":low_brightness:");
        sEmojisMap.put(0x24C2, ":m:");
        sEmojisMap.put(0x1F50D, ":mag:");
        sEmojisMap.put(0x1F50E, ":mag_right:");
        sEmojisMap.put(0x1F004, ":mahjong:");
        sEmojisMap.put(0x1F4EB, ":mailbox:");
        sEmojisMap.put(0x1F4EA, ":mailbox_closed:");
        sEmojisMap.put(0x1F4EC, ":mailbox_with_mail:");
        sEmojisMap.put(0x1F4ED, ":mailbox_with_no_mail:");
        sEmojisMap.put(0x1F468, ":man:");
        sEmojisMap.put(0x1F472, ":man_with_gua_pi_mao:");
        sEmojisMap.put(0x1F473, ":man_with_turban:");
        sEmojisMap.put(0x1F45E, ":mans_shoe:");
        sEmojisMap.put(0x1F341, ":maple_leaf:");
        sEmojisMap.put(0x1F637, ":mask:");
        sEmojisMap.put(0x1F486, ":massage:");
        sEmojisMap.put(0x1F356, ":meat_on_bone:");
        sEmojisMap.put(0x1F4E3, ":mega:");
        sEmojisMap.put(0x1F348, ":melon:");
        sEmojisMap.put(0x1F4DD, ":memo:");
        sEmojisMap.put(0x1F6B9, ":mens:");
        sEmojisMap.put(0x1F687, ":metro:");
        sEmojisMap.put(0x1F3A4, ":microphone:");
        sEmojisMap.put(0x1F52C, ":microscope:");
        sEmojisMap.put(0x1F30C, ":milky_way:");
        sEmojisMap.put(0x1F690, ":minibus:");
        sEmojisMap.put(0x1F4BD, ":minidisc:");
        sEmojisMap.put(0x1F4F4, ":mobile_phone_off:");
        sEmojisMap.put(0x1F4B8, ":money_with_wings:");
        sEmojisMap.put(0x1F4B0, ":moneybag:");
        sEmojisMap.put(0x1F412, ":monkey:");
        sEmojisMap.put(0x1F435, ":monkey_face:");
        sEmojisMap.put(0x1F69D, ":monorail:");
        sEmojisMap.put(0x1F314, ":moon:");
        sEmojisMap.put(0x1F393, ":mortar_board:");
        sEmojisMap.put(0x1F5FB, ":mount_fuji:");
        sEmojisMap.put(0x1F6B5, ":mountain_bicyclist:");
        sEmojisMap.put(0x1F6A0, ":mountain_cableway:");
        sEmojisMap.put(0x1F69E, ":mountain_railway:");
        sEmojisMap.put(0x1F42D, ":mouse:");
        sEmojisMap.put(0x1F401, ":mouse2:");
        sEmojisMap.put(0x1F3A5, ":movie_camera:");
        sEmojisMap.put(0x1F5FF, ":moyai:");
        sEmojisMap.put(0x1F4AA, ":muscle:");
        sEmojisMap.put(0x1F344, ":mushroom:");
        sEmojisMap.put(0x1F3B9, ":musical_keyboard:");
        sEmojisMap.put(0x1F3B5, ":musical_note:");
        sEmojisMap.put(0x1F3BC, ":musical_score:");
        sEmojisMap.put(0x1F507, ":mute:");
        sEmojisMap.put(0x1F485, ":nail_care:");
        sEmojisMap.put(0x1F4DB, ":name_badge:");
        sEmojisMap.put(0x1F454, ":necktie:");
        sEmojisMap.put(0x274E, ":negative_squared_cross_mark:");
        sEmojisMap.put(0x1F610, ":neutral_face:");
        sEmojisMap.put(0x1F195, ":new:");
        sEmojisMap.put(0x1F311, ":new_moon:");
        sEmojisMap.put(0x1F31A, ":new_moon_with_face:");
        sEmojisMap.put(0x1F4F0, ":newspaper:");
        sEmojisMap.put(0x1F196, ":ng:");
        sEmojisMap.put(0x1F515, ":no_bell:");
        sEmojisMap.put(0x1F6B3, ":no_bicycles:");
        sEmojisMap.put(0x26D4, ":no_entry:");
        sEmojisMap.put(0x1F6AB, ":no_entry_sign:");
        sEmojisMap.put(0x1F645, ":no_good:");
        sEmojisMap.put(0x1F4F5, ":no_mobile_phones:");
        sEmojisMap.put(0x1F636, ":no_mouth:");
        sEmojisMap.put(0x1F6B7, ":no_pedestrians:");
        sEmojisMap.put(0x1F6AD, ":no_smoking:");
        sEmojisMap.put(0x1F6B1, ":non-potable_water:");
        sEmojisMap.put(0x1F443, ":nose:");
        sEmojisMap.put(0x1F4D3, ":notebook:");
        sEmojisMap.put(0x1F4D4, ":notebook_with_decorative_cover:");
        sEmojisMap.put(0x1F3B6, ":notes:");
        sEmojisMap.put(0x1F529, ":nut_and_bolt:");
        sEmojisMap.put(0x2B55, ":o:");
        sEmojisMap.put(0x1F17E, ":o2:");
        sEmojisMap.put(0x1F30A, ":ocean:");
        sEmojisMap.put(0x1F419, ":octopus:");
        sEmojisMap.put(0x1F362, ":oden:");
        sEmojisMap.put(0x1F3E2, ":office:");
        sEmojisMap.put(0x1F197, ":ok:");
        sEmojisMap.put(0x1F44C, ":ok_hand:");
        sEmojisMap.put(0x1F646, ":ok_woman:");
        sEmojisMap.put(0x1F474, ":older_man:");
        sEmojisMap.put(0x1F475, ":older_woman:");
        sEmojisMap.put(0x1F51B, ":on:");
        sEmojisMap.put(0x1F698, ":oncoming_automobile:");
        sEmojisMap.put(0x1F68D, ":oncoming_bus:");
        sEmojisMap.put(0x1F694, ":oncoming_police_car:");
        sEmojisMap.put(0x1F696, ":oncoming_taxi:");
        // Replaces ":book:" for 0x1F4D6, and ":open_book:" is the name emojistring writes.
        sEmojisMap.put(0x1F4D6, ":open_book:");
        sEmojisMap.put(0x1F4C2, ":open_file_folder:");
        sEmojisMap.put(0x1F450, ":open_hands:");
        sEmojisMap.put(0x1f62e, ":open_mouth:");
        sEmojisMap.put(0x26CE, ":ophiuchus:");
        sEmojisMap.put(0x1F4D9, ":orange_book:");
        sEmojisMap.put(0x1F4E4, ":outbox_tray:");
        sEmojisMap.put(0x1F402, ":ox:");
        sEmojisMap.put(0x1F4E6, ":package:");
        sEmojisMap.put(0x1F4C4, ":page_facing_up:");
        sEmojisMap.put(0x1F4C3, ":page_with_curl:");
        sEmojisMap.put(0x1F4DF, ":pager:");
        sEmojisMap.put(0x1F334, ":palm_tree:");
        sEmojisMap.put(0x1F43C, ":panda_face:");
        sEmojisMap.put(0x1F4CE, ":paperclip:");
        sEmojisMap.put(0x1F17F, ":parking:");
        sEmojisMap.put(0x303D, ":part_alternation_mark:");
        sEmojisMap.put(0x26C5, ":partly_sunny:");
        sEmojisMap.put(0x1F6C2, ":passport_control:");
        sEmojisMap.put(0x1F43E, ":paw_prints:");
        sEmojisMap.put(0x1F351, ":peach:");
        sEmojisMap.put(0x1F350, ":pear:");
        sEmojisMap.put(0x1F4DD, ":pencil:");
        sEmojisMap.put(0x270F, ":pencil2:");
        sEmojisMap.put(0x1F427, ":penguin:");
        sEmojisMap.put(0x1F614, ":pensive:");
        sEmojisMap.put(0x1F3AD, ":performing_arts:");
        sEmojisMap.put(0x1F623, ":persevere:");
        sEmojisMap.put(0x1F64D, ":person_frowning:");
        sEmojisMap.put(0x1F471, ":person_with_blond_hair:");
        sEmojisMap.put(0x1F64E, ":person_with_pouting_face:");
        sEmojisMap.put(0x260E, ":phone:");
        sEmojisMap.put(0x1F437, ":pig:");
        sEmojisMap.put(0x1F416, ":pig2:");
        sEmojisMap.put(0x1F43D, ":pig_nose:");
        sEmojisMap.put(0x1F48A, ":pill:");
        sEmojisMap.put(0x1F34D, ":pineapple:");
        sEmojisMap.put(0x2653, ":pisces:");
        sEmojisMap.put(0x1F355, ":pizza:");
        sEmojisMap.put(0x1F447, ":point_down:");
        sEmojisMap.put(0x1F448, ":point_left:");
        sEmojisMap.put(0x1F449, ":point_right:");
        sEmojisMap.put(0x261D, ":point_up:");
        sEmojisMap.put(0x1F446, ":point_up_2:");
        sEmojisMap.put(0x1F693, ":police_car:");
        sEmojisMap.put(0x1F429, ":poodle:");
        // 0x1F4A9 first got ":hankey:". This put and the ":shit:" put further down replace it in
        // turn, leaving ":shit:" as the only stored name.
        sEmojisMap.put(0x1F4A9, ":poop:");
        sEmojisMap.put(0x1F3E3, ":post_office:");
        sEmojisMap.put(0x1F4EF, ":postal_horn:");
        sEmojisMap.put(0x1F4EE, ":postbox:");
        sEmojisMap.put(0x1F6B0, ":potable_water:");
        sEmojisMap.put(0x1F45D, ":pouch:");
        sEmojisMap.put(0x1F357, ":poultry_leg:");
        sEmojisMap.put(0x1F4B7, ":pound:");
        sEmojisMap.put(0x1F63E, ":pouting_cat:");
        sEmojisMap.put(0x1F64F, ":pray:");
        sEmojisMap.put(0x1F478, ":princess:");
        sEmojisMap.put(0x1F44A, ":punch:");
        sEmojisMap.put(0x1F49C, ":purple_heart:");
        sEmojisMap.put(0x1F45B, ":purse:");
        sEmojisMap.put(0x1F4CC, ":pushpin:");
        sEmojisMap.put(0x1F6AE, ":put_litter_in_its_place:");
        sEmojisMap.put(0x2753, ":question:");
        sEmojisMap.put(0x1F430, ":rabbit:");
        sEmojisMap.put(0x1F407, ":rabbit2:");
        sEmojisMap.put(0x1F40E, ":racehorse:");
        sEmojisMap.put(0x1F4FB, ":radio:");
        sEmojisMap.put(0x1F518, ":radio_button:");
        sEmojisMap.put(0x1F621, ":rage:");
        sEmojisMap.put(0x1F683, ":railway_car:");
        sEmojisMap.put(0x1F308, ":rainbow:");
        sEmojisMap.put(0x270B, ":raised_hand:");
        sEmojisMap.put(0x1F64C, ":raised_hands:");
        sEmojisMap.put(0x1F64B, ":raising_hand:");
        sEmojisMap.put(0x1F40F, ":ram:");
        sEmojisMap.put(0x1F35C, ":ramen:");
        sEmojisMap.put(0x1F400, ":rat:");
        sEmojisMap.put(0x267B, ":recycle:");
        sEmojisMap.put(0x1F697, ":red_car:");
        sEmojisMap.put(0x1F534, ":red_circle:");
        sEmojisMap.put(0x00AE, ":registered:");
        sEmojisMap.put(0x263A, ":relaxed:");
        sEmojisMap.put(0x1F60C, ":relieved:");
        sEmojisMap.put(0x1F501, ":repeat:");
        sEmojisMap.put(0x1F502, ":repeat_one:");
        sEmojisMap.put(0x1F6BB, ":restroom:");
        sEmojisMap.put(0x1F49E, ":revolving_hearts:");
        sEmojisMap.put(0x23EA, ":rewind:");
        sEmojisMap.put(0x1F380, ":ribbon:");
        sEmojisMap.put(0x1F35A, ":rice:");
        sEmojisMap.put(0x1F359, ":rice_ball:");
        sEmojisMap.put(0x1F358, ":rice_cracker:");
        sEmojisMap.put(0x1F391, ":rice_scene:");
        sEmojisMap.put(0x1F48D, ":ring:");
        sEmojisMap.put(0x1F680, ":rocket:");
        sEmojisMap.put(0x1F3A2, ":roller_coaster:");
        sEmojisMap.put(0x1F413, ":rooster:");
        sEmojisMap.put(0x1F339, ":rose:");
        sEmojisMap.put(0x1F6A8, ":rotating_light:");
        sEmojisMap.put(0x1F4CD, ":round_pushpin:");
        sEmojisMap.put(0x1F6A3, ":rowboat:");
        sEmojisMap.put(0x1F3C9, ":rugby_football:");
        sEmojisMap.put(0x1F3C3, ":runner:");
        // Replaces ":runner:" for 0x1F3C3, so ":runner:" in text stays plain text in
        // emojicodestring.
        sEmojisMap.put(0x1F3C3, ":running:");
        sEmojisMap.put(0x1F3BD, ":running_shirt_with_sash:");
        sEmojisMap.put(0x1F202, ":sa:");
        sEmojisMap.put(0x2650, ":sagittarius:");
        sEmojisMap.put(0x26F5, ":sailboat:");
        sEmojisMap.put(0x1F376, ":sake:");
        sEmojisMap.put(0x1F461, ":sandal:");
        sEmojisMap.put(0x1F385, ":santa:");
        sEmojisMap.put(0x1F4E1, ":satellite:");
        sEmojisMap.put(0x1F606, ":satisfied:");
        sEmojisMap.put(0x1F3B7, ":saxophone:");
        sEmojisMap.put(0x1F3EB, ":school:");
        sEmojisMap.put(0x1F392, ":school_satchel:");
        sEmojisMap.put(0x2702, ":scissors:");
        sEmojisMap.put(0x264F, ":scorpius:");
        sEmojisMap.put(0x1F631, ":scream:");
        sEmojisMap.put(0x1F640, ":scream_cat:");
        sEmojisMap.put(0x1F4DC, ":scroll:");
        sEmojisMap.put(0x1F4BA, ":seat:");
        sEmojisMap.put(0x3299, ":secret:");
        sEmojisMap.put(0x1F648, ":see_no_evil:");
        sEmojisMap.put(0x1F331, ":seedling:");
        sEmojisMap.put(0x1F367, ":shaved_ice:");
        sEmojisMap.put(0x1F411, ":sheep:");
        sEmojisMap.put(0x1F41A, ":shell:");
        sEmojisMap.put(0x1F6A2, ":ship:");
        sEmojisMap.put(0x1F455, ":shirt:");
        sEmojisMap.put(0x1F4A9, ":shit:");
        sEmojisMap.put(0x1F45E, ":shoe:");
        sEmojisMap.put(0x1F6BF, ":shower:");
        sEmojisMap.put(0x1F4F6, ":signal_strength:");
        sEmojisMap.put(0x1F52F, ":six_pointed_star:");
        sEmojisMap.put(0x1F3BF, ":ski:");
        sEmojisMap.put(0x1F480, ":skull:");
        sEmojisMap.put(0x1F634, ":sleeping:");
        sEmojisMap.put(0x1F62A, ":sleepy:");
        sEmojisMap.put(0x1F3B0, ":slot_machine:");
        sEmojisMap.put(0x1F539, ":small_blue_diamond:");
        sEmojisMap.put(0x1F538, ":small_orange_diamond:");
        sEmojisMap.put(0x1F53A, ":small_red_triangle:");
        sEmojisMap.put(0x1F53B, ":small_red_triangle_down:");
        sEmojisMap.put(0x1F604, ":smile:");
        sEmojisMap.put(0x1F638, ":smile_cat:");
        sEmojisMap.put(0x1F603, ":smiley:");
        sEmojisMap.put(0x1F63A, ":smiley_cat:");
        sEmojisMap.put(0x1F608, ":smiling_imp:");
        sEmojisMap.put(0x1F60F, ":smirk:");
        sEmojisMap.put(0x1F63C, ":smirk_cat:");
        sEmojisMap.put(0x1F6AC, ":smoking:");
        sEmojisMap.put(0x1F40C, ":snail:");
        sEmojisMap.put(0x1F40D, ":snake:");
        sEmojisMap.put(0x1F3C2, ":snowboarder:");
        sEmojisMap.put(0x2744, ":snowflake:");
        sEmojisMap.put(0x26C4, ":snowman:");
        sEmojisMap.put(0x1F62D, ":sob:");
        sEmojisMap.put(0x26BD, ":soccer:");
        sEmojisMap.put(0x1F51C, ":soon:");
        sEmojisMap.put(0x1F198, ":sos:");
        sEmojisMap.put(0x1F509, ":sound:");
        sEmojisMap.put(0x1F47E, ":space_invader:");
        sEmojisMap.put(0x2660, ":spades:");
        sEmojisMap.put(0x1F35D, ":spaghetti:");
        sEmojisMap.put(0x2747, ":sparkle:");
        sEmojisMap.put(0x1F387, ":sparkler:");
        sEmojisMap.put(0x2728, ":sparkles:");
        sEmojisMap.put(0x1F496, ":sparkling_heart:");
        sEmojisMap.put(0x1F64A, ":speak_no_evil:");
        sEmojisMap.put(0x1F50A, ":speaker:");
        sEmojisMap.put(0x1F4AC, ":speech_balloon:");
        sEmojisMap.put(0x1F6A4, ":speedboat:");
        sEmojisMap.put(0x2B50, ":star:");
        sEmojisMap.put(0x1F31F, ":star2:");
        sEmojisMap.put(0x1F303, ":stars:");
        sEmojisMap.put(0x1F689, ":station:");
        sEmojisMap.put(0x1F5FD, ":statue_of_liberty:");
        sEmojisMap.put(0x1F682, ":steam_locomotive:");
        sEmojisMap.put(0x1F372, ":stew:");
        sEmojisMap.put(0x1F4CF, ":straight_ruler:");
        sEmojisMap.put(0x1F353, ":strawberry:");
        sEmojisMap.put(0x1F61B, ":stuck_out_tongue:");
        sEmojisMap.put(0x1F61D, ":stuck_out_tongue_closed_eyes:");
        sEmojisMap.put(0x1F61C, ":stuck_out_tongue_winking_eye:");
        sEmojisMap.put(0x1F31E, ":sun_with_face:");
        sEmojisMap.put(0x1F33B, ":sunflower:");
        sEmojisMap.put(0x1F60E, ":sunglasses:");
        sEmojisMap.put(0x2600, ":sunny:");
        sEmojisMap.put(0x1F305, ":sunrise:");
        sEmojisMap.put(0x1F304, ":sunrise_over_mountains:");
        sEmojisMap.put(0x1F3C4, ":surfer:");
        sEmojisMap.put(0x1F363, ":sushi:");
        sEmojisMap.put(0x1F69F, ":suspension_railway:");
        sEmojisMap.put(0x1F613, ":sweat:");
        sEmojisMap.put(0x1F4A6, ":sweat_drops:");
        sEmojisMap.put(0x1F605, ":sweat_smile:");
        sEmojisMap.put(0x1F360, ":sweet_potato:");
        sEmojisMap.put(0x1F3CA, ":swimmer:");
        sEmojisMap.put(0x1F523, ":symbols:");
        sEmojisMap.put(0x1F489, ":syringe:");
        sEmojisMap.put(0x1F389, ":tada:");
        sEmojisMap.put(0x1F38B, ":tanabata_tree:");
        sEmojisMap.put(0x1F34A, ":tangerine:");
        sEmojisMap.put(0x2649, ":taurus:");
        sEmojisMap.put(0x1F695, ":taxi:");
        sEmojisMap.put(0x1F375, ":tea:");
        sEmojisMap.put(0x260E, ":telephone:");
        sEmojisMap.put(0x1F4DE, ":telephone_receiver:");
        sEmojisMap.put(0x1F52D, ":telescope:");
        sEmojisMap.put(0x1F3BE, ":tennis:");
        sEmojisMap.put(0x26FA, ":tent:");
        sEmojisMap.put(0x1F4AD, ":thought_balloon:");
        sEmojisMap.put(0x1F44E, ":thumbsdown:");
        // Together with the ":thumbsdown:" put just above, this replaces the ":+1:" and ":-1:"
        // names given at the top. emojistring therefore turns 0x1F44D into ":thumbsup:", and
        // emojicodestring leaves ":+1:" untouched.
        sEmojisMap.put(0x1F44D, ":thumbsup:");
        sEmojisMap.put(0x1F3AB, ":ticket:");
        sEmojisMap.put(0x1F42F, ":tiger:");
        sEmojisMap.put(0x1F405, ":tiger2:");
        sEmojisMap.put(0x1F62B, ":tired_face:");
        sEmojisMap.put(0x2122, ":tm:");
        sEmojisMap.put(0x1F6BD, ":toilet:");
        sEmojisMap.put(0x1F5FC, ":tokyo_tower:");
        sEmojisMap.put(0x1F345, ":tomato:");
        sEmojisMap.put(0x1F445, ":tongue:");
        sEmojisMap.put(0x1F51D, ":top:");
        sEmojisMap.put(0x1F3A9, ":tophat:");
        sEmojisMap.put(0x1F69C, ":tractor:");
        sEmojisMap.put(0x1F6A5, ":traffic_light:");
        sEmojisMap.put(0x1F683, ":train:");
        sEmojisMap.put(0x1F686, ":train2:");
        sEmojisMap.put(0x1F68A, ":tram:");
        sEmojisMap.put(0x1F6A9, ":triangular_flag_on_post:");
        sEmojisMap.put(0x1F4D0, ":triangular_ruler:");
        sEmojisMap.put(0x1F531, ":trident:");
        sEmojisMap.put(0x1F624, ":triumph:");
        sEmojisMap.put(0x1F68E, ":trolleybus:");
        sEmojisMap.put(0x1F3C6, ":trophy:");
        sEmojisMap.put(0x1F379, ":tropical_drink:");
        sEmojisMap.put(0x1F420, ":tropical_fish:");
        sEmojisMap.put(0x1F69A, ":truck:");
        sEmojisMap.put(0x1F3BA, ":trumpet:");
        sEmojisMap.put(0x1F455, ":tshirt:");
        sEmojisMap.put(0x1F337, ":tulip:");
        sEmojisMap.put(0x1F422, ":turtle:");
        sEmojisMap.put(0x1F4FA, ":tv:");
        sEmojisMap.put(0x1F500, ":twisted_rightwards_arrows:");
        sEmojisMap.put(0x1F495, ":two_hearts:");
        sEmojisMap.put(0x1F46C, ":two_men_holding_hands:");
        sEmojisMap.put(0x1F46D, ":two_women_holding_hands:");
        sEmojisMap.put(0x1F239, ":u5272:");
        sEmojisMap.put(0x1F234, ":u5408:");
        sEmojisMap.put(0x1F23A, ":u55b6:");
        sEmojisMap.put(0x1F22F, ":u6307:");
        sEmojisMap.put(0x1F237, ":u6708:");
        sEmojisMap.put(0x1F236, ":u6709:");
        sEmojisMap.put(0x1F235, ":u6e80:");
        sEmojisMap.put(0x1F21A, ":u7121:");
        sEmojisMap.put(0x1F238, ":u7533:");
        sEmojisMap.put(0x1F232, ":u7981:");
        sEmojisMap.put(0x1F233, ":u7a7a:");
        sEmojisMap.put(0x2614, ":umbrella:");
        sEmojisMap.put(0x1F612, ":unamused:");
        sEmojisMap.put(0x1F51E, ":underage:");
        sEmojisMap.put(0x1F513, ":unlock:");
        sEmojisMap.put(0x1F199, ":up:");
        sEmojisMap.put(0x270C, ":v:");
        sEmojisMap.put(0x1F6A6, ":vertical_traffic_light:");
        sEmojisMap.put(0x1F4FC, ":vhs:");
        sEmojisMap.put(0x1F4F3, ":vibration_mode:");
        sEmojisMap.put(0x1F4F9, ":video_camera:");
        sEmojisMap.put(0x1F3AE, ":video_game:");
        sEmojisMap.put(0x1F3BB, ":violin:");
        sEmojisMap.put(0x264D, ":virgo:");
        sEmojisMap.put(0x1F30B, ":volcano:");
        sEmojisMap.put(0x1F19A, ":vs:");
        sEmojisMap.put(0x1F6B6, ":walking:");
        sEmojisMap.put(0x1F318, ":waning_crescent_moon:");
        sEmojisMap.put(0x1F316, ":waning_gibbous_moon:");
        sEmojisMap.put(0x26A0, ":warning:");
        sEmojisMap.put(0x231A, ":watch:");
        sEmojisMap.put(0x1F403, ":water_buffalo:");
        sEmojisMap.put(0x1F349, ":watermelon:");
        sEmojisMap.put(0x1F44B, ":wave:");
        sEmojisMap.put(0x3030, ":wavy_dash:");
        sEmojisMap.put(0x1F312, ":waxing_crescent_moon:");
        // Replaces ":moon:" for 0x1F314, so only ":waxing_gibbous_moon:" maps back to that
        // character.
        sEmojisMap.put(0x1F314, ":waxing_gibbous_moon:");
        sEmojisMap.put(0x1F6BE, ":wc:");
        sEmojisMap.put(0x1F629, ":weary:");
        sEmojisMap.put(0x1F492, ":wedding:");
        sEmojisMap.put(0x1F433, ":whale:");
        sEmojisMap.put(0x1F40B, ":whale2:");
        sEmojisMap.put(0x267F, ":wheelchair:");
        sEmojisMap.put(0x2705, ":white_check_mark:");
        sEmojisMap.put(0x26AA, ":white_circle:");
        sEmojisMap.put(0x1F4AE, ":white_flower:");
        sEmojisMap.put(0x2B1C, ":white_large_square:");
        sEmojisMap.put(0x25FD, ":white_medium_small_square:");
        sEmojisMap.put(0x25FB, ":white_medium_square:");
        sEmojisMap.put(0x25AB, ":white_small_square:");
        sEmojisMap.put(0x1F533, ":white_square_button:");
        sEmojisMap.put(0x1F390, ":wind_chime:");
        sEmojisMap.put(0x1F377, ":wine_glass:");
        sEmojisMap.put(0x1F609, ":wink:");
        sEmojisMap.put(0x1F43A, ":wolf:");
        sEmojisMap.put(0x1F469, ":woman:");
        sEmojisMap.put(0x1F45A, ":womans_clothes:");
        sEmojisMap.put(0x1F452, ":womans_hat:");
        sEmojisMap.put(0x1F6BA, ":womens:");
        sEmojisMap.put(0x1F61F, ":worried:");
        sEmojisMap.put(0x1F527, ":wrench:");
        sEmojisMap.put(0x274C, ":x:");
        sEmojisMap.put(0x1F49B, ":yellow_heart:");
        sEmojisMap.put(0x1F4B4, ":yen:");
        sEmojisMap.put(0x1F60B, ":yum:");
        sEmojisMap.put(0x26A1, ":zap:");
        sEmojisMap.put(0x1F4A4, ":zzz:");
    }

    /**
     * Binary search on the sorted keys. It returns null when the code point has no entry, and
     * emojistring then leaves the character in place.
     */
    private static String getEmojiString(int codePoint) {
        return sEmojisMap.get(codePoint);
    }

    /**
     * Reverse lookup from a full name such as ":smile:" to its code point, returning -1 when no
     * stored value equals the argument. The match must be exact, colons included and
     * case-sensitive.
     */
    private static int getEmojiCode(String emoji) {
        int codePoint = -1;
        // Scans every entry because values are not indexed. Each call costs up to one string
        // comparison per entry, and emojicodestring makes one call per regex match.
        for (int i = 0; i < sEmojisMap.size(); i++) {
            // The stored value is the receiver of equals, so a null argument simply never matches
            // and the method returns -1.
            if (sEmojisMap.valueAt(i).equals(emoji)) {
                // Stores the index of the matching entry, not the code point. The key is read from
                // that index after the loop.
                codePoint = i;
                break;
            }
        }
        // Keys are sorted ascending, so the first hit is the smallest code point carrying that
        // name. -1 cannot be confused with a real key because every key put above is positive.
        return codePoint >= 0 ? sEmojisMap.keyAt(codePoint) : codePoint;
    }

    /**
     * Replaces each emoji character found in the table with its shortcode and copies everything
     * else through. For example, "a" followed by U+1F600 and "b" has length 4, since the emoji is
     * a surrogate pair, and becomes "a:grinning:b". A null text throws at length(), and an empty
     * text returns "".
     */
    public static String emojistring(String text) {
        String res = "";
        // Marks the start of the run of input characters not yet copied into res. It jumps past
        // each emoji that gets replaced.
        int oldSubStart = 0;
        int len = text.length();
        // i is a UTF-16 index that moves by whole code points, so a surrogate pair is read as one
        // character and is never split.
        for (int i = 0; i < len; ) {
            int codePoint = Character.codePointAt(text, i);
            int charCount = Character.charCount(codePoint);
            // Characters at or below 0xFF, which include all ASCII, are copied later as part of
            // the pending run without a table lookup.
            if (codePoint > 0xFF) {
                String emojiString = getEmojiString(codePoint);
                if (emojiString != null) {
                    // Flushes the untouched run before the emoji first so output order matches
                    // input order. The length test skips the substring when the run is empty, as
                    // when two emojis sit next to each other.
                    res += i > oldSubStart ? text.substring(oldSubStart, i) : "";
                    res += emojiString;
                    // Moves past both UTF-16 units of a supplementary character. For example, i=1
                    // with charCount=2 gives 3, the index just after the emoji.
                    oldSubStart = (i + charCount);
                }
            }
            // Advances for every code point, matched or not. Characters that are not replaced stay
            // in the pending run.
            i += charCount;
        }
        // Copies the run after the last replaced emoji. With no replacements at all, this is the
        // whole input.
        res += oldSubStart < len ? text.substring(oldSubStart, len) : "";
        return res;
    }

    /**
     * Inverse of emojistring. It finds ":name:" tokens, replaces each known one with its emoji
     * character in a copy of the text, and calls EmojiHelper.setEmojiSize after each replacement.
     * Unknown names stay as typed.
     */
    public static Spannable emojicodestring(Spannable text, Context context) {
        // Running difference between characters removed and characters inserted so far. Matches
        // are found on the unchanged input while the edits happen in style, so positions drift
        // apart as replacements pile up.
        int offset = 0;
        // Copying into a builder copies the input's existing spans too, so the input object itself
        // is never edited.
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        try {
            // Matches are found left to right and never overlap. In ":a:b:" only ":a:" is tried,
            // because the first match consumes the second colon. Uppercase letters are outside the
            // class and never match.
            String regexemoji = "(:[a-z0-9-+_]+:)";
            Pattern pemoji = Pattern.compile(regexemoji);
            // Runs over the original text, not over style, which is why each start position must
            // be corrected by offset.
            Matcher memoji = pemoji.matcher(text);
            int count = 0;
            while (memoji.find()) {
                count++;
                String emojiString = memoji.group();
                // matches come from the original text, so shift by the length already replaced
                int start = memoji.start() - offset;
                // -1 covers any name not stored, including names whose code point was later given
                // another name. Such a token is skipped and offset does not change.
                int unicodeEmoji = getEmojiCode(emojiString);
                if(unicodeEmoji != -1){
                    // Character.toChars gives one char for a code point below 0x10000 and a
                    // surrogate pair above it, so str is 1 or 2 chars long.
                    String str = new String(Character.toChars(unicodeEmoji));
                    style = style.replace(start, start + emojiString.length(), str);
                    // Runs once per replaced token over the whole builder. The size is 20 ×
                    // BASE_DENSITY × scaleAverage, truncated to int; with a product of 2.0 × 1.5
                    // that gives 60.
                    EmojiHelper.setEmojiSize(context, style, (int) (20 * ttapplication.BASE_DENSITY * ttapplication.scaleAverage)); // set size of emoji
                    // Worked example with "hi :smile: :cat:". ":smile:" starts at 3, is 7 chars
                    // long and becomes a 2-char surrogate pair, so offset becomes 5. ":cat:" is
                    // found at 11 in the input and replaced at 11 − 5 = 6 in style, right after
                    // "hi ", the emoji and the space.
                    offset += emojiString.length() - str.length();
                }
            }
        } catch (Exception e) {
            // An exception ends the loop early. Replacements made before it remain in the returned
            // builder.
            e.printStackTrace();
        }
        // Always a new builder, never the input object, even when nothing matched.
        return style;
    }

    /**
     * Covers each face token with an asset image without changing the characters, so the result
     * has the same text and length as the input. Match positions from the input are used on style
     * directly, which works because no text is inserted or removed.
     */
    public static Spannable facestring_pc(Spannable text, Context context) {
        int count = 0;
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        // Assets are opened once per token, so long texts with many faces do one asset read each.
        AssetManager am = context.getAssets();
        try {
            // matcher facekey
            String regexgroup = "/f\\[\\\\[0-9]{1,3}\\\\\\]";
            // matcher number
            String regexfacecode = "[0-9]{1,3}";
            // After Java unescaping, the group pattern matches a literal "/f[\", one to three
            // digits, then a literal "\]", as in "/f[\012\]". The code pattern then pulls the
            // digit run out of that token.
            Pattern pgroup = Pattern.compile(regexgroup);
            Pattern pcode = Pattern.compile(regexfacecode);
            Matcher mgroup = pgroup.matcher(text);
            while (mgroup.find()) {
                count++;
                // The whole token, prefix and closing bracket included, is what the span covers.
                String facestring = mgroup.group();
                int start = mgroup.start();
                Matcher mcode = pcode.matcher(facestring);
                // The "/f[" prefix contains no digit, so this inner loop finds exactly one run per
                // token: the digits between the backslashes.
                while (mcode.find()) {
                    String vcode = mcode.group();
                    // Leading zeros are stripped to form the asset name. "012" becomes "12", "007"
                    // becomes "7", "000" becomes "0" and "05" becomes "5". "00" stays "00" because
                    // the length test fails and the single-zero branch is not reached; "0" and
                    // "100" stay unchanged.
                    if (vcode.startsWith("00")) {
                        if (vcode.length() > 2)
                            vcode = vcode.replaceFirst("00", "");
                    } else if (vcode.startsWith("0")) {
                        if (vcode.length() > 1)
                            vcode = vcode.replaceFirst("0", "");
                    }
                    // If the asset is missing, open throws and the catch below ends the outer
                    // loop, so any later tokens get no image. The second argument to
                    // createFromStream is only a source name.
                    Drawable d = Drawable.createFromStream(am.open("face/" + vcode + ".gif"), "facesrc");
                    // 18 × BASE_DENSITY × scaleAverage, truncated to int. With a product of 2.0 ×
                    // 1.5, the icon is 54 pixels square.
                    int size = (int) (18 * ttapplication.BASE_DENSITY * ttapplication.scaleAverage);
                    // Bounds decide the drawn size whatever the GIF's own pixel size, so every
                    // face is drawn as the same square.
                    d.setBounds(0, 0, size, size);
                    CenteredImageSpan span = new CenteredImageSpan(d);
                    // SPAN_EXCLUSIVE_EXCLUSIVE means text inserted right before or right after the
                    // token does not join the span, so only the token's own characters are drawn
                    // as the image.
                    style.setSpan(span, start, start + facestring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return style;
    }


    /**
     * Reads the asset "qqface.dat" line by line as UTF-8, one list element per line with the line
     * terminator removed; empty lines are kept as empty strings. Returns null if the asset cannot
     * be opened or read. Nothing is cached, so each call rereads the file.
     */
    public static List<String> getQQFaceStringList(Context context) {
        InputStream open;
        BufferedReader reader;
        List<String> codeList;
        try {
            AssetManager am = context.getAssets();
            codeList = new ArrayList<>();
            open = am.open("qqface.dat");
            reader = new BufferedReader(new InputStreamReader(open, "UTF-8"));
            String thisLine;
            // readLine returns null only at end of stream, which ends the loop.
            while ((thisLine = reader.readLine()) != null) {
                codeList.add(thisLine);
            }

            return codeList;
        } catch (IOException e) {
            e.printStackTrace();
            // Null is the failure signal that facestring tests for before parsing.
            return null;
        }
    }

    /**
     * Builds a map from the second comma-separated field of each line to the first. For example,
     * "a,b,c" gives key "b" and value "a", and any further fields are ignored. LinkedHashMap keeps
     * file order; a repeated key takes the later value but keeps its first position. A null list
     * throws inside the loop, is caught, and the method returns null.
     */
    public static LinkedHashMap<String, String> parseQQFaceMap(List<String> codeList) {
        LinkedHashMap<String, String> qqFaceMap;
        try {
            qqFaceMap = new LinkedHashMap<>();
            for (String face : codeList) {
                // split drops trailing empty strings, so a line like "a," yields one part and is
                // skipped, just as empty lines and lines without a comma are.
                String[] parts = face.split(",");
                if (parts.length > 1) {
                    // The key must equal the whole bracketed token that facestring matches,
                    // brackets included, because facestring looks up the full match text.
                    qqFaceMap.put(parts[1], parts[0]);
                }
            }

            return qqFaceMap;
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached only after an exception inside the try block.
        return null;
    }


    /**
     * Covers each bracketed token listed in "qqface.dat" with an image from the assets' "qqface"
     * folder, leaving the characters in place. The list is read and parsed again on every call. If
     * either step returns null, the input object itself is returned rather than a builder.
     */
    public static Spannable facestring(Spannable text, Context context) {
        int count = 0;
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        AssetManager am = context.getAssets();
        try {
            List<String> codeList = getQQFaceStringList(context);
            if(codeList == null){
                return text;
            }

            HashMap<String, String> qqFaceMap = parseQQFaceMap(codeList);

            if(qqFaceMap == null){
                return text;
            }

            // After unescaping, the pattern matches "[", then one or more ASCII letters, digits,
            // slashes or characters in U+4E00–U+9FA5, then "]". Spaces or other punctuation inside
            // the brackets prevent a match.
            String regexgroup = "\\[[a-zA-Z0-9\\/\\u4e00-\\u9fa5]+\\]";
            Pattern p = Pattern.compile(regexgroup);
            Matcher m = p.matcher(text);
            // Positions come from the input, and style holds the same characters because nothing
            // is replaced, so they can be used on style as they are.
            while (m.find()) {
                count++;
                String emojiString = m.group();
                int start = m.start();
                // The full match, brackets included, is the lookup key. The value is a file name
                // relative to "qqface/".
                String face = qqFaceMap.get(emojiString);
                //忽略不支持的表情
                if(TextUtils.isEmpty(face))
                    continue;
                // If the file is missing, open throws and the catch below ends the loop, so later
                // tokens keep their plain text.
                InputStream is = am.open("qqface/" + face);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Asks the decoder for RGB_565, two bytes per pixel with no alpha channel, which
                // uses half the memory of ARGB_8888 where the decoder honours it.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap bmap = BitmapFactory.decodeStream(is, null, options);
                Drawable d = new BitmapDrawable(bmap);
                // 30 × BASE_DENSITY × scaleAverage, truncated to int. With a product of 2.0 × 1.5,
                // the image is 90 pixels square.
                int size = (int) (30 * ttapplication.BASE_DENSITY * ttapplication.scaleAverage);
                // The bitmap is drawn scaled into these square bounds, whatever its own size or
                // aspect ratio.
                d.setBounds(0, 0, size, size);
                CenteredImageSpan span = new CenteredImageSpan(d);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the token out of the
                // image span.
                style.setSpan(span, start, start + emojiString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            // An exception ends the loop. Spans set before it stay on the returned builder.
            e.printStackTrace();
        }
        return style;
    }

    /**
     * Returns content with an image span over the characters at indices 3 and 4 (end index 5 is
     * exclusive), so those two characters are drawn as the redpacket_adapter_message drawable.
     * content must have at least five characters, or setSpan throws; nothing here catches that.
     */
    public static SpannableStringBuilder addRedPacketSpan(Context context, String content){
        SpannableStringBuilder spb = new SpannableStringBuilder(content);
        Drawable packet = context.getResources().getDrawable(R.drawable.redpacket_adapter_message);
        // Width and height scale separately, 14 × scaleX by 16 × scaleY, both truncated to int.
        // For example, scaleX = 2 gives a width of 28.
        packet.setBounds(0, 0, (int)(14 * ttapplication.scaleX), (int)(16 * ttapplication.scaleY));
        // ALIGN_BASELINE puts the bottom of the image on the text baseline rather than on the
        // bottom of the line.
        ImageSpan span = new ImageSpan(packet, ImageSpan.ALIGN_BASELINE);
        // SPAN_INCLUSIVE_EXCLUSIVE means text later inserted at index 3 joins the span, while text
        // inserted at index 5 does not.
        spb.setSpan(span, 3, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spb;
    }
}
