package com.zennotia.mobile.activity;

import android.content.DialogInterface;

/**
 * OK button of the notice RangeConfirmListener shows when both range fields are empty. It closes
 * only the notice; the range dialog stays open so the input can be corrected.
 */
public class EmptyInputDismissListener implements DialogInterface.OnClickListener {

    public final RangeConfirmListener rangeListener;

    public EmptyInputDismissListener(RangeConfirmListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
