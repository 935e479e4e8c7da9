package com.zennotia.mobile.data;

/**
 * What a favourites row shows: a favourite listing, new-case project or community, or one of the
 * list's placeholder rows. Rows are told apart by itemId.
 */
public interface FavItemCompareBase {

    /**
     * The id the favourite lists use (the hid lists of favorite.list.all, the delete list).
     */
    String itemId();

    String itemObjind();
}
