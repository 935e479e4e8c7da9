package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * MRT station of the MRT search options, keyed by its station id sid (database versions 9 to 13).
 * Reading a station also reads its line and the line's MRT system.
 */
public class MrtOptionStation implements Serializable {

    @DatabaseField(id = true)
    private Long sid;
    @DatabaseField
    private String station;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private MrtOptionLine mrtOptionLine;

    public String getStation() {
        return station;
    }

    public MrtOptionLine getMrtOptionLine() {
        return mrtOptionLine;
    }
}
