package com.zennotia.mobile.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Answer of the map search (sellItem.mapSearch / rentItem.search.map.new): the pins, the zoom level
 * to show them at, the centre the server placed the search in, and analytics data.
 */
public class MapSearchResult implements Serializable {

    private HashMap<String, Object> gaDataLayer;
    private Center center;
    private List<Data> markerList;
    private Integer zoom;

    public HashMap<String, Object> getGaDataLayer() {
        return gaDataLayer;
    }

    public Center getCenter() {
        return center;
    }

    public void setCenter(Center center) {
        this.center = center;
    }

    public List<Data> getMarkerList() {
        return markerList;
    }

    public Integer getZoom() {
        return zoom;
    }

    /**
     * The city and district at the centre of the search, with their titles.
     */
    public static class Center implements Serializable {
        private Double lat;
        private Double lng;
        private Integer city;
        private Integer zipcode;
        private String cityTitle;
        private String zipcodeTitle;

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }

        public void setLat(Double lat) {
            this.lat = lat;
        }

        public void setLng(Double lng) {
            this.lng = lng;
        }

        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }

        public Integer getCity() {
            return city;
        }

        public Integer getZipcode() {
            return zipcode;
        }

        public String getCityTitle() {
            return cityTitle;
        }

        public String getZipcodeTitle() {
            return zipcodeTitle;
        }
    }

    /**
     * One pin: the listing's hid and position.
     */
    public static class Data implements Serializable {
        private String hid;
        private Double lat;
        private Double lng;

        public String getHid() {
            return hid;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }
    }
}
