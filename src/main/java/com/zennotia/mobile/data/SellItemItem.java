package com.zennotia.mobile.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Effect report row of one sale listing: its name, views, contact requests, LINE contacts and
 * phone calls.
 */
public class SellItemItem implements Serializable {

    @SerializedName(value = "hname", alternate = "title")
    private String title;
    private int view;
    private int advance;
    private int advanceCall;
    private int phoneCall;

    public String getTitle() {
        return title;
    }

    public int getView() {
        return view;
    }

    public int getAdvance() {
        return advance;
    }

    public int getAdvanceCall() {
        return advanceCall;
    }

    public int getPhoneCall() {
        return phoneCall;
    }
}
