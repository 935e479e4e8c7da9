package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Map centre of one city, from cityCenterList of app.config.data. cityId is the numeric city code
 * as text; "0" is the root entry (the whole country).
 */
public class CityCenter implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField(index = true)
    private String cityId;
    @DatabaseField
    private Double lat;
    @DatabaseField
    private Double lng;

    public String getCityId() {
        return cityId;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
