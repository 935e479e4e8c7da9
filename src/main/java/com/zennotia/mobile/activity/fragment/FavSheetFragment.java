/*
 * Shows one sheet of saved items as a pull-to-refresh list with tag filter chips, a multi-select
 * mode for deleting or sharing, and a bottom sheet for editing one item's tags. FavListPresenter
 * drives loading: it first requests the sheet's hid lists, split into "up" and "down" hids, then
 * pages through them and fetches row details with HidBatchRequest, appending rows to the shared
 * items list that FavItemAdapter renders. Placeholder rows, a NullFavItem when there is no up data
 * and an EmptyFavItem heading the down rows, live in that same list and are skipped by selection
 * logic. listData is cached until resetState clears it, so reload, selectTag and onSortSelected
 * all pass through resetState before loadPage.
 */
package com.zennotia.mobile.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.IActivityInfoProvider;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.activity.TypedActivity;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.FavItemBase;
import com.zennotia.mobile.data.FavItemCompareBase;
import com.zennotia.mobile.data.FavNcItem;
import com.zennotia.mobile.data.FavRentItem;
import com.zennotia.mobile.data.FavSellItem;
import com.zennotia.mobile.data.FavTabSheetBasicInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.NcItem;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.ui.FavSheetItemTagsEditBottomSheetDialogView;
import com.zennotia.mobile.ui.PullToRefreshRecyclerView;
import com.zaldaro.nestrefresh.RefreshHeaderView;
import com.zerobranch.layout.SwipeLayout;

import refresh.RefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

import app.browser.ViewUtils;

/**
 * Subclasses supply the row adapter through createAdapter, which is called once in onCreateView
 * after the recycler is found, and onListUpdated, which runs right after a pull-to-refresh has
 * started a reload or tag reselect.
 */
public abstract class FavSheetFragment extends BaseFragment implements FavFragmentView.SortListener, FavFragmentView2, FavSheetItemTagsEditBottomSheetDialogView.TagsEditListener, IActivityInfoProvider {

    public static final Logger LOG = LoggerFactory.getLogger(FavSheetFragment.class);

    public FavFragmentView.MoreActionType moreAction;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public FavItemAdapter adapter;
    /**
     * Rows shown by the adapter, shared with the presenter; removeHiddenItems may swap in a new
     * list when it prepends the NullFavItem row.
     */
    public List<FavItemBase> items = Collections.synchronizedList(new ArrayList<>());
    /**
     * Rows checked while an action mode is active; filled by setMoreActionEnabled or
     * setItemSelectedState and consumed by showList for delete or share.
     */
    public final List<FavItemBase> selectedItems = Collections.synchronizedList(new ArrayList<>());
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    public LinearLayout tagsContainer;
    public RefreshHeaderView refreshHeader;
    public PullToRefreshRecyclerView recyclerView;
    public FavListPresenter presenter;
    public LayoutInflater layoutInflater;
    public FavFragmentListener sheetListener;
    public FavSheetItemTagsEditBottomSheetDialogView tagsEditView;
    public BottomSheetDialog tagsSheetDialog;
    public FavItemBase selectedItem;
    public TypedActivity activity;
    /**
     * Monitor for every pageIndex change made through updatePageCount.
     */
    public final Object lock = new Object();
    public final FavSheetFragment self = this;
    /**
     * Resolved from the concrete subclass; supplies the tab key, item layout, sort menu, detail
     * APIs and the Gson type used for rows.
     */
    public final FavTabSheetBasicInfo.FavSheet sheet = FavTabSheetBasicInfo.FavSheet.getByChildPageFragmentClass(getClass());
    /**
     * Set on the first onViewCreated so that only the first view creation triggers
     * presenter.reload.
     */
    public boolean initialized = false;
    /**
     * Tracks the last visibility hint; stopLoading, hideKeyboard and finishLoad only forward to
     * the base class or show a message while it is true.
     */
    public boolean isUserVisible;
    /**
     * Limits the delayed work in setUserVisibleHint to the first time the page becomes visible.
     */
    public boolean hasRequestedVisible;
    /**
     * Set by markLoadedAndRunPending once a page of rows has been added; isLoaded depends on it.
     */
    public boolean hasLoaded;

    /**
     * Delay in milliseconds before markLoadedAndRunPending runs the queued runnables; 0 until
     * applyFloatingSort sets it to 100.
     */
    public int refreshDelay = 0;
    /**
     * One-shot callbacks run after the next completed load and then cleared; afterRunnable runs
     * before pendingRunnable.
     */
    public Runnable afterRunnable;
    public Runnable pendingRunnable;

    public View rootView;

    public abstract FavItemAdapter createAdapter();
    public abstract void onListUpdated();

    @Override
    public void removeFragmentRef() {
        // 禁用
    }

    @Override
    public IActivityInfoProvider.ActivityPageInfo getActivityPageInfo() {
        return new IActivityInfoProvider.FavoriteActivityPageInfo(1);
    }

