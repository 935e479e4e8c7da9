package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennotia.mobile.data.ItemSearchHist;

import java.util.List;

import app.browser.ViewUtils;

/**
 * "最近搜尋" bar at the top of the search form. Tapping it unfolds the recent searches (the
 * host's data()); picking one hands it to the host and folds the list again. The last row of the
 * unfolded list clears the recent searches (onDismiss).
 */
public class SearchHistoryView extends LinearLayout {

    public interface SearchHistoryCallback {
        /**
         * The user cleared the recent searches.
         */
        void onDismiss();

        void onHistorySelected(ItemSearchHist hist);

        List<ItemSearchHist> data();
    }

    public final SearchHistoryCallback callback;
    public TextView titleView;
    public ImageView arrowView;
    public LinearLayout listLayout;
    public boolean expanded;
    /**
     * The history picked last, and its row while the list is unfolded.
     */
    public ItemSearchHist currentHist;
    public View currentRow;

    public SearchHistoryView(Context context, SearchHistoryCallback callback) {
        super(context);
        this.callback = callback;
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        bar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)));

        titleView = new TextView(context);
        titleView.setText("最近搜尋");
        titleView.setTextSize(15F);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.parseColor("#333333"));
        bar.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));

        arrowView = new ImageView(context);
        arrowView.setImageResource(android.R.drawable.arrow_down_float);
        bar.addView(arrowView, new LayoutParams(dpToPx(16), dpToPx(16)));

        listLayout = new LinearLayout(context);
        listLayout.setOrientation(VERTICAL);
        listLayout.setVisibility(GONE);
        addView(listLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Unfolds the list, filled from the host's current data().
     */
    public final void expand() {
        listLayout.removeAllViews();
        currentRow = null;
        List<ItemSearchHist> histories = callback.data();
        if (histories == null || histories.isEmpty()) {
            TextView empty = createRow("目前沒有搜尋紀錄");
            empty.setTextColor(Color.parseColor("#999999"));
            listLayout.addView(empty);
        } else {
            for (final ItemSearchHist hist : histories) {
                TextView row = createRow(TextUtils.isEmpty(hist.getDesc()) ? hist.getData() : hist.getDesc());
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentHist = hist;
                        collapse();
                        callback.onHistorySelected(hist);
                    }
                });
                if (currentHist != null && currentHist.getId() != null && currentHist.getId().equals(hist.getId())) {
                    row.setTextColor(Color.parseColor("#FF8A00"));
                    currentRow = row;
                }
                listLayout.addView(row);
            }
            TextView clear = createRow("清除搜尋紀錄");
            clear.setGravity(Gravity.CENTER);
            clear.setTextColor(Color.parseColor("#FF8A00"));
            clear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentHist = null;
                    collapse();
                    callback.onDismiss();
                }
            });
            listLayout.addView(clear);
        }
        listLayout.setVisibility(VISIBLE);
        arrowView.setImageResource(android.R.drawable.arrow_up_float);
        expanded = true;
    }

    public final TextView createRow(String text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(14F);
        row.setTextColor(Color.parseColor("#333333"));
        row.setSingleLine(true);
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        row.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44)));
        return row;
    }

    /**
     * Brings the row of the history picked last on screen (the scrolling parent moves to it), or
     * the bar when that row is not shown.
     */
    public void scrollToCurrent() {
        final View target = expanded && currentRow != null && currentRow.getParent() != null ? currentRow : this;
        target.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
                target.requestRectangleOnScreen(rect, false);
            }
        });
    }

    /**
     * Folds the list; nothing is reported to the host.
     */
    public void collapse() {
        listLayout.setVisibility(GONE);
        arrowView.setImageResource(android.R.drawable.arrow_down_float);
        expanded = false;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
