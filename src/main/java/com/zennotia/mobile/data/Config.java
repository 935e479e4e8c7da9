package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One key/value row of the config table. Rows are written with "insert or replace" keyed on key, so
 * key carries the unique index config_key_idx. The IMG_* keys are the names the server uses inside
 * configData of app.config.data.
 */
public class Config implements Serializable {

    public static final String IMG_MAX_WIDTH = "imgMaxWidth";
    public static final String IMG_MAX_HEIGHT = "imgMaxHeight";
    public static final String IMG_COMP_QUALITY = "imgCompQuality";
    public static final String IMG_MAX_SIZE = "imgMaxSize";
    public static final String IMG_AVATOR_MAX_WIDTH = "imgAvatarMaxWidth";
    public static final String IMG_AVATOR_MAX_HEIGHT = "imgAvatarMaxHeight";
    public static final String IMG_UPLOAD_URL = "imgUploadUrl";
    /**
     * Local only: the encoded reservation form (name, sex, email, tel) last typed by the user.
     */
    public static final String RESV_FORM_DATA = "resvFormData";

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(uniqueIndexName = "config_key_idx")
    private String key;
    @DatabaseField
    private String value;

    public Config() {
    }

    public Config(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
