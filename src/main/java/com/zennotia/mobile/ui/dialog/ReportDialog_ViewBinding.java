/*
 * Connects a ReportDialog to the views inside a root view and routes the two button clicks to the
 * dialog's sure and cancel methods. ButterKnife.bind finds this class by its _ViewBinding name
 * suffix. unbind releases every reference it set, and it may be called only once.
 */
package com.zennotia.mobile.ui.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennotia.mobile.R;

public class ReportDialog_ViewBinding implements Unbinder {
    public ReportDialog target;
    public View sureButton;
    public View cancelButton;

    /**
     * Every lookup is a required find, so a layout missing any of these ids fails here instead of
     * leaving a null field.
     */
    public ReportDialog_ViewBinding(ReportDialog target, View source) {
        this.target = target;
        target.editText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'editText'", EditText.class);
        target.editOther = Utils.findRequiredViewAsType(source, R.id.editOther, "field 'editOther'", EditText.class);
        target.radioGroup = Utils.findRequiredViewAsType(source, R.id.radioGroup, "field 'radioGroup'", RadioGroup.class);
        target.textItemName = Utils.findRequiredViewAsType(source, R.id.textItemName, "field 'textItemName'", TextView.class);
        this.sureButton = Utils.findRequiredView(source, R.id.buttonRight, "method 'sure'");
        // Clicks that arrive before the posted re-enable runs are ignored, so a quick double tap
        // reaches sure only once.
        this.sureButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.sure();
            }
        });
        this.cancelButton = Utils.findRequiredView(source, R.id.buttonLeft, "method 'cancel'");
        this.cancelButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.cancel();
            }
        });
    }

    @Override
    public void unbind() {
        ReportDialog target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.editText = null;
        target.editOther = null;
        target.radioGroup = null;
        target.textItemName = null;
        this.sureButton.setOnClickListener(null);
        this.sureButton = null;
        this.cancelButton.setOnClickListener(null);
        this.cancelButton = null;
    }
}
