/*
 * Builds a search-result screen from code: a bar showing the search condition and result count
 * with sort and subscribe buttons, a pull-from-end ListView fed by an ItemListAdapter, and a
 * floating back-to-top button drawn over the list. Everything the user does reaches the host
 * through the ItemListCallback in handle. Row actions arrive through AdapterActions and the sort
 * choice through a bottom sheet. Paging is a handshake: pulling at the end calls onPullRefresh,
 * and the host must answer with finishRefresh or disableRefresh. Until setHandle is called, taps
 * are dropped and the bar stays blank.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zennotia.mobile.data.CommunityRankType;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.Landmark;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.browser.ViewUtils;

/**
 * Search result list: a bar with the search conditions and the number of results (tap to change
 * the search), a sort button and a subscribe button, then the listing rows of an
 * {@link ItemListAdapter}. Pulling up at the end asks the host for the next page; a floating
 * button brings the list back to the top. All actions go to the host's {@link ItemListCallback}.
 */
public class ItemListView extends FrameLayout {

    /**
     * Used only by describeCondition, to warn when the condition JSON cannot be parsed.
     */
    public static final Logger LOG = LoggerFactory.getLogger(ItemListView.class);

    /**
     * Host callbacks: the row actions of the adapter, the bar, the sort sheet and paging.
     */
    public interface ItemListCallback {
        /**
         * The favourite button of a row was tapped.
         */
        void onItemClick2(View view, Item item);

        /**
         * Receives the adapter's onRankClick, with the same rank type and parameter map.
         */
        void onRankSelected(CommunityRankType rankType, Map<String, String> data);

        /**
         * The favourite button of a community was tapped.
         */
        void onCommunityClick(View v, ItemSearchResult.Community c);

        /**
         * The subscribe button (bar or guide row) was tapped.
         */
        void onActionClick(View v);

        /**
         * A community's details were asked for.
         */
        void onSearchRequest(String code, String name, String displayText);

        /**
         * Whether the rows are shown in their summary form (a placeholder result).
         */
        boolean canLoadMore();

        /**
         * A community expert's phone was tapped.
         */
        void onLoadPage(String communityCode, int activeCount, int comsltId);

        /**
         * Whether the favourite mark of a row is on.
         */
        boolean onItemLongClick(Item item);

        /**
         * Whether the community experts are shown.
         */
        boolean hasNextPage();

        /**
         * A community's real-price link was tapped.
         */
        void onLinkClick(String url);

        /**
         * Receives the adapter's onCommunityDetailClick.
         */
        void onCommunityLongClick(View view, ItemSearchResult.Community community);

        void onSheetShown();

        /**
         * Called from the sort sheet with the chosen index; the shown code always passes asc as
         * false.
         */
        void onSortChanged(int idx, boolean asc);

        /**
         * position is the ListView position passed to the item click, so it counts any header
         * views of the list.
         */
        void onItemSelected(Item item, int position);

        /**
         * The number of results to show in the bar.
         */
        String getSearchKeyword();

        /**
         * Called when the condition and total texts on the left of the bar are tapped.
         */
        void onHeaderClick(View view);

        /**
         * Gives describeCondition the order of the options and the names of their values.
         */
        List<ItemSearchOption2> getSearchOptions();

        /**
         * The search condition, a JSON map of option key to values.
         */
        String getQueryKeyword();

        /**
         * The end of the list was pulled: load the next page, then call finishRefresh.
         */
        void onPullRefresh(ItemListAdapter adapter);
    }

    /**
     * Null until setHandle; every use checks it, so events before then are dropped.
     */
    public ItemListCallback handle;
    /**
     * Created once in the constructor and kept for the life of the view; the host fills it and is
     * handed it on each pull.
     */
    public final ItemListAdapter adapter;
    public PullToRefreshListView pullListView;
    public LinearLayout sortBar;
    public TextView conditionText;
    public TextView totalText;
    public TextView sortButton;
    public TextView subscribeButton;
    public TextView fab;
    public BottomSheetDialog sortDialog;

    /**
     * Always a private copy, so later changes to the caller's list do not reach the sheet.
     */
    public List<String> sortItems = new ArrayList<>();
    /**
     * Index into sortItems; 0 is the default order and shows the plain sort label.
     */
    public int sortIndex;
    public boolean fabHidden;
    /**
     * May be null; when set it runs on every scroll event while the guide row is on screen, so it
     * can run many times per scroll.
     */
    public Runnable bannerVisibleChecker;

