package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.List;

/**
 * Real-price deals near a listing or in its community: the deals (samples), their total, the road
 * and type they were searched by and the page listing them all.
 */
public class ItemDetailRealPrice implements Serializable {

    private List<Sample> samples;
    private Integer total;
    private String road;
    private String typecode;
    private String url;
    private Boolean showRealpriceNearby;
    private Boolean parkingType;

    public List<Sample> getSamples() {
        return samples;
    }

    public Integer getTotal() {
        return total;
    }

    public String getRoad() {
        return road;
    }

    public String getTypecode() {
        return typecode;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Whether to offer the nearby real-price analysis.
     */
    public Boolean getShowRealpriceNearby() {
        return showRealpriceNearby;
    }

    /**
     * True when the unit prices include the parking spaces.
     */
    public Boolean getParkingType() {
        return parkingType;
    }

    /**
     * One deal: its date, address, parking price and table columns (layout, floor, size, unit
     * price, total).
     */
    public static class Sample implements Serializable {
        private String closeDate;
        private String addr;
        private String garagePrice;
        private List<Data> datas;

        public String getCloseDate() {
            return closeDate;
        }

        public String getAddr() {
            return addr;
        }

        /**
         * The parking-space price in 萬 (a number as text) of a sale deal that includes a space.
         */
        public String getGaragePrice() {
            return garagePrice;
        }

        public List<Data> getDatas() {
            return datas;
        }

        /**
         * One column; includeGarage tells whether the value counts the parking space.
         */
        public static class Data implements Serializable {
            private String data;
            private Boolean includeGarage;

            public String getData() {
                return data;
            }

            public Boolean getIncludeGarage() {
                return includeGarage;
            }
        }
    }
}