    /**
     * Clearing first means a false flag leaves nothing selected. With a true flag every
     * non-placeholder row is selected, and in share mode down rows are left out as well.
     */
    @Override
    public void setMoreActionEnabled(FavFragmentView.MoreActionType action, boolean flag) {
        selectedItems.clear();

        if (flag) {
            for (FavItemBase item : items) {
                if (!isOffItem(item) && (action != FavFragmentView.MoreActionType.share || !isDownItem(item.itemId())))
                    selectedItems.add(item);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Because onCreateView returns the cached rootView, a later view creation does not refetch;
     * any exception from the first reload is printed and swallowed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (!initialized) {
                initialized = true;
                presenter.reload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only once a presenter exists and at least one page (or the empty-sheet placeholder) has
     * been added.
     */
    public boolean isLoaded() {
        return presenter != null && hasLoaded;
    }

    /**
     * Both spinners are always stopped; the base loading indicator is only dismissed while this
     * page is visible.
     */
    @Override
    public void stopLoading() {
        recyclerView.onRefreshComplete();
        refreshHeader.stopRefresh();

        if (isUserVisible)
            super.stopLoading();
    }

    @Override
    public boolean isMoreActionVisible(FavFragmentView.MoreActionType action) {
        return isAllSelectable();
    }

    @Override
    public void setListener(FavFragmentListener listener) {
        this.sheetListener = listener;
    }

    public boolean isTagFilterOn() {
        return presenter.isTagFilterOn();
    }

    /**
     * Every sheet except community counts as editable, which decides whether rows show their share
     * button.
     */
    @Override
    public boolean isEditMode() {
        return sheet != FavTabSheetBasicInfo.FavSheet.community;
    }

    /**
     * The base stopLoading is deferred 500 ms; the listener then gets the current up and down
     * counts, if data is loaded.
     */
    @Override
    public void exitEditMode() {
        new Handler().postDelayed(super::stopLoading, 500);

        if (sheetListener != null && presenter != null && presenter.listData != null)
            sheetListener.onSheetSelected(sheet, presenter.listData.upDataSize(), presenter.listData.downDataSize());
    }

    /**
     * The runnables are stored even when nothing has loaded yet, so they run after the first load
     * finishes and false is returned. Otherwise the sort key goes back to the first sort-menu
     * entry (LinkedHashMap keeps menu order) and a reload starts; reload's resetState picks that
     * same first key, and refreshDelay becomes 100 ms.
     */
    public boolean applyFloatingSort(Runnable pendingRunnable, Runnable afterRunnable) {
        this.pendingRunnable = pendingRunnable;
        this.afterRunnable = afterRunnable;

        if (!isLoaded())
            return false;

        refreshDelay = 100;

        if (sheet.hasSortFloatingBtn) {
            LinkedHashMap<String, String> sortMap = sheet.sortMenuDatas;

            if (sortMap != null && !sortMap.isEmpty()) {
                presenter.sortKey = sortMap.keySet().iterator().next();

                if (sheetListener != null)
                    sheetListener.onLoadMore();
            }
        }

        presenter.reload();
        return true;
    }

    /**
     * Removal only happens under the conditions checked in removeItemIfAllowed.
     */
    @Override
    public void onItemUpdated(FavItemBase favItemBase) {
        presenter.removeItemIfAllowed(favItemBase);
    }

    /**
     * The refresh header is hidden while any action mode is active, so pull-to-refresh is not
     * offered during selection.
     */
    public final void setMoreAction(FavFragmentView.MoreActionType action) {
        moreAction = action;
        refreshHeader.setVisibility(action != null ? View.GONE : View.VISIBLE);
    }

    /**
     * True only for the two placeholder rows; rows whose hid is in the down list are tested
     * separately with isDownItem.
     */
    public final synchronized boolean isOffItem(FavItemBase obj) {
        return isPlaceholder(obj.getItem());
    }

    public final synchronized boolean isPlaceholder(FavItemCompareBase item) {
        return item instanceof NullFavItem || item instanceof EmptyFavItem;
    }

    /**
     * Compares the number of selectable rows with the selection size. Delete mode counts
     * non-placeholder rows and returns false on an empty selection. Other modes also skip down
     * rows. Example: rows [NullFavItem, A, B(down)] in share mode with A selected gives 1 == 1,
     * true. With no selectable rows and no selection this branch returns true.
     */
    public final boolean isAllSelectable() {
        if (moreAction == FavFragmentView.MoreActionType.delete) {
            if (selectedItems.isEmpty())
                return false;

            int selectableCount = 0;

            for (FavItemBase item : items) {
                if (!isOffItem(item))
                    selectableCount++;
            }

            return selectableCount == selectedItems.size();
        }

        int selectableCount = 0;

        for (FavItemBase item : items) {
            if (!isOffItem(item) && !isDownItem(item.itemId()))
                selectableCount++;
        }

        return selectableCount == selectedItems.size();
    }

    /**
     * Matches by itemId rather than by reference, so a reloaded copy of an already selected row is
     * not added twice. The listener is notified even when the selection did not change.
     */
    public final synchronized void setItemSelectedState(FavItemBase item, boolean selected) {
        FavItemBase existing = null;

        for (FavItemBase selectedOne : selectedItems) {
            if (selectedOne.itemId().equals(item.itemId())) {
                existing = selectedOne;
                break;
            }
        }

        if (selected) {
            if (existing == null)
                selectedItems.add(item);
        } else if (existing != null) {
            selectedItems.remove(existing);
        }

        if (sheetListener != null)
            sheetListener.onItemChecked(item.itemId(), selected);
    }

    @Override
    public boolean hasSelection() {
        return true;
    }

    /**
     * Compares against the first active filter tag, or null when "all" is shown, and only then
     * sends the edited tags.
     */
    public final synchronized void applyFirstTag() {
        List<String> tags = presenter.tags;
        String firstTag = tags != null && !tags.isEmpty() ? tags.get(0) : null;

        if (tagsEditView.isTagsModified(firstTag)) {
            saveTags();
        }
    }

    @Override
    public void onPageSelected(int index) {
        super.onPageSelected(index);
    }

    @Override
    public void performMoreAction(FavFragmentView.MoreActionType action) {
        setMoreAction(action);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSortSelected(String sortKey) {
        presenter.onSortSelected(sortKey);
    }

    /**
     * Shows a fixed string resource through runIfVisible, then stops both spinners.
     */
    @Override
    public void onRequestFailed(ApiResponse response) {
        runIfVisible(getString(2131952266));
        stopLoading();
    }

    /**
     * Inner adapter that reads the outer fragment's items, selection, moreAction and presenter
     * directly.
     */
    public abstract class FavItemAdapter<VH extends FavViewHolderBase> extends RecyclerView.Adapter<VH> {
        public VH viewHolder;

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View wrapper = LayoutInflater.from(getContext()).inflate(R.layout.fragment_tab_item_pack, null);
            wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            View itemRoot = LayoutInflater.from(getContext()).inflate(sheet.itemMainLayoutResId, null);
            itemRoot.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            ((RelativeLayout) wrapper.findViewById(R.id.item_action_r)).addView(itemRoot);
            viewHolder = createViewHolder(wrapper);

            return viewHolder;
        }

        public abstract VH createViewHolder(View itemView);

        /**
         * bringToFront makes a visible view draw above its overlapping siblings in the parent
         * layout.
         */
        public final void setViewVisibility(View view, int visibility) {
            view.setVisibility(visibility);

            if (visibility == View.VISIBLE)
                view.bringToFront();
        }

        @Override
        public synchronized void onBindViewHolder(final VH holder, int position) {
            final FavItemBase favItemBase = items.get(position);
            boolean isOffItem = isDownItem(favItemBase.itemId());
            final boolean shouldHide = isOffItem(favItemBase);
            // With no action mode isCheckable is true, so the checkbox starts GONE and swiping is
            // enabled; the action-mode branch below then overrides checkbox visibility.
            final boolean isCheckable = moreAction == null | !shouldHide;
            final int checkVisibility = isCheckable ? View.GONE : View.VISIBLE;
            CheckBox sheetCheckBox = holder.checkBox;
            View checkContainer = holder.checkContainer;

            sheetCheckBox.setVisibility(checkVisibility);
            setViewVisibility(checkContainer, checkVisibility);
            holder.swipeLayout.setEnabledSwipe(isCheckable);

            if (isCheckable) {
                holder.swipeLayout.setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onOpen(int swipeType, boolean fullyOpened) {
                    }
                });
            }

            // Tapping the container toggles the checkbox. The checked-change listener is attached
            // before setChecked, so restoring state on a recycled holder calls
            // setItemSelectedState for this row. That leaves the selection as it is, because it
            // matches by itemId, but still notifies sheetListener.
            checkContainer.setOnClickListener(v -> sheetCheckBox.performClick());
            sheetCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setItemSelectedState(favItemBase, isChecked));
            sheetCheckBox.setChecked(selectedItems.contains(favItemBase));

            // Taps on placeholder rows are ignored.
            View.OnClickListener itemClickListener = v -> {
                if (shouldHide) {
                    return;
                }
                onItemClick(favItemBase, holder);
            };

            // In share mode the checkbox shows only for rows not in the down list; in other modes
            // it shows for every non-placeholder row.
            if (moreAction != null) {
                if (moreAction == FavFragmentView.MoreActionType.share) {
                    int shareVisibility = isOffItem ? View.GONE : View.VISIBLE;
                    sheetCheckBox.setVisibility(shareVisibility);
                    checkContainer.setVisibility(shareVisibility);
                    setViewVisibility(checkContainer, shareVisibility);
                } else {
                    int visibility = shouldHide ? View.GONE : View.VISIBLE;
                    sheetCheckBox.setVisibility(visibility);
                    setViewVisibility(checkContainer, visibility);
                }
            }

            // Closes a swipe left open on a recycled holder, so a new row never appears already
            // swiped.
            if (holder.swipeLayout.isMoved()) {
                holder.swipeLayout.close();
            }

            // Share appears only in edit mode and for rows not in the down list; delete is always
            // shown and goes through the confirmation dialog.
            boolean showDeleteAndShare = isEditMode() && !isOffItem;
            holder.shareView.setVisibility(!showDeleteAndShare ? View.GONE : View.VISIBLE);

            if (showDeleteAndShare) {
                holder.shareView.setOnClickListener(v -> presenter.shareItem(favItemBase));
            }

            holder.deleteBtnView.setVisibility(View.VISIBLE);
            holder.deleteBtnView.setOnClickListener(v -> presenter.confirmDeleteItem(favItemBase));
            holder.contentLayout.setOnClickListener(itemClickListener);

            // The no-up-data panel belongs only to the NullFavItem row.
            boolean isNullItem = favItemBase.getItem() instanceof NullFavItem;
            holder.noUpDataView.setVisibility(isNullItem ? View.VISIBLE : View.GONE);

            // The nc sheet opens a web page, sell and community open SellSearchActivity3, and rent
            // opens RentSearchActivity2. In an action mode the listener's onEmpty runs first and
            // navigation waits 100 ms.
            holder.goSearchButton.setOnClickListener(view -> {
                Runnable goRunnable = () -> {
                    switch (sheet) {
                        case nc:
                            activity.openWebPage(getStringFor("nc_item_list"));
                            break;
                        case sell:
                        case community:
                            activity.startActivity(new Intent(FavSheetFragment.this.getContext(), SellSearchActivity3.class));
                            break;
                        case rent:
                            activity.startActivity(new Intent(FavSheetFragment.this.getContext(), RentSearchActivity2.class));
                            break;
                    }
                };

                if (moreAction != null) {
                    sheetListener.onEmpty();
                    new Handler().postDelayed(goRunnable, 100);
                } else {
                    goRunnable.run();
                }
            });

            // The action container shows only on the EmptyFavItem row that heads the down rows;
            // its label depends on whether this is the nc sheet.
            boolean isEmptyItem = favItemBase.getItem() instanceof EmptyFavItem;
            holder.actionContainer.setVisibility(isEmptyItem ? View.VISIBLE : View.GONE);
            holder.actionText.setText(sheet == FavTabSheetBasicInfo.FavSheet.nc ? "已下架或完銷" : "已下架或成交");
            // Placeholder rows hide their swipe area and footer, and get no tag button or extras.
            holder.swipeLayout.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
            holder.itemFooter.setVisibility(shouldHide ? View.GONE : View.VISIBLE);

            if (!shouldHide) {
                if (holder.tagEditButton != null) {
                    // The tag button appears only when the tag filter is on and the row is not in
                    // the down list; a 60 dp right margin on the title leaves room for it.
                    if (isTagFilterOn() && !isOffItem) {
                        holder.tagEditButton.setVisibility(View.VISIBLE);
                        ((ViewGroup.MarginLayoutParams) holder.titleText.getLayoutParams()).rightMargin = dpToPx(60.0F);

                        holder.tagEditButton.setOnClickListener(view -> {
                            // In an action mode, or while the row is swiped, the tag button
                            // behaves like a tap on the row.
                            if (moreAction != null || holder.swipeLayout.isMoved()) {
                                itemClickListener.onClick(view);
                            } else {
                                showTagEditSheet(favItemBase);
                            }
                        });
                    } else {
                        // Without the tag button the title margin is reset, and the refresh
                        // header's top margin is reset as well.
                        holder.tagEditButton.setVisibility(View.GONE);
                        ((ViewGroup.MarginLayoutParams) holder.titleText.getLayoutParams()).rightMargin = 0;
                        ((ViewGroup.MarginLayoutParams) refreshHeader.getLayoutParams()).topMargin = 0;
                    }
                }

                bindExtras(holder, favItemBase, itemClickListener);
            }
        }

        public abstract void bindExtras(VH vh, FavItemBase fib, View.OnClickListener ocl);

        public abstract void onItemClick(FavItemBase fib, VH vh);

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Closes the swipe on holders at positions from the first visible index through the last
         * visible index, inclusive. Does nothing until at least one holder has been created.
         */
        public synchronized void refreshVisibleItems() {
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            if (viewHolder == null) {
                return;
            }

            // Positions with no bound holder return null and are skipped.
            for (int i = firstVisible; i <= lastVisible; ++i) {
                FavViewHolderBase holder =
                        (FavViewHolderBase) recyclerView.findViewHolderForAdapterPosition(i);

                if (holder != null) {
                    holder.closeSwipe();
                }
            }
        }
    }

    @Override
    public boolean hasListData() {
        return presenter != null && presenter.listData != null && presenter.listData.isHasData();
    }

    /**
     * The built view is cached in rootView, so the hierarchy, adapter and dialogs are created once
     * per fragment instance.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }

        activity = (TypedActivity) getActivity();
        Collections.synchronizedList(items);
        LinearLayout pageRootLayout = new LinearLayout(getActivity());
        pageRootLayout.setOrientation(LinearLayout.VERTICAL);
        pageRootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        layoutInflater = inflater;
        View root = inflater.inflate(R.layout.fragment_sheet, null);
        pageRootLayout.addView(root);

        refreshHeader = root.findViewById(R.id.pull_to_refresh_ll);
        tagsContainer = root.findViewById(R.id.fragment_tags_container);
        presenter = new FavListPresenter();

        // After 300 ms a pull-to-refresh reselects the first active tag, which keeps the current
        // sort key, or reloads, which resets the sort key to the first menu entry through
        // resetState.
        refreshHeader.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<String> tags = presenter.tags;

                        if (tags != null && !tags.isEmpty())
                            presenter.selectTag(tags.get(0));
                        else
                            presenter.reload();

                        onListUpdated();
                    }
                }, 300);
            }
        });

        // A direct child of the refresh header is checked first; findRecyclerView then searches
        // the whole inflated tree.
        for (int i = 0; i < refreshHeader.getChildCount(); i++) {
            View refreshChild = refreshHeader.getChildAt(i);

            if (refreshChild instanceof PullToRefreshRecyclerView) {
                recyclerView = (PullToRefreshRecyclerView) refreshChild;
                break;
            }
        }

        // With no recycler anywhere under root, setup stops: rootView stays null and no adapter is
        // created.
        if (!findRecyclerView(root)) {
            return root;
        }

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                super.onScrollStateChanged(recyclerView, state);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int visibleItemCount, int visibleItemOffset) {
                super.onScrolled(recyclerView, visibleItemCount, visibleItemOffset);
                // The refresh header is shown only while the first row is fully visible and no
                // action mode is active; every scroll also closes open swipes.
                boolean isAtTop = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
                refreshHeader.setVisibility(!isAtTop || moreAction != null ? View.GONE : View.VISIBLE);
                adapter.refreshVisibleItems();
            }
        });

        adapter = createAdapter();

        // The tag editor bottom sheet peeks at half the screen height and cannot be swiped away;
        // dismissing it saves edited tags through applyFirstTag.
        tagsSheetDialog = new BottomSheetDialog(activity);
        tagsEditView = new FavSheetItemTagsEditBottomSheetDialogView(activity);
        tagsSheetDialog.setContentView(tagsEditView);
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) tagsEditView.getParent());
        behavior.setPeekHeight(getPeekHeight());
        behavior.setHideable(false);

        tagsSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                applyFirstTag();
            }
        });

        recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setVisibleUpThreshold(0);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        recyclerView.setOnRefreshListener(new PullToRefreshRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshRecyclerView recyclerView) {
                super.onRefresh(recyclerView);
            }

            @Override
            public void onLoadMore(PullToRefreshRecyclerView recyclerView) {
                super.onLoadMore(recyclerView);
                // Reaching the end of the list fetches the next page of details.
                presenter.loadPage();
            }

            @Override
            public void onRefreshCancel(PullToRefreshRecyclerView recyclerView) {
                super.onRefreshCancel(recyclerView);
            }
        });

        this.rootView = pageRootLayout;

        return pageRootLayout;
    }

    /**
     * Ignored while the sheet is already open. The item is remembered so that saveTags knows which
     * row's tags to send, and the tag choices come from the loaded listData.
     */
    public void showTagEditSheet(FavItemBase obj) {
        if (tagsSheetDialog == null || tagsSheetDialog.isShowing())
            return;

        List<String> tags = getTags();
        selectedItem = obj;
        tagsEditView.bindItem(tags, obj, self);
        tagsSheetDialog.show();
    }

    /**
     * Sends the remembered row's current tags for this sheet's tab key; once that completes, the
     * tag list is fetched again to refresh the chips.
     */
    public final void saveTags() {
        if (selectedItem == null) {
            return;
        }

        FavMgr favMgr = new FavMgr(activity);

        favMgr.updateTags(selectedItem.itemId(), selectedItem.getTags(), sheet.tabKey, null, new FavMgr.FavMgrCallback() {
            @Override
            public void onComplete(String str) {
                // 更新 tag title
                presenter.loadAllTags();
            }
        });
    }

    @Override
    public void hideKeyboard() {
        if (isUserVisible)
            super.hideKeyboard();
    }

    /**
     * Applies the active action to the current selection: delete opens the confirmation dialog,
     * share passes the rows to the activity. With no mode or an empty selection nothing happens.
     */
    @Override
    public void showList() {

        if (moreAction != null && selectedItems != null && !selectedItems.isEmpty()) {
            if (moreAction == FavFragmentView.MoreActionType.delete) {
                presenter.confirmDelete(selectedItems);
            } else if (moreAction == FavFragmentView.MoreActionType.share) {
                presenter.shareItems(selectedItems);
            }
        }

    }

    /**
     * Leaves any action mode, clears the selection, and closes open swipes.
     */
    @Override
    public void refreshList() {
        if (moreAction != null) {
            setMoreAction(null);
            selectedItems.clear();
            adapter.notifyDataSetChanged();
        }

        if (adapter != null)
            adapter.refreshVisibleItems();
    }

    @Override
    public List<FavItemBase> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Page starts are routed through the base class's startPage with this fragment.
     */
    @Override
    public void startActivity(Intent extra) {
        super.startPage(extra, self);
    }

    /**
     * Placeholder row shown at the top when the sheet has no up data; the presenter caches one
     * instance so the same object is inserted and later found by contains.
     */
    public class NullFavItem implements FavItemCompareBase {

        public NullFavItem() {
        }

        @Override
        public String itemId() {
            return "null";
        }

        @Override
        public String itemObjind() {
            return "null";
        }

    }

    /**
     * Placeholder row that heads the down rows; cached by the presenter like NullFavItem, and
     * removed again once no down rows remain.
     */
    public class EmptyFavItem implements FavItemCompareBase {

        public EmptyFavItem() {
        }

        @Override
        public String itemId() {
            return "";
        }

        @Override
        public String itemObjind() {
            return "";
        }

    }

    /**
     * Owns paging, the cached hid lists, the sort key and active tags, and all server calls for
     * this sheet.
     */
    public class FavListPresenter implements FavFragmentView.SortListener {

        public final int startIndex = 0;
        /**
         * Community loads up to 9999 rows in one page; other sheets load 8 rows per page.
         */
        public final int pageSize = self instanceof FavCommunityFragment ? 9999 : 8;
        /**
         * 0 before the first load; nextPage makes the first page 1, matching the 1-based
         * getPageItems.
         */
        public int pageIndex = 0;
        public FavListData listData;
        public String sortKey;
        public List<String> tags = new ArrayList<>();
        /**
         * Set by finishLoad outside action mode; canLoadMore then refuses further pages until
         * resetState.
         */
        public boolean reachedEnd = false;
        public FavItemBase nullItem;
        public FavItemBase emptyItem;
        /**
         * The previous listData's tag list, saved by resetState, which tagsChanged compares with
         * the new list.
         */
        public List<String> lastTags = new ArrayList<>();
        /**
         * Rows gathered across the responses of one detail batch until an appendPageData call with
         * insertEmpty adds them to items.
         */
        public List<FavItemBase> pendingItems = Collections.synchronizedList(new ArrayList<>());

        public FavListPresenter() {
            resetState();
        }

        /**
         * Lazily created once and reused, so contains and remove find the same row object.
         */
        public FavItemBase getEmptyItem() {
            if (emptyItem != null) {
                return emptyItem;
            }

            emptyItem = new FavItemBase();
            emptyItem.setItem(new EmptyFavItem());

            return emptyItem;
        }

        public FavItemBase getNullItem() {
            if (nullItem != null) {
                return nullItem;
            }

            nullItem = new FavItemBase();
            nullItem.setItem(new NullFavItem());

            return nullItem;
        }

        /**
         * Clears listData and paging, then fetches from scratch with the default sort key and no
         * tags.
         */
        public void reload() {
            resetState();
            reloadSorted();
        }

        /**
         * Returns a 1-based page of hids, up hids first. Example with 20 hids and a page size of
         * 8: page 1 is indices 0 to 8, page 3 starts at 16 and its end is clamped to 20 (4 hids),
         * and page 4 starts at 24, past index 19, so it returns null. loadPage always calls
         * nextPage first, so the index is at least 1 here.
         */
        public List<String> getPageItems(int pageIndex) {
            if (listData == null || !listData.isHasData())
                return null;

            List<String> hids = new ArrayList<>();
            List<String> allHids = listData.allHids();
            int totalSize = allHids.size();
            int start = (pageIndex - 1) * pageSize;
            int end = pageIndex * pageSize;

            if ((totalSize - 1) < start)
                return null;

            if (end > totalSize)
                end = totalSize;

            return allHids.subList(start, end);
        }

        /**
         * Filled by Gson from the list response; up hids come before down hids, so pages show up
         * rows first.
         */
        public class FavListData {
            List<String> tags, upHidList, downHidList;
            Integer total;
            Boolean isTagFuncOn;

            public List<String> allHids() {
                if (!isHasData())
                    return null;

                List<String> hids = new ArrayList<>();

                if (isHasUpData())
                    hids.addAll(upHidList);

                if (isHasDownData())
                    hids.addAll(downHidList);

                return hids;
            }

            public int upDataSize() {
                if (isHasUpData())
                    return upHidList.size();

                return 0;
            }

            public int downDataSize() {
                if (isHasDownData())
                    return downHidList.size();

                return 0;
            }

            /**
             * Keeps the request order and returns null rather than an empty list. Example: up list
             * [a, b, c] and request [c, x, a] with isUp gives [c, a]; the request [x] gives null.
             */
            public List<String> filterHids(List<String> requestHids, boolean isUp) {
                if (requestHids == null || requestHids.isEmpty())
                    return null;
                List<String> filteredHids = new ArrayList<>();
                List<String> hids = isUp && isHasUpData() ? upHidList : !isUp && isHasDownData() ? downHidList : null;

                if (hids == null || hids.isEmpty())
                    return null;

                for (String hid : requestHids) {
                    if (hids.contains(hid))
                        filteredHids.add(hid);
                }

                return filteredHids.isEmpty() ? null : filteredHids;
            }

            public boolean isDown(String itemHid) {
                List<String> downHids = filterHids(Collections.singletonList(itemHid), false);
                return downHids != null && !downHids.isEmpty();
            }

            public boolean isHasUpData() {
                return upHidList != null && !upHidList.isEmpty();
            }

            public boolean isHasDownData() {
                return downHidList != null && !downHidList.isEmpty();
            }

            public boolean isHasData() {
                return isHasUpData() || isHasDownData();
            }

        }

        /**
         * Page 0 can always load, which lets a fresh load start even if reachedEnd was set.
         */
        public final boolean canLoadMore() {
            if (pageIndex == 0) {
                return true;
            }

            return !reachedEnd;
        }

        /**
         * True when the list sizes differ, or when the first active filter tag sits at a different
         * index. Example: previous [x, y], new [y, x], active x: index 0 against 1, so true. A
         * null list is treated as empty.
         */
        public final boolean tagsChanged(List<String> tags) {
            if (tags == null) tags = new ArrayList<>();
            List<String> lastTags = this.lastTags == null ? new ArrayList<>() : this.lastTags;
            if (lastTags.size() != tags.size())
                return true;

            if (this.tags != null && !this.tags.isEmpty()) {
                String firstTag = this.tags.get(0);

                if (lastTags.indexOf(firstTag) != tags.indexOf(firstTag))
                    return true;
            }

            return false;
        }

        public final List<String> getCurrentTags() {
            return getTags(true);
        }

        /**
         * Always a new list; with false it is empty, which selectTag uses to drop earlier tags.
         */
        public final List<String> getTags(boolean withTags) {
            List<String> result = new ArrayList<>();

            if (withTags && this.tags != null && !this.tags.isEmpty())
                result.addAll(tags);

            return result;
        }

        /**
         * The server's tag list when loaded, otherwise an empty list.
         */
        public List<String> getTagList() {
            ArrayList<String> tags = new ArrayList<>();

            if (listData != null && listData.tags != null) {
                return listData.tags;
            }

            return tags;
        }

        /**
         * A missing listData or a missing flag both count as off.
         */
        public boolean isTagFilterOn() {
            if (listData == null)
                return false;

            Boolean isOn = listData.isTagFuncOn;

            return isOn != null && isOn;
        }

        /**
         * Makes sure listData exists, then advances the page and fetches its details. When the
         * page has no hids the load finishes; on page 1 that means an empty sheet, so the
         * NullFavItem row is added first. When no more pages may load, finishLoad(false) stops the
         * spinners without a message.
         */
        synchronized public void loadPage() {
            if (!canLoadMore()) {
                finishLoad(false);
                return;
            }

            hideKeyboard();

            Runnable afterRequest = new Runnable() {
                @Override
                public void run() {
                    nextPage();
                    List<String> hids = getPageItems(pageIndex);

                    if (hids == null) {
                        if (pageIndex == 1) {
                            outerSheet().items.add(getNullItem());
                            adapter.notifyDataSetChanged();
                        }

                        finishLoad(true);
                        markLoadedAndRunPending();

                        return;
                    }

                    loadDetails(hids, true);
                }
            };

            requestList(sortKey, tags, afterRequest);
        }

        /**
         * Reuses cached listData and only calls the server after resetState has cleared it. Sends
         * the tab key and sort key, plus tags when any are active.
         */
        public void requestList(String sortKey, List<String> tags, Runnable afterRequest) {
            hideKeyboard();

            if (listData != null) {
                afterRequest.run();
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("type", sheet.tabKey);
            params.put("sort", sortKey);

            if (tags != null && !tags.isEmpty()) {
                params.put("tags", tags);
            }

            ApiRequest request = new ApiRequest(new ApiRequest.ApiRequestCallback() {
                @Override
                public Context getContext() {
                    return self.getContext();
                }

                @Override
                public void onRequestFailed(ApiResponse resp) {
                    self.onRequestFailed(resp);
                }

                @Override
                public void onRequestSuccess(ApiResponse resp) {
                    boolean isSuccess = isResultOk(resp);

                    if (!isSuccess) {
                        self.onRequestFailed(resp);
                        return;
                    }

                    // A null parse result becomes an empty FavListData, so later code can read its
                    // lists without a null check on listData.
                    listData = new Gson().fromJson(resp.getJsonData(), new TypeToken<FavListData>() {
                    }.getType());
                    listData = listData == null ? new FavListData() : listData;

                    FavListData favListData = listData;
                    renderTags(listData.tags);

                    // Counts are reported after a delay, 1000 ms for community and 500 ms
                    // otherwise, and afterRequest runs right away.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (favListData != null && sheetListener != null)
                                sheetListener.onSheetSelected(sheet, favListData.upDataSize(), favListData.downDataSize());
                        }
                    }, self instanceof FavCommunityFragment ? 1000 : 500);

                    afterRequest.run();
                }
            }, "favorite.list.all", params);

            request.execute();
        }

