package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.browser.ViewUtils;

/**
 * Sort menu shown in a bottom sheet: a title and one row per sort label. The row at the host's
 * selected index is highlighted (with a check mark when the host marks its choice); a tap on a
 * row is reported through the handle.
 */
public class SortMenuView extends LinearLayout {

    public interface Handle {
        /**
         * v is the tapped row (a child of this menu), sel its index, and selected is true when
         * the tap changed the choice.
         */
        void onItemSelected(View v, int sel, boolean selected);

        int getSelectedIndex();

        /**
         * Whether the current choice carries the check mark.
         */
        boolean isSelected();
    }

    public final List<String> values;
    public Handle handle;
    public final List<TextView> rows = new ArrayList<>();

    public SortMenuView(Context context, List<String> values) {
        super(context);
        this.values = values == null ? new ArrayList<String>() : values;
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(0, dpToPx(8), 0, dpToPx(16));

        TextView title = new TextView(context);
        title.setText("排序");
        title.setTextSize(16F);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#333333"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dpToPx(8), 0, dpToPx(8));
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < values.size(); i++) {
            final int index = i;
            TextView row = new TextView(context);
            row.setText(values.get(i));
            row.setTextSize(15F);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(20), 0, dpToPx(20), 0);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handle == null) {
                        return;
                    }
                    boolean changed = handle.getSelectedIndex() != index;
                    handle.onItemSelected(v, index, changed);
                    bindRows();
                }
            });
            rows.add(row);
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)));
        }
        bindRows();
    }

    public void setHandle(Handle handle) {
        this.handle = handle;
        bindRows();
    }

    public final void bindRows() {
        int selectedIndex = handle == null ? -1 : handle.getSelectedIndex();
        boolean marked = handle != null && handle.isSelected();
        for (int i = 0; i < rows.size(); i++) {
            TextView row = rows.get(i);
            boolean current = i == selectedIndex;
            row.setTextColor(current ? Color.parseColor("#FF8A00") : Color.parseColor("#333333"));
            row.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            row.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    current && marked ? android.R.drawable.checkbox_on_background : 0, 0);
        }
    }
}
