/*
 * Inflates or wraps the confirm_dialog layout and holds typed references to its views, so callers
 * reach them without findViewById.
 */
package com.zennotia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennotia.mobile.R;

/**
 * View binding of layout confirm_dialog: a LinearLayout root holding the title, the message and
 * the confirm button.
 */
public final class ConfirmDialogBinding {

    public final LinearLayout rootView;
    public final TextView titleText;
    public final TextView messageText;
    public final TextView confirmButton;

    private ConfirmDialogBinding(LinearLayout rootView, TextView titleText, TextView messageText,
                                 TextView confirmButton) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.messageText = messageText;
        this.confirmButton = confirmButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ConfirmDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ConfirmDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with the parent but without attaching still applies the parent's layout
        // params; with attachToParent true, parent must not be null or addView throws.
        View root = inflater.inflate(R.layout.confirm_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ConfirmDialogBinding bind(View rootView) {
        // The cast requires a LinearLayout root, and each lookup throws a NullPointerException
        // naming the field when the layout lacks that id.
        return new ConfirmDialogBinding((LinearLayout) rootView,
                Bindings.require(rootView, R.id.title_text, "titleText"),
                Bindings.require(rootView, R.id.message_text, "messageText"),
                Bindings.require(rootView, R.id.confirm_button, "confirmButton"));
    }
}