        /**
         * Splits the hids into up and down with listData, and does nothing when neither list has
         * any.
         */
        public void loadDetails(List<String> itemHids, boolean hasMore) {
            List<String> upItemHids = filterHids2(itemHids, true);
            List<String> downItemHids = filterHids2(itemHids, false);

            if (upItemHids == null && downItemHids == null)
                return;

            // With hasMore, a failure steps pageIndex back so the same page loads again. Example:
            // capture 2 and pageIndex 2 gives 1, and the next nextPage returns to 2. A second
            // failure callback from the same batch sees pageIndex equal to capture - 1 and leaves
            // it.
            final int pageIndexCapture = pageIndex;
            Runnable afterRequest = null;

            if (hasMore) {
                afterRequest = new Runnable() {
                    public void run() {
                        // keep current page no update
                        if (pageIndex != 0 && pageIndex != pageIndexCapture - 1)
                            pageIndex--;
                    }
                };
            }

            final Runnable onFailedRunnable = afterRequest;

            HidBatchRequest r = new HidBatchRequest(downItemHids, upItemHids, new BatchCallback() {
                public void onBatchFailed(ApiResponse response) {
                    if (onFailedRunnable != null)
                        onFailedRunnable.run();

                    self.onRequestFailed(response);
                }

                public void onBatchSuccess(List<ApiResponse> responses) {
                    int count = responses.size();

                    for (ApiResponse response : responses) {
                        if (!isResultOk(response)) {
                            FavSheetFragment.this.onRequestFailed(response);

                            if (onFailedRunnable != null)
                                onFailedRunnable.run();

                            return;
                        }
                    }

                    // Slot 0 is the up response when up hids were requested. It is flushed at once
                    // only if it is the only response; otherwise it waits in pendingItems and is
                    // added with the following down responses, each appended as down data.
                    for (int i = 0; i < count; i++) {
                        ApiResponse response = responses.get(i);

                        if (upItemHids != null && i == 0) {
                            boolean isDownEmpty = count == 1;
                            appendPage(response, isDownEmpty);
                        } else {
                            appendPageData(response, true, true);
                        }
                    }
                }
            });

            r.execute();
        }

