package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Table of cached listing images, created by database version 11 and dropped by version 14.
 */
public class ItemImage implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
}
