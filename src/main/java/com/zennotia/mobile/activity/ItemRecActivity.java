package com.zennotia.mobile.activity;

/**
 * 推薦物件: the recommended-items page a push (type 8) links to; "loc" is the page and "tit" its
 * title.
 */
public class ItemRecActivity extends WvActivity {

    @Override
    public String getPageTitle() {
        return "推薦物件";
    }
}
