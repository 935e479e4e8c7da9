package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * MRT system (e.g. one city's network) of the MRT search options, database versions 9 to 13.
 */
public class MrtOptionType implements Serializable {

    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String title;

    public String getTitle() {
        return title;
    }
}
