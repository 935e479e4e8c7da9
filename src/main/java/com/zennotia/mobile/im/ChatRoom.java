package com.zennotia.mobile.im;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Chat room row of database versions 3 to 13 (table chatroom, keyed by thread; versions 3 and 4
 * rebuild it with exactly these columns, version 14 drops it).
 */
public class ChatRoom implements Serializable {

    @DatabaseField(id = true)
    private String thread;
    @DatabaseField
    private Integer id;
    @DatabaseField
    private String avatar;
    @DatabaseField
    private String from;
    @DatabaseField
    private String nameOfFrom;
    @DatabaseField
    private String to;
    @DatabaseField
    private String createdAt;
    @DatabaseField
    private String updatedAt;

    public String getThread() {
        return thread;
    }
}
