/*
 * One selectable value under a search option, stored by ORMLite with a foreign key to its
 * ItemSearchOption2 and ordered by sort within that option's details collection. As a Parcelable
 * it carries only name, value and groupId, so id, sort and the parent link are null after
 * unparceling.
 */
package com.zennotia.mobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ItemSearchOptionDetail2 implements Serializable, Parcelable {
    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField(index = true)
    private String groupId;
    @DatabaseField(index = true)
    private String name;
    @DatabaseField
    private String value;
    /**
     * The column the parent's details collection is ordered by.
     */
    @DatabaseField(index = true)
    private Integer sort;
    /**
     * foreignAutoRefresh makes ORMLite load the parent option's fields when this row is read, not
     * just its id; ItemSearchOption2.addDetail sets this link.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private ItemSearchOption2 itemSearchOption;

    public ItemSearchOptionDetail2() {
    }

    /** Used for parcelable **/
    public ItemSearchOptionDetail2(Parcel in) {
        // Reads in the same order writeToParcel writes, name then value then groupId; reordering
        // either side swaps the strings.
        name = in.readString();
        value = in.readString();
        groupId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getGroupId() {
        return groupId;
    }

    public Long getId() {
        return id;
    }

    public ItemSearchOption2 getItemSearchOption() {
        return itemSearchOption;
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

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setItemSearchOption(ItemSearchOption2 itemSearchOption) {
        this.itemSearchOption = itemSearchOption;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this).toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(groupId);
    }

    public static final Parcelable.Creator<ItemSearchOptionDetail2> CREATOR = new Parcelable.Creator<ItemSearchOptionDetail2>() {
        public ItemSearchOptionDetail2 createFromParcel(Parcel in) {
            return new ItemSearchOptionDetail2(in);
        }

        public ItemSearchOptionDetail2[] newArray(int size) {
            return new ItemSearchOptionDetail2[size];
        }
    };
}
