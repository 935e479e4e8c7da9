/*
 * Names int constants for view ids, with values rising strictly in declaration order from
 * 2131361866 to 2131363686, so every name has a distinct value and any of them can serve as a case
 * label in a switch. The fields are compile-time constants: Java copies the number into every
 * class that reads one, so editing a value here changes nothing in callers until they are
 * recompiled. The class has no methods and cannot be instantiated, so reading its fields is the
 * only way to use it.
 */
package com.zennotia.mobile.ui;

public final class R$id {
    /**
     * actionbar and actionbar_shadow differ by three (2131361866, 2131361869); the two numbers
     * between them belong to no name in this class.
     */
    public static final int actionbar = 2131361866;
    public static final int actionbar_shadow = 2131361869;
    public static final int adapter_image_select = 2131361873;
    public static final int adapter_layout_select = 2131361874;
    public static final int add_basicinfra = 2131361876;
    public static final int address = 2131361881;
    public static final int addressContainer = 2131361882;
    public static final int agree_anocement = 2131361893;
    public static final int all_tag_list = 2131361898;
    public static final int back_to = 2131361929;
    public static final int banner_view = 2131361932;
    public static final int baseSizeContainer = 2131361934;
    /**
     * bt_actionbar_left and bt_actionbar_right are adjacent at 2131361959 and 2131361960; code
     * that picks the right one by adding 1 to the left relies on a spacing that the class does not
     * guarantee.
     */
    public static final int bt_actionbar_left = 2131361959;
    public static final int bt_actionbar_right = 2131361960;
    public static final int btnPrtPhoneDesc = 2131361980;
    public static final int btnWatchPrtPhone = 2131361987;
    public static final int btn_cancel_adapter_image_select = 2131361989;
    public static final int btn_cancel_layout_select = 2131361990;
    public static final int btn_select_images = 2131362007;
    public static final int btn_select_layout = 2131362008;
    public static final int bubble_message = 2131362022;
    public static final int cancel_basicinfra = 2131362042;
    public static final int city_area_buttom = 2131362105;
    public static final int ck_basicinfra = 2131362106;
    /**
     * The three clear_ constants and the three close_ constants each form a run of consecutive
     * values, 2131362109 to 2131362111 and 2131362117 to 2131362119, six apart.
     */
    public static final int clear_btn = 2131362109;
    public static final int clear_phonenum_btn = 2131362110;
    public static final int clear_tagname_btn = 2131362111;
    public static final int close_act = 2131362117;
    public static final int close_btn = 2131362118;
    public static final int close_filter = 2131362119;
    /**
     * The community_ names span 2131362136 to 2131362170 but with holes, such as 2131362140 and
     * 2131362142 to 2131362145, so their count, 21 from communityContainer to community_url_block,
     * is smaller than the span of 35 values.
     */
    public static final int communityContainer = 2131362136;
    public static final int communityInfoAddrIcon = 2131362137;
    /**
     * Each community_ field that has a _block partner sits one below it: age at 2131362138 and
     * 2131362139, households at 2131362148 and 2131362149, minprice at 2131362158 and 2131362159,
     * shareratio at 2131362165 and 2131362166.
     */
    public static final int community_age = 2131362138;
    public static final int community_age_block = 2131362139;
    public static final int community_detail_url = 2131362141;
    public static final int community_expert_tag = 2131362146;
    public static final int community_households = 2131362148;
    public static final int community_households_block = 2131362149;
    public static final int community_img = 2131362151;
    public static final int community_img_text = 2131362152;
    public static final int community_info_addr = 2131362153;
    public static final int community_info_name = 2131362154;
    public static final int community_info_title = 2131362155;
    public static final int community_minprice = 2131362158;
    public static final int community_minprice_block = 2131362159;
    public static final int community_nearpoi_1 = 2131362162;
    public static final int community_nearpoi_2 = 2131362163;
    public static final int community_planimage_tag = 2131362164;
    public static final int community_shareratio = 2131362165;
    public static final int community_shareratio_block = 2131362166;
    public static final int community_url_block = 2131362170;
    public static final int contactNameContainer = 2131362181;
    public static final int cust_message_block = 2131362204;
    public static final int cust_name = 2131362205;
    public static final int cust_name_block = 2131362206;
    public static final int cust_phone = 2131362207;
    public static final int data_title = 2131362217;
    public static final int dialog_sub_title = 2131362245;
    public static final int dialog_title = 2131362246;
    public static final int do_query_btn = 2131362265;
    public static final int edit_proposal_content = 2131362290;
    /**
     * elevator_n, elevator_options and elevator_y take 2131362308 to 2131362310; options falls
     * between n and y here because the list follows the values.
     */
    public static final int elevator_n = 2131362308;
    public static final int elevator_options = 2131362309;
    public static final int elevator_y = 2131362310;
    public static final int err_msg = 2131362325;
    /**
     * extend_bar is 2131362333, and its left and right items each take three consecutive values,
     * 2131362337 to 2131362339 and 2131362340 to 2131362342, in the order item, _image, _text.
     */
    public static final int extend_bar = 2131362333;
    public static final int extend_bar_left_item = 2131362337;
    public static final int extend_bar_left_item_image = 2131362338;
    public static final int extend_bar_left_item_text = 2131362339;
    public static final int extend_bar_right_item = 2131362340;
    public static final int extend_bar_right_item_image = 2131362341;
    public static final int extend_bar_right_item_text = 2131362342;
    /**
     * The four filter_menu_func_ constants fill 2131362370 to 2131362373 in a row.
     */
    public static final int filter_menu_func_all_block = 2131362370;
    public static final int filter_menu_func_buttom_root = 2131362371;
    public static final int filter_menu_func_buttom_root_scrollview = 2131362372;
    public static final int filter_menu_func_root_block = 2131362373;
    public static final int floorsContainer = 2131362393;
    public static final int func_title = 2131362403;
    public static final int func_title_block = 2131362404;
    public static final int goto_recomm_btn = 2131362433;
    public static final int houseAgeContainer = 2131362463;
    public static final int houseImageSelectNumber = 2131362464;
    public static final int hrContact = 2131362465;
    public static final int hrInfo = 2131362467;
    public static final int ic_actionbar_right = 2131362470;
    public static final int ic_line_img = 2131362475;
    public static final int icon = 2131362476;
    public static final int icon_actionbar_previous = 2131362477;
    public static final int imageContent = 2131362485;
    public static final int imageView_adapter_image_select = 2131362487;
    public static final int imageView_layout_select = 2131362488;
    public static final int imgItemContactCover = 2131362496;
    public static final int imgItemContactInfo = 2131362497;
    public static final int imgItemContactOnline = 2131362498;
    public static final int imgItemContactTelIcon = 2131362499;
    public static final int imgSingleItemMap = 2131362511;
    public static final int industryContainer = 2131362521;
    public static final int input_block = 2131362533;
    /**
     * input_max, input_max_unit, input_min and input_min_unit are consecutive from 2131362534 to
     * 2131362537, with max declared before min because its value is lower; input_block sits just
     * below at 2131362533.
     */
    public static final int input_max = 2131362534;
    public static final int input_max_unit = 2131362535;
    public static final int input_min = 2131362536;
    public static final int input_min_unit = 2131362537;
    public static final int itemDetailEvn = 2131362555;
    public static final int itemDetailItemContact = 2131362556;
    public static final int itemDetailNameTitle = 2131362557;
    public static final int itemImage = 2131362559;
    public static final int layoutContainer = 2131362610;
    public static final int layoutImageSelectNumber = 2131362611;
    public static final int lineView = 2131362627;
    public static final int line_actionbar_right = 2131362628;
    public static final int line_qrcode_link = 2131362632;
    public static final int line_qrcode_link_pic = 2131362633;
    public static final int login_btn = 2131362665;
    public static final int mainSizeContainer = 2131362669;
    public static final int main_content = 2131362670;
    public static final int managementContainer = 2131362674;
    public static final int marketContainer = 2131362681;
    public static final int messageTextView = 2131362748;
    public static final int message_count = 2131362750;
    public static final int message_title = 2131362751;
    public static final int missing_word = 2131362755;
    public static final int more_buttom = 2131362767;
    public static final int msg_content = 2131362772;
    public static final int msg_title = 2131362773;
    /**
     * name_errmsg (2131362818), phone_errmsg (2131362944) and qmessage_errmsg (2131363013) share a
     * suffix but lie far apart, so only their names group them.
     */
    public static final int name_errmsg = 2131362818;
    public static final int near_bubble_msg = 2131362827;
    public static final int options = 2131362886;
    public static final int otherRemarkSep = 2131362888;
    public static final int otherSizeContainer = 2131362889;
    public static final int parkContainer = 2131362923;
    public static final int parkingContainer = 2131362924;
    public static final int parkingSizeContainer = 2131362925;
    public static final int parkingtype_option_left = 2131362926;
    public static final int parkingtype_option_right = 2131362927;
    /**
     * phone_errmsg and the four phone_number constants fill 2131362944 to 2131362948 without a
     * gap.
     */
    public static final int phone_errmsg = 2131362944;
    public static final int phone_number = 2131362945;
    public static final int phone_number_msg_left = 2131362946;
    public static final int phone_number_msg_right = 2131362947;
    public static final int phone_number_submit = 2131362948;
    public static final int priceContainer = 2131362977;
    public static final int price_buttom = 2131362979;
    public static final int price_range = 2131362980;
    public static final int propertyUsedcodeContainer = 2131362997;
    public static final int prtPhoneContainer = 2131363002;
    public static final int prtPhoneDesc = 2131363003;
    public static final int q_message = 2131363012;
    public static final int qmessage_errmsg = 2131363013;
    /**
     * question_1 to question_4 take 2131363015 to 2131363018, so in this layout question_n equals
     * question_1 plus n − 1 (question_3 = 2131363015 + 2 = 2131363017); question_change_btn
     * follows at 2131363019, so counting past four lands on it rather than on a missing value.
     */
    public static final int question_1 = 2131363015;
    public static final int question_2 = 2131363016;
    public static final int question_3 = 2131363017;
    public static final int question_4 = 2131363018;
    public static final int question_change_btn = 2131363019;
    public static final int question_title = 2131363022;
    public static final int questions_block = 2131363023;
    /**
     * The realprice_ names span 2131363049 to 2131363062 with holes at 2131363051 and 2131363058
     * to 2131363060; realprice_list_banner_txt1_2 and _txt2_2 are separate adjacent values,
     * 2131363055 and 2131363056.
     */
    public static final int realprice_block = 2131363049;
    public static final int realprice_count = 2131363050;
    public static final int realprice_items_block = 2131363052;
    public static final int realprice_list_banner = 2131363053;
    public static final int realprice_list_banner_txt = 2131363054;
    public static final int realprice_list_banner_txt1_2 = 2131363055;
    public static final int realprice_list_banner_txt2_2 = 2131363056;
    public static final int realprice_nearby = 2131363057;
    public static final int realprice_title = 2131363061;
    public static final int realprice_url_block = 2131363062;
    public static final int reserved_gentleman = 2131363105;
    public static final int reserved_lady = 2131363106;
    public static final int reset_all_btn = 2131363108;
    public static final int room_count = 2131363123;
    public static final int room_text = 2131363124;
    public static final int sample_banner_block = 2131363138;
    public static final int sample_block = 2131363139;
    public static final int sample_items_block = 2131363140;
    public static final int schoolContainer = 2131363146;
    public static final int securityFeeContainer = 2131363175;
    public static final int select_images_gridView = 2131363180;
    /**
     * The nine seller_ constants run unbroken from 2131363263 to 2131363271; sellinfo_total_text
     * and sellinfo_total_url_block continue at 2131363272 and 2131363273, and sex_radio_block
     * follows at 2131363274.
     */
    public static final int seller_branch_name = 2131363263;
    public static final int seller_certify = 2131363264;
    public static final int seller_community = 2131363265;
    public static final int seller_company = 2131363266;
    public static final int seller_hightresponse = 2131363267;
    public static final int seller_info_block = 2131363268;
    public static final int seller_nickname = 2131363269;
    public static final int seller_photo = 2131363270;
    public static final int seller_type_txt = 2131363271;
    public static final int sellinfo_total_text = 2131363272;
    public static final int sellinfo_total_url_block = 2131363273;
    public static final int sex_radio_block = 2131363274;
    public static final int shareSizeContainer = 2131363278;
    public static final int singlePriceContainer = 2131363289;
    public static final int size_range = 2131363290;
    public static final int subSizeContainer = 2131363345;
    public static final int subject = 2131363346;
    public static final int submit_btn = 2131363350;
    public static final int suc_dialog_message = 2131363367;
    public static final int suc_dialog_title = 2131363368;
    public static final int tableRemark = 2131363380;
    public static final int tag_ckb = 2131363387;
    public static final int tag_name = 2131363392;
    public static final int tag_name_submit = 2131363393;
    public static final int tel1Container = 2131363406;
    public static final int tel2Container = 2131363407;
    public static final int text = 2131363409;
    public static final int textItemContactServiceFee = 2131363413;
    public static final int textItemIncludeParkingPrice = 2131363414;
    public static final int textView_actionbar = 2131363428;
    public static final int totalsizeContainer = 2131363506;
    /**
     * trans_addr, trans_col1 to trans_col5 and trans_date fill 2131363509 to 2131363515 in that
     * order, so the five column ids are the values 2131363510 through 2131363514.
     */
    public static final int trans_addr = 2131363509;
    public static final int trans_col1 = 2131363510;
    public static final int trans_col2 = 2131363511;
    public static final int trans_col3 = 2131363512;
    public static final int trans_col4 = 2131363513;
    public static final int trans_col5 = 2131363514;
    public static final int trans_date = 2131363515;
    public static final int transportContainer = 2131363523;
    /**
     * The txtItem constants run from 2131363541 to 2131363607 with gaps, for example none between
     * txtItemCommunity at 2131363548 and txtItemContactBranchName at 2131363553.
     */
    public static final int txtItemAddress = 2131363541;
    public static final int txtItemBaseSize = 2131363546;
    public static final int txtItemCommunity = 2131363548;
    public static final int txtItemContactBranchName = 2131363553;
    public static final int txtItemContactCompany = 2131363554;
    public static final int txtItemContactFranchiseName = 2131363555;
    public static final int txtItemContactFranchiseType = 2131363556;
    public static final int txtItemContactName = 2131363557;
    /**
     * Each txtItemContactTelN sits one below its Title partner: Tel1 at 2131363559 and 2131363560,
     * Tel2 at 2131363561 and 2131363562.
     */
    public static final int txtItemContactTel1 = 2131363559;
    public static final int txtItemContactTel1Title = 2131363560;
    public static final int txtItemContactTel2 = 2131363561;
    public static final int txtItemContactTel2Title = 2131363562;
    public static final int txtItemContactVerified = 2131363563;
    public static final int txtItemFloors = 2131363568;
    public static final int txtItemHname = 2131363573;
    public static final int txtItemHouseAge = 2131363574;
    public static final int txtItemIndustry = 2131363577;
    public static final int txtItemLayout = 2131363578;
    public static final int txtItemMainSize = 2131363580;
    public static final int txtItemManagement = 2131363582;
    public static final int txtItemMarket = 2131363583;
    public static final int txtItemOtherRemark = 2131363585;
    public static final int txtItemOtherSize = 2131363586;
    public static final int txtItemPark = 2131363587;
    public static final int txtItemParking = 2131363588;
    public static final int txtItemParkingSize = 2131363589;
    public static final int txtItemPrice = 2131363591;
    public static final int txtItemPropertyUsecode = 2131363594;
    public static final int txtItemRemark = 2131363595;
    public static final int txtItemSchool = 2131363597;
    public static final int txtItemSecurityfee = 2131363598;
    public static final int txtItemShareSize = 2131363599;
    public static final int txtItemSingleprice = 2131363600;
    public static final int txtItemSubSize = 2131363601;
    /**
     * txtItemTotalsize (2131363602) and txtItemTotalsizeIncludeParkingSize (2131363604) are
     * distinct constants even though one name begins with the other, so matching by prefix would
     * pick up both.
     */
    public static final int txtItemTotalsize = 2131363602;
    public static final int txtItemTotalsizeIncludeParkingSize = 2131363604;
    public static final int txtItemTransport = 2131363605;
    public static final int txtItemTypecode = 2131363606;
    public static final int txtItemUsecode = 2131363607;
    public static final int type_search = 2131363624;
    public static final int typecodeContainer = 2131363625;
    public static final int usecodeContainer = 2131363635;
    public static final int usecode_and_typecode_buttom = 2131363636;
    public static final int verifiedContainer = 2131363638;
    public static final int verify_code = 2131363640;
    public static final int verify_code_msg = 2131363641;
    /**
     * worn_ic, worn_txt and worning_layout close the class at 2131363684 to 2131363686, the last
     * being the highest value here.
     */
    public static final int worn_ic = 2131363684;
    public static final int worn_txt = 2131363685;
    public static final int worning_layout = 2131363686;

    /**
     * No code in the class calls this private constructor, so R$id exists only as a holder of its
     * static fields.
     */
    private R$id() {
    }
}
