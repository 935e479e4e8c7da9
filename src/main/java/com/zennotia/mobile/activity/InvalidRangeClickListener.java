package com.zennotia.mobile.activity;

import android.content.DialogInterface;

/**
 * OK button of the notice RangeSaveClickListener shows when the range is rejected by isValidRange.
 * It closes only the notice; the range dialog stays open so the input can be corrected.
 */
public class InvalidRangeClickListener implements DialogInterface.OnClickListener {

    public final RangeSaveClickListener rangeListener;

    public InvalidRangeClickListener(RangeSaveClickListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
