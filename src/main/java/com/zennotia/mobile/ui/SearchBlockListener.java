/*
 * Connects filter-block callbacks to a menu holder reached through MapSearchFilterView's static
 * helpers. Block and content changes refresh the holder's count display, while a group change
 * updates the selection and queues a count search. The queued search is sent only after a 100 ms
 * delay, and its result goes to SearchCountCallback.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.mobile.data.ItemSearchCondition;

/**
 * Receives {@link MapSearchFilterBlockView.FilterHost} callbacks from the filter blocks.
 *
 * <p>On a selection change it debounces count requests, cancels stale requests and renders the
 * latest total count.
 */
public class SearchBlockListener implements MapSearchFilterBlockView.FilterHost {

    /**
     * Shared with SearchCountCallback, which reads its filterView and passes it the count result.
     */
    final MapSearchFilterView.MenuRootViewHolder holder;

    public SearchBlockListener(MapSearchFilterView.MenuRootViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public Activity getActivity() {
        return MapSearchFilterView.getHost(holder.filterView).getActivity();
    }

    @Override
    public FilterFuncView getSubView() {
        return MapSearchFilterView.MenuRootViewHolder.getFilterFuncView(MapSearchFilterView.getBlockView(holder.filterView));
    }

    @Override
    public void refreshGroup(MapSearchFilterView.FilterFuncGroup funcGroup) {
        MapSearchFilterView.getLogger()
            .trace(String.format("onSelectedChange: >>>funcGroup: %s<<<", funcGroup));
        MapSearchFilterView.MenuRootViewHolder.updateSelection(this.holder);
        this.queueCountSearch(MapSearchFilterView.getSearchCondition(this.holder.filterView));
    }

    @Override
    public void onBlockChanged() {
        MapSearchFilterView.MenuRootViewHolder.refreshCount(this.holder);
    }

    @Override
    public void updateHouseTypeView() {
        this.holder.refreshView();
    }

    @Override
    public void onContentChanged() {
        MapSearchFilterView.MenuRootViewHolder.refreshCount(this.holder);
    }

    /**
     * synchronized guards only the append, because the posted task runs later on the view's
     * thread, outside this lock. A null condition queues nothing.
     */
    public final synchronized void queueCountSearch(ItemSearchCondition condition) {
        if (condition == null) {
            return;
        }
        MapSearchFilterView.MenuRootViewHolder.getPendingConditions(this.holder).add(condition);
        final SearchBlockListener self = this;
        // Each call posts its own task. With calls 30 ms apart, the first task already sees both
        // conditions, sends the newer one and clears the list, so the second task finds the list
        // empty and does nothing.
        this.holder.filterView.postDelayed(() -> {
                ItemSearchCondition lastSearch =
                    MapSearchFilterView.MenuRootViewHolder.getPendingConditions(self.holder) != null && !MapSearchFilterView.MenuRootViewHolder.getPendingConditions(self.holder)
                        .isEmpty() ? MapSearchFilterView.MenuRootViewHolder.getPendingConditions(self.holder)
                        .get(MapSearchFilterView.MenuRootViewHolder.getPendingConditions(self.holder).size() - 1) : null;
                if (lastSearch != null) {
                    final ItemSearchCondition searchCondition =
                        MapSearchFilterView.buildCountCondition(lastSearch);
                    // When no count condition can be built, the pending list is kept, so the next
                    // task tries again with the newest condition at that time.
                    if (searchCondition != null) {
                        MapSearchFilterView.MenuRootViewHolder.getPendingConditions(self.holder).clear();
                        // Outstanding requests are cancelled and dropped, so only the request
                        // started below stays tracked.
                        for (ApiRequest r : MapSearchFilterView.MenuRootViewHolder.getRequests(self.holder)) {
                            r.cancel(true);
                        }
                        MapSearchFilterView.MenuRootViewHolder.getRequests(self.holder).clear();
                        final ApiRequest request =
                            new ApiRequest(new SearchCountCallback(self), "sellItem.search.count",
                                searchCondition);
                        MapSearchFilterView.MenuRootViewHolder.getRequests(self.holder).add(request);
                        request.execute();
                    }
                }
            }
            , 100L);
    }
}
