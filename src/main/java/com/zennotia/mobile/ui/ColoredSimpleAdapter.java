/*
 * Binds map rows through SimpleAdapter, then restyles each row: the label gets the highlight
 * background with white text, and the row layout gets a stripe color chosen by position so that
 * neighbouring rows alternate.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zennotia.mobile.R;

import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SimpleAdapter that colors the label and alternates the row background colors.
 */
@Deprecated
public class ColoredSimpleAdapter extends SimpleAdapter {
    public final Logger logger = LoggerFactory.getLogger(ColoredSimpleAdapter.class);

    public String highlightColor = "#FEBB62";
    public String[] stripeColors = { "#F5F5F5", "#E1E1E1" };

    public ColoredSimpleAdapter(Context context
            , List<? extends Map<String, ?>> data
            , int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    /**
     * Sets a fixed reversed order and a different highlight instead of toggling, so a second call
     * changes nothing. Rows already drawn keep their old colors until they are bound again.
     */
    public void swapStripeColors() {
        stripeColors = new String[] { "#E1E1E1", "#F5F5F5" };
        highlightColor = "#F5963E";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The row layout resource must contain both ids, because the results are used without null
        // checks.
        LinearLayout layout = view.findViewById(R.id.item_building_layout);
        TextView label = view.findViewById(R.id.item_building_label);

        label.setBackgroundColor(Color.parseColor(highlightColor));
        label.setTextColor(Color.WHITE);

        // With the default two colors, position 0 gets #F5F5F5, 1 gets #E1E1E1 and 2 gets #F5F5F5
        // again.
        int index = position % stripeColors.length;
        layout.setBackgroundColor(Color.parseColor(stripeColors[index]));

        return view;
    }
}
