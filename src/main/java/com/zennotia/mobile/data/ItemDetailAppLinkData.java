package com.zennotia.mobile.data;

/**
 * Link to a listing's detail (or its chat room); itemId is the listing's ehid.
 */
public class ItemDetailAppLinkData extends AppLinkData {

    private final String itemId;

    public ItemDetailAppLinkData(String path, String itemId) {
        super(path);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