        /**
         * Reads the boolean "result" field of the response JSON.
         */
        public final boolean isResultOk(ApiResponse resp) {
            JsonObject jsonObj = JsonParser.parseString(resp.getJsonData()).getAsJsonObject();

            return jsonObj.get("result").getAsBoolean();
        }

        public final boolean appendPage(ApiResponse resp, boolean insertEmpty) {
            return appendPageData(resp, insertEmpty, false);
        }

        /**
         * Parses "data" with the sheet's row type. Down data gets the EmptyFavItem heading
         * prepended when no row exists yet or the last row is not a down row. On page 1 with no up
         * data, NullFavItem is prepended if absent, so both give [NullFavItem, EmptyFavItem,
         * rows]. Rows are added to items only when insertEmpty is set.
         */
        public final synchronized boolean appendPageData(ApiResponse resp, boolean insertEmpty, boolean isDown) {
            JsonObject jsonObj = JsonParser.parseString(resp.getJsonData()).getAsJsonObject();
            boolean isSuccess = isResultOk(resp);

            if (!isSuccess) {
                self.onRequestFailed(resp);
                return false;
            }

            // Data list
            List<? extends FavItemBase> tempItems = new Gson().fromJson(jsonObj.get("data"), sheet.reflectType);

            if (isDown) {
                boolean canAppend = items.isEmpty() || !isDownItem(items.get(items.size() - 1).itemId());
                FavItemBase emptyItem;

                if (canAppend && !items.contains(emptyItem = getEmptyItem())) {
                    List<FavItemBase> itemList = new ArrayList<>();
                    itemList.add(emptyItem);
                    itemList.addAll(tempItems);
                    tempItems = itemList;
                }
            }

            // 第一頁並且沒有上架資料並且沒有重覆
            if (pageIndex == 1 && !listData.isHasUpData()) {
                FavItemBase nullItem = getNullItem();

                if (!items.contains(nullItem)) {
                    List<FavItemBase> itemList = new ArrayList<>();
                    itemList.add(nullItem);
                    itemList.addAll(tempItems);
                    tempItems = itemList;
                }
            }

            pendingItems.addAll(tempItems);

            if (insertEmpty) {
                items.addAll(pendingItems);

                // The sell sheet also passes its newly shown sell rows, minus down rows, to
                // saveItems with the favorite-list analytics event.
                if (self instanceof SellFavFragment) {
                    List<Item> appendTargets = new ArrayList<>();

                    for (FavItemBase favItemBase : pendingItems) {
                        FavItemCompareBase compareBase = favItemBase.getItem();

                        if (!(compareBase instanceof FavSellItem))
                            continue;

                        FavSellItem favSellItem = (FavSellItem) compareBase;

                        if (isDownItem(String.valueOf(favSellItem.getHid()))) {
                            LOG.debug(String.format("==>is off Item ignore, favSellItem.getHid(): >>>%s<<<", favSellItem.getHid()));
                            continue;
                        }

                        appendTargets.add(favSellItem);
                    }

                    if (!appendTargets.isEmpty())
                        saveItems(appendTargets, AnalyticsEvents.favoriteList);
                }

                adapter.notifyDataSetChanged();
                // A fresh pending list is used so the next batch starts empty.
                pendingItems = Collections.synchronizedList(new ArrayList<>());
                stopLoading();
                markLoadedAndRunPending();
            }

            return true;
        }

