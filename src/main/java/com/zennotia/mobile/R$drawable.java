/*
 * Maps 733 names to distinct int constants. The class holds no methods and no mutable state, and
 * because it is final with a private constructor, its fields can only be read statically, as in
 * R$drawable.add. Every value has the upper half 0x7f08, and the lower 16 bits rise strictly down
 * the list from 0x0078 to 0x0475, with gaps between some neighbours. Lookups go by field name
 * only: nothing maps a number back to a name, so tracing an id seen at run time means searching
 * these literals.
 */
package com.zennotia.mobile;

/**
 * 主要用來存取 res/drawable資料夾下的所有元件
 */
public final class R$drawable {
    /**
     * As the only constructor, and a private one, it stops any other class from creating an
     * instance, and final stops subclassing, so nothing can add state to the table. Every field
     * below is reached through the class name without an object.
     */
    private R$drawable() {}
    /**
     * Printed as a plain int, this smallest value reads 2131230840: 0x7f080000 is 2131230720, and
     * the low part 0x78 adds 120. Integer.toHexString turns such a decimal back into 7f080078,
     * which is the form to search for here when an id shows up in a log or debugger.
     */
    public static final int above_shadow = 0x7f080078;
    /**
     * Each field is static final and set from a literal, so Java treats it as a compile-time
     * constant and copies the number into every class that reads it. Editing a value here changes
     * nothing in those classes until they are recompiled, and a stale reader keeps the old number
     * without any error.
     */
    public static final int actionbar_bg = 0x7f080079;
    /**
     * add sits at 0x7f08007a and the next field at 0x7f08007d, so no field here has 0x7b or 0x7c.
     * add + 1 therefore names nothing in this class, and a neighbouring id has to be taken from
     * its own field, not computed.
     */
    public static final int add = 0x7f08007a;
    /**
     * The eleven apptheme_btn_radio_ fields from here through
     * apptheme_btn_radio_on_pressed_holo_light fill 0x7f08007d to 0x7f080087 with no gap (0x87 −
     * 0x7d + 1 = 11). Inside this run the values follow character-code order of the names, so
     * off_disabled_focused comes before off_disabled because 'f' sorts before 'h'.
     */
    public static final int apptheme_btn_radio_holo_light = 0x7f08007d;
    public static final int apptheme_btn_radio_off_disabled_focused_holo_light = 0x7f08007e;
    public static final int apptheme_btn_radio_off_disabled_holo_light = 0x7f08007f;
    public static final int apptheme_btn_radio_off_focused_holo_light = 0x7f080080;
    public static final int apptheme_btn_radio_off_holo_light = 0x7f080081;
    public static final int apptheme_btn_radio_off_pressed_holo_light = 0x7f080082;
    public static final int apptheme_btn_radio_on_disabled_focused_holo_light = 0x7f080083;
    public static final int apptheme_btn_radio_on_disabled_holo_light = 0x7f080084;
    public static final int apptheme_btn_radio_on_focused_holo_light = 0x7f080085;
    public static final int apptheme_btn_radio_on_holo_light = 0x7f080086;
    public static final int apptheme_btn_radio_on_pressed_holo_light = 0x7f080087;
    /**
     * auction (0x88) and bank (0x8e) are six apart, leaving 0x89 to 0x8d empty. Across the whole
     * table the low 16 bits span 0x0078 to 0x0475, which is 1022 possible values; 733 of them
     * carry a field and the other 289 have none, so gaps like this recur throughout the list.
     */
    public static final int auction = 0x7f080088;
    /**
     * Because the values rise strictly down the list, no two fields share one. Any of them can
     * therefore appear together as case labels in a single switch without a duplicate-label
     * compile error.
     */
    public static final int bank = 0x7f08008e;
    public static final int bank_hover = 0x7f08008f;
    /**
     * banner_01 at 0x90 and banner_02 at 0x91 are adjacent, so here the numeric suffix and the
     * value move together. That match holds only where the literals show it; the spinner_ fields
     * further down break it.
     */
    public static final int banner_01 = 0x7f080090;
    public static final int banner_02 = 0x7f080091;
    public static final int bed = 0x7f080092;
    public static final int bed_hover = 0x7f080093;
    public static final int below_shadow = 0x7f080094;
    public static final int bg_actionbar = 0x7f080095;
    public static final int bg_black = 0x7f080096;
    public static final int bg_chat_sticker_gradient = 0x7f080097;
    public static final int bg_confirm_btn = 0x7f080098;
    public static final int bg_confirm_corner_btn = 0x7f080099;
    public static final int bg_dialog_round = 0x7f08009a;
    public static final int bg_empage = 0x7f08009b;
    public static final int bg_empage_bitmap = 0x7f08009c;
    public static final int bg_footer_opacity100 = 0x7f08009d;
    public static final int bg_footer_opacity50 = 0x7f08009e;
    public static final int bg_group_date = 0x7f08009f;
    public static final int bg_img_list_mask = 0x7f0800a0;
    public static final int bg_img_mask = 0x7f0800a1;
    public static final int bg_img_page_label = 0x7f0800a2;
    public static final int bg_index_menu = 0x7f0800a3;
    public static final int bg_index_menu_onclick = 0x7f0800a4;
    public static final int bg_index_menu_select = 0x7f0800a5;
    public static final int bg_index_nav = 0x7f0800a6;
    public static final int bg_intel_main_tab_unread_dot = 0x7f0800a7;
    public static final int bg_intel_preset_group = 0x7f0800a8;
    public static final int bg_intel_recom_tab_outer = 0x7f0800a9;
    public static final int bg_intel_subscribe_btn_delete = 0x7f0800aa;
    public static final int bg_intel_subscribe_btn_primary = 0x7f0800ab;
    public static final int bg_intro = 0x7f0800ac;
    public static final int bg_intro2 = 0x7f0800ad;
    /**
     * bg_intro2_1 to bg_intro2_5 occupy 0x7f0800ae to 0x7f0800b2 in suffix order, so bg_intro2_1 +
     * n gives bg_intro2_(n+1) for n from 0 to 4. With n = 5 the sum is 0x7f0800b3, which is
     * bg_intro2_pub_1, not a sixth entry of the run.
     */
    public static final int bg_intro2_1 = 0x7f0800ae;
    public static final int bg_intro2_2 = 0x7f0800af;
    public static final int bg_intro2_3 = 0x7f0800b0;
    public static final int bg_intro2_4 = 0x7f0800b1;
    public static final int bg_intro2_5 = 0x7f0800b2;
    public static final int bg_intro2_pub_1 = 0x7f0800b3;
    public static final int bg_intro2_pub_2 = 0x7f0800b4;
    public static final int bg_line_addf = 0x7f0800b5;
    public static final int bg_login = 0x7f0800b6;
    public static final int bg_login_btn = 0x7f0800b7;
    public static final int bg_login_edt = 0x7f0800b8;
    public static final int bg_login_fb_btn = 0x7f0800b9;
    public static final int bg_login_google_btn = 0x7f0800ba;
    public static final int bg_map_itembg = 0x7f0800bb;
    public static final int bg_map_itemcount = 0x7f0800bc;
    public static final int bg_map_itemcount_n_b = 0x7f0800bd;
    public static final int bg_map_itemcount_n_o = 0x7f0800be;
    /**
     * bg_map_itemcount_n_o ends at 0x7f0800be and bg_numberbox resumes at 0x7f0800c1, so 0xbf and
     * 0xc0 carry no field. Walking ids upward from bg_map_itembg would hit those two empty values
     * before reaching bg_numberbox.
     */
    public static final int bg_numberbox = 0x7f0800c1;
    public static final int bg_page_robe = 0x7f0800c2;
    public static final int bg_popup = 0x7f0800c3;
    public static final int bg_pref_slanted = 0x7f0800c4;
    /**
     * bg_zennotia_custom_toast sits between bg_pref_slanted and
     * bg_round_sellmkt_analysis_to_sellinstock both in position and in value (0xc4 < 0xc5 < 0xc6),
     * although its name would sort later. Value order here does not track spelling, so find a
     * field by its name, never by its assumed alphabetical place.
     */
    public static final int bg_zennotia_custom_toast = 0x7f0800c5;
    public static final int bg_round_sellmkt_analysis_to_sellinstock = 0x7f0800c6;
    /**
     * bg_select_actionbar at 0xc9 follows 0xc6, with 0xc7 and 0xc8 unassigned. The next field sits
     * at 0xcb, so 0xca is empty as well.
     */
    public static final int bg_select_actionbar = 0x7f0800c9;
    /**
     * The thirteen bg_sell_priority_ fields from here to bg_sell_priority_sort_replace_btn occupy
     * 0x7f0800cb to 0x7f0800d7 without a break, one value per field. The choose_ entries take the
     * lower values and the sort_ entries the higher ones.
     */
    public static final int bg_sell_priority_choose_btn_cancel = 0x7f0800cb;
    public static final int bg_sell_priority_choose_btn_primary_disabled = 0x7f0800cc;
    public static final int bg_sell_priority_choose_btn_primary_enabled = 0x7f0800cd;
    public static final int bg_sell_priority_choose_checkbox_checked = 0x7f0800ce;
    public static final int bg_sell_priority_choose_checkbox_unchecked = 0x7f0800cf;
    public static final int bg_sell_priority_choose_radio_checked = 0x7f0800d0;
    public static final int bg_sell_priority_choose_radio_unchecked = 0x7f0800d1;
    public static final int bg_sell_priority_choose_search_default = 0x7f0800d2;
    public static final int bg_sell_priority_choose_search_filtered = 0x7f0800d3;
    public static final int bg_sell_priority_choose_sheet = 0x7f0800d4;
    public static final int bg_sell_priority_sort_add_slot = 0x7f0800d5;
    public static final int bg_sell_priority_sort_cta = 0x7f0800d6;
    public static final int bg_sell_priority_sort_replace_btn = 0x7f0800d7;
    public static final int bg_send = 0x7f0800d8;
    public static final int bg_signup_btn = 0x7f0800d9;
    public static final int bg_subscribe_success_btn_primary = 0x7f0800da;
    public static final int bg_subscribe_success_btn_secondary = 0x7f0800db;
    public static final int bg_subscribe_success_sheet = 0x7f0800dc;
    public static final int bg_trans = 0x7f0800dd;
    /**
     * bg_zhanqing_1 to bg_zhanqing_5 are contiguous from 0x7f0800de. For example, bg_zhanqing_1 +
     * 4 = 0x7f0800e2 = bg_zhanqing_5, while bg_zhanqing_1 + 5 = 0x7f0800e3, which is
     * bottom_sheet_handle.
     */
    public static final int bg_zhanqing_1 = 0x7f0800de;
    public static final int bg_zhanqing_2 = 0x7f0800df;
    public static final int bg_zhanqing_3 = 0x7f0800e0;
    public static final int bg_zhanqing_4 = 0x7f0800e1;
    public static final int bg_zhanqing_5 = 0x7f0800e2;
    public static final int bottom_sheet_handle = 0x7f0800e3;
    /**
     * bottom_sheet_handle ends at 0xe3 and btn_close_items_selector starts at 0xe8, so 0xe4 to
     * 0xe7 are empty. btn_delete follows at 0xe9, and btn_explanation skips 0xea to land on 0xeb.
     */
    public static final int btn_close_items_selector = 0x7f0800e8;
    public static final int btn_delete = 0x7f0800e9;
    public static final int btn_explanation = 0x7f0800eb;
    public static final int btn_index_buy = 0x7f0800ec;
    public static final int btn_index_buy_onclick = 0x7f0800ed;
    public static final int btn_index_buy_select = 0x7f0800ee;
    public static final int btn_index_customerneed = 0x7f0800ef;
    public static final int btn_index_effect_default = 0x7f0800f0;
    public static final int btn_index_effect_new = 0x7f0800f1;
    public static final int btn_index_effect_track_64dp = 0x7f0800f2;
    public static final int btn_index_goodhouse = 0x7f0800f3;
    /**
     * btn_index_instant_messenger (0xf4) and btn_index_instantmessenger (0xf6) differ only by an
     * underscore yet hold different values, with btn_index_instantmessage_select (0xf5) between
     * them. A one-character slip in a reference compiles and silently selects another entry.
     */
    public static final int btn_index_instant_messenger = 0x7f0800f4;
    public static final int btn_index_instantmessage_select = 0x7f0800f5;
    public static final int btn_index_instantmessenger = 0x7f0800f6;
    public static final int btn_index_instantmessenger_onclick = 0x7f0800f7;
    public static final int btn_index_lineoa = 0x7f0800f8;
    public static final int btn_index_map = 0x7f0800f9;
    public static final int btn_index_mapsearch = 0x7f0800fa;
    public static final int btn_index_new_zanqing = 0x7f0800fb;
    public static final int btn_index_newgoodhouse = 0x7f0800fc;
    public static final int btn_index_realprice = 0x7f0800fd;
    public static final int btn_index_realtor = 0x7f0800fe;
    public static final int btn_index_realtor_user_needs_search = 0x7f0800ff;
    public static final int btn_index_rent = 0x7f080100;
    public static final int btn_index_rent_onclick = 0x7f080101;
    public static final int btn_index_rent_select = 0x7f080102;
    public static final int btn_index_renthousekey_64dp = 0x7f080103;
    public static final int btn_index_reserve = 0x7f080104;
    public static final int btn_index_reserve_onclick = 0x7f080105;
    public static final int btn_index_reserve_select = 0x7f080106;
    public static final int btn_index_track = 0x7f080107;
    public static final int btn_index_turbolister = 0x7f080108;
    public static final int btn_index_zanqing_default = 0x7f080109;
    public static final int btn_info = 0x7f08010a;
    public static final int btn_join_agent = 0x7f08010b;
    public static final int btn_join_general = 0x7f08010c;
    public static final int btn_join_homeowner = 0x7f08010d;
    public static final int btn_login = 0x7f08010e;
    public static final int btn_logout = 0x7f08010f;
    public static final int btn_price = 0x7f080110;
    /**
     * btn_price is 0x110 and btn_send is 0x115, leaving four values (0x111 to 0x114) empty.
     * bubble1 at 0x119 skips three more (0x116 to 0x118).
     */
    public static final int btn_send = 0x7f080115;
    public static final int bubble1 = 0x7f080119;
    public static final int bubble2 = 0x7f08011a;
    public static final int bus = 0x7f08011b;
    public static final int bus_hover = 0x7f08011c;
    public static final int certification = 0x7f08011d;
    public static final int certification_hover = 0x7f08011e;
    public static final int check = 0x7f08011f;
    public static final int check_gray = 0x7f080120;
    public static final int check_green = 0x7f080121;
    public static final int checkbox_checked = 0x7f080122;
    public static final int checkbox_selector = 0x7f080123;
    public static final int checkbox_unchecked = 0x7f080124;
    public static final int circle = 0x7f080125;
    public static final int circle2 = 0x7f080126;
    public static final int circle2_onclick = 0x7f080127;
    public static final int circle3 = 0x7f080128;
    public static final int circle4 = 0x7f080129;
    public static final int circle_shape_community_expert = 0x7f08012a;
    public static final int close = 0x7f08012b;
    public static final int close_l = 0x7f08012c;
    public static final int close_s = 0x7f08012d;
    public static final int color_0000 = 0x7f08012e;
    public static final int color_press_424749 = 0x7f08012f;
    /**
     * Between color_press_424749 at 0x12f and this field at 0x157 lie 0x157 − 0x12f − 1 = 39
     * values with no field. default_member2_48dp (0x157) and default_member3_48dp (0x158) precede
     * default_member_48dp (0x159), consistent with character-code order, where '2' and '3' come
     * before '_'.
     */
    public static final int default_member2_48dp = 0x7f080157;
    public static final int default_member3_48dp = 0x7f080158;
    public static final int default_member_48dp = 0x7f080159;
    public static final int default_member_67dp = 0x7f08015a;
    public static final int default_member_77dp = 0x7f08015b;
    public static final int default_member_80dp = 0x7f08015c;
    /**
     * default_photo_preparation_119dp and default_photo_preparation_180dp (0x15d, 0x15e) have an
     * underscore inside photo_preparation, while default_photopreparation_347dp (0x15f) does not.
     * A reference must match each spelling exactly, because the compiler rejects only names that
     * do not exist, not ones that are close.
     */
    public static final int default_photo_preparation_119dp = 0x7f08015d;
    public static final int default_photo_preparation_180dp = 0x7f08015e;
    public static final int default_photopreparation_347dp = 0x7f08015f;
    /**
     * detail_menu at 0x167 follows 0x15f, so the seven values 0x160 to 0x166 have no field.
     */
    public static final int detail_menu = 0x7f080167;
    public static final int dialog_bg_inset = 0x7f080168;
    public static final int divider = 0x7f080169;
    public static final int downarrow = 0x7f08016a;
    public static final int eye_close = 0x7f08016b;
    public static final int eye_open = 0x7f08016c;
    public static final int fav_btn_state = 0x7f08016f;
    public static final int fav_sheet_filtertag_text_bg_selector = 0x7f080170;
    public static final int feedback_icon = 0x7f080171;
    public static final int food = 0x7f080174;
    public static final int food_hover = 0x7f080175;
    public static final int frame_26087410 = 0x7f080176;
    public static final int func_btn2 = 0x7f080177;
    public static final int func_btn3 = 0x7f080178;
    public static final int gov = 0x7f08017b;
    public static final int gov_hover = 0x7f08017c;
    public static final int gradient_angle0_sffe9cf_e00ffd7a7 = 0x7f08017d;
    public static final int gradient_angle90_sffd7a7_efff5e9 = 0x7f08017e;
    public static final int gradient_divider = 0x7f08017f;
    public static final int history_page_details = 0x7f080180;
    public static final int history_page_recommend = 0x7f080181;
    public static final int hospital = 0x7f080182;
    public static final int hospital_hover = 0x7f080183;
    public static final int hot = 0x7f080184;
    /**
     * ic_access_call_43dp (0x186) and ic_accesscall_43dp (0x187) differ only by one underscore and
     * are separate fields with separate values. A change made through one name leaves the other
     * untouched.
     */
    public static final int ic_access_call_22dp = 0x7f080185;
    public static final int ic_access_call_43dp = 0x7f080186;
    public static final int ic_accesscall_43dp = 0x7f080187;
    public static final int ic_action_blockade_active_33dp = 0x7f080188;
    public static final int ic_action_blockade_normal_33dp = 0x7f080189;
    public static final int ic_action_favorite_active_select = 0x7f08018a;
    public static final int ic_action_favorite_normal_select = 0x7f08018b;
    public static final int ic_action_list_select = 0x7f08018c;
    public static final int ic_action_map_select = 0x7f08018d;
    public static final int ic_action_previouspage_select = 0x7f08018e;
    public static final int ic_alerts_22dp = 0x7f080191;
    public static final int ic_apts = 0x7f080192;
    public static final int ic_arrow = 0x7f080193;
    public static final int ic_arrowdown = 0x7f080198;
    public static final int ic_arrowup = 0x7f080199;
    public static final int ic_baseline_expand_more_24 = 0x7f08019a;
    public static final int ic_bell_big_orange = 0x7f08019e;
    public static final int ic_bell_botom_noti = 0x7f08019f;
    public static final int ic_bell_grantright_message_botom = 0x7f0801a0;
    public static final int ic_bell_off_goohoo = 0x7f0801a1;
    public static final int ic_bell_on_goohoo = 0x7f0801a2;
    public static final int ic_bell_suc_message_botom = 0x7f0801a4;
    public static final int ic_blockade_active_30dp = 0x7f0801a5;
    public static final int ic_box_check_solid = 0x7f0801a6;
    public static final int ic_calendar = 0x7f0801aa;
    /**
     * ic_calendar at 0x1aa and ic_cancel at 0x1b7 are neighbours in the list, yet twelve values
     * between them (0x1ab to 0x1b6) are empty.
     */
    public static final int ic_cancel = 0x7f0801b7;
    public static final int ic_category_fcland = 0x7f0801b8;
    public static final int ic_category_location = 0x7f0801b9;
    public static final int ic_category_save = 0x7f0801ba;
    public static final int ic_category_space = 0x7f0801bb;
    public static final int ic_checkmark_white = 0x7f0801bd;
    public static final int ic_chevron_right = 0x7f0801be;
    public static final int ic_circle_exclamation = 0x7f0801bf;
    public static final int ic_circle_xmark_solid = 0x7f0801c0;
    public static final int ic_clear = 0x7f0801c1;
    public static final int ic_clinch = 0x7f0801c4;
    public static final int ic_close = 0x7f0801c6;
    public static final int ic_collapse = 0x7f0801c7;
    public static final int ic_comment_dots = 0x7f0801c8;
    /**
     * ic_community (0x1c9), ic_community_expert (0x1ca) and ic_comunity (0x1cb) are three distinct
     * fields. The first and last differ by a single letter, so a typo between them compiles and
     * returns the other value.
     */
    public static final int ic_community = 0x7f0801c9;
    public static final int ic_community_expert = 0x7f0801ca;
    public static final int ic_comunity = 0x7f0801cb;
    public static final int ic_continue_12dp = 0x7f0801cc;
    public static final int ic_crown = 0x7f0801cd;
    public static final int ic_ctabs_back_arror_24 = 0x7f0801ce;
    public static final int ic_deal = 0x7f0801cf;
    public static final int ic_detail_favorite = 0x7f0801d0;
    public static final int ic_dl = 0x7f0801d1;
    public static final int ic_down = 0x7f0801d2;
    public static final int ic_err_outline_24 = 0x7f0801d3;
    public static final int ic_eye = 0x7f0801d4;
    public static final int ic_favorite_50dp = 0x7f0801d5;
    public static final int ic_favorite_hover_50dp = 0x7f0801d6;
    public static final int ic_fb = 0x7f0801d7;
    public static final int ic_finish = 0x7f0801d8;
    public static final int ic_focus = 0x7f0801d9;
    public static final int ic_gear = 0x7f0801da;
    public static final int ic_google = 0x7f0801db;
    public static final int ic_gooh_arrow_trend_down = 0x7f0801dc;
    public static final int ic_gooh_house_chimney = 0x7f0801dd;
    public static final int ic_gooh_newspaper = 0x7f0801de;
    public static final int ic_green_norm_16dp = 0x7f0801e0;
    public static final int ic_handshake = 0x7f0801e1;
    public static final int ic_housebuilding_off_goohoo = 0x7f0801e3;
    public static final int ic_housebuilding_on_goohoo = 0x7f0801e4;
    public static final int ic_in_stock = 0x7f0801e5;
    public static final int ic_info = 0x7f0801e6;
    public static final int ic_info2 = 0x7f0801e7;
    public static final int ic_intel_subscribe_limit_warning = 0x7f0801e8;
    public static final int ic_launcher = 0x7f0801ea;
    public static final int ic_legalize_mobile = 0x7f0801eb;
    public static final int ic_legalize_occupation = 0x7f0801ec;
    public static final int ic_license_expired = 0x7f0801ed;
    public static final int ic_license_notyet = 0x7f0801ee;
    public static final int ic_linefriend = 0x7f0801f0;
    public static final int ic_list_about = 0x7f0801f1;
    public static final int ic_list_about_22dp = 0x7f0801f2;
    public static final int ic_list_content_discard_22dp = 0x7f0801f3;
    public static final int ic_list_download_22dp = 0x7f0801f4;
    public static final int ic_list_gear = 0x7f0801f5;
    public static final int ic_list_loudspeaker = 0x7f0801f6;
    public static final int ic_list_loudspeaker_22dp = 0x7f0801f7;
    public static final int ic_list_next_22dp = 0x7f0801f8;
    /**
     * ic_list_zennotia and ic_list_zennotia_22dp take 0x1f9 and 0x1fa, before ic_list_rating_22dp
     * at 0x1fb, though 'r' sorts before 'z'. The same happens with ic_menu_zennotia_22dp,
     * ic_zennotia_30dp and zennotia further down, so a value cannot be inferred from where its
     * name would sort.
     */
    public static final int ic_list_zennotia = 0x7f0801f9;
    public static final int ic_list_zennotia_22dp = 0x7f0801fa;
    public static final int ic_list_rating_22dp = 0x7f0801fb;
    public static final int ic_list_recommend = 0x7f0801fc;
    public static final int ic_list_recommend_22dp = 0x7f0801fd;
    public static final int ic_list_setting_22dp = 0x7f0801fe;
    public static final int ic_list_sweeping_22dp = 0x7f0801ff;
    public static final int ic_list_unfold_22dp = 0x7f080200;
    public static final int ic_location = 0x7f080201;
    public static final int ic_location_30dp = 0x7f080202;
    public static final int ic_location_onclick_30dp = 0x7f080204;
    public static final int ic_location_pin_cream = 0x7f080205;
    public static final int ic_lock_solid = 0x7f080206;
    public static final int ic_magnifier = 0x7f08020a;
    public static final int ic_magnifying_glass = 0x7f08020b;
    public static final int ic_magnifying_glass_solid = 0x7f08020c;
    public static final int ic_mail_25dp = 0x7f08020d;
    public static final int ic_management = 0x7f08020e;
    /**
     * ic_map_flating takes 0x217 after ic_management at 0x20e, leaving eight empty values (0x20f
     * to 0x216). ic_menu_accesscall resumes only at 0x221, so another nine (0x218 to 0x220) are
     * empty.
     */
    public static final int ic_map_flating = 0x7f080217;
    /**
     * From here to ic_menu_yafang_32dp the ic_menu_ fields form the longest unbroken run in the
     * table: 122 consecutive values from 0x7f080221 to 0x7f08029a (0x29a − 0x221 + 1 = 122), one
     * per field. Offsets inside the run are exact; for example, ic_menu_accesscall + 5 = 0x226 =
     * ic_menu_accesscall_select.
     */
    public static final int ic_menu_accesscall = 0x7f080221;
    public static final int ic_menu_accesscall_30dp = 0x7f080222;
    public static final int ic_menu_accesscall_30dp_onclick = 0x7f080223;
    public static final int ic_menu_accesscall_hover = 0x7f080224;
    public static final int ic_menu_accesscall_hover_30dp = 0x7f080225;
    public static final int ic_menu_accesscall_select = 0x7f080226;
    public static final int ic_menu_ad_30dp = 0x7f080227;
    public static final int ic_menu_alonesuite_32dp = 0x7f080228;
    public static final int ic_menu_area_48dp = 0x7f080229;
    public static final int ic_menu_autoupdate_30dp = 0x7f08022a;
    public static final int ic_menu_building_32dp = 0x7f08022b;
    public static final int ic_menu_buy_30dp_w = 0x7f08022c;
    public static final int ic_menu_buyhistory_30dp = 0x7f08022d;
    public static final int ic_menu_buyhistory_30dp_onclick = 0x7f08022e;
    public static final int ic_menu_buyhousekey_22dp = 0x7f08022f;
    public static final int ic_menu_carspace_32dp = 0x7f080230;
    public static final int ic_menu_city_48dp = 0x7f080231;
    public static final int ic_menu_cityarea_48dp = 0x7f080232;
    public static final int ic_menu_close_30dp_onclick = 0x7f080233;
    public static final int ic_menu_comment_22dp = 0x7f080234;
    public static final int ic_menu_delete_30dp = 0x7f080235;
    public static final int ic_menu_district_48dp = 0x7f080236;
    public static final int ic_menu_edit = 0x7f080237;
    public static final int ic_menu_edit_30dp = 0x7f080238;
    public static final int ic_menu_edit_30dp_onclick = 0x7f080239;
    public static final int ic_menu_edit_select = 0x7f08023a;
    public static final int ic_menu_emotion_commonuse = 0x7f08023b;
    public static final int ic_menu_expand_30dp = 0x7f08023c;
    public static final int ic_menu_expand_30dp_onclick = 0x7f08023d;
    public static final int ic_menu_expand_select = 0x7f08023e;
    public static final int ic_menu_factory_32dp = 0x7f08023f;
    public static final int ic_menu_fav_select = 0x7f080240;
    /**
     * ic_menu_favorit_cancel_30dp (0x241) is spelled without the final e, unlike
     * ic_menu_favorite_cancel_22dp (0x24a). Each must be referenced exactly as declared.
     */
    public static final int ic_menu_favorit_cancel_30dp = 0x7f080241;
    public static final int ic_menu_favorite_22dp = 0x7f080242;
    public static final int ic_menu_favorite_30dp = 0x7f080243;
    public static final int ic_menu_favorite_30dp_g = 0x7f080244;
    public static final int ic_menu_favorite_30dp_g_onclick = 0x7f080245;
    public static final int ic_menu_favorite_30dp_onclick = 0x7f080246;
    public static final int ic_menu_favorite_30dp_w = 0x7f080247;
    public static final int ic_menu_favorite_active_30dp = 0x7f080248;
    public static final int ic_menu_favorite_active_30dp_onclick = 0x7f080249;
    public static final int ic_menu_favorite_cancel_22dp = 0x7f08024a;
    public static final int ic_menu_favorite_normal_30dp = 0x7f08024b;
    public static final int ic_menu_favorite_normal_30dp_onclick = 0x7f08024c;
    public static final int ic_menu_favorite_normal_select = 0x7f08024d;
    public static final int ic_menu_favorite_selected_30dp = 0x7f08024e;
    public static final int ic_menu_gear_30dp = 0x7f08024f;
    public static final int ic_menu_hist_select = 0x7f080250;
    public static final int ic_menu_history_30dp = 0x7f080251;
    public static final int ic_menu_home_30dp = 0x7f080252;
    public static final int ic_menu_home_30dp_onclick = 0x7f080253;
    public static final int ic_menu_home_select = 0x7f080254;
    public static final int ic_menu_house_32dp = 0x7f080255;
    public static final int ic_menu_instant_messenger_30dp_w = 0x7f080256;
    public static final int ic_menu_instantmessenger = 0x7f080257;
    public static final int ic_menu_instantmessenger_30dp = 0x7f080258;
    public static final int ic_menu_instantmessenger_30dp_onclick = 0x7f080259;
    public static final int ic_menu_instantmessenger_hover = 0x7f08025a;
    public static final int ic_menu_instantmessenger_hover_30dp = 0x7f08025b;
    public static final int ic_menu_instantmessenger_select = 0x7f08025c;
    public static final int ic_menu_land_32dp = 0x7f08025d;
    public static final int ic_menu_legalize_30dp_w = 0x7f08025e;
    public static final int ic_menu_list_30dp = 0x7f08025f;
    public static final int ic_menu_list_30dp_onclick = 0x7f080260;
    public static final int ic_menu_lock_22dp = 0x7f080261;
    public static final int ic_menu_map_30dp = 0x7f080262;
    public static final int ic_menu_map_30dp_onclick = 0x7f080263;
    public static final int ic_menu_member_22dp = 0x7f080264;
    public static final int ic_menu_modify_30dp = 0x7f080265;
    public static final int ic_menu_more_30dp = 0x7f080266;
    public static final int ic_menu_more_30dp_onclick = 0x7f080267;
    public static final int ic_menu_more_select = 0x7f080268;
    public static final int ic_menu_mrt_48dp = 0x7f080269;
    public static final int ic_menu_nearby_48dp = 0x7f08026a;
    public static final int ic_menu_next_30dp_onclick = 0x7f08026b;
    public static final int ic_menu_note_30dp = 0x7f08026c;
    public static final int ic_menu_note_30dp_onclick = 0x7f08026d;
    public static final int ic_menu_object_22dp = 0x7f08026e;
    public static final int ic_menu_object_30dp = 0x7f08026f;
    public static final int ic_menu_object_30dp_onclick = 0x7f080270;
    public static final int ic_menu_object_select = 0x7f080271;
    public static final int ic_menu_office_32dp = 0x7f080272;
    public static final int ic_menu_open_30dp = 0x7f080273;
    public static final int ic_menu_other_32dp = 0x7f080274;
    public static final int ic_menu_partsuite_32dp = 0x7f080275;
    public static final int ic_menu_personal_30dp = 0x7f080276;
    public static final int ic_menu_previous_30dp_onclick = 0x7f080277;
    public static final int ic_menu_previouspage_30dp = 0x7f080278;
    public static final int ic_menu_previouspage_30dp_onclick = 0x7f080279;
    public static final int ic_menu_price_30dp_w = 0x7f08027a;
    public static final int ic_menu_quotation_22dp = 0x7f08027b;
    /**
     * ic_menu_zennotia_22dp takes 0x27c, between ic_menu_quotation_22dp (0x27b) and
     * ic_menu_remindoff_22dp (0x27d), a place its name would not sort into. The run stays
     * gap-free, but order inside it is by value, not by spelling.
     */
    public static final int ic_menu_zennotia_22dp = 0x7f08027c;
    public static final int ic_menu_remindoff_22dp = 0x7f08027d;
    public static final int ic_menu_remindon_22dp = 0x7f08027e;
    public static final int ic_menu_rent_30dp_w = 0x7f08027f;
    public static final int ic_menu_renthousekey_22dp = 0x7f080280;
    public static final int ic_menu_report_30dp = 0x7f080281;
    public static final int ic_menu_reserve = 0x7f080282;
    public static final int ic_menu_reserve_30dp = 0x7f080283;
    public static final int ic_menu_reserve_30dp_onclick = 0x7f080284;
    public static final int ic_menu_reserve_30dp_w = 0x7f080285;
    public static final int ic_menu_reserve_hover = 0x7f080286;
    public static final int ic_menu_reserve_hover_30dp = 0x7f080287;
    public static final int ic_menu_reserve_select = 0x7f080288;
    public static final int ic_menu_route_48dp = 0x7f080289;
    public static final int ic_menu_school_classification_48dp = 0x7f08028a;
    public static final int ic_menu_school_district_48dp = 0x7f08028b;
    public static final int ic_menu_schoolname_48dp = 0x7f08028c;
    public static final int ic_menu_share_22dp = 0x7f08028d;
    public static final int ic_menu_share_30dp = 0x7f08028e;
    public static final int ic_menu_sold_30dp = 0x7f08028f;
    public static final int ic_menu_station_48dp = 0x7f080290;
    public static final int ic_menu_store_32dp = 0x7f080291;
    public static final int ic_menu_storefront_32dp = 0x7f080292;
    public static final int ic_menu_unlock_22dp = 0x7f080293;
    public static final int ic_menu_update_22dp = 0x7f080294;
    public static final int ic_menu_update_30dp = 0x7f080295;
    public static final int ic_menu_user = 0x7f080296;
    public static final int ic_menu_w_buyhistory_30dp = 0x7f080297;
    public static final int ic_menu_w_renthistory_30dp = 0x7f080298;
    public static final int ic_menu_withdraw_30dp = 0x7f080299;
    public static final int ic_menu_yafang_32dp = 0x7f08029a;
    /**
     * The four values 0x29b to 0x29e between ic_menu_yafang_32dp and ic_new_item_num have no
     * field.
     */
    public static final int ic_new_item_num = 0x7f08029f;
    /**
     * ic_news (0x2a0), ic_news_on (0x2a1) and ic_newson (0x2a2) are three distinct fields. The
     * last two differ only by an underscore, so a slip between them compiles and quietly picks the
     * other value.
     */
    public static final int ic_news = 0x7f0802a0;
    public static final int ic_news_on = 0x7f0802a1;
    public static final int ic_newson = 0x7f0802a2;
    public static final int ic_obj_exam = 0x7f0802a3;
    public static final int ic_on_line = 0x7f0802a4;
    public static final int ic_pen = 0x7f0802a8;
    public static final int ic_personal_places = 0x7f0802a9;
    public static final int ic_phone_25dp = 0x7f0802aa;
    public static final int ic_phone_white = 0x7f0802ab;
    public static final int ic_popup_close_22dp = 0x7f0802ac;
    public static final int ic_popup_close_22dp_onclick = 0x7f0802ad;
    public static final int ic_price_cut = 0x7f0802af;
    public static final int ic_price_cut_green = 0x7f0802b0;
    public static final int ic_pricecut_notice = 0x7f0802b1;
    public static final int ic_pricecut_notice_on = 0x7f0802b2;
    public static final int ic_pub_list_sweeping_22dp = 0x7f0802b3;
    public static final int ic_pub_list_unfold_22dp = 0x7f0802b4;
    public static final int ic_pulltorefresh_arrow = 0x7f0802b5;
    /**
     * The same shape repeats with ic_push (0x2b6), ic_push_on (0x2b7) and ic_pushon (0x2b8): three
     * values, two of whose names differ by one underscore.
     */
    public static final int ic_push = 0x7f0802b6;
    public static final int ic_push_on = 0x7f0802b7;
    public static final int ic_pushon = 0x7f0802b8;
    public static final int ic_question_rotate = 0x7f0802b9;
    public static final int ic_zennotia_30dp = 0x7f0802ba;
    public static final int ic_red_norm_16dp = 0x7f0802bb;
    public static final int ic_refresh = 0x7f0802bc;
    public static final int ic_report_select = 0x7f0802be;
    public static final int ic_reservation = 0x7f0802bf;
    /**
     * ic_route_planning (0x2c0), ic_routeplanning (0x2c1) and ic_routeplanning_22dp (0x2c2) are
     * again separate fields. The first two names differ only by an underscore.
     */
    public static final int ic_route_planning = 0x7f0802c0;
    public static final int ic_routeplanning = 0x7f0802c1;
    public static final int ic_routeplanning_22dp = 0x7f0802c2;
    public static final int ic_search_22dp = 0x7f0802c4;
    public static final int ic_sequence = 0x7f0802c6;
    public static final int ic_share = 0x7f0802c7;
    public static final int ic_share_right = 0x7f0802c8;
    public static final int ic_share_select = 0x7f0802c9;
    public static final int ic_shut = 0x7f0802ca;
    public static final int ic_smenu_previouspage_l_25dp = 0x7f0802cb;
    public static final int ic_smenu_previouspage_r_25dp = 0x7f0802cc;
    public static final int ic_sortdown_22dp = 0x7f0802cd;
    public static final int ic_sortup_22dp = 0x7f0802ce;
    public static final int ic_star = 0x7f0802d0;
    public static final int ic_stickers_30dp = 0x7f0802d1;
    public static final int ic_time = 0x7f0802d3;
    public static final int ic_tips_32dp = 0x7f0802d4;
    public static final int ic_toggle = 0x7f0802d8;
    public static final int ic_track_over_select = 0x7f0802d9;
    public static final int ic_trash = 0x7f0802db;
    public static final int ic_unfold = 0x7f0802dd;
    public static final int ic_up = 0x7f0802de;
    public static final int ic_user_25dp = 0x7f0802df;
    public static final int ic_volume_muted = 0x7f0802e0;
    public static final int ic_warning = 0x7f0802e1;
    public static final int ic_xmark = 0x7f0802e2;
    /**
     * ic_xmark ends at 0x2e2 and this field takes 0x2e4, so 0x2e3 is empty. From here to
     * img_top_shadow the values run unbroken from 0x2e4 to 0x308, 37 consecutive values.
     */
    public static final int ic_zoomin_30dp = 0x7f0802e4;
    public static final int ic_zoomin_onclick_30dp = 0x7f0802e5;
    public static final int ic_zoomout_30dp = 0x7f0802e6;
    public static final int ic_zoomout_onclick_30dp = 0x7f0802e7;
    /**
     * icon24dp (0x2e8) follows the ic_ fields because '_' sorts before 'o' in character-code
     * order. The ic_ and icon names therefore form two separate blocks, not one interleaved group.
     */
    public static final int icon24dp = 0x7f0802e8;
    public static final int icon_certification = 0x7f0802e9;
    public static final int icon_circle_play = 0x7f0802ea;
    public static final int icon_crown_tag = 0x7f0802eb;
    public static final int icon_edit = 0x7f0802ec;
    public static final int icon_favorite = 0x7f0802ed;
    public static final int icon_favorite_333 = 0x7f0802ee;
    public static final int icon_favorite_hover = 0x7f0802ef;
    public static final int icon_file_lines = 0x7f0802f0;
    public static final int icon_fire = 0x7f0802f1;
    public static final int icon_gavel = 0x7f0802f2;
    public static final int icon_line = 0x7f0802f3;
    public static final int icon_mail = 0x7f0802f4;
    public static final int icon_pattern = 0x7f0802f5;
    public static final int icon_pattern_hover = 0x7f0802f6;
    public static final int icon_phone = 0x7f0802f7;
    public static final int icon_photos = 0x7f0802f8;
    public static final int icon_photos_hover = 0x7f0802f9;
    public static final int icon_pin = 0x7f0802fa;
    public static final int icon_position = 0x7f0802fb;
    public static final int icon_position_hover = 0x7f0802fc;
    public static final int icon_position_yellow = 0x7f0802fd;
    public static final int icon_position_yellow2 = 0x7f0802fe;
    public static final int icon_recommend = 0x7f0802ff;
    public static final int icon_store = 0x7f080300;
    public static final int icon_three_d = 0x7f080301;
    public static final int icon_user = 0x7f080302;
    public static final int icon_user_tie = 0x7f080303;
    public static final int icon_video = 0x7f080304;
    public static final int icon_video_hover = 0x7f080305;
    public static final int img_apts = 0x7f080306;
    public static final int img_bottom_shadow = 0x7f080307;
    public static final int img_top_shadow = 0x7f080308;
    /**
     * img_top_shadow ends at 0x308 and intro_1 starts at 0x30c, leaving 0x309 to 0x30b empty.
     * intro_1 to intro_4 fill 0x30c to 0x30f in suffix order, so intro_1 + 3 = 0x30f = intro_4,
     * and intro_1 + 4 = 0x310, which is left_message_bg.
     */
    public static final int intro_1 = 0x7f08030c;
    public static final int intro_2 = 0x7f08030d;
    public static final int intro_3 = 0x7f08030e;
    public static final int intro_4 = 0x7f08030f;
    public static final int left_message_bg = 0x7f080310;
    public static final int line = 0x7f080311;
    public static final int line_hover = 0x7f080313;
    public static final int line_icon = 0x7f080314;
    public static final int ll_bottom_border = 0x7f080315;
    public static final int ll_mid_border = 0x7f080316;
    public static final int ll_top_border = 0x7f080317;
    public static final int logo_index = 0x7f08031a;
    public static final int logo_line = 0x7f08031b;
    public static final int logo_login = 0x7f08031c;
    public static final int logo_zennotia = 0x7f08031d;
    /**
     * logo_zennotia ends at 0x31d and map_bank starts at 0x329, so 0x328 − 0x31e + 1 = 11 values
     * between them have no field.
     */
    public static final int map_bank = 0x7f080329;
    public static final int map_bank_hover = 0x7f08032a;
    public static final int map_bed = 0x7f08032b;
    public static final int map_bus = 0x7f08032c;
    public static final int map_bus_hover = 0x7f08032d;
    public static final int map_food = 0x7f08032f;
    public static final int map_food_hover = 0x7f080330;
    public static final int map_gov = 0x7f080331;
    public static final int map_hospital = 0x7f080332;
    public static final int map_hospital_hover = 0x7f080333;
    public static final int map_parking = 0x7f080335;
    public static final int map_relaxing = 0x7f080336;
    public static final int map_relaxing_hover = 0x7f080337;
    public static final int map_school = 0x7f080338;
    public static final int map_school_hover = 0x7f080339;
    public static final int map_search_filter_func_size_underline_selected_ff7d0a = 0x7f08033b;
    public static final int map_shopping = 0x7f08033c;
    public static final int map_shopping_hover = 0x7f08033d;
    public static final int map_travel = 0x7f08033e;
    public static final int map_travel_hover = 0x7f08033f;
    public static final int marker2 = 0x7f080340;
    /**
     * The 54 values from 0x341 to 0x376, between marker2 and navigation_1, have no field, which is
     * the widest gap in the table. navigation_1 to navigation_4 then occupy 0x377 to 0x37a in
     * suffix order.
     */
    public static final int navigation_1 = 0x7f080377;
    public static final int navigation_2 = 0x7f080378;
    public static final int navigation_3 = 0x7f080379;
    public static final int navigation_4 = 0x7f08037a;
    /**
     * navigation_history_1 takes 0x37c, so 0x37b, right after navigation_4, is empty. navigation_4
     * + 1 is therefore not navigation_history_1.
     */
    public static final int navigation_history_1 = 0x7f08037c;
    public static final int navigation_history_2 = 0x7f08037d;
    public static final int new_item_label = 0x7f08037e;
    public static final int new_label = 0x7f08037f;
    /**
     * new_label at 0x37f and obj_example at 0x38d leave 0x380 to 0x38c, thirteen values, without a
     * field.
     */
    public static final int obj_example = 0x7f08038d;
    public static final int opts_btm_input = 0x7f08038e;
    public static final int opts_btm_label = 0x7f08038f;
    public static final int opts_top_btm_input = 0x7f080390;
    public static final int opts_top_btm_label = 0x7f080391;
    public static final int opts_top_btm_list = 0x7f080392;
    public static final int opts_top_label = 0x7f080393;
    public static final int overdue_empty = 0x7f080394;
    public static final int plus_border = 0x7f080395;
    public static final int poi_number_circle_bg = 0x7f080396;
    public static final int poi_number_circle_bg_selected = 0x7f080397;
    public static final int progress_hud_bg = 0x7f08039a;
    public static final int prompt_22dp = 0x7f08039b;
    public static final int proposal_edit_text_backgroung = 0x7f08039c;
    public static final int pull_to_refresh_header_background = 0x7f08039d;
    public static final int radar_marker = 0x7f08039e;
    /**
     * zennotia (0x39f) sits between radar_marker (0x39e) and recommend (0x3a2) regardless of
     * spelling. zennotia_robot takes 0x3a1, leaving 0x3a0 empty between the two.
     */
    public static final int zennotia = 0x7f08039f;
    public static final int zennotia_robot = 0x7f0803a1;
    public static final int recommend = 0x7f0803a2;
    public static final int red_triangle = 0x7f0803a3;
    public static final int relaxing = 0x7f0803a4;
    public static final int relaxing_hover = 0x7f0803a5;
    public static final int report = 0x7f0803a6;
    public static final int report_hover = 0x7f0803a7;
    public static final int reserved_btn_bg = 0x7f0803a8;
    public static final int right_message_bg = 0x7f0803a9;
    public static final int robot_banner = 0x7f0803aa;
    public static final int rounded_corner_border = 0x7f0803ab;
    public static final int rounded_corner_border_account_delete_r5_bdisable_sdisable = 0x7f0803ac;
    public static final int rounded_corner_border_account_delete_r5_bff7d0a_sff7d0a = 0x7f0803ad;
    public static final int rounded_corner_border_edm_r0_b0c87dd_swhite = 0x7f0803ae;
    public static final int rounded_corner_border_edm_r0_b8ba5ff_eceeff = 0x7f0803af;
    public static final int rounded_corner_border_pay_ad_navy = 0x7f0803b2;
    public static final int rounded_corner_border_popular_analysis = 0x7f0803b3;
    public static final int rounded_corner_border_popular_analysis_feedback = 0x7f0803b4;
    public static final int rounded_corner_border_popular_analysis_feedback_selected = 0x7f0803b5;
    public static final int rounded_corner_border_popular_analysis_market = 0x7f0803b6;
    public static final int rounded_corner_border_r0_befefef_sdbdbdb = 0x7f0803b7;
    /**
     * After rounded_corner_border_r0_befefef_sdbdbdb at 0x3b7, twelve values (0x3b8 to 0x3c3) are
     * empty. From here the family becomes sparse: 0x3c4, 0x3c5, 0x3c7 to 0x3ca, 0x3cd, 0x3cf,
     * 0x3d1, 0x3d4. Neighbouring names are often several values apart, so no arithmetic between
     * them gives a valid field.
     */
    public static final int rounded_corner_border_r5_b0c87dd = 0x7f0803c4;
    public static final int rounded_corner_border_r5_b333333 = 0x7f0803c5;
    public static final int rounded_corner_border_r5_bbdbdbd = 0x7f0803c7;
    public static final int rounded_corner_border_r5_bd3d3d3 = 0x7f0803c8;
    public static final int rounded_corner_border_r5_bd3d5db = 0x7f0803c9;
    public static final int rounded_corner_border_r5_becf6fc = 0x7f0803ca;
    public static final int rounded_corner_border_r5_bf2f2f2 = 0x7f0803cd;
    public static final int rounded_corner_border_r5_bfe8d39 = 0x7f0803cf;
    public static final int rounded_corner_border_r5_bff8a00 = 0x7f0803d1;
    public static final int rounded_corner_border_r5_bfff6eb = 0x7f0803d4;
    /**
     * rounded_corner_border_r5_bfff6eb ends at 0x3d4 and this field takes 0x3e3, so fourteen
     * values (0x3d5 to 0x3e2) have no field.
     */
    public static final int rounded_corner_border_r5_bgffffff_fff3e4_sffd7a7 = 0x7f0803e3;
    public static final int rounded_corner_border_r5_bwhite = 0x7f0803e4;
    public static final int rounded_corner_border_r5_ff7d0a = 0x7f0803e7;
    public static final int rounded_corner_border_r5_fff6e6 = 0x7f0803e8;
    public static final int rounded_corner_border_r5_w1_bdcdfe5_sebebeb = 0x7f0803e9;
    public static final int rounded_corner_border_r5_w1_bf6f7fa_se3e5e8 = 0x7f0803ea;
    public static final int rounded_corner_border_r5_w1_bf6f7fa_seb5757 = 0x7f0803eb;
    public static final int rounded_corner_border_r5_w1_bf9f9f9_se0e0e0 = 0x7f0803ec;
    public static final int rounded_corner_border_r5_w1_bwhite_sd3d5db = 0x7f0803ed;
    public static final int rounded_corner_border_r5_w1_bwhite_sd9d9d9 = 0x7f0803ee;
    public static final int rounded_corner_border_r5_w1_bwhite_sdcdfe5 = 0x7f0803ef;
    public static final int rounded_corner_border_r5_w1_d1d1d1 = 0x7f0803f0;
    public static final int rounded_corner_border_r5_w1_ffe9cf = 0x7f0803f1;
    /**
     * rounded_corner_border_r5_w1_ffe9cf ends at 0x3f1 and 0x3f2 is empty. From here the sellitem_
     * and tag_ fields run unbroken from 0x3f3 to 0x408, twenty-two consecutive values.
     */
    public static final int rounded_corner_border_sellitem_effect = 0x7f0803f3;
    public static final int rounded_corner_border_sellitem_effect_left_selected = 0x7f0803f4;
    public static final int rounded_corner_border_sellitem_effect_left_unselected = 0x7f0803f5;
    public static final int rounded_corner_border_sellitem_effect_postitem = 0x7f0803f6;
    public static final int rounded_corner_border_sellitem_effect_r0_bg_f6f7fa = 0x7f0803f7;
    public static final int rounded_corner_border_sellitem_effect_r10_bg_gray = 0x7f0803f8;
    public static final int rounded_corner_border_sellitem_effect_r3_606166_swhite = 0x7f0803f9;
    public static final int rounded_corner_border_sellitem_effect_r3_bff7d0a_swhite = 0x7f0803fa;
    public static final int rounded_corner_border_sellitem_effect_right_selected = 0x7f0803fb;
    public static final int rounded_corner_border_sellitem_effect_right_unselected = 0x7f0803fc;
    public static final int rounded_corner_border_sellitem_effect_sellaccount = 0x7f0803fd;
    public static final int rounded_corner_border_sellitem_effect_submitbtn = 0x7f0803fe;
    public static final int rounded_corner_border_sellitem_post = 0x7f0803ff;
    public static final int rounded_corner_border_sellitem_post_disable = 0x7f080400;
    public static final int rounded_corner_border_sellitem_post_normal = 0x7f080401;
    public static final int rounded_corner_border_tag_curated = 0x7f080402;
    public static final int rounded_corner_border_tag_gavel = 0x7f080403;
    public static final int rounded_corner_border_tag_hot = 0x7f080404;
    public static final int rounded_corner_border_tag_houseviewing = 0x7f080405;
    public static final int rounded_corner_border_tag_newarrival = 0x7f080406;
    public static final int rounded_corner_border_tag_special = 0x7f080407;
    public static final int rounded_corner_border_tag_userpremium = 0x7f080408;
    /**
     * After rounded_corner_border_tag_userpremium at 0x408, the bordergray fields take 0x40d,
     * 0x40f and 0x410, so 0x409 to 0x40c and 0x40e have no field.
     */
    public static final int rounded_corner_bordergray_r0_bgwhite = 0x7f08040d;
    public static final int rounded_corner_bordergray_r5_bgwhite_firstrow = 0x7f08040f;
    public static final int rounded_corner_bordergray_r5_bgwhite_lastrow = 0x7f080410;
    public static final int rounded_corner_instock_empty2_actbtn = 0x7f080411;
    public static final int rounded_corner_instock_empty2_bg = 0x7f080412;
    public static final int sb_finish = 0x7f080413;
    public static final int sb_identity = 0x7f080414;
    public static final int sb_legalize = 0x7f080415;
    public static final int sb_register = 0x7f080416;
    public static final int school = 0x7f080417;
    public static final int school_hover = 0x7f080418;
    public static final int sell_item_effect_datepicker = 0x7f080419;
    public static final int sell_item_effect_tab_text_selector = 0x7f08041a;
    public static final int shadow_black_circle_shape = 0x7f08041b;
    public static final int shadow_black_shape = 0x7f08041c;
    public static final int shadow_bottom_1x6 = 0x7f08041e;
    /**
     * shadow_bottom_1x6 takes 0x41e (0x41d just before it is empty) and this field takes 0x421,
     * leaving 0x41f and 0x420 empty. From here to tab_underline_slim3 the values run unbroken from
     * 0x421 to 0x466, seventy consecutive values.
     */
    public static final int shadow_white_circle_40_shape = 0x7f080421;
    public static final int shape_titlebar_orange_gradient = 0x7f080422;
    public static final int share = 0x7f080423;
    public static final int share_hover = 0x7f080424;
    public static final int shdw_btm = 0x7f080425;
    public static final int shdw_top = 0x7f080426;
    public static final int shocut_icon2 = 0x7f080427;
    public static final int shopping = 0x7f080428;
    public static final int shopping_hover = 0x7f080429;
    public static final int shortcut_chat = 0x7f08042a;
    public static final int sidemenu_color_515658 = 0x7f08042b;
    public static final int signin_bg = 0x7f08042c;
    public static final int sorting = 0x7f08042d;
    public static final int spinner = 0x7f08042e;
    /**
     * The spinner_ fields follow character-code order, not numeric order: spinner_0 is 0x42f and
     * spinner_1 is 0x430, then come spinner_10 at 0x431 and spinner_11 at 0x432, and only then
     * spinner_2 at 0x433. Adding an index to spinner_0 therefore goes wrong: spinner_0 + 2 = 0x431
     * = spinner_10, not spinner_2, and spinner_0 + 11 = 0x43a = spinner_9.
     */
    public static final int spinner_0 = 0x7f08042f;
    public static final int spinner_1 = 0x7f080430;
    public static final int spinner_10 = 0x7f080431;
    public static final int spinner_11 = 0x7f080432;
    public static final int spinner_2 = 0x7f080433;
    public static final int spinner_3 = 0x7f080434;
    public static final int spinner_4 = 0x7f080435;
    public static final int spinner_5 = 0x7f080436;
    public static final int spinner_6 = 0x7f080437;
    public static final int spinner_7 = 0x7f080438;
    public static final int spinner_8 = 0x7f080439;
    public static final int spinner_9 = 0x7f08043a;
    public static final int splash_bg = 0x7f08043b;
    public static final int store = 0x7f08043c;
    public static final int store_hover = 0x7f08043d;
    /**
     * style1 to style4 each have bg, hover and selector on three consecutive values, so
     * styleN_btn_bg + 2 is styleN_btn_selector for those four; for example, 0x43e + 2 = 0x440 =
     * style1_btn_selector. style5 has no hover field, so style5_btn_bg + 2 = 0x44c is
     * style_boder_black, and the offset pattern fails there.
     */
    public static final int style1_btn_bg = 0x7f08043e;
    public static final int style1_btn_hover = 0x7f08043f;
    public static final int style1_btn_selector = 0x7f080440;
    public static final int style2_btn_bg = 0x7f080441;
    public static final int style2_btn_hover = 0x7f080442;
    public static final int style2_btn_selector = 0x7f080443;
    public static final int style3_btn_bg = 0x7f080444;
    public static final int style3_btn_hover = 0x7f080445;
    public static final int style3_btn_selector = 0x7f080446;
    public static final int style4_btn_bg = 0x7f080447;
    public static final int style4_btn_hover = 0x7f080448;
    public static final int style4_btn_selector = 0x7f080449;
    public static final int style5_btn_bg = 0x7f08044a;
    public static final int style5_btn_selector = 0x7f08044b;
    public static final int style_boder_black = 0x7f08044c;
    public static final int style_btn_70af01_gray_select = 0x7f08044d;
    public static final int style_btn_b8b8b8_gray_select = 0x7f08044e;
    public static final int style_btn_ffb763_gray_select = 0x7f08044f;
    public static final int style_rounded_border_gray = 0x7f080450;
    public static final int style_rounded_border_gray2 = 0x7f080451;
    public static final int style_sort_button = 0x7f080452;
    public static final int subscribe_sheet_fake_shadow_top = 0x7f080453;
    public static final int svg_city_area = 0x7f080454;
    public static final int tab_background_selected = 0x7f080455;
    public static final int tab_background_selector = 0x7f080456;
    public static final int tab_background_unselected = 0x7f080457;
    public static final int tab_mainpage_underline_select = 0x7f080458;
    public static final int tab_text_color_select = 0x7f080459;
    public static final int tab_text_color_select2 = 0x7f08045a;
    public static final int tab_text_color_select3 = 0x7f08045b;
    public static final int tab_text_color_select_reserve_list = 0x7f08045c;
    public static final int tab_underline_rough = 0x7f08045d;
    public static final int tab_underline_rough2 = 0x7f08045e;
    public static final int tab_underline_rough3 = 0x7f08045f;
    public static final int tab_underline_select = 0x7f080460;
    public static final int tab_underline_select2 = 0x7f080461;
    public static final int tab_underline_select3 = 0x7f080462;
    public static final int tab_underline_select_reserve_list = 0x7f080463;
    public static final int tab_underline_slim = 0x7f080464;
    public static final int tab_underline_slim2 = 0x7f080465;
    public static final int tab_underline_slim3 = 0x7f080466;
    /**
     * tab_underline_slim3 ends at 0x466 and textlines takes 0x468, so 0x467 is empty. track
     * follows at 0x46b, with 0x469 and 0x46a empty as well.
     */
    public static final int textlines = 0x7f080468;
    public static final int track = 0x7f08046b;
    public static final int track_hover = 0x7f08046c;
    public static final int travel = 0x7f08046d;
    public static final int travel_hover = 0x7f08046e;
    public static final int triangle = 0x7f08046f;
    public static final int unread_textview = 0x7f080470;
    public static final int unread_textview2 = 0x7f080471;
    public static final int user_image = 0x7f080472;
    public static final int view_picture = 0x7f080473;
    public static final int white = 0x7f080474;
    /**
     * youtube_tag holds the largest value, 0x7f080475, which is 2131231861 in decimal (2131230720
     * + 0x475 = 1141). Together with above_shadow at 0x7f080078 it bounds the table, so any int
     * outside 0x7f080078 to 0x7f080475 matches no field in this class.
     */
    public static final int youtube_tag = 0x7f080475;
}
