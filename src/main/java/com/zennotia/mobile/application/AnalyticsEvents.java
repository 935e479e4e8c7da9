/*
 * Holds the analytics event ids, event categories and source-page names that the app logs, as
 * public static String fields grouped by screen or feature. Most ids are lowercase snake_case,
 * while the promo ids and CATEGORY_ITEM_DETAIL are Chinese text. Two fields are templates that
 * need String.format arguments before they become an id. Several pairs of fields hold the same
 * value, so logging either field of a pair records the same event. None of the fields is final, so
 * an assignment anywhere changes the id that every later caller logs.
 */
package com.zennotia.mobile.application;

/**
 * 埋入GA用事件ID
 */
public class AnalyticsEvents{

    // App啟動紀錄
    public static String appFirstOpen = "app_first_open";
    public static String appOpen = "app_open";

    /**
     * Main page entries come first, then the good-house lists. Each list id has a matching
     * _item_detail id for opening one of its items, such as goodhouseNewListing and
     * goodhouseNewListingItemDetail.
     */
    public static String mainpage = "mainpage";
    public static String mainpageRealPrice = "mainpage_realprice";
    public static String mainpageEffectReport = "mainpage_effect_report";
    public static String mainpageUserNeeds = "mainpage_user_needs";
    public static String mainpageAdvanceCustomer = "mainpage_advance_customer";
    public static String mainpageIndexChat = "mainpage_index_chat";
    public static String goodhousePriceReduce = "goodhouse_pricereduce";
    public static String goodhousePriceReduceItemDetail = "goodhouse_pricereduce_item_detail";
    public static String goodhouseNewListing = "goodhouse_newlisting";
    public static String goodhouseNewListingItemDetail = "goodhouse_newlisting_item_detail";
    public static String goodhouseRecommend = "goodhouse_recommend";
    public static String goodhouseRecommendItemDetail = "goodhouse_recommend_item_detail";

    /**
     * Promo ids are Chinese labels, not snake_case ids, and are logged exactly as written. Editing
     * the text changes the promo name that gets recorded.
     */
    public static String promoBanner = "Banner促載";
    public static String promoTrack = "追蹤促載";
    public static String promoCommunityTrack = "追蹤社區促載";
    public static String promoSellItemDetail = "出售物件明細促載";
    public static String promoRentItemDetail = "出租物件明細促載";
    // 2024地圖搜尋行銷活動
    public static String map2024Promo = "2024地圖搜尋行銷活動";

    // GA紀錄 市場分析
    public static String mainpageSellmarketAnalyze = "mainpage_sellmarket_analyze";
    public static String messageSellmarketAnalyze = "message_sellmarket_analyze";
    /**
     * Holds the same value as sellMapList further down, so both fields log one event.
     */
    public static String sellMapListPage = "sell_map_list";

    public static String sellmarketAnalyzeOperationArea = "sellmarket_analyze_operation_area";
    public static String sellmarketAnalyzeInfo = "sellmarket_analyze_info";
    /**
     * Template with one %s. For example, String.format(sellmarketAnalyzeFormat, "x") gives
     * "sellmarket_analyze_x", and passing "info" yields the same id as sellmarketAnalyzeInfo.
     */
    public static String sellmarketAnalyzeFormat = "sellmarket_analyze_%s";
    /**
     * Template with two %s in order. Arguments "a" and "b" give "sellmarket_analyze_a_b_more", and
     * fewer than two arguments make String.format throw MissingFormatArgumentException.
     */
    public static String sellmarketAnalyzeMoreFormat = "sellmarket_analyze_%s_%s_more";
    public static String sellmarketAnalyzeNoItemSellPostAdd = "sellmarket_analyze_no_item_sell_post_add";

    public static String messageSellItemOnsale = "message_sell_item_onsale";
    public static String sellRegularList = "sell_regular_list";
    public static String sellCommunityList = "sell_community_list";

    // GA紀錄 出租出售
    public static String indexChatLoginReject = "index_chat_login_reject";
    /**
     * Holds the same value as sellRecommendListView below. Likewise, sellItemDetail matches
     * sellItemDetailPage.
     */
    public static String sellRecommendList = "sell_recommend_list";
    public static String favoriteRegularList = "favorite_regular_list";
    public static String favoriteList = "favorite_list";
    public static String sellItemList = "sell_item_list";
    public static String sellFinishList = "sell_finish_list";
    public static String sellItemDetail = "sell_item_detail";
    public static String itemFavorite = "item_favorite";
    public static String itemChat = "item_chat";
    public static String itemCall = "item_call";
    public static String itemNumber = "item_number";
    public static String sellItem = "sell_item";
    public static String itemReservation = "item_reservation";
    public static String sellItemMap = "sell_item_map";
    public static String itemCallback = "item_callback";
    public static String itemSimilar = "item_similar";
    public static String itemShare = "item_share";
    public static String itemReport = "item_report";
    public static String itemLoan = "item_loan";
    public static String itemLine = "item_line";
    public static String purchaseX = "purchaseX";

