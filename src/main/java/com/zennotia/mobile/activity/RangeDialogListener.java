package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Show listener of SellSearchActivity2's range dialog (the counterpart of
 * RentSearchActivity2.RangeDialogListener). The positive button exists only once the dialog is
 * shown, so onShow replaces its click handling with RangeSaveClickListener, which dismisses the
 * dialog only on accepted input.
 */
public class RangeDialogListener implements DialogInterface.OnShowListener {

    public final SellSearchActivity2.OptionChoiceDialogListener optionListener;
    public final DialogInterface dialog;
    public final String keyName;
    public final int index;

    public RangeDialogListener(SellSearchActivity2.OptionChoiceDialogListener optionListener, DialogInterface dialog,
            String keyName, int index) {
        this.optionListener = optionListener;
        this.dialog = dialog;
        this.keyName = keyName;
        this.index = index;
    }

    @Override
    public void onShow(DialogInterface d) {
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new RangeSaveClickListener(this));
    }
}
