/*
 * Builds a paged item list in code: a swipe-refresh container holds a frame that stacks a
 * pull-to-refresh recycler view under an empty-state overlay. Loading is driven from outside.
 * requestLoad and the pull listener both ask ItemListListener.onLoadPage for the page held in the
 * shared counter, and that counter moves forward only through nextPage. Results come back through
 * appendSearchResults or appendBatches, which also decide whether the empty view shows, and
 * finishRefresh stops the indicators. The type given at construction picks adapter features and is
 * passed back with each item click.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.SubscribeConditionModels;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.browser.ViewUtils;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物件列表
 */
public class ItemListView2 extends LinearLayout {
    public static final Logger logger = LoggerFactory.getLogger(ItemListView2.class);
    /**
     * Mode 1 makes initViews call enableRecommended on the adapter, mode 3 calls enableMaxPrice,
     * and mode 2 calls neither.
     */
    public static int TYPE_MODE_1 = 1;
    public static int TYPE_MODE_2 = 2;
    public static int TYPE_MODE_3 = 3;

    /**
     * Page number handed to onLoadPage. It starts at 1, is reset by reload and setupRefresh, and
     * is raised only by nextPage.
     */
    public AtomicInteger page = new AtomicInteger(1);

    public SwipeRefreshLayout refreshLayout;
    public PullToRefreshRecyclerView recyclerView;
    public ItemListAdapter2 adapter;
    public EmptyStateView emptyView;

    public int type;

    /**
     * Callbacks to the hosting screen: row clicks tagged with this view's type, the empty state's
     * search button, and page requests from requestLoad and pull-to-refresh.
     */
    public interface ItemListListener {
        void onItemClick(int type, Item item);
        void onSearchClick();
        void onLoadPage(ItemListView2 view, int page);
    }

    public ItemListListener listener;

    /**
     * type and listener are set before initViews because it reads type to configure the adapter
     * and captures the listener in click handlers.
     */
    public ItemListView2(Context context, int type, ItemListListener listener) {
        super(context);

        this.type = type;
        this.listener = listener;

        initViews();
    }

    /**
     * Returns the count the adapter reports for the added results. The list is redrawn only when
     * that count is positive, but the empty view is re-evaluated on every call, so an empty first
     * page makes it visible.
     */
    public int appendSearchResults(List<ItemSearchResult> results) {
        int count = adapter.addSearchResults(results);
        if (count > 0) {
            adapter.notifyDataSetChanged();
        }
        emptyView.setVisibility(adapter.isEmpty() ? VISIBLE : GONE);
        return count;
    }

