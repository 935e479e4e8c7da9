/*
 * Handles the response of the count request that SearchBlockListener starts. On a success status
 * it parses the JSON into ItemTotalCountData with Gson and passes it to the holder through
 * applyCount. A failed status goes to onRequestFailed, which does nothing.
 */
package com.zennotia.mobile.ui;

import android.content.Context;

import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.ItemTotalCountData;

import com.google.gson.reflect.TypeToken;

public class SearchCountCallback implements ApiRequest.ApiRequestCallback {

    private final SearchBlockListener listener;

    public SearchCountCallback(SearchBlockListener listener) {
        this.listener = listener;
    }

    @Override
    public Context getContext() {
        // The context comes from the filter view that the listener's holder refers to.
        return MapSearchFilterView.getContext(this.listener.holder.filterView);
    }

    @Override
    public void onRequestFailed(ApiResponse resp) {

    }

    @Override
    public void onRequestSuccess(ApiResponse resp) {
        if (!resp.getStatus()) {
            onRequestFailed(resp);
            return;
        }
        ItemTotalCountData totalCount =
            new Gson().fromJson(resp.getJsonData(), new TypeToken<ItemTotalCountData>() {
            }.getType());
        MapSearchFilterView.MenuRootViewHolder.applyCount(listener.holder, totalCount);
    }
}
