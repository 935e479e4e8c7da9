package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * School of the school search options with the zipcode of its district (database versions 9 to
 * 13). Reading a school also reads its level.
 */
public class SchoolOption implements Serializable {

    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String name;
    @DatabaseField(index = true)
    private String zipcode;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private SchoolOptionType schoolOptionType;

    public String getName() {
        return name;
    }

    public String getZipcode() {
        return zipcode;
    }

    public SchoolOptionType getSchoolOptionType() {
        return schoolOptionType;
    }
}
