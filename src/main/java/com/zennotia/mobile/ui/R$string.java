/*
 * Names int constants for text, one per name, with values rising strictly in declaration order
 * from 2131951645 to 2131952239. The fields are compile-time constants that are copied into
 * readers when they are compiled, so a renumbered value reaches callers only on their next build.
 * Nothing here holds the text itself; each constant is only an int.
 */
package com.zennotia.mobile.ui;

public final class R$string {
    public static final int action_settings = 2131951645;
    /**
     * comm_cancel, comm_close, comm_select and comm_sure share a prefix, but the values skip
     * 2131951737 and 2131951738 between close and select.
     */
    public static final int comm_cancel = 2131951735;
    public static final int comm_close = 2131951736;
    public static final int comm_select = 2131951739;
    public static final int comm_sure = 2131951740;
    /**
     * The item_detail_ constants start at 2131951898 and end with item_detail_watch_phone at
     * 2131951965; from item_detail_name at 2131951936 onward, each value is one more than the
     * last.
     */
    public static final int item_detail_address = 2131951898;
    public static final int item_detail_allowCook = 2131951901;
    public static final int item_detail_allowPet = 2131951902;
    public static final int item_detail_allowShortRent = 2131951903;
    public static final int item_detail_base_size = 2131951904;
    public static final int item_detail_caller_phone = 2131951905;
    public static final int item_detail_community = 2131951906;
    public static final int item_detail_deposit = 2131951907;
    public static final int item_detail_env_market = 2131951909;
    public static final int item_detail_env_park = 2131951910;
    public static final int item_detail_env_school = 2131951911;
    public static final int item_detail_env_transport = 2131951912;
    public static final int item_detail_equipment = 2131951913;
    public static final int item_detail_floors = 2131951914;
    public static final int item_detail_furniture = 2131951915;
    public static final int item_detail_hasNetwork = 2131951919;
    public static final int item_detail_huseage = 2131951920;
    public static final int item_detail_im = 2131951922;
    public static final int item_detail_image_dialog = 2131951924;
    public static final int item_detail_image_num = 2131951925;
    public static final int item_detail_immigrateDate = 2131951926;
    public static final int item_detail_industry = 2131951927;
    public static final int item_detail_item_notfound = 2131951928;
    public static final int item_detail_layout = 2131951929;
    public static final int item_detail_main_size = 2131951931;
    public static final int item_detail_management = 2131951933;
    public static final int item_detail_missing_word = 2131951934;
    public static final int item_detail_name = 2131951936;
    public static final int item_detail_other_size = 2131951937;
    public static final int item_detail_parking = 2131951938;
    public static final int item_detail_parking_size = 2131951939;
    public static final int item_detail_phone = 2131951940;
    public static final int item_detail_phone_notfound = 2131951941;
    public static final int item_detail_property_usecode = 2131951942;
    public static final int item_detail_prtphone_desc = 2131951943;
    public static final int item_detail_prtphone_desc_btn = 2131951944;
    public static final int item_detail_remark = 2131951945;
    public static final int item_detail_rentIncluded = 2131951946;
    public static final int item_detail_rent_env = 2131951947;
    public static final int item_detail_rent_listprice = 2131951948;
    public static final int item_detail_reserve = 2131951949;
    public static final int item_detail_securityfee = 2131951950;
    public static final int item_detail_sell_env = 2131951951;
    public static final int item_detail_sell_listprice = 2131951952;
    public static final int item_detail_service = 2131951953;
    public static final int item_detail_share_size = 2131951954;
    public static final int item_detail_singleprice = 2131951955;
    public static final int item_detail_sms_hint = 2131951956;
    public static final int item_detail_sub_size = 2131951957;
    public static final int item_detail_tel1 = 2131951958;
    public static final int item_detail_tel2 = 2131951959;
    public static final int item_detail_title = 2131951960;
    public static final int item_detail_totalsize = 2131951961;
    public static final int item_detail_typecode = 2131951962;
    public static final int item_detail_usecode = 2131951963;
    public static final int item_detail_verified = 2131951964;
    public static final int item_detail_watch_phone = 2131951965;
    /**
     * The item_edit_ entries continue that run: item_edit_image_select_btn is 2131951966, one past
     * item_detail_watch_phone, and the run ends with item_edit_special_plz_edit at 2131951970.
     */
    public static final int item_edit_image_select_btn = 2131951966;
    public static final int item_edit_image_select_images = 2131951967;
    public static final int item_edit_image_select_layout = 2131951968;
    public static final int item_edit_special = 2131951969;
    public static final int item_edit_special_plz_edit = 2131951970;
    public static final int item_post_contact_linecode_how = 2131951984;
    /**
     * loading_default_text and loading_default_title are adjacent, at 2131951995 and 2131951996.
     */
    public static final int loading_default_text = 2131951995;
    public static final int loading_default_title = 2131951996;
    /**
     * prtphone_desc_title is the highest value, 2131952239, which is 243 above
     * loading_default_title; item_detail_prtphone_desc and _desc_btn are separate constants at
     * 2131951943 and 2131951944.
     */
    public static final int prtphone_desc_title = 2131952239;

    /**
     * The private constructor keeps R$string from being instantiated elsewhere, and the class body
     * never calls it.
     */
    private R$string() {
    }
}