    /**
     * Follows the same flow as appendSearchResults, but for subscription batches.
     */
    public int appendBatches(List<SubscribeConditionModels.ItemBatch> batches) {
        int count = adapter.addSubscribeBatches(batches);
        if (count > 0) {
            adapter.notifyDataSetChanged();
        }
        emptyView.setVisibility(adapter.isEmpty() ? VISIBLE : GONE);
        return count;
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public void nextPage() {
        page.incrementAndGet();
    }

    public void initViews() {
        Context context = getContext();

        setOrientation(LinearLayout.VERTICAL);

        // define refresh layout
        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.setId(R.id.item_list_refresh_layout);
        refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The swipe gesture is off. Its spinner is driven only by requestLoad and finishRefresh,
        // while pulling is handled by the recycler view's own listener.
        refreshLayout.setEnabled(false);
        this.refreshLayout = refreshLayout;
        addView(refreshLayout);

        // inner layout
        refreshLayout.setDuplicateParentStateEnabled(true);
        FrameLayout innerLayout = new FrameLayout(context);
        innerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.addView(innerLayout);

        // list view
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(context);
        PullToRefreshRecyclerView recyclerView = new PullToRefreshRecyclerView(context);
        recyclerView.setId(R.id.item_list_container);
        recyclerView.setLayoutManager(listLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, listLayoutManager.getOrientation()));
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(true);
        this.recyclerView = recyclerView;

        // Runs before the adapter exists, since it only needs recyclerView and the page counter.
        setupRefresh();

        // The first listener reacts only to header rows, scrolling so the clicked header starts
        // its own height below the list top. It returns false on every path, and any failure, such
        // as a layout manager that is not a LinearLayoutManager, is logged as a warning and
        // dropped.
        ItemListAdapter2 adapter = new ItemListAdapter2(new ArrayList<>(), new FlexibleAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                try {
                    if (!(view instanceof ItemListAdapter2.HeaderView)) {
                        return false;
                    }

                    // リスト一番上のアイテムにピン留め
                    RecyclerView.ViewHolder holder = ItemListView2.this.recyclerView.findViewHolderForAdapterPosition(position);
                    // A position that is not currently laid out has no holder, so the scroll is
                    // skipped.
                    if (holder == null || holder.itemView == null) {
                        return false;
                    }

                    ((LinearLayoutManager) ItemListView2.this.recyclerView.getLayoutManager())
                            .scrollToPositionWithOffset(position, holder.itemView.getHeight());
                } catch (Exception exception) {
                    logger.warn(exception.getMessage());
                }
                return false;
            }
        }, new ItemListAdapter2.ItemClickListener() {
            @Override
            public void onItemClick(Item item) {
                if (ItemListView2.this.listener == null) {
                    return;
                }
                // The type lets a listener shared by several lists tell which list was clicked.
                ItemListView2.this.listener.onItemClick(type, item);
            }
        });
        if (this.type == TYPE_MODE_3) {
            adapter.enableMaxPrice();
        } else if (this.type == TYPE_MODE_1) {
            adapter.enableRecommended();
        }
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
        innerLayout.addView(recyclerView);

        // empty view
        EmptyStateView emptyView = new EmptyStateView(context);
        emptyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(GONE);
        this.emptyView = emptyView;
        innerLayout.addView(emptyView);
    }

    /**
     * Shows the spinner even when no listener is set. Posting queues the change on the view, which
     * also works before the view is attached.
     */
    public void requestLoad() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                ItemListView2.this.refreshLayout.setRefreshing(true);
            }
        });

        boolean shouldIgnore = this.listener == null;
        if (shouldIgnore) {
            return;
        }

        // The current page is sent without being advanced; moving on is left to nextPage.
        this.listener.onLoadPage(this, page.get());
    }

    /**
     * Ends both indicators: the recycler view's pull state and the swipe spinner.
     */
    public void finishRefresh() {
        this.recyclerView.onRefreshComplete();
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                ItemListView2.this.refreshLayout.setRefreshing(false);
            }
        });
    }

    public ItemListAdapter2 getDmItemAdapter() {
        return adapter;
    }

    public PullToRefreshRecyclerView getPullRecyclerView() {
        return recyclerView;
    }

    public int getType() {
        return type;
    }

    /**
     * The empty view keeps its current visibility until the next append re-evaluates it.
     */
    public void reload() {
        // 1. 將 page 設定為初始狀態
        page.set(1);

        // 2. 清除所有 item
        adapter.clear();

        // 3. 開始讀取第一頁的內容
        requestLoad();
    }

    /**
     * Resets the page to 1 and installs the pull listener. A pull then requests whatever page the
     * counter holds, because pulling itself does not reset it.
     */
    public void setupRefresh() {
        page.set(1);

        recyclerView.setOnRefreshListener(new PullToRefreshRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshRecyclerView view) {
                if (ItemListView2.this.listener == null) {
                    return;
                }
                ItemListView2.this.listener.onLoadPage(ItemListView2.this, page.get());
            }
        });
    }

    /**
     * Updates the status of the item with the given id.
     */
    public void updateStatus(long id, String status) {
        adapter.markVisited(id, status);
    }

    /**
     * Disables pull-to-load until setupRefresh runs again, which also resets the page to 1.
     */
    public void clearRefreshListener() {
        recyclerView.setOnRefreshListener(null);
    }

    public void hideEmptyHints() {
        emptyView.hideHints(true);
    }

    /**
     * hideHints first hides the hint and button, then setEmptyState(true) hides the title and
     * shows the image message on white.
     */
    public void showEmptyMessage() {
        hideEmptyHints();
        emptyView.setEmptyState(true);
    }

    /**
     * Overlay for an empty list with three states: the initial title, hint and search button; a
     * centered title alone after hideHints; and an image message after setEmptyState(true). It is
     * an inner class so it can use the outer dpToPx and listener.
     */
    public class EmptyStateView extends ConstraintLayout {
        public TextView emptyTitle;

        public TextView emptyHint;
        public int titleId;
        public int hintId;

        public Button buyButton;
        public int buttonId;

        public LinearLayout messageLayout;

        public EmptyStateView(Context context) {
            super(context);
            buildViews();
        }

        public void buildViews() {
            Context context = getContext();

            // Gap used between the title, the hint and the button.
            int smallSpace = dpToPx(16);

            // Each child gets an id from ViewUtils.newViewId before the ConstraintSet is cloned,
            // because constraints refer to views by id.
            int id = ViewUtils.newViewId();
            setId(id);
            int darkTextColor = Color.parseColor("#666666");

            ViewGroup.MarginLayoutParams params = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView emptyHint = new TextView(context);
            int emptyHintId = ViewUtils.newViewId();
            emptyHint.setId(emptyHintId);
            emptyHint.setLayoutParams(params);
            emptyHint.setGravity(Gravity.CENTER);
            emptyHint.setText("現在就開始搜尋\n立即體驗好屋來找你的樂趣");
            emptyHint.setTextSize(14.0F);
            emptyHint.setTextColor(darkTextColor);
            this.emptyHint = emptyHint;
            addView(emptyHint);

            params = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView emptyTitle = new TextView(context);
            int emptyTitleId = ViewUtils.newViewId();
            emptyTitle.setId(emptyTitleId);
            emptyTitle.setLayoutParams(params);
            emptyTitle.setText("目前尚無物件");
            emptyTitle.setTextSize(22.0F);
            emptyTitle.setTextColor(darkTextColor);
            this.emptyTitle = emptyTitle;
            addView(emptyTitle);
            titleId = emptyTitleId;
            hintId = emptyHintId;

            // The button fills the width less 24dp on each side and is 40dp tall.
            params = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(40));
            params.leftMargin = dpToPx(24);
            params.rightMargin = dpToPx(24);
            Button buyButton = new Button(context);
            int buyButtonId = ViewUtils.newViewId();
            buyButton.setId(buyButtonId);
            buyButton.setGravity(Gravity.CENTER);
            buyButton.setLayoutParams(params);
            buyButton.setText("買屋搜尋");
            buyButton.setPadding(0, 0, 0, 0);
            buyButton.setTextSize(19.0F);
            buyButton.setTextColor(0xFFFFFFFF);
            int[] colors = {
                    Color.parseColor("#FF6100"),
                    Color.parseColor("#FF9F00")
            };
            // Vertical gradient from #FF6100 at the top to #FF9F00 at the bottom.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            ViewUtils.setBackgroundDrawable(buyButton, gradientDrawable);
            buyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener == null) {
                        return;
                    }

                    listener.onSearchClick();
                }
            });
            this.buyButton = buyButton;
            addView(buyButton);
            this.buttonId = buyButtonId;

            // Cloning after all three children are added copies their params. The hint is centered
            // with vertical bias 0.45, a little above the middle. The title sits 16dp above the
            // hint and the button 16dp below it.
            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            set.centerVertically(
                    emptyHintId,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    0,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    0,
                    0.45F);
            set.centerHorizontally(emptyHintId, ConstraintSet.PARENT_ID);

            set.centerHorizontally(emptyTitleId, ConstraintSet.PARENT_ID);
            set.connect(
                    emptyTitleId,
                    ConstraintSet.BOTTOM,
                    emptyHintId,
                    ConstraintSet.TOP,
                    smallSpace);

            set.centerHorizontally(buyButtonId, ConstraintSet.PARENT_ID);
            set.connect(
                    buyButtonId,
                    ConstraintSet.TOP,
                    emptyHintId,
                    ConstraintSet.BOTTOM,
                    smallSpace);

            set.applyTo(this);
        }

        /**
         * 隱藏提示文字及 Button；訊息 layout 未顯示時將標題置中
         * @param hide 只有為 true 時才會隱藏
         */
        public void hideHints(boolean hide) {
            if (!hide) {
                return;
            }

            if (this.emptyTitle == null) {
                return;
            }

            emptyHint.setVisibility(GONE);
            buyButton.setVisibility(GONE);

            // While the image message shows, the title is hidden anyway, so it is not re-centered.
            if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
                return;
            }

            // 將標題置中顯示
            ConstraintSet set = new ConstraintSet();
            set.clone(this);

            // Centering overwrites the title's bottom link to the hint with links to the parent's
            // top and bottom.
            set.centerVertically(titleId, ConstraintSet.PARENT_ID);
            set.centerHorizontally(titleId, ConstraintSet.PARENT_ID);

            set.applyTo(this);
        }

        /**
         * false shows only the centered title on a transparent background, by hiding the message
         * layout and calling hideHints. true hides all three children and shows the image message
         * on white; that layout is built on first use and reused after.
         */
        public void setEmptyState(boolean isEmpty) {
            if (!isEmpty) {
                if (messageLayout != null) {
                    messageLayout.setVisibility(View.GONE);
                }

                setBackgroundColor(Color.TRANSPARENT);
                if (emptyTitle != null) {
                    emptyTitle.setVisibility(VISIBLE);
                }

                hideHints(true);
                return;
            }

            emptyHint.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
            emptyTitle.setVisibility(View.GONE);

            if (messageLayout == null) {
                Context context = getContext();
                LinearLayout layout = new LinearLayout(context);
                layout.setId(ViewUtils.newViewId());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                // The 94dp top padding places the image and text below the top edge; the layout
                // centers its children only horizontally.
                layout.setPadding(0, dpToPx(94), 0, 0);

                ImageView image = new ImageView(context);
                image.setImageResource(R.drawable.ic_search_empty);
                image.setAdjustViewBounds(true);
                image.setMaxWidth(dpToPx(200));
                image.setContentDescription(null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.bottomMargin = dpToPx(20);
                layout.addView(image, params);

                TextView text = new TextView(context);
                text.setText(R.string.search_empty_message);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                text.setTypeface(Typeface.DEFAULT_BOLD);
                text.setTextColor(Color.parseColor("#333333"));
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                int padding = dpToPx(24);
                text.setPadding(padding, 0, padding, 0);
                layout.addView(text, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ));

                // Full size and constrained to all four parent edges, so the message layout covers
                // the whole overlay.
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                layoutParams.startToStart = ConstraintSet.PARENT_ID;
                layoutParams.endToEnd = ConstraintSet.PARENT_ID;
                layoutParams.topToTop = ConstraintSet.PARENT_ID;
                layoutParams.bottomToBottom = ConstraintSet.PARENT_ID;
                addView(layout, layoutParams);

                messageLayout = layout;
            }

            messageLayout.setVisibility(View.VISIBLE);
            // The white background hides the list beneath, since this view is stacked over it.
            setBackgroundColor(Color.WHITE);
        }
    }
}