    public ItemListView(Context context) {
        super(context);
        // The adapter must exist before initViews, which attaches it to the list.
        adapter = new ItemListAdapter(context, new ArrayList<Item>());
        adapter.setActionListener(new AdapterActions());
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final GradientDrawable roundRect(int color, float radiusDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(radiusDp));
        return bg;
    }

    public final void initViews() {
        Context context = getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The content column fills the frame; the fab is added to the frame later, so it draws on
        // top of the list.
        addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // condition / sort / subscribe bar
        sortBar = new LinearLayout(context);
        sortBar.setOrientation(LinearLayout.HORIZONTAL);
        sortBar.setGravity(Gravity.CENTER_VERTICAL);
        sortBar.setBackgroundColor(Color.WHITE);
        sortBar.setPadding(dpToPx(12), 0, dpToPx(8), 0);
        content.addView(sortBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handle != null) {
                    handle.onHeaderClick(v);
                }
            }
        });
        // Zero width with weight 1 gives the texts all space the buttons leave, keeping the
        // buttons at the right edge.
        sortBar.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        conditionText = new TextView(context);
        conditionText.setTextSize(14F);
        conditionText.setTextColor(Color.parseColor("#333333"));
        conditionText.setSingleLine(true);
        conditionText.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(conditionText);
        totalText = new TextView(context);
        totalText.setTextSize(12F);
        totalText.setTextColor(Color.parseColor("#FF8A00"));
        texts.addView(totalText);

        sortButton = createBarButton("排序");
        sortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortSheet();
            }
        });
        sortBar.addView(sortButton);

        subscribeButton = createBarButton("訂閱");
        // Stays hidden until updateFilter reports the search can be subscribed.
        subscribeButton.setVisibility(GONE);
        subscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handle != null) {
                    handle.onActionClick(v);
                }
            }
        });
        sortBar.addView(subscribeButton);

        // the list
        pullListView = new PullToRefreshListView(context);
        // Only pulling at the end is enabled, so the gesture means load the next page, not reload.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no host nothing will ever call finishRefresh, so the pull is ended here at
                // once to keep the indicator from spinning.
                if (handle == null) {
                    finishRefresh();
                    return;
                }
                handle.onPullRefresh(adapter);
            }
        });
        ListView list = pullListView.getRefreshableView();
        list.setAdapter(adapter);
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only Item rows reach the host; header, footer or other rows that are not Item
                // are ignored.
                Object item = parent.getItemAtPosition(position);
                if (handle != null && item instanceof Item) {
                    handle.onItemSelected((Item) item, position);
                }
            }
        });
        pullListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateFab();
                // isItemVisible is checked only when a checker is set, since it walks the adapter
                // for the guide row.
                if (bannerVisibleChecker != null && isItemVisible()) {
                    bannerVisibleChecker.run();
                }
            }
        });
        // Zero height with weight 1 lets the list fill everything under the 48dp bar.
        content.addView(pullListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));

        // back-to-top button
        fab = new TextView(context);
        fab.setText("▲");
        fab.setTextSize(18F);
        fab.setTextColor(Color.WHITE);
        fab.setGravity(Gravity.CENTER);
        // A 24dp radius on a 48dp square gives a round, semi-transparent dark button.
        ViewUtils.setBackgroundDrawable(fab, roundRect(Color.parseColor("#99000000"), 24));
        fab.setVisibility(GONE);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through this class's setSelection, which also updates the fab, so the
                // button hides right after the jump.
                setSelection(0);
            }
        });
        FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48),
                Gravity.RIGHT | Gravity.BOTTOM);
        fabParams.setMargins(0, 0, dpToPx(16), dpToPx(24));
        addView(fab, fabParams);
    }

    public final TextView createBarButton(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(14F);
        button.setTextColor(Color.parseColor("#FF8A00"));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
        return button;
    }

    public ItemListAdapter getAdapter() {
        return adapter;
    }

    public void setHandle(ItemListCallback handle) {
        this.handle = handle;
        // Reloads at once so the bar shows the new host's condition and total without waiting for
        // another call.
        reload();
    }

    /**
     * Redraws the bar from the host's condition and total, and the rows.
     */
    public void reload() {
        // Without a host the bar keeps its previous texts; only the rows are redrawn.
        if (handle != null) {
            conditionText.setText(describeCondition(handle.getQueryKeyword(), handle.getSearchOptions()));
            String total = handle.getSearchKeyword();
            // For example a total of "12" shows as "共 12 筆"; an empty or null total hides the
            // line.
            totalText.setText(TextUtils.isEmpty(total) ? "" : String.format("共 %s 筆", total));
            totalText.setVisibility(TextUtils.isEmpty(total) ? GONE : VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The picked option names of the condition in option order, then its landmark or keyword, "、"-joined.
     */
    public static String describeCondition(String json, List<ItemSearchOption2> options) {
        // A missing condition or option list gives the generic label rather than an empty bar.
        if (TextUtils.isEmpty(json) || options == null) {
            return "搜尋條件";
        }
        Map<String, Set<String>> condition;
        try {
            // Parses the condition into option key to set of picked values; Gson returns null for
            // a JSON null, hence the null checks below.
            condition = new Gson().fromJson(json, new TypeToken<Map<String, Set<String>>>() {
            }.getType());
        } catch (Exception e) {
            LOG.warn(String.format("bad condition: %s", json));
            return "搜尋條件";
        }
        List<String> parts = new ArrayList<>();
        for (ItemSearchOption2 option : options) {
            // Options are walked in the host's order, so the text follows option order, not JSON
            // key order.
            Set<String> values = condition == null ? null : condition.get(option.getKeyName());
            if (values == null || values.isEmpty()) {
                continue;
            }
            parts.addAll(HistoryListView.namesOf(option, values));
        }
        // The landmark is read from the same condition map and appended after all option names.
        Landmark landmark = condition == null ? null : SrchView.landmarkOf(condition);
        if (landmark != null && !TextUtils.isEmpty(landmark.getName())) {
            parts.add(landmark.getName());
        }
        // For example picks A and B with landmark L give "A、B、L"; nothing picked gives "不限條件".
        return parts.isEmpty() ? "不限條件" : TextUtils.join("、", parts);
    }

    public void setSortBarVisible(boolean visible) {
        sortBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The sort choices; the first is the default order.
     */
    public void setSortItems(List<String> items) {
        sortItems = items == null ? new ArrayList<String>() : new ArrayList<>(items);
        // An index past the new list falls back to the default; index 3 with a new two-item list
        // becomes 0.
        if (sortIndex >= sortItems.size()) {
            sortIndex = 0;
        }
        updateSortButton();
    }

    public void resetSortIndex() {
        sortIndex = 0;
        updateSortButton();
    }

    public final void updateSortButton() {
        // The default index 0, or an out-of-range one, shows the plain label; any other shows the
        // chosen item's name.
        sortButton.setText(sortIndex > 0 && sortIndex < sortItems.size() ? sortItems.get(sortIndex) : "排序");
    }

    public final void showSortSheet() {
        // Without choices no sheet is opened.
        if (sortItems.isEmpty()) {
            return;
        }
        // Keeps a second tap from stacking another sheet over one that is still showing.
        if (sortDialog != null && sortDialog.isShowing()) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        SortMenuView menu = new SortMenuView(getContext(), sortItems);
        menu.setHandle(new SortMenuView.Handle() {
            @Override
            public void onItemSelected(View v, int sel, boolean selected) {
                // The sheet closes on every choice; only a selected choice changes the order.
                dialog.dismiss();
                if (!selected) {
                    return;
                }
                // The index and button text are updated before the host is told, so the host sees
                // the new state.
                sortIndex = sel;
                updateSortButton();
                if (handle != null) {
                    handle.onSortChanged(sel, false);
                }
            }

            @Override
            public int getSelectedIndex() {
                return sortIndex;
            }

            @Override
            public boolean isSelected() {
                // Always true, so the menu treats the current sortIndex as selected.
                return true;
            }
        });
        dialog.setContentView(menu);
        // Kept only so the isShowing check above can find the open sheet.
        sortDialog = dialog;
        dialog.show();
        if (handle != null) {
            // Called after show(), so the sheet is already on screen when the host hears of it.
            handle.onSheetShown();
        }
    }

    /**
     * Subscription state of the search: the bar's subscribe button shows when the search can be
     * subscribed, and the adapter's subscribe guide row follows the same state.
     */
    public void updateFilter(Boolean canSubscribe, Boolean subscribed, Boolean isLimit) {
        // A null Boolean counts as false here; the adapter still receives the raw values, null
        // included.
        boolean can = Boolean.TRUE.equals(canSubscribe);
        subscribeButton.setVisibility(can ? VISIBLE : GONE);
        subscribeButton.setText(Boolean.TRUE.equals(subscribed) ? "已訂閱" : "訂閱");
        adapter.updateGuideState(canSubscribe, subscribed, isLimit);
    }

    public void setFabHidden(boolean hidden) {
        this.fabHidden = hidden;
        updateFab();
    }

    public final void updateFab() {
        ListView list = pullListView.getRefreshableView();
        // The button shows once the first visible position is past 3, that is from position 4 on,
        // unless the host has hidden it.
        fab.setVisibility(!fabHidden && list.getFirstVisiblePosition() > 3 ? VISIBLE : GONE);
    }

    public void setSelection(int position) {
        pullListView.getRefreshableView().setSelection(position);
        // The fab is updated right away instead of waiting for a scroll event.
        updateFab();
    }

    /**
     * Ends the pull at the end of the list.
     */
    public void finishRefresh() {
        // The host calls this after each onPullRefresh to end the loading indicator.
        pullListView.onRefreshComplete();
    }

    /**
     * No more pages: pulling at the end is turned off until restoreRefreshListener.
     */
    public void disableRefresh() {
        pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    public void restoreRefreshListener() {
        // Restores the same pull-from-end mode set in initViews.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    /**
     * The host's check, run whenever the subscribe guide row is on screen while scrolling.
     */
    public void setSubscribeGuideBannerVisibleGaChecker(Runnable checker) {
        this.bannerVisibleChecker = checker;
    }

    /**
     * Whether the subscribe guide row is on screen.
     */
    public boolean isItemVisible() {
        int guide = adapter.findGuidePosition();
        // A negative guide position means the adapter has no guide row; a hidden view counts as
        // not showing it.
        if (guide < 0 || getVisibility() != VISIBLE) {
            return false;
        }
        ListView list = pullListView.getRefreshableView();
        // Adapter positions do not count list header views but visible positions do; a guide row
        // at 5 with one header is checked as position 6.
        int position = guide + list.getHeaderViewsCount();
        return position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition();
    }

    /**
     * The adapter's row actions, handed to the host.
     */
    public class AdapterActions implements ItemListAdapter.ItemActionListener {

        /**
         * Each method forwards to the host only when one is set; boolean queries answer false
         * without a host.
         */
        @Override
        public void onFavoriteToggled(View view, Item item) {
            if (handle != null) {
                handle.onItemClick2(view, item);
            }
        }

        @Override
        public void onCommunityFavorite(View view, ItemSearchResult.Community community) {
            if (handle != null) {
                handle.onCommunityClick(view, community);
            }
        }

        @Override
        public void onRankClick(CommunityRankType communityRankType, Map<String, String> paramMap) {
            if (handle != null) {
                handle.onRankSelected(communityRankType, paramMap);
            }
        }

        /**
         * Arguments pass through in order: detailUrl as code, zipcode as name, title as
         * displayText.
         */
        @Override
        public void onDetailClick(String detailUrl, String zipcode, String title) {
            if (handle != null) {
                handle.onSearchRequest(detailUrl, zipcode, title);
            }
        }

        @Override
        public boolean isLoggedIn() {
            // The adapter's login query is answered by the host's canLoadMore.
            return handle != null && handle.canLoadMore();
        }

        @Override
        public void onPhoneClick(String phone, int community, int expertId) {
            // phone, community and expertId pass in order as communityCode, activeCount and
            // comsltId.
            if (handle != null) {
                handle.onLoadPage(phone, community, expertId);
            }
        }

        @Override
        public boolean isExpertEnabled() {
            // The adapter's expert query is answered by the host's hasNextPage.
            return handle != null && handle.hasNextPage();
        }

        @Override
        public boolean isFavorite(Item item) {
            // The adapter's favourite query is answered by the host's onItemLongClick.
            return handle != null && handle.onItemLongClick(item);
        }

        @Override
        public void onRealPriceClick(String realpriceUrl) {
            if (handle != null) {
                handle.onLinkClick(realpriceUrl);
            }
        }

        @Override
        public void onCommunityDetailClick(View view, ItemSearchResult.Community community) {
            if (handle != null) {
                handle.onCommunityLongClick(view, community);
            }
        }

        @Override
        public void onGuideClick(View v) {
            // The guide row reaches the host through the same callback as the bar's subscribe
            // button.
            if (handle != null) {
                handle.onActionClick(v);
            }
        }
    }
}
