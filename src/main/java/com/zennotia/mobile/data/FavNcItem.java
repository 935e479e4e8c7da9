/*
 * Lets a new-construction project serve as a favourites row, using the project's own id and the
 * fixed objind N.
 */
package com.zennotia.mobile.data;

/**
 * A favourite new-construction project.
 */
public class FavNcItem extends NcItem implements FavItemCompareBase {

    public static final String OBJIND = "N";

    @Override
    public String itemId() {
        return getId();
    }

    @Override
    public String itemObjind() {
        return OBJIND;
    }
}
