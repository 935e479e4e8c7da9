package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.List;

/**
 * The feature tags a listing can carry, grouped by category.
 */
public class TagInfos implements Serializable {

    private String category;
    private List<String> tags;

    public String getCategory() {
        return category;
    }

    public List<String> getTags() {
        return tags;
    }
}
