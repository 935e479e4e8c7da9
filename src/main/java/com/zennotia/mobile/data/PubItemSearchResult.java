package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the seller's own listings and their total.
 */
public class PubItemSearchResult implements Serializable {

    private Integer total;
    private List<SimpleItem> items;

    public Integer getTotal() {
        return total;
    }

    public List<SimpleItem> getItems() {
        return items;
    }
}
