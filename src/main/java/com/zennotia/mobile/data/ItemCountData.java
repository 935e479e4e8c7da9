package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * Number of listings found in one district, an entry of ItemTotalCountData.totals.
 */
public class ItemCountData implements Serializable {

    private String zipcode;
    private String name;
    private Integer total;
}
