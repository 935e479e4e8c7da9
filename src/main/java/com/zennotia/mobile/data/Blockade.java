package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Table of blocked chat contacts in database versions before 14, which drop it.
 */
public class Blockade implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
}
