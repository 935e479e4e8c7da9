package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * School level (elementary, junior high, ...) of the school search options, database versions 9 to
 * 13.
 */
public class SchoolOptionType implements Serializable {

    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String title;

    public String getTitle() {
        return title;
    }
}
