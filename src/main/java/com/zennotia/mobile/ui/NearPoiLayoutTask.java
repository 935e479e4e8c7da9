/*
 * Second step of the near-point layout, posted by NearPoiUpdater. It gives the summary view the
 * width left in its row, puts the updater's built text in it, and passes that width to a
 * NearPoiMeasureListener to reapply after measuring.
 */
package com.zennotia.mobile.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.zennotia.mobile.util.ViewMeasureObserver;

public class NearPoiLayoutTask implements Runnable {

    public final NearPoiUpdater updater;

    public NearPoiLayoutTask(final NearPoiUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int nwidth = 0;

        if (!updater.distanceEmpty) {
            nlp = (LinearLayout.LayoutParams) updater.summaryView.getLayoutParams();
            // Example: row 600px, price 0px, secondary 101px, right padding 20px gives 600 − 0 −
            // 151 − 20 = 429px, because 101 × 15 / 10 rounds down to 151.
            nwidth = updater.rowView.getMeasuredWidth() - updater.priceView.getMeasuredWidth()
                    - updater.secondaryView.getMeasuredWidth() * 15 / 10 - updater.paddingView.getPaddingRight();
            nlp.width = nwidth;
        }

        updater.summaryView.setText(updater.builder.toSpanned());
        updater.summaryView.setLayoutParams(nlp);

        updater.summaryView.setVisibility(View.VISIBLE);

        if (!updater.distanceEmpty) {
            ViewMeasureObserver.observe(updater.summaryView, new NearPoiMeasureListener(this, nwidth));
        }
    }
}
