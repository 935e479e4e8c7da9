package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.browser.ViewUtils;

/**
 * Saved searches, newest first, one card each: when it was saved, the searched area and the
 * other conditions, with "修改條件" (alter the search) and "搜尋" (run it again). Pulling down asks
 * the host for the newest page (head), reaching the end asks for the next page; rows already
 * shown (same id) are not added twice.
 */
public class HistoryListView extends FrameLayout {

    public static final Logger LOG = LoggerFactory.getLogger(HistoryListView.class);

    /**
     * One saved search as the server sends it (id, data, created). title and desc are filled by
     * applyOptions from the search options.
     */
    public static class HistoryItem {
        public Long id;
        /**
         * JSON map of option key to its list of values.
         */
        public String data;
        public String created;
        public String title;
        public String desc;
        public boolean expanded;
    }

    /**
     * Host callbacks. Each action has two names; the list calls onItemSearch, onItemAlter,
     * onItemDetail, getSearchOptions and onLoadRequest, whose defaults hand on to the other name,
     * so a host overrides whichever it uses.
     */
    public abstract static class HistoryListListener {

        /**
         * Run this saved search; json is its condition.
         */
        public void onItemSearch(String json) {
            onSearch(json);
        }

        public void onSearch(String data) {
        }

        /**
         * Open the search form with this saved condition.
         */
        public void onItemAlter(String json) {
            onSelect(json);
        }

        public void onSelect(String data) {
        }

        /**
         * A card was opened to show all its conditions; address is its area title.
         */
        public void onItemDetail(String address) {
            onHistoryClick(address);
        }

        public void onHistoryClick(String code) {
        }

        public List<ItemSearchOption2> getSearchOptions() {
            return getOptions();
        }

        public List<ItemSearchOption2> getOptions() {
            return null;
        }

        /**
         * Load rows: head true for the newest page (pull-down), false for the next page.
         */
        public void onLoadRequest(boolean head) {
            onRefresh(head);
        }

        /**
         * byUser is true when a pull-down asked, false when the end of the list was reached.
         */
        public void onRefresh(boolean byUser) {
        }
    }

    public final HistoryListListener listener;
    public PullToRefreshRecyclerView recyclerView;
    public HistoryAdapter adapter;
    public TextView emptyView;
    public final List<HistoryItem> items = new ArrayList<>();
    public boolean pullUpEnabled = true;
    public boolean allLoaded;
    public boolean loading;