        public void reloadSorted() {
            resetPage();
            onSortSelected(sortKey);
        }

        /**
         * Keeps the sort key but replaces the active tags with just tagName; a null or empty name
         * means "all". onSortSelected then clears rows and refetches.
         */
        public void selectTag(String tagName) {
            String sortKey = this.sortKey;
            List<String> tags = this.getTags(false);
            resetState();
            this.tags = tags;
            this.sortKey = sortKey;

            if (!StringUtils.isEmpty(tagName))
                this.tags.add(tagName);

            resetPage();
            onSortSelected(this.sortKey);
        }

        /**
         * Saves the old tag list into lastTags before listData is cleared, which tagsChanged
         * depends on. Clearing listData makes the next requestList go to the server.
         */
        public void resetState() {
            LinkedHashMap<String, String> sortMenuDatas = sheet.sortMenuDatas;

            sortKey = sortMenuDatas != null && !sortMenuDatas.isEmpty() ? sortMenuDatas.keySet().iterator().next() : null;
            resetPage();

            if (this.listData != null)
                this.lastTags = this.listData.tags;

            this.listData = null;
            this.reachedEnd = false;
            this.tags = new ArrayList<>();
        }


        /**
         * Outside action mode the list is marked finished and, when a load happened and the page
         * is visible, a finished message is shown. The spinners are always stopped.
         */
        public void finishLoad(boolean hasLoaded) {
            if (FavSheetFragment.this.moreAction == null) {
                this.reachedEnd = true;

                if (hasLoaded) {
                    if (isUserVisible)
                        runIfVisible("已載入完畢！");
                }
            }

            stopLoading();
        }

