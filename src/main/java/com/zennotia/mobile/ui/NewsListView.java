/*
 * A framed list that shows message rows and pulls more rows in pages from a host listener.
 * Scrolling to the end and startLoading both go through requestMore, which raises the loading
 * flag, shows the footer spinner and hands the host a callback. Calling addItems on that callback
 * appends the page, refreshes the adapter and clears the flag. A generation counter, bumped by
 * reset and checked by every callback, drops pages from requests made before the last reset. Tap
 * handling and row drawing both use isClickable, so the listener's category list decides which
 * rows respond, are enabled and show an arrow.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.browser.ViewUtils;

/**
 * Paged list of messages (personal messages, official notices). Pages are asked from the host
 * through {@link Listener#onLoadMore}: once by startLoading or reset/reload, then each time the
 * user scrolls to the end while load-more is on. The host answers through the
 * {@link LoadCallback} it was given; a page that never arrives leaves the list waiting, so no
 * further page is asked.
 */
public class NewsListView extends FrameLayout {

    public static final Logger LOG = LoggerFactory.getLogger(NewsListView.class);

    /**
     * One message row.
     */
    public static class NewsItem {
        public String message;
        public String createTime;
        public String link;
        public String type;
        public String nativeValue;
        /**
         * The "type" parameter of the native link (for example an overdue type), or null.
         */
        public String target;

