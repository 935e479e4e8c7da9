/*
 * Filters search-option items by the group id stored under the "usecode" key of a filter map. Both
 * the map and its entry may be null or missing, and either case counts as group "0".
 */
package com.zennotia.mobile.util;

import com.zennotia.mobile.data.ItemSearchOptionDetail2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemFilter {

    /**
     * 依 usecode groupId 過濾物件列表。
     *
     * @param items items to filter
     * @param filterOptions filter map whose "usecode" entry holds the group ids
     */
    public static List<ItemSearchOptionDetail2> filterByUsecodes(
        List<ItemSearchOptionDetail2> items,
        Map<String, Set<String>> filterOptions
    ) {
        Set<String> usecodes = extractUsecodes(filterOptions);
        return filterByGroupIds(items, usecodes);
    }

    /**
     * 根據 usecode group option ids 過濾物件。
     */
    public static List<ItemSearchOptionDetail2> filterByGroupIds(
        List<ItemSearchOptionDetail2> items,
        Set<String> usecodeGroupIds
    ) {
        // A null list gives a new empty list rather than null.
        if (items == null) {
            return new ArrayList<>();
        }

        List<ItemSearchOptionDetail2> filteredItems = new ArrayList<>();
        for (ItemSearchOptionDetail2 item : items) {
            if (matchesGroupId(item, usecodeGroupIds)) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    public static Set<String> extractUsecodes(Map<String, Set<String>> filterOptions) {
        if (filterOptions == null) {
            return new HashSet<>();
        }
        Set<String> usecodeGroupIds = filterOptions.get("usecode");
        // Returns the map's own set when present, so callers see the same Set instance that the
        // map holds.
        return usecodeGroupIds == null ? new HashSet<>() : usecodeGroupIds;
    }

    public static boolean matchesUsecodes(ItemSearchOptionDetail2 item, Map<String, Set<String>> filterOptions) {
        return matchesGroupId(item, extractUsecodes(filterOptions));
    }

    /**
     * Only one selected id is compared. With several ids in the set, the first one in the set's
     * iteration order is used, so the result for a HashSet with several ids depends on that order.
     */
    public static boolean matchesGroupId(ItemSearchOptionDetail2 item, Set<String> usecodeGroupIds) {
        if (item == null) return false;
        String selectedGroupId = "0";
        if (usecodeGroupIds != null && !usecodeGroupIds.isEmpty()) {
            List<String> ids = new ArrayList<>(usecodeGroupIds);
            selectedGroupId = ids.get(0);
        }
        String itemGroupId = item.getGroupId();
        // A missing or empty item group counts as "0". With no selected ids, only items whose
        // group is missing, empty or "0" match.
        if (itemGroupId == null || itemGroupId.isEmpty()) {
            itemGroupId = "0";
        }
        return itemGroupId.equals(selectedGroupId);
    }
}
