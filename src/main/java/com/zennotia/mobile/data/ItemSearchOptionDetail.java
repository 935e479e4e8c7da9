/*
 * ORMLite row of one choice. Its foreign itemSearchOption column holds the parent's id, which is
 * how the parent's foreign collection finds these rows and orders them by sort.
 */
package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One choice of an ItemSearchOption, linked through the foreign itemSearchOption column.
 */
public class ItemSearchOptionDetail implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField(index = true)
    private String name;
    @DatabaseField
    private String value;
    @DatabaseField(index = true)
    private Integer sort;
    @DatabaseField(foreign = true)
    private ItemSearchOption itemSearchOption;

    public ItemSearchOptionDetail() {
    }

    public String getName() {
        return name;
    }

    public Integer getSort() {
        return sort;
    }

    public String getValue() {
        return value;
    }

    /**
     * The parent must be set before the row is saved, or the row belongs to no option's
     * collection.
     */
    public void setItemSearchOption(ItemSearchOption itemSearchOption) {
        this.itemSearchOption = itemSearchOption;
    }
}
