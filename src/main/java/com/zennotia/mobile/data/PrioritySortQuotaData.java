package com.zennotia.mobile.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of item.publish.prioritySort.quota: the seller's priority-sort purchases (groups), each
 * with its slot count, end time and the listings in its slots.
 */
public class PrioritySortQuotaData {

    /**
     * The first group of an answer body (a JSON array of groups).
     */
    public static Group parseFirstGroup(String json) {
        JsonArray groups = JsonParser.parseString(json).getAsJsonArray();
        return new Gson().fromJson(groups.get(0), Group.class);
    }

    /**
     * One purchase, identified by adNo.
     */
    public static class Group implements Serializable {
        public long adNo;
        public int totalCount;
        public int usedCount;
        public int remainingCount;
        public String endTime;
        public List<Slot> usedSlots;

        public int getTotalCount() {
            return totalCount;
        }

        public int getUsedCount() {
            return usedCount;
        }

        public int getRemainingCount() {
            return remainingCount;
        }

        public List<Slot> getUsedSlots() {
            return usedSlots;
        }
    }

    /**
     * A listing in a slot.
     */
    public static class Slot implements Serializable {
        public String ehid;
        public String hname;
        public String price;
        public String address;
        public String image;
    }
}
