/*
 * ORMLite mapping of the old favourites table: the hid is the id column, the other fields are text
 * columns, and the class offers setters only.
 */
package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Locally kept favourite listing of database versions before 18 (which drop the table), keyed by
 * the listing's hid.
 */
@Deprecated
public class FavoriteSimpleItem implements Serializable {

    /**
     * id = true makes the given hid the primary key rather than a generated one, so each listing
     * has at most one row.
     */
    @DatabaseField(id = true)
    private Long id;
    /**
     * The only indexed column besides the key.
     */
    @DatabaseField(index = true)
    private String objind;
    @DatabaseField
    private String hname;
    @DatabaseField
    private String address;
    @DatabaseField
    private String cover;
    @DatabaseField
    private String floor;
    @DatabaseField
    private String layout;
    /**
     * Price, sizes and the other values are kept as strings, with no numeric columns.
     */
    @DatabaseField
    private String price;
    @DatabaseField
    private String status;
    @DatabaseField
    private String totalSize;
    @DatabaseField
    private String typecodeName;
    @DatabaseField
    private String usecodeName;

    /**
     * The key is a boxed Long, so a row whose id was never set has a null key.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setObjind(String objind) {
        this.objind = objind;
    }

    public void setHname(String hname) {
        this.hname = hname;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public void setTypecodeName(String typecodeName) {
        this.typecodeName = typecodeName;
    }

    public void setUsecodeName(String usecodeName) {
        this.usecodeName = usecodeName;
    }
}
