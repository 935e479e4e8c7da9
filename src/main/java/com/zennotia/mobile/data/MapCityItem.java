package com.zennotia.mobile.data;

/**
 * City marker of the search map, placed at the city's centre; city holds the city id.
 */
public class MapCityItem extends MapItem {

    private String mapTitle;

    public MapCityItem() {
    }

    public String getMapTitle() {
        return mapTitle;
    }

    public void setMapTitle(String mapTitle) {
        this.mapTitle = mapTitle;
    }
}
