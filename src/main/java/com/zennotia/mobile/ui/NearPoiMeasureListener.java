/*
 * Reacts to the summary view's measurement. An unmounted view falls back to wrap-content; a
 * mounted one gets the computed width applied again.
 */
package com.zennotia.mobile.ui;

import android.widget.LinearLayout;

import com.zennotia.mobile.util.ViewMeasureObserver;

public class NearPoiMeasureListener implements ViewMeasureObserver.Callback {

    public final NearPoiLayoutTask layoutTask;
    public final int position;

    public NearPoiMeasureListener(final NearPoiLayoutTask layoutTask, final int position) {
        this.layoutTask = layoutTask;
        // Despite its name, position here holds the width computed by NearPoiLayoutTask; values of
        // 0 or less are not applied.
        this.position = position;
    }

    @Override
    public void onMeasured(final boolean viewMounted) {
        if (!viewMounted) {
            layoutTask.updater.summaryView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
        if (position > 0) {
            layoutTask.updater.summaryView.getLayoutParams().width = position;
        }
    }

    @Override
    public void onCancelled() {
    }
}
