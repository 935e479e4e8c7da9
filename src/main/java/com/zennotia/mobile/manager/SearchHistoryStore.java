/*
 * Saves and restores the last item-search state as one JSON string per key in the
 * itemSearchLatestDataKey shared preferences. saveLatestConditions uses Gson to serialise the
 * selected options, the input ranges and an optional option id and title. loadLatestConditions
 * parses that string back into a map under the same key names.
 */
package com.zennotia.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zennotia.mobile.data.ItemSearchOptonInputRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.reflect.TypeToken;

@Deprecated
public class SearchHistoryStore {
    public String className = SearchHistoryStore.class.getName();

    public String searchCodeKey;

    public SearchHistoryStore() {
    }

    /**
     * "S" selects the sell key and "R" the rent key; any other code leaves searchCodeKey null.
     */
    public SearchHistoryStore(String searchCode)
    {
        if (searchCode.equals("S")) {
            this.searchCodeKey = "sellSearchCode";
        } else if (searchCode.equals("R")) {
            this.searchCodeKey = "rentSearchCode";
        }
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * context must be an Activity because of the cast. Nothing stored returns an empty map. On a
     * JSONException the stack trace is printed and the map keeps whatever was added before it; for
     * example, a missing latestOptTitle leaves only the condition and range entries.
     */
    public Map<String, Object> loadLatestConditions(Context context, String key)
    {
        Map<String, Object> retMap = new HashMap<>();

        Activity activity = (Activity) context;
        SharedPreferences setting = activity.getApplicationContext()
                .getSharedPreferences("itemSearchLatestDataKey", 0);
        String jsonString = setting.getString(key, "");

        if (jsonString.length() > 0) {
            com.google.gson.Gson gson = new com.google.gson.Gson();

            try {
                // Each stored part is turned back into text with toString, then parsed by Gson
                // into its typed collection.
                JSONObject json = new JSONObject(jsonString);

                HashMap<String, List<String>> conditionMap
                                    = (HashMap<String, List<String>>) gson.fromJson(json.get("latestConditionData").toString()
                                        , new TypeToken<HashMap<String, List<String>>>() {}.getType());

                List<ItemSearchOptonInputRange> rangeList
                                    = (List<ItemSearchOptonInputRange>) gson.fromJson(json.get("latestInputRangeData").toString()
                                        , new TypeToken<List<ItemSearchOptonInputRange>>() {}.getType());

                retMap.put("latestConditionData", conditionMap);
                retMap.put("latestInputRangeData", rangeList);

                // The title is read only when an id exists, because save writes the two as a pair.
                if (json.has("latestOptId")) {
                    String optId = json.getString("latestOptId");
                    String optTitle = json.getString("latestOptTitle");

                    retMap.put("latestOptId", optId);
                    retMap.put("latestOptTitle", optTitle);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return retMap;
    }

    /**
     * An empty value on either side counts as valid. For example, "500" and "300" give false,
     * while "300" and "" give true. Non-empty values must parse as int, or Integer.valueOf throws
     * NumberFormatException.
     */
    public  boolean isValidRange(String fromPriceStr, String toPriceStr) {
        if (!fromPriceStr.isEmpty() && !toPriceStr.isEmpty()) {
            int priceFrom = Integer.valueOf(fromPriceStr);
            int priceTo = Integer.valueOf(toPriceStr);
            boolean rangeOk = (priceFrom <= priceTo);
            return rangeOk;
        }
        return true;
    }

    public void saveLatestConditions(Context context
            , String key
            , Map<String, List<String>> showItemMap
            , List<ItemSearchOptonInputRange> rangeList
            , String optId
            , String optTitle
    ) {
        // As with loading, context must be an Activity.
        Activity activity = (Activity)context;

        SharedPreferences setting = activity.getApplicationContext()
                .getSharedPreferences("itemSearchLatestDataKey", 0);
        SharedPreferences.Editor editor = setting.edit();

        Map<String, Object> latestMap = new HashMap<String, Object>();
        if (showItemMap != null) {
            latestMap.put("latestConditionData", showItemMap);
        }

        // A null or empty range list is stored as an empty JSON array, so loading still finds
        // latestInputRangeData.
        if (rangeList != null && rangeList.size() > 0) {
            latestMap.put("latestInputRangeData", rangeList);
        } else {
            ArrayList<String> defList = new ArrayList<>();
            latestMap.put("latestInputRangeData", defList);
        }

        // The title is stored only alongside an id.
        if (optId != null) {
            latestMap.put("latestOptId", optId);
            latestMap.put("latestOptTitle", optTitle);
        }

        com.google.gson.Gson gson = new com.google.gson.Gson();
        String jsonString = gson.toJson(latestMap);
        editor.putString(key, jsonString);
        // commit writes synchronously and blocks until the preference is stored.
        editor.commit();
    }
}
