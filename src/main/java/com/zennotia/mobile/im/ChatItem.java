package com.zennotia.mobile.im;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Table of the listings attached to chat rooms in database versions before 14, which drop it.
 */
public class ChatItem implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
}
