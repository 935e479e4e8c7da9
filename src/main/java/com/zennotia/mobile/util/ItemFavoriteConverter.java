/*
 * Copies the listing fields of an Item into a new FavoriteSimpleItem. The item's hid becomes the
 * id, and every other value goes across under the same field name.
 */
package com.zennotia.mobile.util;

import com.zennotia.mobile.data.FavoriteSimpleItem;
import com.zennotia.mobile.data.Item;

@Deprecated
public class ItemFavoriteConverter {

    /**
     * item must be non-null, because its getters are called directly.
     */
    public static FavoriteSimpleItem toFavoriteSimpleItem(Item item) {
        FavoriteSimpleItem newItem = new FavoriteSimpleItem();
        newItem.setId(item.getHid());
        newItem.setObjind(item.getObjind());
        newItem.setAddress(item.getAddress());
        newItem.setCover(item.getCover());
        newItem.setFloor(item.getFloor());
        newItem.setHname(item.getHname());
        newItem.setLayout(item.getLayout());
        newItem.setPrice(item.getPrice());
        newItem.setStatus(item.getStatus());
        newItem.setTotalSize(item.getTotalSize());
        newItem.setTypecodeName(item.getTypecodeName());
        newItem.setUsecodeName(item.getUsecodeName());
        return newItem;
    }
}
