package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * Answer of app.member.verify.send: the message to show, the seconds before another code may be
 * asked for, and how many more codes may be sent.
 */
public class VeryfyCodeResponseData implements Serializable {

    private String message;
    private Integer lifetime;
    private Integer allowTimes;

    public String getMessage() {
        return message;
    }

    public Integer getLifetime() {
        return lifetime;
    }

    public Integer getAllowTimes() {
        return allowTimes;
    }
}
