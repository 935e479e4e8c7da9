package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Table of the agent's viewing reservations in database versions before 14, which drop it.
 */
public class AgentReservation implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
}
