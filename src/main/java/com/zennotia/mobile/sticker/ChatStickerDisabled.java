package com.zennotia.mobile.sticker;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Table of disabled chat sticker sets, created by database version 3 and dropped by version 14.
 */
public class ChatStickerDisabled implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
}
