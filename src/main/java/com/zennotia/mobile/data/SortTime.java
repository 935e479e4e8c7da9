/*
 * Holds two pairs of lists of id and time entries: fiveTop with itemAmount, and solo with item.
 * Each setter fills both fields of its pair. Each getter prefers the item-named field of its pair.
 * items2Maps turns entries into generic maps by round-tripping them through JSON. totalSize counts
 * only itemAmount and item.
 */
package com.zennotia.mobile.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SortTime implements Serializable {
    ArrayList<SortTimeObject> fiveTop;
    ArrayList<SortTimeObject> solo;

    ArrayList<SortTimeObject> itemAmount;
    ArrayList<SortTimeObject> item;

    /**
     * Serializes each entry to JSON and parses it back as a map, so keys are the field names id
     * and setTimeFmt. Null input returns null, and an empty list gives an empty list.
     */
    public static List<Map<String, Object>> items2Maps(List<SortTimeObject> items) {
        if (items == null) {
            return null;
        }

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Gson gson = new Gson();
        for (SortTimeObject item : items) {
            Map<String, Object> map = gson.fromJson(gson.toJson(item), type);
            result.add(map);
        }

        return result;
    }

    // Prefers itemAmount, falls back to fiveTop
    public ArrayList<SortTimeObject> getFiveTop(){
        if(itemAmount!=null){
            return itemAmount;
        }
        return fiveTop;
    }

    public List<SortTimeObject> getItem() {
        return item;
    }

    public List<SortTimeObject> getItemAmount() {
        return itemAmount;
    }

    public List<Map<String, Object>> getItemAmountAsMaps() {
        return items2Maps(itemAmount);
    }

    public List<Map<String, Object>> getItemAsMaps() {
        return items2Maps(item);
    }

    // Prefers item, falls back to solo
    public ArrayList<SortTimeObject> getSolo(){
        if(item!=null){
            return item;
        }
        return solo;
    }

    /**
     * A non-static inner class, so constructing it in code needs an enclosing SortTime instance.
     */
    public class SortTimeObject implements Serializable {
        String id;
        String setTimeFmt;
        public String getId(){
            return this.id;
        }
        public String getSetTimeFmt(){
            return this.setTimeFmt;
        }
        public void setId(String id){
            this.id = id;
        }
        public void setSetTimeFmt(String setTimeFmt){
            this.setTimeFmt = setTimeFmt;
        }
    }

    public void setSolo(ArrayList<SortTimeObject> solo) {
        this.solo = solo;
        item = solo;
    }

    public void setFiveTop(ArrayList<SortTimeObject> fiveTop) {
        this.fiveTop = fiveTop;
        itemAmount = fiveTop;
    }

    /**
     * Lists filled only into fiveTop or solo without the setters are not counted, e.g. fiveTop of
     * 5 and a null itemAmount count as 0.
     */
    public int totalSize() {
        int result = 0;
        if (itemAmount != null) {
            result += itemAmount.size();
        }
        if (item != null) {
            result += item.size();
        }
        return result;
    }
}
