package com.zennotia.mobile.activity;

import android.os.Bundle;

/**
 * Map of the rent items near the user's location (附近租屋 in the rent search), drawn from the
 * "data" extra like SellLocationGroupItemMapActivity, with the rent keys and title. An intent
 * without "objind" is read as rent.
 */
public class RentLocationGroupItemMapActivity extends SellLocationGroupItemMapActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("objind")) {
            getIntent().putExtra("objind", "R");
        }
        super.onCreate(savedInstanceState);
    }
}
