/*
 * Switches a row's nearest-point display from the single title line to the split form. It records
 * mode 1 in the adapter's nearPoiStates, hides the primary view, shows the distance in the
 * secondary view, and then posts NearPoiLayoutTask to size the summary view.
 */
package com.zennotia.mobile.ui;

import android.view.View;
import android.widget.TextView;

import com.zennotia.mobile.util.HtmlTextBuilder;

public class NearPoiUpdater implements Runnable {

    public final ItemListAdapter adapter1;

    public final int position;
    public final TextView primaryView;
    public final TextView secondaryView;
    public final String distanceText;
    public final boolean distanceEmpty;

    public final TextView summaryView;
    public final View rowView;
    public final View priceView;
    public final View paddingView;

    public final HtmlTextBuilder builder;

    public NearPoiUpdater(final ItemListAdapter adapter, final int position, final TextView primaryView, final TextView secondaryView,
                   final String distanceText, final boolean distanceEmpty, final TextView summaryView,
                   final View rowView, final View priceView, final View paddingView,
                   final HtmlTextBuilder builder) {
        this.adapter1 = adapter;
        this.position = position;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.distanceText = distanceText;
        this.distanceEmpty = distanceEmpty;
        this.summaryView = summaryView;
        this.rowView = rowView;
        this.priceView = priceView;
        this.paddingView = paddingView;
        this.builder = builder;
    }

    @Override
    public void run() {

        // Recording 1 lets the adapter show the split views immediately when this position is
        // bound again.
        adapter1.nearPoiStates.put(position, 1);

        primaryView.setVisibility(View.GONE);
        secondaryView.setText(distanceText);
        secondaryView.setVisibility(distanceEmpty ? View.GONE : View.VISIBLE);

        // Posted so the width calculation runs after the visibility changes above have been laid
        // out.
        secondaryView.post(new NearPoiLayoutTask(this));
    }
}
