/*
 * Click handler for a row in the sheet's selected section. It holds the activity, the sheet's
 * params, the row's item and every view that must be redrawn after a click. Because these rows are
 * built from state.selectedItems, the item is already selected, so toggleSelection removes it in
 * add mode or clears the single choice in replace mode. It then runs an ItemRefreshRunnable built
 * from this listener, which reads these fields back to rebuild the section, the list and the
 * summary.
 */
package com.zennotia.mobile.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.data.PrioritySortChooseListData;

public class PrioritySortItemClickListener implements View.OnClickListener {
    public final AppBaseActivity activity;
    public final PrioritySortUi.PrioritySortParams params;
    public final PrioritySortChooseListData.Item item;
    public final BottomSheetDialog dialog;
    public final View selectedSectionRow;
    public final View sectionDivider;
    public final LinearLayout selectedList;
    public final ImageView selectedArrow;
    public final RecyclerView recyclerView;
    public final TextView selectionCount;
    public final TextView submitButton;

    public PrioritySortItemClickListener(AppBaseActivity activity, PrioritySortUi.PrioritySortParams params,
                                         PrioritySortChooseListData.Item item, BottomSheetDialog dialog,
                                         View selectedSectionRow, View sectionDivider, LinearLayout selectedList,
                                         ImageView selectedArrow, RecyclerView recyclerView,
                                         TextView selectionCount, TextView submitButton) {
        this.activity = activity;
        this.params = params;
        this.item = item;
        this.dialog = dialog;
        this.selectedSectionRow = selectedSectionRow;
        this.sectionDivider = sectionDivider;
        this.selectedList = selectedList;
        this.selectedArrow = selectedArrow;
        this.recyclerView = recyclerView;
        this.selectionCount = selectionCount;
        this.submitButton = submitButton;
    }

    @Override
    public void onClick(View v) {
        // A new runnable per click captures this listener, so the redraw targets the same views
        // the row was built with.
        PrioritySortUi.toggleSelection(activity, params, item, true, new ItemRefreshRunnable(this));
    }
}
