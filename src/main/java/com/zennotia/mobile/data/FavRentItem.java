package com.zennotia.mobile.data;

/**
 * A favourite rental listing, with the listing's own fields (hid, hname, price, ...).
 */
public class FavRentItem extends Item implements FavItemCompareBase {

    @Override
    public String itemId() {
        return String.valueOf(getHid());
    }

    @Override
    public String itemObjind() {
        return getObjind();
    }
}