    public HistoryListView(Context context, HistoryListListener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        PullToRefreshRecyclerView list = new PullToRefreshRecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        list.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        list.setVisibleUpThreshold(1);
        adapter = new HistoryAdapter();
        list.setAdapter(adapter);
        list.setOnRefreshListener(new PullToRefreshRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshRecyclerView view) {
                loading = true;
                listener.onLoadRequest(true);
            }

            @Override
            public void onLoadMore(PullToRefreshRecyclerView view) {
                if (!pullUpEnabled || allLoaded) {
                    view.onRefreshComplete();
                    return;
                }
                loading = true;
                adapter.notifyDataSetChanged();
                listener.onLoadRequest(false);
            }
        });
        recyclerView = list;
        addView(list);

        emptyView = new TextView(context);
        emptyView.setText("目前沒有搜尋紀錄");
        emptyView.setTextSize(16F);
        emptyView.setTextColor(Color.parseColor("#999999"));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(GONE);
        addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // ---- statics: titles and descriptions from the search options

    /**
     * Fills title (the area part: the names of the first option, in option order, that has
     * values) and desc (one "label：names" line per other option with values) of each item from
     * the options. Values without a matching option detail are shown as they are; keys that are
     * no option (paging and the like) are left out.
     */
    public static void applyOptions(Context context, List<ItemSearchOption2> options, List<HistoryItem> items) {
        if (items == null || options == null) {
            return;
        }
        Gson gson = new Gson();
        for (HistoryItem item : items) {
            Map<String, List<String>> data = null;
            try {
                data = gson.fromJson(item.data, new TypeToken<Map<String, List<String>>>() {
                }.getType());
            } catch (Exception e) {
                LOG.warn(String.format("bad history data: %s", item.data));
            }
            if (data == null) {
                continue;
            }
            String title = null;
            List<String> lines = new ArrayList<>();
            for (ItemSearchOption2 option : options) {
                List<String> values = data.get(option.getKeyName());
                if (values == null || values.isEmpty()) {
                    continue;
                }
                String names = TextUtils.join("、", namesOf(option, values));
                if (TextUtils.isEmpty(names)) {
                    continue;
                }
                if (title == null) {
                    title = names;
                } else {
                    lines.add(String.format("%s：%s", option.getValue(), names));
                }
            }
            item.title = title == null ? "不限地區" : title;
            item.desc = TextUtils.join("\n", lines);
        }
    }

    public static void mergeOptions(Context context, List<ItemSearchOption2> options, List<HistoryItem> items) {
        applyOptions(context, options, items);
    }

    public static List<String> namesOf(ItemSearchOption2 option, Collection<String> values) {
        List<String> names = new ArrayList<>();
        for (String value : values) {
            String name = value;
            if (option.getDetails() != null) {
                for (ItemSearchOptionDetail2 detail : option.getDetails()) {
                    if (value != null && value.equals(detail.getValue())) {
                        name = detail.getName();
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        return names;
    }

    // ---- rows

    public final boolean contains(HistoryItem item) {
        if (item.id == null) {
            return false;
        }
        for (HistoryItem shown : items) {
            if (item.id.equals(shown.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the rows not shown yet at the top, in their order. Returns how many were added.
     */
    public int prependItems(List<HistoryItem> list) {
        List<HistoryItem> added = new ArrayList<>();
        if (list != null) {
            for (HistoryItem item : list) {
                if (!contains(item)) {
                    added.add(item);
                }
            }
        }
        items.addAll(0, added);
        refreshViews();
        return added.size();
    }

    public int addHeadItems(List<HistoryItem> list) {
        return prependItems(list);
    }

    /**
     * Adds the rows not shown yet at the end. Returns how many were added.
     */
    public int appendItems(List<HistoryItem> list) {
        int count = 0;
        if (list != null) {
            for (HistoryItem item : list) {
                if (!contains(item)) {
                    items.add(item);
                    count++;
                }
            }
        }
        refreshViews();
        return count;
    }

    public int addItems(List<HistoryItem> list) {
        return appendItems(list);
    }

    /**
     * Ends a pending load (pull-down or next page).
     */
    public void stopLoading() {
        loading = false;
        recyclerView.onRefreshComplete();
        refreshViews();
    }

    public void hideLoading() {
        stopLoading();
    }

    /**
     * No further pages: the end of the list says so and asks no more.
     */
    public void showNoMore() {
        allLoaded = true;
        refreshViews();
    }

    public void markAllLoaded() {
        showNoMore();
    }

    /**
     * Back to asking for pages (after a reload), with no load pending.
     */
    public void resetState() {
        allLoaded = false;
        stopLoading();
    }

    public void clear() {
        items.clear();
        refreshViews();
    }

    public void clearItems() {
        clear();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Whether reaching the end of the list asks for the next page.
     */
    public void setPullToUpRefreshEnable(boolean enabled) {
        this.pullUpEnabled = enabled;
        refreshViews();
    }

    public final void refreshViews() {
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() && !loading ? VISIBLE : GONE);
    }

    public final GradientDrawable roundRect(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(6));
        return bg;
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public TextView created;
        public TextView title;
        public TextView desc;
        public Button alterButton;
        public Button searchButton;

        public RowHolder(View view) {
            super(view);
        }
    }

    public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int TYPE_ROW = 0;
        public static final int TYPE_FOOTER = 1;

        public final boolean hasFooter() {
            return !items.isEmpty() && (allLoaded || loading);
        }

        @Override
        public int getItemCount() {
            return items.size() + (hasFooter() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position < items.size() ? TYPE_ROW : TYPE_FOOTER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            if (viewType == TYPE_FOOTER) {
                TextView footer = new TextView(context);
                footer.setGravity(Gravity.CENTER);
                footer.setTextSize(13F);
                footer.setTextColor(Color.parseColor("#999999"));
                footer.setPadding(0, dpToPx(12), 0, dpToPx(16));
                footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(footer) {
                };
            }
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            int pad = dpToPx(12);
            card.setPadding(pad, pad, pad, pad);
            ViewUtils.setBackgroundDrawable(card, roundRect(Color.WHITE));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(12), dpToPx(8), dpToPx(12), 0);
            card.setLayoutParams(params);

            RowHolder holder = new RowHolder(card);
            holder.created = new TextView(context);
            holder.created.setTextSize(12F);
            holder.created.setTextColor(Color.parseColor("#999999"));
            card.addView(holder.created);
            holder.title = new TextView(context);
            holder.title.setTextSize(16F);
            holder.title.setTypeface(Typeface.DEFAULT_BOLD);
            holder.title.setTextColor(Color.parseColor("#333333"));
            holder.title.setPadding(0, dpToPx(4), 0, dpToPx(4));
            card.addView(holder.title);
            holder.desc = new TextView(context);
            holder.desc.setTextSize(14F);
            holder.desc.setTextColor(Color.parseColor("#666666"));
            holder.desc.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(holder.desc);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.RIGHT);
            buttons.setPadding(0, dpToPx(8), 0, 0);
            card.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.alterButton = new Button(context);
            holder.alterButton.setText("修改條件");
            holder.alterButton.setTextColor(Color.parseColor("#FF8A00"));
            buttons.addView(holder.alterButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPx(40)));
            holder.searchButton = new Button(context);
            holder.searchButton.setText("搜尋");
            holder.searchButton.setTextColor(Color.WHITE);
            ViewUtils.setBackgroundDrawable(holder.searchButton, roundRect(Color.parseColor("#FF8A00")));
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPx(40));
            searchParams.leftMargin = dpToPx(8);
            buttons.addView(holder.searchButton, searchParams);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (!(holder instanceof RowHolder)) {
                ((TextView) holder.itemView).setText(allLoaded ? "已載入全部搜尋紀錄" : "載入中…");
                return;
            }
            final HistoryItem item = items.get(position);
            final RowHolder row = (RowHolder) holder;
            row.created.setText(item.created);
            row.created.setVisibility(TextUtils.isEmpty(item.created) ? GONE : VISIBLE);
            row.title.setText(item.title);
            row.desc.setText(item.desc);
            row.desc.setVisibility(TextUtils.isEmpty(item.desc) ? GONE : VISIBLE);
            row.desc.setMaxLines(item.expanded ? Integer.MAX_VALUE : 2);
            row.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.expanded = !item.expanded;
                    if (item.expanded) {
                        listener.onItemDetail(item.title);
                    }
                    notifyItemChanged(row.getAdapterPosition());
                }
            });
            row.alterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAlter(item.data);
                }
            });
            row.searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemSearch(item.data);
                }
            });
        }
    }
}
