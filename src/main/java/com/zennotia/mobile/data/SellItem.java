package com.zennotia.mobile.data;

/**
 * A listing for sale, as the item of a sale detail answer.
 */
public class SellItem extends Item {

    private String itemSizeIncludeParkings;

    /**
     * Note under the size telling whether it includes the parking spaces, e.g. "含車位坪數".
     */
    public String getItemSizeIncludeParkings() {
        return itemSizeIncludeParkings;
    }
}
