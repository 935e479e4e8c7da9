/*
 * Pairs an overall Integer total with a list of ItemCountData entries, both null until set, and
 * prints itself through reflection.
 */
package com.zennotia.mobile.data;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ItemTotalCountData {
    private Integer total;
    private List<ItemCountData> totals;

    public Integer getTotal() {
        return total;
    }

    public List<ItemCountData> getTotals() {
        return totals;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setTotals(List<ItemCountData> totals) {
        this.totals = totals;
    }

    @Override
    public String toString() {
        // The static form produces the same reflective output as constructing a builder and
        // calling toString.
        return ReflectionToStringBuilder.toString(this);
    }

}
