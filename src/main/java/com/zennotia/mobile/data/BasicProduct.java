package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * A listing plan the seller holds ("prods" of the publish answers): its name and how many more
 * listings it can publish.
 */
public class BasicProduct implements Serializable {

    private String name;
    private Integer quota;

    public String getName() {
        return name;
    }

    public Integer getQuota() {
        return quota;
    }
}
