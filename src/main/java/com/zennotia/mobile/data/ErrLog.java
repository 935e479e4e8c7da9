package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A failed API call, kept until server.fault.save accepts the batch. code is the API method, title
 * the status code and msg the error text. The rows are sent as JSON, with the id cleared first.
 */
public class ErrLog implements Serializable {

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String code;
    @DatabaseField
    private String title;
    @DatabaseField
    private String msg;

    public ErrLog() {
    }

    public ErrLog(String code, String title, String msg) {
        this.code = code;
        this.title = title;
        this.msg = msg;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
