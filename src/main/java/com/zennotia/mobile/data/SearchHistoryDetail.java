/*
 * Plain serializable holder for a search history detail: a description, a key name, a sort value,
 * a title and an ItemSearchOptonInputRange, each read and written through its own getter and
 * setter.
 */
package com.zennotia.mobile.data;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class SearchHistoryDetail implements Serializable {

    private String desc;
    private ItemSearchOptonInputRange itemSearchOptonInputRange;
    private String keyName;
    private String sort;
    private String title;

    public String getDesc() {
        return desc;
    }

    public ItemSearchOptonInputRange getItemSearchOptonInputRange() {
        return itemSearchOptonInputRange;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getSort() {
        return sort;
    }

    public String getTitle() {
        return title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setItemSearchOptonInputRange(ItemSearchOptonInputRange itemSearchOptonInputRange) {
        this.itemSearchOptonInputRange = itemSearchOptonInputRange;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Reflection builds the text from every field, so fields added later appear without
        // changes here.
        return new ReflectionToStringBuilder(this).toString();
    }
}
