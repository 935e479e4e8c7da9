/*
 * Holds one new-construction project read from a server answer; every value, numbers included, is
 * kept as a String and only read back through getters, so nothing here parses or converts them.
 */
package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * A new-construction project: its name, district, unit price, layouts, unit count and sizes.
 */
public class NcItem implements Serializable {

    private String id;
    private String hname;
    private String cityArea;
    /**
     * The unit price is text, so sorting or arithmetic on it needs parsing first.
     */
    private String unitPrice;
    private String rooms;
    private String totalUnits;
    private String totalSize;
    private String image;

    public String getId() {
        return id;
    }

    public String getHname() {
        return hname;
    }

    public String getCityArea() {
        return cityArea;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public String getRooms() {
        return rooms;
    }

    public String getTotalUnits() {
        return totalUnits;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public String getImage() {
        return image;
    }
}
