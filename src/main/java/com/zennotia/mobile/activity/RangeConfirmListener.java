/*
 * Handles the confirm button of the range input dialog opened by
 * RentSearchActivity2.SingleChoiceListener. It reads both text fields and shows a message dialog,
 * returning with the range dialog still open, when both fields are empty or
 * SearchHistoryStore.isValidRange rejects them. Otherwise it updates the existing range for the
 * key, or creates one and appends it to inputRanges. It then records the chosen detail position as
 * the option's selection, refreshes the labels, and only after that dismisses the range dialog.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.view.View;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.ItemSearchOptonInputRange;
import com.zennotia.mobile.manager.SearchHistoryStore;

import app.browser.ViewUtils;

public class RangeConfirmListener implements View.OnClickListener {

    public final RentSearchActivity2.RangeDialogListener dialogListener;

    public RangeConfirmListener(RentSearchActivity2.RangeDialogListener listener) {
        dialogListener = listener;
    }

    @Override
    public void onClick(View v) {
        String startValue = dialogListener.choice.minInput
                .getText().toString();
        String endValue = dialogListener.choice.maxInput
                .getText().toString();

        SearchHistoryStore store =
                new SearchHistoryStore();
        if (startValue.isEmpty() && endValue.isEmpty()) {// no content
            AlertDialog alert = new AlertDialog.Builder(
                    ViewUtils.getThemedContext(dialogListener.activity))
                    .setView(null)
                    .setMessage(dialogListener.activity.getResources()
                            .getString(R.string.msg_require_range))
                    .setNegativeButton(
                            R.string.btn_confirm,
                            new EmptyInputDismissListener(this))
                    .show();
            return;
        } else if (! store.isValidRange(startValue,
                endValue)) {
            AlertDialog alert = new AlertDialog.Builder(
                    ViewUtils.getThemedContext(dialogListener.activity))
                    .setView(null)
                    .setMessage(dialogListener.activity.getResources()
                            .getString(R.string.msg_wrong_range))
                    .setNegativeButton(R.string.btn_confirm, new InvalidRangeDismissListener(this))
                    .show();
            return;
        } else if (startValue.isEmpty() && endValue.isEmpty()) {// none
            dialogListener.activity.rangeHelper.removeRangeByKey(dialogListener.keyName);

            dialogListener.activity.setOptionLabel(null,dialogListener.index);
        } else {
            ItemSearchOptonInputRange range;
            if (dialogListener.activity.rangeHelper.hasRangeKey(dialogListener.keyName)) {
                range = dialogListener.activity.rangeHelper.findRangeByKey(dialogListener.keyName);
                if (range != null) {
                    range.setStartValue(startValue);
                    range.setEndValue(endValue);

                    // generateValue and generateDesc run after both ends are set; the description
                    // is what setOptionLabel later appends to the detail name.
                    range.generateValue();
                    range.generateDesc();
                }
            } else {//new fetch point here.
                range = new ItemSearchOptonInputRange(dialogListener.keyName);
                range.setStartValue(startValue);
                range.setEndValue(endValue);
                range.generateValue();
                range.generateDesc();

                dialogListener.activity.inputRanges.add(range);
            }

            // Entry 0 of a single-choice option holds the selected detail position, so this marks
            // the range detail as chosen; SingleChoiceListener left the entry unchanged until this
            // confirmation.
            dialogListener.activity.selectedChoices.get(dialogListener.activity.selectedIndex).set(0, dialogListener.index);



            // start event
            dialogListener.activity.setOptionLabel(range,dialogListener.index);
            dialogListener.activity.updateSelectedLabels();
        }

        // This dismissal is needed because RangeDialogListener replaced the positive button's
        // default handler, which would otherwise close the dialog. The early returns above
        // therefore keep the dialog showing.
        dialogListener.dialog.dismiss();
    }
}