    /**
     * Sell-search ids kept apart by step: the search itself, keyword suggestions and the pick
     * among them, search history and its detail, and revising a search.
     */
    public static String sellSearch = "sell_search";
    public static String sellSearchKeywords = "sell_search_keywords";
    public static String sellSearchKeywordsSelect = "sell_search_keywords_select";
    public static String sellSearchHistory = "sell_searchhistory";
    public static String sellSearchHistoryDetail = "sell_searchhistory_detail";
    public static String sellSearchRevise = "sell_searchrevise";
    public static String sellRecommendListView = "sell_recommend_list";
    public static String sellItemDetailPage = "sell_item_detail";
    public static String sellItemDetailPreferenceChecklist = "sell_item_detail_preference_checklist";
    public static String sellGuessLike = "sell_guess_like";
    public static String sellItemListSort = "sell_item_list_sort";
    public static String sellItemListSortYt = "sell_item_list_sort_yt";
    public static String sellItemListFavorite = "sell_item_list_favorite";
    public static String sellItemListRecommend = "sell_item_list_recommend";
    public static String btnSellItemEffect = "btn_sellitem_effect";
    public static String btnRentItemEffect = "btn_rentitem_effect";
    /**
     * The btn_sellitem_effect_* ids extend btnSellItemEffect's value with a suffix, so each one is
     * a separate event.
     */
    public static String btnSellItemEffectSellItemOnsale = "btn_sellitem_effect_sell_item_onsale";
    public static String btnSellItemEffectSellmarketAnalyze = "btn_sellitem_effect_sellmarket_analyze";
    public static String btnSellItemOnsaleInfo = "btn_sellitem_onsale_info";
    public static String btnSellItemOnsaleProspectiveBuyerListSort = "btn_sellitem_onsale_prospectivebuyer_list_sort";
    public static String btnSellItemOnsaleSellmarketAnalyze = "btn_sellitem_onsale_sellmarket_analyze_sellmarket_analyze";
    public static String btnSellItemItemEffect = "btn_sellitem_item_effect";
    public static String sellItemOnsaleSellmarketAnalyze =  "sellitem_onsale_sellmarket_analyze";
    public static String btnSellmarketAnalyzeToSellItemOnsale = "btn_sellmarket_analyze_to_sellitem_onsale";


    public static String sellMapList = "sell_map_list";

    /**
     * Rent ids follow the sell ones with a rent_ prefix. rentItemDetailPage and rentItemDetail
     * hold one value, so either field logs the same event.
     */
    public static String rentSearch = "rent_search";
    public static String rentSearchHistory = "rent_search_history";
    public static String rentMapList = "rent_map_list";
    public static String rentItemList = "rent_item_list";
    public static String rentItemDetailPage = "rent_item_detail";
    public static String rentItemDetail = "rent_item_detail";
    public static String sellItemFavoriteLoginReject = "sell_item_favorite_login_reject";
    public static String rentItemFavorite = "rent_item_favorite";
    public static String rentItemFavoriteLoginReject = "rent_item_favorite_login_reject";
    public static String rentItemShare = "rent_item_share";
    public static String sellItemChatLoginReject = "sell_item_chat_login_reject";
    public static String rentItemReport = "rent_item_report";
    public static String rentItemChatLoginReject = "rent_item_chat_login_reject";
    public static String rentItemChat = "rent_item_chat";
    public static String rentItemCall = "rent_item_call"; //撥號
    public static String rentItemNumber = "rent_item_number"; //電話號碼
    public static String rentItemReservation = "rent_item_reservation"; //預約
    public static String rentItemCallback = "rent_item_callback"; //回電
    public static String rentItemSimilar = "rent_item_similar"; //類似物件
    public static String rentItemLine = "rent_item_line"; //Line

    public static String indexFavoriteLoginReject = "index_favorite_login_reject";

    // Chat-bot
    public static String indexChatRobot = "index_chat_robot";
    /**
     * Opening the chat robot and switching it off or on are three separate ids, so the switch
     * state is carried in the event name itself.
     */
    public static String indexChatRobotOff = "index_chat_robot_off";
    public static String indexChatRobotOn = "index_chat_robot_on";

    public static String advRecom = "adv_recom";
    public static String advRecomListBtn = "adv_recom_list_btn";
    public static String phoneCallRecomListBtn = "phone_call_recom_list_btn";

    // Community trace
    public static String zennotiaCommunityTraceClick = "zennotia_communitytrace_click"; // 追蹤社區
    // House hunting
    public static String zennotiaMapHouseHunting = "zennotia_map_househunting"; // 地圖找屋
    // Inner search
    public static String zennotiaInnerSearch = "zennotia_inner_search";
    // Item List
    public static String zennotiaItemList = "zennotia_item_list";
    // UI related
    public static String zennotiaUiRelated = "zennotia_ui_related"; // UI相關
    // Call to action
    public static String zennotiaCallToAction = "zennotia_call_to_action";
    // Phone call
    public static String zennotiaPhoneCall = "zennotia_phonecall"; // 撥號

    // Item detail: recommended-item clicks, the item lists shown under the detail and the feature-tag event
    public static String RECOMMEND_SELL = "item_recommend";
    /**
     * RECOMMEND_SELL's value carries no sell_ prefix while this one starts with rent_, the same
     * split as itemFavorite versus rentItemFavorite.
     */
    public static String RECOMMEND_RENT = "rent_item_recommend";
    /**
     * Ids for the two kinds of item lists shown under a detail page, nearby items and other
     * recommendations, each with a sell_ prefix.
     */
    public static String SOURCE_NEAR_LIST = "sell_near_list";
    public static String SOURCE_OTHER_RECOMMEND = "sell_other_recommend_list";
    public static String EVENT_FEATURE_TAG = "zennotia_feature_tag";
    /**
     * Like the promo ids, the event category is Chinese text and is sent as written.
     */
    public static String CATEGORY_ITEM_DETAIL = "物件明細";

    // Page names of the screen a detail was opened from
    public static String PAGE_SEARCH_LIST = "search_list";
    /**
     * Each opening screen gets its own page name, so the secondary search list is logged apart
     * from the main search list.
     */
    public static String PAGE_SEARCH_LIST_SECONDARY = "search_list_secondary";
    public static String PAGE_MAP_SEARCH = "item_map_search";
    public static String PAGE_RESERVATION_LIST = "resv_list";
}
