package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.List;

/**
 * The surroundings of a listing (environmentInfo of a detail answer): the road, a short summary
 * and, per kind (transport, school, market, park, food, medical, finance, avoid), the nearby points
 * grouped by category and numbered for the map.
 */
public class EnvironmentInfo implements Serializable {

    private String itemLat;
    private String itemLng;
    private String itemRoad;
    private List<SimpleSummaryItem> simpleSummary;
    private PoiCategoryBlock transport;
    private PoiCategoryBlock school;
    private PoiCategoryBlock market;
    private PoiCategoryBlock park;
    private PoiCategoryBlock food;
    private PoiCategoryBlock medical;
    private PoiCategoryBlock finance;
    private PoiCategoryBlock avoid;

    public String getItemLat() {
        return itemLat;
    }

    public String getItemLng() {
        return itemLng;
    }

    public String getItemRoad() {
        return itemRoad;
    }

    public List<SimpleSummaryItem> getSimpleSummary() {
        return simpleSummary;
    }

    public PoiCategoryBlock getTransport() {
        return transport;
    }

    /**
     * The block of one kind, or null for an unknown key or a kind the answer left out.
     */
    public PoiCategoryBlock getBlockByKey(String key) {
        if (key == null) {
            return null;
        }
        switch (key) {
            case "transport":
                return transport;
            case "school":
                return school;
            case "market":
                return market;
            case "park":
                return park;
            case "food":
                return food;
            case "medical":
                return medical;
            case "finance":
                return finance;
            case "avoid":
                return avoid;
            default:
                return null;
        }
    }

    /**
     * True when there is neither a summary nor any nearby point.
     */
    public boolean isEmpty() {
        if (simpleSummary != null && !simpleSummary.isEmpty()) {
            return false;
        }
        for (PoiCategoryBlock block : new PoiCategoryBlock[]{transport, school, market, park, food, medical, finance, avoid}) {
            if (block != null && block.hasPois()) {
                return false;
            }
        }
        return true;
    }

    /**
     * One line of the summary, e.g. title "交通", content "捷運站 350 公尺".
     */
    public static class SimpleSummaryItem implements Serializable {
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * The points of one kind; count is the total the server counted (0 when not given).
     */
    public static class PoiCategoryBlock implements Serializable {
        private int count;
        private List<PoiCategoryGroup> poiList;

        public int getCount() {
            return count;
        }

        public List<PoiCategoryGroup> getPoiList() {
            return poiList;
        }

        boolean hasPois() {
            if (poiList == null) {
                return false;
            }
            for (PoiCategoryGroup group : poiList) {
                if (group.getList() != null && !group.getList().isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The points of one category (e.g. "mrt", "bus") within a kind.
     */
    public static class PoiCategoryGroup implements Serializable {
        private String category;
        private List<PoiItem> list;

        public String getCategory() {
            return category;
        }

        public List<PoiItem> getList() {
            return list;
        }
    }

    /**
     * One nearby point: its number on the map, name, distance in metres and position.
     */
    public static class PoiItem implements Serializable {
        private int number;
        private String name;
        private int distance;
        private double lat;
        private double lng;

        public int getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public int getDistance() {
            return distance;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
