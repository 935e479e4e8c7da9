package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * The community a listing belongs to, with its rank (rankType names a CommunityRankType).
 */
public class ItemCommunity implements Serializable {

    private String name;
    private String zipcode;
    private String rank;
    private String rankType;

    public String getName() {
        return name;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getRank() {
        return rank;
    }

    public String getRankType() {
        return rankType;
    }
}
