package com.zennotia.mobile.sticker;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Table of chat stickers, created by database version 3 and dropped by version 14.
 */
public class ChatStickerItem implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
}
