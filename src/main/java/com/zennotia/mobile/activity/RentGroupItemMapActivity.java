package com.zennotia.mobile.activity;

import android.os.Bundle;

/**
 * Map of a rent search's results (the rent item list's map button): GroupItemMapActivity with the
 * rent tasks and layouts. An intent without "objind" is read as a rent search.
 */
public class RentGroupItemMapActivity extends GroupItemMapActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("objind")) {
            getIntent().putExtra("objind", "R");
        }
        super.onCreate(savedInstanceState);
    }
}
