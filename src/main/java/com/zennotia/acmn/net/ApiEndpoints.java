package com.zennotia.acmn.net;

/**
 * API method names sent as the method of an {@link ApiRequest}. The *_URL entries are paths under
 * the server base rather than /api/ method names.
 */
public final class ApiEndpoints {

    // member profile (MyZennotiaActivity)
    public static final String API_PROD_PROFILE = "app.member.profile";
    public static final String API_PROD_PROFILE_UPLOAD = "app.member.profile.upload";

    // address lookups by zipcode (Post2Activity3)
    public static final String ROADS = "location.road";
    public static final String COMMUNITIES = "location.community";
    public static final String LAND_SECTIONS = "location.land.section";

    // the publisher's own items (PubItemListActivity, StockItemListCheckedActivity)
    public static final String ITEM_LIST = "item.publish.list";
    public static final String PUB_ITEM_SEARCH = "item.publish.search";

    // batch actions on the publisher's items (PubItemListActivity)
    public static final String MOVE_TO_STOCK = "item.publish.batch.stock";
    public static final String PUT_ON_SALE = "item.publish.batch.sale";
    public static final String DELETE_ITEMS = "item.publish.batch.delete";
    public static final String CLOSE_ITEMS = "item.publish.batch.close";

    // single item actions (ItemUpdateManager)
    public static final String TAKE_OFF_ITEM = "item.publish.takeoff";
    public static final String DELETE_ITEM = "item.publish.delete";
    public static final String UPDATE_SALE_MODE = "item.publish.sale.mode";
    public static final String UPDATE_ITEM_AMOUNTS = "item.publish.set.amount";
    public static final String SET_ITEM_ON_SALE = "item.publish.sale";
    public static final String UPDATE_ITEMS = "item.publish.update.items";
    public static final String UPDATE_ALL_ITEMS = "item.publish.update.all";

    // publisher's item detail (PubItemDetailActivity), paths under the server base
    public static final String SALE_DETAIL_URL = "/publish/sellitem/detail";
    public static final String RENT_DETAIL_URL = "/publish/rentitem/detail";

    private ApiEndpoints() {
    }
}
