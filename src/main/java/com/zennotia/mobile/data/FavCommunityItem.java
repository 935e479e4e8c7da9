/*
 * Holds one favourite community as its favourite-list answer gives it. Through FavItemCompareBase
 * it identifies itself by the pair itemId, which returns eid, and itemObjind, which returns the
 * fixed kind "community". It has no setters, so its fields are filled only from outside, for
 * instance by deserialization.
 */
package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * A favourite community (building complex), keyed by its eid.
 */
public class FavCommunityItem implements FavItemCompareBase, Serializable {

    /**
     * The kind that itemObjind returns for every community item.
     */
    public static final String OBJIND = "community";

    private String eid;
    private String communityName;
    private String city;
    private String zipcode;
    private String areaName;
    private String road;
    /**
     * Age, households and rooms are held as text, so a caller needing arithmetic must parse them.
     */
    private String age;
    private String typecode;
    private String households;
    private String rooms;
    private String image;

    @Override
    public String itemId() {
        // Null if no eid was filled in.
        return eid;
    }

    @Override
    public String itemObjind() {
        return OBJIND;
    }

    public String getEid() {
        return eid;
    }

    public String getCommunityName() {
        return communityName;
    }

    public String getCity() {
        return city;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getRoad() {
        return road;
    }

    public String getAge() {
        return age;
    }

    public String getTypecode() {
        return typecode;
    }

    public String getHouseholds() {
        return households;
    }

    public String getRooms() {
        return rooms;
    }

    public String getImage() {
        return image;
    }
}
