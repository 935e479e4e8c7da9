/*
 * Holds one landmark or typed keyword as plain fields with getters and setters. Its Parcel form is
 * written by hand: writeToParcel and the Parcel constructor must keep the same field order, and
 * itemsCount is sent as a presence byte followed by the int only when present. CREATOR hands
 * parcels to that constructor, clone gives a shallow copy, and toString lists the fields by
 * reflection.
 */
package com.zennotia.mobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * A landmark (station, school, community, road, ...) found by sellItem.search.landmark, or a typed
 * keyword (only name set, searchValue null). Passed between screens as a Parcelable, kept in the
 * landmark history as JSON and inside ConditionData by Java serialization.
 */
public class Landmark implements Parcelable, Serializable, Cloneable {

    private String name;
    private String searchValue;
    private String type;
    private String typeName;
    /**
     * Boxed so an unknown count can stay null, which the Parcel form keeps apart from 0.
     */
    private Integer itemsCount;
    private String zipcode;
    private String cityId;
    private String cityName;
    private String areaName;

    public Landmark() {
    }

    public Landmark(String name) {
        this.name = name;
    }

    public Landmark(Parcel in) {
        // Read in the order writeToParcel writes.
        name = in.readString();
        searchValue = in.readString();
        type = in.readString();
        typeName = in.readString();
        // A zero flag byte means null; otherwise the int follows, e.g. itemsCount 12 travels as
        // byte 1 and then 12.
        itemsCount = in.readByte() == 0 ? null : in.readInt();
        zipcode = in.readString();
        cityId = in.readString();
        cityName = in.readString();
        areaName = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The value sent as the landmark search condition; null for a plain keyword.
     */
    public String getSearchValue() {
        return searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Integer getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Integer itemsCount) {
        this.itemsCount = itemsCount;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy suffices: every field is a String or Integer, which are immutable, so the
        // copy shares nothing changeable.
        return super.clone();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(searchValue);
        dest.writeString(type);
        dest.writeString(typeName);
        // Strings may be null in a Parcel, but an Integer needs this flag, since writeInt would
        // unbox null and throw.
        if (itemsCount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(itemsCount);
        }
        dest.writeString(zipcode);
        dest.writeString(cityId);
        dest.writeString(cityName);
        dest.writeString(areaName);
    }

    /**
     * Android reads this static field by name to rebuild Landmarks, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<Landmark> CREATOR = new Parcelable.Creator<Landmark>() {
        public Landmark createFromParcel(Parcel in) {
            return new Landmark(in);
        }

        public Landmark[] newArray(int size) {
            return new Landmark[size];
        }
    };

    @Override
    public String toString() {
        // Reflection lists every field with its value, so a new field shows up here without
        // changes to this method.
        return new ReflectionToStringBuilder(this).toString();
    }
}
