package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The community block of a detail answer (communityInfo): the community, its listings on sale
 * (samples, by number of rooms) and its real-price deals.
 */
public class ItemCommunityInfo implements Serializable {

    private Community community;
    private SellInfo samples;
    private ItemDetailRealPrice realprice;

    public Community getCommunity() {
        return community;
    }

    public SellInfo getSamples() {
        return samples;
    }

    public ItemDetailRealPrice getRealprice() {
        return realprice;
    }

    public static class Community implements Serializable {
        private String title;
        private String name;
        private String address;
        private String image;
        private String communityDetailUrl;
        private float age;
        private int shareRatio;
        private String households;
        private String totalPriceMin;
        private boolean isExpert;
        private boolean isPlanImage;
        private String nearPoiName;
        private int nearPoiDistance;

        public String getTitle() {
            return title;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getImage() {
            return image;
        }

        public String getCommunityDetailUrl() {
            return communityDetailUrl;
        }

        /**
         * Building age in years.
         */
        public float getAge() {
            return age;
        }

        /**
         * Public-area share in percent.
         */
        public int getShareRatio() {
            return shareRatio;
        }

        public String getHouseholds() {
            return households;
        }

        public String getTotalPriceMin() {
            return totalPriceMin;
        }

        /**
         * The community has an expert agent.
         */
        public boolean isExpert() {
            return isExpert;
        }

        public boolean isPlanImage() {
            return isPlanImage;
        }

        public String getNearPoiName() {
            return nearPoiName;
        }

        /**
         * Distance to nearPoiName in metres.
         */
        public int getNearPoiDistance() {
            return nearPoiDistance;
        }
    }

    /**
     * The community's listings on sale: their total, the search condition listing them all, the
     * market figures and one entry per number of rooms.
     */
    public static class SellInfo implements Serializable {
        private int total;
        private HashMap<String, Set<String>> totalCondition;
        private Market market;
        private List<RoomInfo> roomList;

        public int getTotal() {
            return total;
        }

        public HashMap<String, Set<String>> getTotalCondition() {
            return totalCondition;
        }

        public Market getMarket() {
            return market;
        }

        public List<RoomInfo> getRoomList() {
            return roomList;
        }

        /**
         * Market figures: listings with a price cut, views, and the community's rank in the
         * ranking rankType (a CommunityRankType name).
         */
        public static class Market implements Serializable {
            private int priceDown;
            private int browse;
            private int rank;
            private String rankType;

            public int getPriceDown() {
                return priceDown;
            }

            public int getBrowse() {
                return browse;
            }

            public int getRank() {
                return rank;
            }

            public String getRankType() {
                return rankType;
            }
        }

        /**
         * The listings with room rooms (0 for other layouts): count, size and price ranges and
         * the search condition listing them.
         */
        public static class RoomInfo implements Serializable {
            private int room;
            private int count;
            private String minSize;
            private String maxSize;
            private String minPrice;
            private String maxPrice;
            private HashMap<String, Set<String>> condition;

            public int getRoom() {
                return room;
            }

            public int getCount() {
                return count;
            }

            public String getMinSize() {
                return minSize;
            }

            public String getMaxSize() {
                return maxSize;
            }

            public String getMinPrice() {
                return minPrice;
            }

            public String getMaxPrice() {
                return maxPrice;
            }

            public HashMap<String, Set<String>> getCondition() {
                return condition;
            }
        }
    }
}
