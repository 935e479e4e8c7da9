/*
 * Redraws the sheet after a selected-section row is toggled: it rebuilds the selected list from
 * its owner's views, refreshes the main list if it has an adapter, then updates the count and
 * submit-button look.
 */
package com.zennotia.mobile.ui;

public class ItemRefreshRunnable implements Runnable {
    public final PrioritySortItemClickListener owner;

    public ItemRefreshRunnable(PrioritySortItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PrioritySortUi.rebuildSelectedList(owner.activity, owner.params, owner.dialog, owner.selectedSectionRow,
                owner.sectionDivider, owner.selectedList, owner.selectedArrow, owner.recyclerView,
                owner.selectionCount, owner.submitButton);
        // The null check covers a list that has no adapter set, in which case only the section and
        // summary are redrawn.
        if (owner.recyclerView.getAdapter() != null) {
            owner.recyclerView.getAdapter().notifyDataSetChanged();
        }
        PrioritySortUi.refreshSummary(owner.activity, owner.params, owner.selectionCount, owner.submitButton);
    }
}
