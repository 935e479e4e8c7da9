package com.zennotia.mobile.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Search option of the first option set (itemOptions of app.config.data), stored with ORMLite. Its
 * choices are the itemSearchOptionDetails collection, ordered by their sort column.
 */
public class ItemSearchOption implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField(index = true)
    private String objind;
    @DatabaseField(index = true)
    private String keyName;
    @DatabaseField
    private String value;
    @DatabaseField
    private Boolean multiple;
    @DatabaseField(index = true)
    private Integer sort;

    @ForeignCollectionField(orderColumnName = "sort")
    private ForeignCollection<ItemSearchOptionDetail> itemSearchOptionDetails;

    public ItemSearchOption() {
    }

    /**
     * The choices read out into a list; empty when the option has none or was not read from the
     * database.
     */
    public List<ItemSearchOptionDetail> getAllItemSearchOptionDetails() {
        if (itemSearchOptionDetails == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(itemSearchOptionDetails);
    }

    public String getKeyName() {
        return keyName;
    }

    public Boolean getMultiple() {
        return multiple;
    }

    public Integer getSort() {
        return sort;
    }

    public String getValue() {
        return value;
    }

    public void setItemSearchOptionDetails(ForeignCollection<ItemSearchOptionDetail> itemSearchOptionDetails) {
        this.itemSearchOptionDetails = itemSearchOptionDetails;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setMultiple(Boolean multiple) {
        this.multiple = multiple;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
