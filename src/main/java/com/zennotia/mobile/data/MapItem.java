package com.zennotia.mobile.data;

/**
 * A pin on the search map: a listing (hid, objind, position) or, through the subclasses, a city or
 * district marker. As an Item it is a ClusterItem placed by getPosition().
 */
public class MapItem extends Item {

    public MapItem() {
    }
}
