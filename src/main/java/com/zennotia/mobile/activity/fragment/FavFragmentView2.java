/*
 * Contract for a favourites list view: it exposes the current selection, edit mode, list refresh
 * and per-type "more" actions, and it reports events to the FavFragmentListener given through
 * setListener.
 */
package com.zennotia.mobile.activity.fragment;

import com.zennotia.mobile.data.FavItemBase;

import java.util.List;

public interface FavFragmentView2 {
    List<FavItemBase> getSelectedItems();
    void showList();
    void performMoreAction(FavFragmentView.MoreActionType actionType);
    boolean hasListData();
    void refreshList();
    boolean hasSelection();
    void exitEditMode();
    boolean isEditMode();
    void setListener(FavFragmentListener value);
    boolean isMoreActionVisible(FavFragmentView.MoreActionType actionType);
    void setMoreActionEnabled(FavFragmentView.MoreActionType actionType, boolean actionEnabled);
}
