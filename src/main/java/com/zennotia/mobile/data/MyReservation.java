package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Table of the member's own viewing reservations in database versions before 14, which drop it.
 */
public class MyReservation implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
}
