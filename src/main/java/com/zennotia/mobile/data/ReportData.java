package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * Effect report of a seller's listings over a period (month): views, contact requests, LINE
 * contacts and phone calls.
 */
public class ReportData implements Serializable {

    private String month;
    private int view;
    private int advance;
    private int advanceCall;
    private int phoneCall;

    public String getMonth() {
        return month;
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
