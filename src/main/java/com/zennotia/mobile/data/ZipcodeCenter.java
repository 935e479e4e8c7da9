/*
 * An ORMLite row that keeps one district's centre coordinates, read back through its getters.
 */
package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Map centre of one district, from zipcodeCenterList of app.config.data.
 */
public class ZipcodeCenter implements Serializable {

    /**
     * The generated id has no getter; zipcode is indexed, and lat and lng are boxed, so absent
     * values stay null.
     */
    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField(index = true)
    private String zipcode;
    @DatabaseField
    private Double lat;
    @DatabaseField
    private Double lng;

    public String getZipcode() {
        return zipcode;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
