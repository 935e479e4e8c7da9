package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * MRT line of the MRT search options, database versions 9 to 13. Reading a line also reads its
 * MRT system.
 */
public class MrtOptionLine implements Serializable {

    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String title;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private MrtOptionType mrtOptionType;

    public String getTitle() {
        return title;
    }

    public MrtOptionType getMrtOptionType() {
        return mrtOptionType;
    }
}
