package com.zennotia.mobile.data;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of item.publish.prioritySort.chooseList: one page of the seller's listings that can be put
 * into a priority-sort slot, and their total.
 */
public class PrioritySortChooseListData {

    /**
     * Reads an answer body, e.g. {"totalCount":2,"listItem":[{"ehid":"3001", ...}]}.
     */
    public static Result parse(String json) {
        Result result = new Gson().fromJson(json, Result.class);
        if (result == null) {
            throw new IllegalArgumentException("empty priority sort list");
        }
        return result;
    }

    public static class Result {
        public int totalCount;
        public List<Item> listItem;
    }

    /**
     * A listing that can take a slot; ehid identifies it in chooseDo.
     */
    public static class Item implements Serializable {
        public String ehid;
        public String hname;
        public String address;
        public String price;
        public String image;
    }
}
