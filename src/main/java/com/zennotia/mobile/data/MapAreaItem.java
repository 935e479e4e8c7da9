package com.zennotia.mobile.data;

/**
 * District marker of the search map, placed at the district's centre and keyed by zipcode.
 */
public class MapAreaItem extends MapItem {

    private String mapCityTitle;
    private String mapTitle;

    public MapAreaItem() {
    }

    public String getMapCityTitle() {
        return mapCityTitle;
    }

    public void setMapCityTitle(String mapCityTitle) {
        this.mapCityTitle = mapCityTitle;
    }

    public String getMapTitle() {
        return mapTitle;
    }

    public void setMapTitle(String mapTitle) {
        this.mapTitle = mapTitle;
    }
}
