package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.List;

/**
 * Listings near the one shown (nearList of a detail answer) and, under their own title, other
 * listings people also viewed.
 */
public class NearList implements Serializable {

    private String title;
    private List<Item> list;
    private String otherListTitle;
    private List<Item> otherList;

    public String getTitle() {
        return title;
    }

    public List<Item> getList() {
        return list;
    }

    public void setList(List<Item> list) {
        this.list = list;
    }

    public String getOtherListTitle() {
        return otherListTitle;
    }

    public void setOtherListTitle(String otherListTitle) {
        this.otherListTitle = otherListTitle;
    }

    public List<Item> getOtherList() {
        return otherList;
    }

    public void setOtherList(List<Item> otherList) {
        this.otherList = otherList;
    }
}
