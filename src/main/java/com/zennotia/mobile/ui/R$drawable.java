/*
 * Names int constants for drawables, with no methods and no instances, so other code can only read
 * its fields. The fields are compile-time constants that Java inlines into each class that reads
 * them, so renumbering one here does not reach callers that were already compiled. Values increase
 * strictly in declaration order from 2131230869 to 2131231844, so every name has its own value.
 */
package com.zennotia.mobile.ui;

public final class R$drawable {
    /**
     * bg_actionbar stands apart from the rest: the next value, btn_uploadphoto, is 129 higher
     * (2131230998 − 2131230869).
     */
    public static final int bg_actionbar = 2131230869;
    /**
     * The three btn_uploadphoto constants follow one another at 2131230998, 2131230999 and
     * 2131231000, as the ic_popup_close_22dp trio does at 2131231404 to 2131231406; that offset is
     * only how the values fall, not something the class defines, so each name is referenced
     * directly.
     */
    public static final int btn_uploadphoto = 2131230998;
    public static final int btn_uploadphoto_onclick = 2131230999;
    public static final int btn_uploadphoto_select = 2131231000;
    public static final int circle2_onclick = 2131231015;
    public static final int close = 2131231019;
    public static final int dash_border = 2131231062;
    public static final int default_photopreparation_347dp = 2131231071;
    public static final int ic_access_call_43dp = 2131231110;
    public static final int ic_action_previouspage_select = 2131231118;
    public static final int ic_address = 2131231119;
    public static final int ic_ai_calc = 2131231120;
    public static final int ic_basket_shopping = 2131231131;
    public static final int ic_bell = 2131231132;
    public static final int ic_bell_big = 2131231133;
    public static final int ic_bell_ornge = 2131231139;
    public static final int ic_building = 2131231143;
    public static final int ic_calc_info = 2131231144;
    public static final int ic_calc_info_gray = 2131231145;
    /**
     * The five ic_calltoaction_ constants fill 2131231153 to 2131231157 without a gap, in the name
     * order callback, chat, form, line, phone.
     */
    public static final int ic_calltoaction_callback = 2131231153;
    public static final int ic_calltoaction_chat = 2131231154;
    public static final int ic_calltoaction_form = 2131231155;
    public static final int ic_calltoaction_line = 2131231156;
    public static final int ic_calltoaction_phone = 2131231157;
    public static final int ic_gooh_arrow_trend_down = 2131231196;
    public static final int ic_gooh_house_chimney = 2131231197;
    public static final int ic_gooh_newspaper = 2131231198;
    public static final int ic_graduation = 2131231199;
    public static final int ic_house_building = 2131231202;
    public static final int ic_info2 = 2131231207;
    public static final int ic_launcher = 2131231210;
    public static final int ic_line = 2131231215;
    public static final int ic_location_dot = 2131231235;
    /**
     * The eight ic_map_filter_ constants run from 2131231247 to 2131231254; the value 2131231255
     * belongs to no name here, and the ic_map_search_ constants resume at 2131231256.
     */
    public static final int ic_map_filter_car_shopping = 2131231247;
    public static final int ic_map_filter_graduation_cap = 2131231248;
    public static final int ic_map_filter_house_medical = 2131231249;
    public static final int ic_map_filter_sack_dollar = 2131231250;
    public static final int ic_map_filter_tower_cell = 2131231251;
    public static final int ic_map_filter_train_subway = 2131231252;
    public static final int ic_map_filter_tree = 2131231253;
    public static final int ic_map_filter_utensils = 2131231254;
    public static final int ic_map_search_caret_down = 2131231256;
    public static final int ic_map_search_caret_up = 2131231257;
    public static final int ic_map_search_chevron_down_solid = 2131231258;
    public static final int ic_map_search_chevron_right_solid = 2131231259;
    public static final int ic_map_search_chevron_up_solid = 2131231260;
    public static final int ic_map_search_home_entry = 2131231261;
    public static final int ic_map_search_house_solid = 2131231262;
    public static final int ic_map_search_list_solid = 2131231263;
    public static final int ic_menu_previouspage_30dp = 2131231352;
    public static final int ic_menu_previouspage_30dp_onclick = 2131231353;
    public static final int ic_popup_close_22dp = 2131231404;
    public static final int ic_popup_close_22dp_onclick = 2131231405;
    public static final int ic_popup_close_22dp_select = 2131231406;
    public static final int ic_route_planning = 2131231424;
    public static final int ic_sparkles = 2131231439;
    public static final int ic_swap_arrow = 2131231442;
    public static final int ic_toast_fail = 2131231445;
    public static final int ic_toast_suc = 2131231446;
    public static final int ic_toast_suc2 = 2131231447;
    public static final int ic_train_subway = 2131231450;
    public static final int ic_tree = 2131231452;
    public static final int line_bubble = 2131231506;
    public static final int loading = 2131231512;
    public static final int loading_n = 2131231513;
    public static final int map_filter_btn_selector = 2131231534;
    public static final int map_menufilter_divider = 2131231540;
    public static final int map_search_event_entry = 2131231546;
    public static final int progress_hud_bg = 2131231642;
    /**
     * zennotia_magnifier is declared between progress_hud_bg (2131231642) and the
     * rounded_corner_border_ group (from 2131231664), which shows that declaration order follows
     * the values, not the alphabet.
     */
    public static final int zennotia_magnifier = 2131231648;
    /**
     * Each rounded_corner_border_ constant is its own value even where names differ in one
     * segment, e.g. _r5_bedeeef_sd8d8d8 is 2131231691 and _r5_bedeeef_sde2635 is 2131231692; a
     * mistyped name that matches no field fails to compile, but one that matches a sibling
     * compiles and silently picks the other value.
     */
    public static final int rounded_corner_border_edm_r5_bf2f2f2_sf2f2f2 = 2131231664;
    public static final int rounded_corner_border_edm_r5_bfff6e6_sff7d0a = 2131231665;
    public static final int rounded_corner_border_r0_bffe9cf = 2131231672;
    public static final int rounded_corner_border_r0_bffffff_sd8d8d8 = 2131231673;
    public static final int rounded_corner_border_r0_sf2f2f2 = 2131231674;
    public static final int rounded_corner_border_r100_b4e9595 = 2131231675;
    public static final int rounded_corner_border_r100_bffa63d = 2131231676;
    public static final int rounded_corner_border_r20_b728bc1 = 2131231677;
    public static final int rounded_corner_border_r20_bf0f7ff_sc8cfdb = 2131231678;
    public static final int rounded_corner_border_r26blbr_bwhite = 2131231679;
    public static final int rounded_corner_border_r2_b666666 = 2131231680;
    public static final int rounded_corner_border_r2dot5_b4d3c3c43 = 2131231681;
    public static final int rounded_corner_border_r30_bff8a00 = 2131231682;
    public static final int rounded_corner_border_r3_bf2f2f2 = 2131231683;
    public static final int rounded_corner_border_r5_bb9b9b9_sffffff = 2131231686;
    public static final int rounded_corner_border_r5_bedeeef_sd8d8d8 = 2131231691;
    public static final int rounded_corner_border_r5_bedeeef_sde2635 = 2131231692;
    public static final int rounded_corner_border_r5_bf2f2f2 = 2131231693;
    public static final int rounded_corner_border_r5_bfafafa = 2131231694;
    public static final int rounded_corner_border_r5_bff7d0a = 2131231696;
    public static final int rounded_corner_border_r5_bff8a00 = 2131231697;
    public static final int rounded_corner_border_r5_bffc076 = 2131231698;
    public static final int rounded_corner_border_r5_bfff6e6_sff7d0a = 2131231699;
    public static final int rounded_corner_border_r5_bfff6eb_s0c87dd = 2131231701;
    public static final int rounded_corner_border_r5_bfff6eb_sffe9cf = 2131231702;
    public static final int rounded_corner_border_r5_bfff6eb_sfff6eb = 2131231703;
    public static final int rounded_corner_border_r5_bffffff_s0c87dd = 2131231704;
    public static final int rounded_corner_border_r5_bffffff_s728bc1 = 2131231705;
    public static final int rounded_corner_border_r5_bffffff_sbababa = 2131231706;
    public static final int rounded_corner_border_r5_bffffff_sbdbdbd = 2131231707;
    public static final int rounded_corner_border_r5_bffffff_sblack333 = 2131231708;
    public static final int rounded_corner_border_r5_bffffff_sd8d8d8 = 2131231709;
    public static final int rounded_corner_border_r5_bffffff_sf0e5cb = 2131231710;
    public static final int rounded_corner_border_r5_bffffff_sf73131 = 2131231711;
    public static final int rounded_corner_border_r5_bffffff_sfe7021 = 2131231712;
    public static final int rounded_corner_border_r5_bffffff_sff7d0a = 2131231713;
    public static final int rounded_corner_border_r5_bffffff_sff9933 = 2131231714;
    public static final int rounded_corner_border_r5_bwhite_cardshadow = 2131231717;
    /**
     * rounded_corner_border_r5_fea857 is one above _r5_bwhite_cardshadow at 2131231718, and the
     * next name, _r5ltrt_bwhite, skips ahead to 2131231730.
     */
    public static final int rounded_corner_border_r5_fea857 = 2131231718;
    public static final int rounded_corner_border_r5ltrt_bwhite = 2131231730;
    public static final int rounded_corner_border_tltr10_linegradient_ff5a00_ff8f03 = 2131231753;
    public static final int rounded_corner_border_trbr5_bff7d0a = 2131231754;
    public static final int rounded_corner_border_trbr5_bffb35c = 2131231755;
    public static final int rounded_corner_border_trtl10_bwhite = 2131231756;
    public static final int rounded_corner_bordergray_r5_bgwhite = 2131231758;
    public static final int shadow_bottom_1x6 = 2131231774;
    public static final int style1_btn_bg = 2131231806;
    public static final int style1_btn_hover = 2131231807;
    public static final int style1_btn_selector = 2131231808;
    /**
     * The four tab_ constants are spread out at 2131231832, 2131231837, 2131231840 and 2131231844,
     * the last being the highest value in this class.
     */
    public static final int tab_mainpage_underline_select = 2131231832;
    public static final int tab_underline_rough = 2131231837;
    public static final int tab_underline_select = 2131231840;
    public static final int tab_underline_slim = 2131231844;

    /**
     * With the constructor private and the class final, there are no instances and no subclasses;
     * every use is a static field read.
     */
    private R$drawable() {
    }
}
