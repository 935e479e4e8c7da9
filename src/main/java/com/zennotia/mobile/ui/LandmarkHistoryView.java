/*
 * Shows the landmark search history: a title row with a clear action, an empty notice, and a
 * RecyclerView with one row per history entry. The rows are read straight from the host's list
 * through Listener.data() on every count and bind, so the view keeps no copy. clearHistories and
 * addHistories change that list in place, and notifyHistoriesChanged redraws the rows and the
 * header state. The view leaves empty space at its top for the landmark search bar drawn over it.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.Landmark;

import java.util.List;

import app.browser.ViewUtils;

/**
 * Landmark search history under the landmark search bar: a title row with a "clear" action and
 * one row per saved landmark, newest first as the host gives them. The rows are the host's own
 * list (data()); clearHistories/addHistories change that list and notifyHistoriesChanged shows
 * it. The view leaves room at its top for the search bar drawn over it.
 */
public class LandmarkHistoryView extends LinearLayout {

    /**
     * The host owns the data; data() must return the same mutable list each time for the edit
     * methods here to take effect.
     */
    public interface Listener {
        void onHist(ItemSearchHist history);

        /**
         * Only tells the host; the view empties nothing by itself.
         */
        void onClear();

        List<ItemSearchHist> data();
    }

    public final Listener listener;
    public TextView titleView;
    public TextView clearButton;
    public TextView emptyView;
    public RecyclerView listView;
    public HistoryAdapter adapter;

    /**
     * listener is set before initViews, which reads data() to set the first header state.
     */
    public LandmarkHistoryView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // The top padding equals the search bar's height so the title row is not hidden under the
        // bar.
        setPadding(0, dpToPx(LandmarkSearchBar.BAR_HEIGHT_DP), 0, 0);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(44)));
        addView(header);

        titleView = new TextView(context);
        titleView.setText("搜尋紀錄");
        titleView.setTextSize(14F);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.parseColor("#666666"));
        header.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));

        clearButton = new TextView(context);
        clearButton.setText("清除");
        clearButton.setTextSize(14F);
        clearButton.setTextColor(Color.parseColor("#FF7D0A"));
        clearButton.setPadding(dpToPx(8), dpToPx(8), 0, dpToPx(8));
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClear();
            }
        });
        header.addView(clearButton);

        emptyView = new TextView(context);
        emptyView.setText("目前沒有搜尋紀錄");
        emptyView.setTextSize(14F);
        emptyView.setTextColor(Color.parseColor("#999999"));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, dpToPx(24), 0, dpToPx(24));
        // The empty notice sits between the title row and the list and takes their place when
        // there is no history.
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        adapter = new HistoryAdapter();
        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);
        // Zero height with weight 1 lets the list fill what the header and notice leave.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1F));
        bindHistories(listener.data());
    }

    /**
     * Sets the title row and the empty notice from the given histories: the clear action shows
     * only when there is something to clear.
     */
    public void bindHistories(List<ItemSearchHist> histories) {
        // A null list is treated as empty, showing the notice and hiding the clear action.
        boolean empty = histories == null || histories.isEmpty();
        clearButton.setVisibility(empty ? GONE : VISIBLE);
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }

    public void clearHistories() {
        // Changes the host's list but redraws nothing; call notifyHistoriesChanged afterwards.
        listener.data().clear();
    }

    public void addHistories(List<ItemSearchHist> histories) {
        listener.data().addAll(histories);
    }

    public void notifyHistoriesChanged() {
        adapter.notifyDataSetChanged();
        // The header state is reread after the rows, so the clear action and notice match the new
        // list.
        bindHistories(listener.data());
    }

    /**
     * The row text: the saved landmark's name, else the history's description.
     */
    public static String titleOf(ItemSearchHist history) {
        // A landmark with an empty name falls back to the description, which may itself be null.
        Landmark landmark = history.getLdmk();
        if (landmark != null && !TextUtils.isEmpty(landmark.getName())) {
            return landmark.getName();
        }
        return history.getDesc();
    }

    public class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {

        @Override
        public int getItemCount() {
            List<ItemSearchHist> data = listener.data();
            // A null list gives zero rows instead of a crash.
            return data == null ? 0 : data.size();
        }

        @Override
        public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(VERTICAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(16), 0, dpToPx(16), 0);
            row.setMinimumHeight(dpToPx(48));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(52)));
            TextView title = new TextView(context);
            title.setTextSize(15F);
            title.setTextColor(Color.parseColor("#333333"));
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(title);
            TextView area = new TextView(context);
            area.setTextSize(12F);
            area.setTextColor(Color.parseColor("#999999"));
            area.setSingleLine(true);
            row.addView(area);
            return new HistoryHolder(row, title, area);
        }

        @Override
        public void onBindViewHolder(HistoryHolder holder, int position) {
            // The entry is captured for the click listener so the tap reports the history shown in
            // this row.
            final ItemSearchHist history = listener.data().get(position);
            holder.title.setText(titleOf(history));
            Landmark landmark = history.getLdmk();
            // City and area names are joined directly, null parts as empty, so city X with area Y
            // gives "XY"; with no landmark the line is hidden.
            String area = landmark == null ? null : String.format("%s%s",
                    landmark.getCityName() == null ? "" : landmark.getCityName(),
                    landmark.getAreaName() == null ? "" : landmark.getAreaName());
            holder.area.setText(area);
            holder.area.setVisibility(TextUtils.isEmpty(area) ? GONE : VISIBLE);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onHist(history);
                }
            });
        }
    }

    /**
     * Holds the two text views created in onCreateViewHolder so binding never has to search the
     * row.
     */
    public static class HistoryHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView area;

        public HistoryHolder(View view, TextView title, TextView area) {
            super(view);
            this.title = title;
            this.area = area;
        }
    }
}
