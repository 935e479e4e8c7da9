/*
 * Describes one search option: its key and value, whether multiple choices are allowed and their
 * cap, its sort position and its parent option. It is stored through ORMLite with a child
 * collection of ItemSearchOptionDetail2 rows. It can also travel between Android components as a
 * Parcelable, and writeToParcel and the Parcel constructor must write and read the same fields in
 * the same order. id, sort and details are not parceled, so an unparceled copy has them null.
 */
package com.zennotia.mobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ItemSearchOption2 implements Serializable, Parcelable {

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
    @DatabaseField
    private Integer maxSelect;
    @DatabaseField(index = true)
    private Integer sort;
    @DatabaseField(index = true)
    String parentOption;

    /**
     * Filled by ORMLite with the detail rows whose foreign key points here, ordered by their sort
     * column; null on objects built by the constructors here until setDetails is called.
     */
    @ForeignCollectionField(orderColumnName = "sort")
    private ForeignCollection<ItemSearchOptionDetail2> details;

    public ItemSearchOption2() {
    }

    /** Used for parcelable **/
    public ItemSearchOption2(Parcel in) {
        // Reads mirror writeToParcel: objind, keyName, value, the multiple byte, the maxSelect
        // presence byte and optional int, then parentOption.
        objind = in.readString();
        keyName = in.readString();
        value = in.readString();

        // Tri-state byte: 0 means null, 1 means true, and any other value means false;
        // writeToParcel emits 2 for false.
        byte flag = in.readByte();
        if(flag == 0) {
        	multiple = null ;
        } else {
        	multiple = (flag == 1) ? true : false;
        }

        // A presence byte comes before the int, so a null maxSelect writes no int, and the int is
        // read only when that byte is non-zero.
        byte flagSelect = in.readByte();
        if(flagSelect == 0) {
        	maxSelect = null ;
        } else {
        	maxSelect = in.readInt();
        }

        parentOption = in.readString() ;
    }

    public ItemSearchOption2(String objind, String keyname, String value) {
        this.objind = objind;
        this.keyName = keyname;
        this.value = value;
    }

    /**
     * Sets the back-reference first so the detail carries its parent's foreign key when added;
     * details must be non-null, which holds for options loaded by ORMLite or after setDetails.
     */
    public void addDetail(ItemSearchOptionDetail2 detail) {
        detail.setItemSearchOption(this);
        details.add(detail);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ForeignCollection<ItemSearchOptionDetail2> getDetails() {
        return details;
    }

    public Long getId() {
        return id;
    }

    public String getKeyName() {
        return keyName;
    }

    public Integer getMaxSelect() {
        return maxSelect;
    }

    public Boolean getMultiple() {
        return multiple;
    }

    public String getObjind() {
        return objind;
    }

    public String getParentOption() {
        return parentOption;
    }

    public Integer getSort() {
        return sort;
    }

    public String getValue() {
        return value;
    }

    public void setDetails(ForeignCollection<ItemSearchOptionDetail2> details) {
        this.details = details;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setMaxSelect(Integer maxSelect) {
        this.maxSelect = maxSelect;
    }

    public void setMultiple(Boolean multiple) {
        this.multiple = multiple;
    }

    public void setObjind(String objind) {
        this.objind = objind;
    }

    public void setParentOption(String parentOption) {
        this.parentOption = parentOption;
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
        dest.writeString(objind);
        dest.writeString(keyName);
        dest.writeString(value);

        // Example: multiple=false writes 2, which the reader maps back to false because only 1
        // means true; null writes 0 and reads back as null.
        dest.writeByte((byte) (multiple == null ? 0 : (multiple==true ? 1 : 2) ));
        if (maxSelect == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(maxSelect);
        }
        dest.writeString(parentOption) ;
    }

    /**
     * Android requires a static field named CREATOR to rebuild parceled instances; newArray serves
     * typed arrays.
     */
    public static final Parcelable.Creator<ItemSearchOption2> CREATOR = new Parcelable.Creator<ItemSearchOption2>() {
        public ItemSearchOption2 createFromParcel(Parcel in) {
            return new ItemSearchOption2(in);
        }

        public ItemSearchOption2[] newArray(int size) {
            return new ItemSearchOption2[size];
        }
    };
}
