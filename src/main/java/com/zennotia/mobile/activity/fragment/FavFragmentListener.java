/*
 * Callbacks a favourites list fragment raises to its host: paging, refresh, empty state, sheet
 * selection with counts, and item checks.
 */
package com.zennotia.mobile.activity.fragment;

import com.zennotia.mobile.data.FavTabSheetBasicInfo;

public interface FavFragmentListener {
    void onLoadMore();
    void onRefresh();
    void onEmpty();
    void onSheetSelected(FavTabSheetBasicInfo.FavSheet selectedSheet, int sheetCount, int itemCount);
    void onItemChecked(String sheetName, boolean isEmpty);
}
