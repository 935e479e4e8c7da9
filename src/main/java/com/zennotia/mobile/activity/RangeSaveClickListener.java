/*
 * Click handler for the save button of the range input dialog. It reads the min and max fields
 * held by the option choice listener. An empty pair, or a range that the history store rejects,
 * gets an alert with only an OK button. Otherwise it updates or creates the range entry for the
 * dialog's key, marks the chosen detail as the option's single selection and refreshes the labels.
 * It closes the range dialog only on that last path, so after an alert the user can correct the
 * values.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.view.View;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.ItemSearchOptonInputRange;
import com.zennotia.mobile.manager.SearchHistoryStore;

import app.browser.ViewUtils;

public class RangeSaveClickListener implements View.OnClickListener {
    private final RangeDialogListener dialogListener;

    public RangeSaveClickListener(RangeDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View v) {
        String inputFrom = dialogListener.optionListener.minInput.getText().toString();
        String inputTo = dialogListener.optionListener.maxInput.getText().toString();
        // A new store is created here only to run the range check below.
        SearchHistoryStore inputFactroy = new SearchHistoryStore();

        if (inputFrom.isEmpty() && inputTo.isEmpty()) {
            new AlertDialog.Builder(ViewUtils.getThemedContext(dialogListener.optionListener.activity))
                .setView(null)
                .setMessage(dialogListener.optionListener.activity.getResources().getString(R.string.empty_input_notice))
                .setNegativeButton(R.string.title_ok, new EmptyRangeClickListener(this))
                .show();
        } else if (!inputFactroy.isValidRange(inputFrom, inputTo)) {
            //判斷範圍是否正確
            new AlertDialog.Builder(ViewUtils.getThemedContext(dialogListener.optionListener.activity))
                .setView(null)
                .setMessage(dialogListener.optionListener.activity.getResources().getString(R.string.not_in_range))
                .setNegativeButton(R.string.title_ok, new InvalidRangeClickListener(this))
                .show();
        } else {
            //判斷是不是都是空白
            if (inputFrom.isEmpty() && inputTo.isEmpty()) {
                dialogListener.optionListener.activity.rangeHelper.removeRangeByKey(dialogListener.keyName);
                dialogListener.optionListener.activity.updateOptionLabel(null, dialogListener.index);
            } else {
                ItemSearchOptonInputRange rangeVal;

                // An existing range for this key is edited in place, so the helper keeps the same
                // object and nothing is added again; a null lookup leaves rangeVal null, and the
                // label then falls back to the plain detail name.
                if (dialogListener.optionListener.activity.rangeHelper.hasRangeKey(dialogListener.keyName)) {
                    rangeVal = dialogListener.optionListener.activity.rangeHelper.findRangeByKey(dialogListener.keyName);
                    if (rangeVal != null) {
                        rangeVal.setStartValue(inputFrom);
                        rangeVal.setEndValue(inputTo);
                        rangeVal.generateValue();
                        rangeVal.generateDesc();
                    }
                } else {
                    // A new range is appended to the activity's shared list, which
                    // buildSelectedChoices and the saved search conditions read later.
                    rangeVal = new ItemSearchOptonInputRange(dialogListener.keyName);
                    rangeVal.setStartValue(inputFrom);
                    rangeVal.setEndValue(inputTo);
                    rangeVal.generateValue();
                    rangeVal.generateDesc();
                    dialogListener.optionListener.activity.inputRanges.add(rangeVal);
                }

                //設定旗標索引並且參考到選單上
                dialogListener.optionListener.activity.selectedChoices.get(dialogListener.optionListener.activity.selectedIndex).set(0, dialogListener.index);

                // A non-null range adds its description to the label, e.g. the detail name
                // followed by " (desc )".
                dialogListener.optionListener.activity.updateOptionLabel(rangeVal, dialogListener.index);
                dialogListener.optionListener.activity.updateSelectedLabels();
            }

            // Reached only when neither alert was shown, so the input dialog stays open for a
            // retry after an error.
            dialogListener.dialog.dismiss();
        }
    }
}
