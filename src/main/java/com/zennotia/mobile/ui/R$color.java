/*
 * Names int constants, one public static final field per colour name, and carries no other state
 * or behaviour. Each field is a compile-time constant, so Java copies its number into every class
 * that reads it, and a changed value reaches those classes only when they are recompiled. Values
 * rise strictly in declaration order from 2131099692 to 2131100788, so no two names share a value.
 */
package com.zennotia.mobile.ui;

public final class R$color {
    /**
     * base_bg and base_font are one apart (2131099692, 2131099693), but black_hex_333 jumps to
     * 2131099704; the values are not a dense index, so no constant can be reached by counting up
     * from another.
     */
    public static final int base_bg = 2131099692;
    public static final int base_font = 2131099693;
    public static final int black_hex_333 = 2131099704;
    public static final int blue_hex_33b5ef = 2131099707;
    public static final int btn_bg1 = 2131099720;
    public static final int btn_bg2 = 2131099721;
    public static final int btn_bg3 = 2131099722;
    public static final int btn_text1 = 2131099726;
    public static final int chat_list_empty_msg = 2131099738;
    public static final int chat_list_empty_title = 2131099739;
    public static final int disable = 2131099842;
    public static final int divider_bdbdbd = 2131099843;
    public static final int error_msg = 2131099847;
    public static final int favorite_close_item = 2131099852;
    public static final int favorite_delete_item = 2131099853;
    public static final int favorite_item_list = 2131099854;
    public static final int favorite_no_data_title = 2131099855;
    public static final int gray_hex_666 = 2131099867;
    public static final int gray_hex_b8b8b8 = 2131099869;
    public static final int gray_hex_eee = 2131099870;
    public static final int green_hex_70af0e = 2131099872;
    public static final int item_detail_tab_bg = 2131099888;
    public static final int item_detail_tab_text = 2131099889;
    public static final int item_image_detail_bg = 2131099890;
    public static final int item_image_detail_text = 2131099891;
    public static final int item_result_count = 2131099892;
    public static final int locate_btn_bg = 2131099922;
    public static final int locate_btn_text = 2131099923;
    /**
     * The largest step in this class falls here: from locate_btn_text at 2131099923 to
     * mainpage_button at 2131100361, a gap of 438.
     */
    public static final int mainpage_button = 2131100361;
    public static final int member_register_bg = 2131100577;
    public static final int mobile_verify_fail_bg = 2131100581;
    public static final int mobile_verify_success_bg = 2131100582;
    public static final int mr_mobile_input_tip = 2131100584;
    public static final int mr_title_text = 2131100585;
    public static final int mvf_tip = 2131100641;
    public static final int mvf_title_text = 2131100642;
    public static final int mvs_tip = 2131100643;
    public static final int mvs_title_text = 2131100644;
    public static final int orange_hex_ff8a00 = 2131100659;
    public static final int placeholder = 2131100670;
    public static final int press_white_normal_black = 2131100673;
    public static final int prtphone_desc_bg = 2131100682;
    public static final int prtphone_desc_btn = 2131100683;
    public static final int prtphone_desc_content = 2131100684;
    public static final int prtphone_desc_important = 2131100685;
    public static final int prtphone_desc_title = 2131100686;
    /**
     * The eight rent_item_detail_ constants take consecutive values 2131100692 through 2131100699,
     * and the eight sell_item_detail_ ones take 2131100721 through 2131100728; nothing in the
     * class ties the two sets together, so mapping one set onto the other by adding 29 depends
     * only on how these values happen to fall.
     */
    public static final int rent_item_detail_address = 2131100692;
    public static final int rent_item_detail_content = 2131100693;
    public static final int rent_item_detail_extra_title = 2131100694;
    public static final int rent_item_detail_hr = 2131100695;
    public static final int rent_item_detail_master_title = 2131100696;
    public static final int rent_item_detail_price = 2131100697;
    public static final int rent_item_detail_prtPhone = 2131100698;
    public static final int rent_item_detail_title = 2131100699;
    public static final int rent_search_tip = 2131100700;
    public static final int sell_item_detail_address = 2131100721;
    public static final int sell_item_detail_content = 2131100722;
    public static final int sell_item_detail_extra_title = 2131100723;
    public static final int sell_item_detail_hr = 2131100724;
    public static final int sell_item_detail_master_title = 2131100725;
    public static final int sell_item_detail_price = 2131100726;
    public static final int sell_item_detail_prtPhone = 2131100727;
    public static final int sell_item_detail_title = 2131100728;
    public static final int sell_item_list_content = 2131100730;
    public static final int sell_item_list_hr = 2131100731;
    public static final int sell_item_list_price = 2131100732;
    public static final int sell_search_tip = 2131100735;
    public static final int signin_bg = 2131100737;
    public static final int signin_container = 2131100738;
    public static final int trans = 2131100778;
    public static final int white_hex_fff = 2131100788;

    /**
     * Private and never called within the class, so no instance of R$color is created and its
     * fields are read through the class name.
     */
    private R$color() {
    }
}