        public void setMessage(String message) {
            this.message = message;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        /**
         * The display date; shown where the creation time is.
         */
        public void setDate(String date) {
            // setDate and setCreateTime write the same field, so whichever runs last wins.
            this.createTime = date;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setHref(String href) {
            // setHref and setLink both write link; the last call wins.
            this.link = href;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setNative(String nativeValue) {
            // Keeps the raw native link and takes target from its first type query parameter. For
            // example, "page?id=7&type=late" gives "late", while null or a value with no type
            // parameter leaves target null. The match stops at the next '&', and target is cleared
            // first so a later call never keeps an earlier result.
            this.nativeValue = nativeValue;
            this.target = null;
            if (nativeValue != null) {
                Matcher matcher = Pattern.compile("[?&]type=([^&]+)").matcher(nativeValue);
                if (matcher.find()) {
                    this.target = matcher.group(1);
                }
            }
        }
    }

    /**
     * Given to the host with each page request; addItems appends the page and ends the wait.
     */
    public interface LoadCallback {
        void addItems(List<NewsItem> items);

        /**
         * Number of rows the list holds.
         */
        int getCount();
    }

    public interface Listener {

        /**
         * Message types that react to a tap; null makes every row tappable.
         */
        default String[] getCategories() {
            return getTags();
        }

        /**
         * Fallback used by the default getCategories; a listener that overrides getCategories
         * bypasses this method entirely.
         */
        default String[] getTags() {
            return null;
        }

        void onItemClick(NewsItem item);

        void onLoadMore(LoadCallback callback);
    }

    public ListView listView;
    public View footer;
    public NewsAdapter adapter;
    public Listener listener;
    /**
     * Backing rows for the adapter; addItems and reset change it, and each follows the change with
     * notifyDataSetChanged.
     */
    public final List<NewsItem> items = new ArrayList<>();
    public boolean loadMoreEnabled = true;
    /**
     * Set from a request until its page arrives, load-more is turned off, or reset; requestMore
     * refuses new requests while it is set.
     */
    public boolean loading;
    /**
     * Bumped on every reset; each request captures it so a page arriving after a reset is ignored
     * rather than mixed into the new list.
     */
    private int generation;

    public NewsListView(Context context) {
        super(context);
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        ListView list = new ListView(context);
        list.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        list.setDividerHeight(1);

        LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.setGravity(Gravity.CENTER);
        footerLayout.setPadding(0, dpToPx(12), 0, dpToPx(12));
        footerLayout.addView(new ProgressBar(context), new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)));
        FrameLayout footerWrap = new FrameLayout(context);
        footerWrap.addView(footerLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The footer starts hidden and only setLoading shows it. The wrapper is what the ListView
        // registers, so hiding the inner layout shrinks the footer without removing it.
        footerLayout.setVisibility(GONE);
        footer = footerLayout;
        // Added as not selectable, so the list does not treat taps on the footer as row clicks.
        list.addFooterView(footerWrap, null, false);

        adapter = new NewsAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past items.size() belong to the footer, so this check keeps the
                // click from indexing past the rows.
                if (position < 0 || position >= items.size()) {
                    return;
                }
                NewsItem item = items.get(position);
                if (listener != null && isClickable(item)) {
                    listener.onItemClick(item);
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The ListView's count includes the footer, so with 10 rows it is 11 and the test
                // passes once the last visible position reaches 10, the footer slot. It is checked
                // only when scrolling comes to rest, and requestMore filters out repeat calls.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1) {
                    requestMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView = list;
        addView(list);
    }

    /**
     * Until a listener is set, requestMore does nothing and every row counts as tappable.
     */
    public void setHan(Listener listener) {
        this.listener = listener;
    }

    /**
     * Turning load-more off also ends a pending wait, since no page will follow.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
        if (!enabled) {
            setLoading(false);
        }
    }

    /**
     * Asks the host for the first page.
     */
    public void startLoading() {
        // Clearing the flag first lets this request go out even if an earlier one is still
        // waiting.
        loading = false;
        requestMore();
    }

    /**
     * Empties the list; with load true the first page is asked again.
     */
    public void reset(boolean load) {
        // Bumping generation first turns any outstanding callback into a no-op, so an old page
        // cannot land in the emptied list. Clearing the loading flag afterwards lets startLoading
        // ask anew.
        generation++;
        items.clear();
        adapter.notifyDataSetChanged();
        setLoading(false);
        if (load) {
            startLoading();
        }
    }

    public void reload(boolean load) {
        reset(load);
    }

    public final void requestMore() {
        if (loading || !loadMoreEnabled || listener == null) {
            return;
        }
        // The flag is set before calling the host, so a host that answers synchronously clears it
        // again inside addItems and the list ends up not loading.
        setLoading(true);
        final int requestGeneration = generation;
        listener.onLoadMore(new LoadCallback() {
            @Override
            public void addItems(List<NewsItem> page) {
                // A page from an older generation is dropped without touching the loading flag,
                // which reset has already cleared.
                if (requestGeneration != generation) {
                    return;
                }
                // A null page appends nothing but still ends the wait and hides the footer.
                if (page != null) {
                    items.addAll(page);
                }
                adapter.notifyDataSetChanged();
                setLoading(false);
            }

            @Override
            public int getCount() {
                // Reads the live list size when called, not the size at request time.
                return items.size();
            }
        });
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
        // The spinner footer is visible exactly while a page is awaited.
        footer.setVisibility(loading ? VISIBLE : GONE);
    }

    public final boolean isClickable(NewsItem item) {
        // Types are matched as exact strings. An empty array makes no row clickable, and a row
        // with a null type is clickable only when categories is null.
        String[] categories = listener == null ? null : listener.getCategories();
        if (categories == null) {
            return true;
        }
        return item.type != null && Arrays.asList(categories).contains(item.type);
    }

    public class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across resets or inserted pages.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // The ListView delivers no clicks for disabled rows, which matches the check in the
            // click listener.
            return isClickable(items.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            // Recycled rows carry their RowHolder as the view tag, so child views are looked up
            // only when a row is first built.
            if (convertView == null) {
                holder = new RowHolder(parent.getContext());
                convertView = holder.root;
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            NewsItem item = items.get(position);
            holder.message.setText(item.message);
            holder.time.setText(item.createTime);
            // An empty or null time hides its line, so the row shrinks to the message alone.
            holder.time.setVisibility(TextUtils.isEmpty(item.createTime) ? GONE : VISIBLE);
            // INVISIBLE rather than GONE keeps the arrow's 16dp slot, so text columns line up
            // whether or not a row is tappable.
            holder.arrow.setVisibility(isClickable(item) ? VISIBLE : INVISIBLE);
            return convertView;
        }
    }

    public class RowHolder {
        public final LinearLayout root;
        public final TextView message;
        public final TextView time;
        public final ImageView arrow;

        public RowHolder(Context context) {
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            int pad = dpToPx(16);
            root.setPadding(pad, dpToPx(12), pad, dpToPx(12));
            // Rows are children of a ListView, so they take AbsListView layout params.
            root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take all space left beside the arrow.
            root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));

            message = new TextView(context);
            message.setTextSize(15F);
            message.setTextColor(Color.parseColor("#333333"));
            texts.addView(message);

            time = new TextView(context);
            time.setTextSize(12F);
            time.setTextColor(Color.parseColor("#999999"));
            time.setPadding(0, dpToPx(4), 0, 0);
            texts.addView(time);

            arrow = new ImageView(context);
            arrow.setImageResource(android.R.drawable.ic_media_play);
            arrow.setColorFilter(Color.parseColor("#CCCCCC"));
            root.addView(arrow, new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16)));
        }
    }
}
