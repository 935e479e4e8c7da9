/*
 * Rental list screen built on the sell list screen. Sorting by update and by size passes straight
 * through to the parent. Two extra handlers apply the Youtube and RentPrice sort keys through
 * applySort.
 */
package com.zennotia.mobile.activity;

import android.os.Bundle;
import android.view.View;

public class RentItemListActivity extends SellItemListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void sortByUpdate(View view)      { super.sortByUpdate(view); }
    @Override
    public void sortBySize(View view)        { super.sortBySize(view); }
    /**
     * Handlers that take a View are the form used for click callbacks, and each passes the clicked
     * view on to applySort.
     */
    public void sortByYoutube(View view)     { super.applySort(SortBy.Youtube, view); }
    public void sortByRentPrice(View view)   { super.applySort(SortBy.RentPrice, view); }

    @Override
    public void onStart() {
        super.onStart();
    }
}
