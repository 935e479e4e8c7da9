/*
 * Checks that a text field holds a month number from 1 to 12. Numeric validation runs first, then
 * the number is parsed and its range is checked.
 */
package com.zennotia.mobile.util;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.NumericValidator;

/**
 * 驗證輸入的月數是否介於 1 到 12
 *
 */
public class MonthInputValidator extends NumericValidator {
    public String validMessage;
    public String invalidMessage;

    public MonthInputValidator(String validMessage, String invalidMessage) {
        // A null message is passed up; this class sets errorMessage itself on every path.
        super(null);
        this.validMessage = validMessage;
        this.invalidMessage = invalidMessage;
    }

    @Override
    public boolean isValid(EditText editText) {
        if(super.isValid(editText)) {
            int month;
            try {
                month = Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException e) {
                // A digit string too large for an int ends here, with validMessage set.
                errorMessage = this.validMessage;
                return false;
            }
            if(month <= 0) {
                errorMessage = this.invalidMessage;
                return false;
            } else {
                errorMessage = this.validMessage;
                // Values above 12 fail while keeping validMessage. Example: "13" returns false
                // with validMessage.
                return month <= 12;
            }
        } else {
            errorMessage = this.invalidMessage;
            return false;
        }
    }
}
