package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The surroundings as the seller described them (customEnvironmentInfo of a detail answer), one
 * text per kind.
 */
public class CustomEnvironmentInfo implements Serializable {

    private String transport;
    private String school;
    private String market;
    private String park;
    private String other;

    public boolean hasAnyNonEmpty() {
        return !toDisplayMap().isEmpty();
    }

    /**
     * Label to text, in display order, leaving out the empty ones.
     */
    public Map<String, String> toDisplayMap() {
        Map<String, String> map = new LinkedHashMap<>();
        putIfNotEmpty(map, "交通設施", transport);
        putIfNotEmpty(map, "各級學校", school);
        putIfNotEmpty(map, "市場量販", market);
        putIfNotEmpty(map, "公園綠地", park);
        putIfNotEmpty(map, "其他機能", other);
        return map;
    }

    private static void putIfNotEmpty(Map<String, String> map, String label, String text) {
        if (StringUtils.isNotBlank(text)) {
            map.put(label, text.trim());
        }
    }
}
