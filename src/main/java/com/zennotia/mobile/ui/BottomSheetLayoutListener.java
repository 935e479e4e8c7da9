/*
 * Runs the sheet sizing once, on the first global layout after it is registered, when the sheet's
 * views have real sizes and screen positions to measure.
 */
package com.zennotia.mobile.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennotia.mobile.activity.AppBaseActivity;

public class BottomSheetLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View contentView;
    public final View sizeTarget;
    public final AppBaseActivity activity;
    public final BottomSheetDialog dialog;

    public BottomSheetLayoutListener(View contentView, View sizeTarget, AppBaseActivity activity, BottomSheetDialog dialog) {
        this.contentView = contentView;
        this.sizeTarget = sizeTarget;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first keeps later layout passes, including the one the resize itself asks
        // for with requestLayout, from resizing again.
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (sizeTarget != null) {
            PrioritySortUi.adjustSheetSize(activity, dialog, sizeTarget, contentView);
        }
    }
}