        private FavSheetFragment outerSheet() {
            return self;
        }

        public void resetPage() {
            updatePageCount(false, true);
        }

        public void nextPage() {
            updatePageCount(true, false);
        }

        /**
         * An increase wins over a reset; with both false pageIndex is unchanged.
         */
        public synchronized void updatePageCount(boolean increase, boolean reset) {
            synchronized (lock) {
                if (increase) {
                    pageIndex++;
                } else if (reset)
                    pageIndex = 0;
            }
        }

        /**
         * After refreshDelay ms, open swipes are closed, then afterRunnable and pendingRunnable
         * each run once and are cleared.
         */
        public final void markLoadedAndRunPending() {
            hasLoaded = true;

            new Handler().postDelayed(() -> {
                outerSheet().adapter.refreshVisibleItems();

                if (outerSheet().afterRunnable != null) {
                    outerSheet().afterRunnable.run();
                    outerSheet().afterRunnable = null;
                }

                if (outerSheet().pendingRunnable != null) {
                    outerSheet().pendingRunnable.run();
                    outerSheet().pendingRunnable = null;
                }
            }, refreshDelay);
        }

        /**
         * The DeleteTask is built before the dialog, so its replacement hids come from the rows
         * loaded at that moment. The message states the count when more than one row is selected.
         * Only after the server reports success are the rows removed locally and the tags
         * refetched.
         */
        public synchronized void confirmDelete(List<FavItemBase> items) {
            if (items == null || items.isEmpty())
                return;

            final DeleteTask deleteTask = new DeleteTask(items);
            String message = items.size() == 1 ? "確定要刪除這筆追蹤嗎?" : String.format("確定要刪除%s筆追蹤嗎?", items.size());

            AlertDialog.Builder builder = ViewUtils.createTitledMessageDialog(getContext(), "刪除追蹤", message);
            builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int switchButton) {
                    Runnable callback = deleteTask.callback;

                    Map<String, Object> params = new HashMap<>();
                    params.put("type", sheet.tabKey);
                    params.put("deleteHidList", deleteTask.hids);

                    ApiRequest r = new ApiRequest(new ApiRequest.ApiRequestCallback() {
                        @Override
                        public Context getContext() {
                            return self.getContext();
                        }

                        @Override
                        public void onRequestFailed(ApiResponse resp) {
                            self.onRequestFailed(resp);
                        }

                        @Override
                        public void onRequestSuccess(ApiResponse resp) {
                            JsonObject jsonObj = JsonParser.parseString(resp.getJsonData()).getAsJsonObject();
                            boolean isSuccess = jsonObj.get("result").getAsBoolean();

                            if (!isSuccess) {
                                this.onRequestFailed(resp);
                                return;
                            }

                            callback.run();
                            loadAllTags();
                        }
                    }, "favorite.list.delete", params);

                    r.execute();
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int switchButton) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            // The dialog buttons get a fixed blue color before the dialog is shown.
            ViewUtils.showDialogWithButtons(getContext(), alertDialog, Color.parseColor("#0987DC"), null);
            alertDialog.show();
        }

        /**
         * Local removal only: updates the hid lists and rows without calling the server.
         */
        public synchronized void removeItem(FavItemBase favItemBase) {
            runDelete(Collections.singletonList(favItemBase));
        }

        public synchronized void runDelete(List<FavItemBase> items) {
            DeleteTask deleteTask = new DeleteTask(items);
            deleteTask.callback.run();
        }

        public synchronized void confirmDeleteItem(FavItemBase item) {
            confirmDelete(Collections.singletonList(item));
        }

        /**
         * Removal requires visible tag chips, an active tag filter, an adapter and some up data.
         */
        public synchronized void removeItemIfAllowed(FavItemBase item) {
            // 沒有上架項目, 沒有TAG,或Tag為關閉狀態
            if (tagsContainer.getVisibility() != View.VISIBLE || tags.isEmpty() || adapter == null || !hasUpdateData()) {
                return;
            }

            removeItem(item);
        }

        /**
         * Adds NullFavItem at the top when no up hids remain and removes the EmptyFavItem heading
         * once no down rows are left. It notifies the adapter only if something changed, and
         * returns whether it did so that the caller can notify otherwise.
         */
        public boolean removeHiddenItems() {
            boolean emptyRemoved = false;
            boolean nullInserted = false;

            if (!listData.isHasUpData() && !items.contains(getNullItem())) {
                List<FavItemBase> shiftedItems = new ArrayList<>();
                shiftedItems.add(getNullItem());
                shiftedItems.addAll(items);
                FavSheetFragment.this.items = shiftedItems;
                nullInserted = true;
            }

            boolean hasDownItem = false;

            for (int i = 0; i < items.size(); ++i) {
                FavItemBase currentItem = items.get(i);

                if (isDownItem(currentItem.itemId())) {
                    hasDownItem = true;
                    break;
                }
            }

            // the off-shelf header goes once no off-shelf item is left
            if (!hasDownItem && items.remove(getEmptyItem())) {
                emptyRemoved = true;
            }

            if (!nullInserted && !emptyRemoved) {
                return false;
            }

            FavSheetFragment.this.adapter.notifyDataSetChanged();

            return true;
        }

        /**
         * Keeps the active tags, resets paging and listData, clears the rows and loads page 1,
         * which triggers a fresh list request.
         */
        @Override
        public void onSortSelected(String sortKey) {
            List<String> tags = getCurrentTags();
            resetState();
            this.tags = tags;
            this.sortKey = sortKey;

            FavSheetFragment.this.items.clear();
            FavSheetFragment.this.adapter.notifyDataSetChanged();

            loadPage();
        }

        /**
         * Only sell, rent and nc rows can be shared. The listener refreshes first and sharing
         * starts 50 ms later; sell and rent go to shareItems as Item, nc rows to shareNcItems.
         */
        public void shareItem(FavItemBase targetItem) {
            final Object item = targetItem.getItem();
            final boolean isNc = item instanceof FavNcItem;
            final boolean isSell = item instanceof FavSellItem;
            final boolean isRent = item instanceof FavRentItem;

            if (!(isSell || isRent || isNc))
                return;

            if (sheetListener != null)
                sheetListener.onRefresh();

            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRent || isSell)
                        activity.shareItems(Collections.singletonList((Item) item), ActivityAdapter.ShareFrom.favList);
                    else if (isNc) {
                        activity.shareNcItems(Collections.singletonList((NcItem) item), ActivityAdapter.ShareFrom.favList);
                    }
                }
            }, 50);
        }

        /**
         * The nc sheet shares its nc rows and other sheets share their sell and rent rows; the
         * listener refreshes 500 ms after the hand-off.
         */
        public void shareItems(List<FavItemBase> items) {
            List<Item> sellItems = new ArrayList<>();
            List<NcItem> ncItems = new ArrayList<>();

            for (FavItemBase favItemBase : items) {
                FavItemCompareBase item = favItemBase.getItem();

                if (item instanceof FavSellItem || item instanceof FavRentItem) {
                    sellItems.add((Item) item);
                } else if (item instanceof FavNcItem) {
                    ncItems.add((NcItem) item);
                }
            }

            if (sellItems.isEmpty() && ncItems.isEmpty())
                return;

            if (sheet == FavTabSheetBasicInfo.FavSheet.nc) {
                activity.shareNcItems(ncItems, ActivityAdapter.ShareFrom.favList);
            } else {
                activity.shareItems(sellItems, ActivityAdapter.ShareFrom.favList);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sheetListener != null)
                        sheetListener.onRefresh();
                }
            }, 500);
        }

        /**
         * Null until listData is loaded.
         */
        public List<String> filterHids2(List<String> hids, boolean isUp) {
            if (listData != null)
                return listData.filterHids(hids, isUp);

            return null;
        }

        /**
         * Runs only while the tag filter is on, which also means listData is loaded. It checks
         * both the transport status and the "result" field before storing the new tag list and
         * redrawing the chips.
         */
        public final void loadAllTags() {
            if (!isTagFilterOn()) {
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("tags", tags);
            params.put("type", sheet.tabKey);

            ApiRequest r = new ApiRequest(new ApiRequest.ApiRequestCallback() {
                @Override
                public Context getContext() {
                    return activity;
                }

                @Override
                public void onRequestFailed(ApiResponse resp) {
                    self.onRequestFailed(resp);
                }

                @Override
                public void onRequestSuccess(ApiResponse resp) {
                    if (!resp.getStatus()) {
                        onRequestFailed(resp);
                        return;
                    }

                    JsonObject jsonObj = JsonParser.parseString(resp.getJsonData()).getAsJsonObject();
                    boolean isSuccess = jsonObj.get("result").getAsBoolean();

                    if (!isSuccess) {
                        onRequestFailed(resp);
                        return;
                    }

                    // TAG 清單
                    List<String> tags = new Gson().fromJson(jsonObj.get("tags"), new TypeToken<List<String>>() {
                    }.getType());
                    listData.tags = tags;
                    renderTags(tags);
                }
            }, "favorite.list.all.tags", params);

            r.execute();
        }

        /**
         * Builds one chip per tag, preceded by an "all" chip when up data exists, or when there is
         * no up data but tags exist. A chip is selected when its tag is active, or when it is the
         * first chip and no tag is active. Tapping an unselected chip outside action mode moves
         * the selection and calls selectTag, with null for the first chip.
         */
        public final void renderTags(List<String> tags) {
            boolean tagsChanged = tagsChanged(tags);
            tags = tags == null ? new ArrayList<>() : tags;
            boolean isTagOn = isTagFilterOn();
            tagsContainer.setVisibility(isTagOn ? View.VISIBLE : View.GONE);

            if (!isTagOn) {
                return;
            }

            LinearLayout linearLayout = tagsContainer.findViewById(R.id.fragment_tags);
            linearLayout.removeAllViews();

            List<String> tagList = new ArrayList<>();

            if (!hasUpdateData()) {
                if (listData.tags != null && !listData.tags.isEmpty()) {
                    tagsContainer.setVisibility(View.VISIBLE);
                    tagList.add("全部");
                } else {
                    tagsContainer.setVisibility(View.GONE);
                }
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                tagList.add("全部");
            }

            tagList.addAll(tags);

            List<TextView> textViewList = new ArrayList<>();
            boolean noSelected = this.tags.isEmpty();
            int selectedPosition = 0;

            for (int i = 0; i < tagList.size(); ++i) {
                String _tag = tagList.get(i);
                TextView tagView = (TextView) layoutInflater.inflate(R.layout.fragment_sheet_tag_item, null);

                LinearLayout.LayoutParams tagViewLp = new LinearLayout.LayoutParams(-2, -2);
                tagViewLp.leftMargin = tagViewLp.rightMargin = dpToPx(5.0F);

                tagView.setLayoutParams(tagViewLp);
                tagView.setText(_tag);
                linearLayout.addView(tagView);
                textViewList.add(tagView);

                boolean isFirst = i == 0;
                boolean isSelected = (this.tags.isEmpty() && isFirst) || this.tags.contains(_tag);

                if (!noSelected && !isFirst && isSelected)
                    selectedPosition = i;

                tagView.setSelected(isSelected);
                boolean isAll = isFirst;
                tagView.setOnClickListener(v -> {
                    if (v.isSelected() || outerSheet().moreAction != null)
                        return;

                    for (TextView tv : textViewList) {
                        if (tv.isSelected()) {
                            tv.setSelected(false);
                            break;
                        }
                    }

                    v.setSelected(true);
                    outerSheet().presenter.selectTag(isAll ? null : _tag);
                });
            }

            // With no active tag there is nothing to restore or scroll to.
            if (noSelected)
                return;

            // The active tag matched no chip after the first, so the first chip is clicked to fall
            // back to "all" and the strip is scrolled home; with no chips at all, selectTag(null)
            // is called directly.
            if (selectedPosition == 0) {
                if (!textViewList.isEmpty()) {
                    textViewList.get(0).performClick();
                    ((HorizontalScrollView) linearLayout.getParent()).scrollTo(0, 0);
                    return;
                }

                presenter.selectTag(null);
            } else if (tagsChanged) {
                int finalSelectedPosition = selectedPosition;
                new Handler().postDelayed(() -> {
                    int countX = 0;
                    int words = outerSheet().dpToPx(10.0F);

                    for (int i = 0; i < finalSelectedPosition; ++i) {
                        int width = textViewList.get(i).getMeasuredWidth();
                        countX += width + words;
                    }

                    ((HorizontalScrollView) linearLayout.getParent()).scrollTo(countX, 0);
                }, 700);

            }
        }

        /**
         * Holds the hids to delete, the replacement hids to fetch, and the local removal step as
         * callback.
         */
        public class DeleteTask {
            public Runnable callback;
            public final List<String> hids = new ArrayList<>();
            public final List<String> pendingHids = new ArrayList<>();
            public final List<FavItemBase> items;

            public DeleteTask(List<FavItemBase> paramList) {
                this.items = paramList;
                this.prepare();
            }

            /**
             * Collects, in allHids order, the hids that follow the last loaded row, one per
             * deleted row, so the page keeps its length. Example: allHids [a, b, c, d, e], rows a
             * to c loaded, delete [a]: triggered becomes 0 at c, d is added, triggered reaches 1,
             * so pendingHids is [d]. A last row whose id is not in allHids, such as a placeholder,
             * yields no replacements.
             */
            public final void prepare() {
                int triggered = -1;

                for (FavItemBase item : items)
                    hids.add(item.itemId());

                int totalCosts = FavSheetFragment.this.items.size();
                int totalDeletedCosts = hids.size();
                FavItemBase endItem = FavSheetFragment.this.items.get(totalCosts - 1);

                for (String hid : listData.allHids()) {
                    if (hid.equals(endItem.itemId())) {
                        ++triggered;
                        continue;
                    }

                    if (triggered < 0 || triggered >= totalDeletedCosts)
                        continue;

                    pendingHids.add(hid);

                    if (++triggered == totalDeletedCosts)
                        break;
                }

                // Removes the deleted hids from both lists and the rows from items, loads
                // replacements without page rollback, fixes the placeholders, and reports the new
                // counts.
                callback = new Runnable() {
                    @Override
                    public void run() {
                        List<String> temp = new ArrayList<>();

                        if (outerPresenter().listData.isHasUpData()) {
                            for (String upHid : outerPresenter().listData.upHidList) {

                                for (String hidItem : hids) {
                                    if (!upHid.equals(hidItem))
                                        continue;

                                    temp.add(upHid);
                                }
                            }

                            if (!temp.isEmpty()) {
                                outerPresenter().listData.upHidList.removeAll(temp);
                                temp.clear();
                            }
                        }

                        if (outerPresenter().listData.isHasDownData()) {
                            for (String downHid : outerPresenter().listData.downHidList) {
                                for (String hid : hids) {
                                    if (!downHid.equals(hid))
                                        continue;

                                    temp.add(downHid);
                                }
                            }

                            if (!temp.isEmpty()) {
                                outerPresenter().listData.downHidList.removeAll(temp);
                                temp.clear();
                            }
                        }

                        outerPresenter().outerSheet().items.removeAll(items);

                        if (pendingHids != null && !pendingHids.isEmpty())
                            outerPresenter().loadDetails(pendingHids, false);

                        if (!outerPresenter().removeHiddenItems())
                            FavSheetFragment.this.adapter.notifyDataSetChanged();

                        if (sheetListener != null)
                            sheetListener.onSheetSelected(sheet, outerPresenter().listData.upDataSize(), outerPresenter().listData.downDataSize());
                    }
                };

            }

            final FavListPresenter outerPresenter() {
                return FavListPresenter.this;
            }
        }

    }

    /**
     * Issues one detail request for all up hids with state index 0, and one request per down hid
     * with index i + upSize, so response slots keep the order up first, then down hids in request
     * order. Example: up [a, b] and down [x, y] give total 3 with slots 0, 1 (x) and 2 (y).
     */
    public class HidBatchRequest {
        public final List<String> upHids, downHids;
        public final BatchCallback callback;
        public List<ApiResponse> responses;
        public final int total;
        public final List<ApiRequest> requests = new ArrayList<>();

        public HidBatchRequest(List<String> downHids, List<String> upHids, BatchCallback callback) {
            this.upHids = upHids;
            this.downHids = downHids;
            this.callback = callback;

            responses = new ArrayList<>();
            boolean isCreateUpRequest = upHids != null && !upHids.isEmpty();
            boolean isCreateDownRequest = downHids != null && !downHids.isEmpty();

            int upSize = isCreateUpRequest ? 1 : 0;
            int downSize = isCreateDownRequest ? downHids.size() : 0;

            this.total = downSize + upSize;

            // With nothing to fetch no request is built, and the callback never fires.
            if (total == 0)
                return;

            // Slots are pre-filled with null so that responses can be stored by index as they
            // arrive in any order.
            responses = Collections.synchronizedList(new ArrayList<>(total));
            for (int i = 0; i < total; i++) {
                responses.add(null);
            }

            if (isCreateUpRequest)
                requests.add(buildUpRequest());

            if (isCreateDownRequest) {
                for (int i = 0; i < downHids.size(); ++i) {
                    String downHid = downHids.get(i);
                    Map<String, Object> params = new HashMap<>();
                    params.put("hidList", Collections.singletonList(downHid));
                    ApiRequest request = new ApiRequest(new ApiRequest.ApiRequestCallback() {
                        @Override
                        public Context getContext() {
                            return self.getContext();
                        }

                        @Override
                        public void onRequestFailed(ApiResponse resp) {
                            // A failure clears its slot and calls onBatchFailed each time, so one
                            // batch can report several failures.
                            int currentIndex = (Integer) resp.getStateData();
                            responses.set(currentIndex, null);
                            callback.onBatchFailed(resp);
                            isAllResponded("onRequestFailed");
                        }

                        @Override
                        public void onRequestSuccess(ApiResponse resp) {
                            int index = (Integer) resp.getStateData();
                            responses.set(index, resp);

                            // onBatchSuccess fires only once every slot holds a response.
                            if (isAllResponded("onRequestSuccess"))
                                callback.onBatchSuccess(responses);
                        }
                    }, sheet.detailDownApi, params, i + upSize);
                    requests.add(request);
                }
            }
        }

        /**
         * A single request covers all up hids through the sheet's up detail API and always uses
         * slot 0.
         */
        public final ApiRequest buildUpRequest() {
            if (upHids == null || upHids.isEmpty())
                return null;

            Map<String, Object> params = new HashMap<>();
            params.put("hidList", upHids);

            return new ApiRequest(new ApiRequest.ApiRequestCallback() {
                @Override
                public Context getContext() {
                    return self.getContext();
                }

                @Override
                public void onRequestFailed(ApiResponse resp) {
                    int index = (Integer) resp.getStateData();
                    responses.set(index, null);
                    HidBatchRequest.this.callback.onBatchFailed(resp);
                    isAllResponded("onRequestFailed");
                }

                @Override
                public void onRequestSuccess(ApiResponse resp) {
                    Integer stateData = (Integer) resp.getStateData();
                    int index = stateData;
                    LOG.debug(String.format("index: >>>%s<<<, mFavSheet.name(): %s", stateData, sheet.name()));
                    responses.set(index, resp);

                    if (isAllResponded("onRequestSuccess"))
                        HidBatchRequest.this.callback.onBatchSuccess(responses);
                }
            }, sheet.detailUpApi, params, 0);
        }

        public void execute() {
            if (requests == null || requests.isEmpty())
                return;

            hideKeyboard();

            for (ApiRequest r : requests)
                r.execute();
        }

        /**
         * Counts filled slots; a slot cleared by a failure keeps the batch from ever counting as
         * complete.
         */
        public final boolean isAllResponded(String tag) {
            int count = 0;

            for (ApiResponse response : responses) {
                if (response != null)
                    count += 1;
            }

            return count == total;
        }
    }

    public interface BatchCallback {
        void onBatchFailed(ApiResponse response);

        void onBatchSuccess(List<ApiResponse> responses);
    }

    /**
     * Depth-first search that keeps the first PullToRefreshRecyclerView found in recyclerView.
     */
    public final boolean findRecyclerView(View view) {
        if (!(view instanceof ViewGroup))
            return false;

        if (view instanceof PullToRefreshRecyclerView) {
            recyclerView = (PullToRefreshRecyclerView) view;
            return true;
        }

        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (findRecyclerView(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }

        return false;
    }

    public List<String> getTags() {
        return presenter.getTagList();
    }

    /**
     * False for every hid until listData is loaded.
     */
    public synchronized boolean isDownItem(String hid) {
        return presenter != null && presenter.listData != null && presenter.listData.isDown(hid);
    }

    public boolean hasUpdateData() {
        return presenter != null && presenter.listData != null && presenter.listData.isHasUpData();
    }

    public int getPeekHeight() {
        return ViewUtils.getScreenHeight(activity) / 2;
    }

    /**
     * Visibility is recorded on every call. On the first visible call, after 100 ms the base
     * class's removeFragmentRef runs, skipping this class's empty override, and a second delay of
     * 1000 ms reports the current up and down counts.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        isUserVisible = isVisible;

        if (!isVisible || hasRequestedVisible)
            return;

        hasRequestedVisible = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FavSheetFragment.super.removeFragmentRef();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sheetListener != null && presenter != null && presenter.listData != null)
                            sheetListener.onSheetSelected(sheet, presenter.listData.upDataSize(), presenter.listData.downDataSize());
                    }
                }, 1000);
            }
        }, 100);
    }

    /**
     * Edited tags are saved before the dialog closes; the dismiss listener then runs applyFirstTag
     * once more.
     */
    @Override
    public void dismissTagSheet() {
        if (tagsSheetDialog == null || !tagsSheetDialog.isShowing())
            return;

        applyFirstTag();
        tagsSheetDialog.dismiss();
    }

}
