/*
 * Names int constants for layouts, with values rising strictly in declaration order from
 * 2131558428 to 2131558815, so no two names share a value. As compile-time constants they are
 * copied into each class that reads them, and callers see a changed value only after recompiling.
 */
package com.zennotia.mobile.ui;

public final class R$layout {
    public static final int actionbar_custom = 2131558428;
    public static final int activity_postform_land_basic_infra_item = 2131558488;
    public static final int activity_sell_item_map_search_filter_func_view = 2131558511;
    public static final int activity_sell_item_map_search_filter_view = 2131558512;
    public static final int adapter_image_select = 2131558524;
    public static final int custom_tab_widget = 2131558561;
    public static final int fav_sheet_item_tags_edit = 2131558593;
    public static final int fav_sheet_tagedit_list_item = 2131558599;
    public static final int item_detail_communityinfo = 2131558610;
    public static final int item_detail_contact = 2131558611;
    public static final int item_detail_horizontal_container = 2131558613;
    public static final int item_detail_question = 2131558619;
    /**
     * item_detail_question, _question_popup and _question_suc_dia are consecutive at 2131558619 to
     * 2131558621, while item_detail_horizontal_container sits just before them at 2131558613.
     */
    public static final int item_detail_question_popup = 2131558620;
    public static final int item_detail_question_suc_dia = 2131558621;
    public static final int item_detail_sell_info = 2131558627;
    public static final int item_detail_special = 2131558628;
    public static final int item_detail_vicinity = 2131558630;
    public static final int item_edit_image_select = 2131558632;
    public static final int item_edit_special = 2131558633;
    /**
     * The itemdetail_ and itemlist_ entries fill 2131558656 to 2131558664 without a gap, and
     * lankmark_left_view takes the next value, 2131558665, even though the prefixes differ.
     */
    public static final int itemdetail_community_bubblemessage = 2131558656;
    public static final int itemdetail_communityinfo_realprice_item_divider = 2131558657;
    public static final int itemdetail_communityinfo_realprice_item_main_info = 2131558658;
    public static final int itemdetail_communityinfo_realprice_item_tran_date = 2131558659;
    public static final int itemdetail_communityinfo_sample_item = 2131558660;
    public static final int itemdetail_loancalc_bubblemessage = 2131558661;
    public static final int itemdetail_realprice = 2131558662;
    public static final int itemdetail_realprice_item = 2131558663;
    public static final int itemlist_community_fav_bubblemessage = 2131558664;
    public static final int lankmark_left_view = 2131558665;
    public static final int line_banner = 2131558672;
    public static final int line_view = 2131558673;
    /**
     * The post_form_ entries take 2131558773 to 2131558777 in a row; quick_login and
     * quick_login_suc_dialog_msg follow at 2131558784 and 2131558785.
     */
    public static final int post_form_lineqrcode = 2131558773;
    public static final int post_form_quickpost_msg_view = 2131558774;
    public static final int post_form_view_elevator_root_view = 2131558775;
    public static final int post_form_view_parkingtype_option = 2131558776;
    public static final int post_form_worning_banner = 2131558777;
    public static final int quick_login = 2131558784;
    public static final int quick_login_suc_dialog_msg = 2131558785;
    public static final int view_horizontal_line = 2131558815;

    /**
     * Private, so other classes cannot create an R$layout.
     */
    private R$layout() {
    }
}
