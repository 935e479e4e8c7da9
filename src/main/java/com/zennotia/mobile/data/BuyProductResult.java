package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * Outcome of buying a listing advertisement with points: the plan used, the points it cost, the
 * points left and until when an unpaid order is kept.
 */
public class BuyProductResult implements Serializable {

    private String groupName;
    private int usePoint;
    private int userPoint;
    private String expireDate;

    public String getGroupName() {
        return groupName;
    }

    public int getUsePoint() {
        return usePoint;
    }

    public int getUserPoint() {
        return userPoint;
    }

    public String getExpireDate() {
        return expireDate;
    }
}
