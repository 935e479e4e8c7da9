package com.zennotia.mobile.data;

/**
 * A favourite sale listing, with the listing's own fields (hid, hname, price, ...).
 */
public class FavSellItem extends Item implements FavItemCompareBase {

    @Override
    public String itemId() {
        return String.valueOf(getHid());
    }

    @Override
    public String itemObjind() {
        return getObjind();
    }
}
