package com.zennotia.mobile.data;

/**
 * Link to the sale map search; path is what follows "/mapsearch".
 */
public class MapSearchAppLinkData extends AppLinkData {

    public MapSearchAppLinkData(String path) {
        super(path);
    }
}
