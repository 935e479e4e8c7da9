/*
 * Shows a user's sell or rent listings, chosen by listType, so they can be picked and sent off for
 * an update request, with sort buttons and a top-bar submit button. onCreate sets the title,
 * builds the sort bar and wires row clicks and the submit listener, then sends unsigned users
 * (member uid 0) to the start screen. Row clicks toggle positions in selectedPositions, which
 * drives the submit button label. submitUpdateRequest sends the hids of those positions to
 * ItemUpdateManager, and on success clears the selection and reloads the list through
 * onSortChanged.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.SimpleItem;
import com.zennotia.mobile.manager.ItemUpdateManager;
import com.zennotia.mobile.ui.PubItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class UpdateItemListActivity extends PubItemListActivity implements AdapterView.OnItemClickListener {
    public String sortTitle;

    private void addSortButtons() {
        // add sort button by mod time
        View btnSortByModtime = getLayoutInflater().inflate(R.layout.button_listings_sort, sortBar, false);
        TextView btnSortByModtimeText = btnSortByModtime.findViewById(R.id.button_sort_text);
        btnSortByModtimeText.setText("上架時間");
        btnSortByModtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByModTime(v);
            }
        });
        sortBar.addView(btnSortByModtime);
        // The icon goes on the button's text view; the descending indicator matches the
        // ORDER_MODTIME_DESC default set next, so the first load and the bar agree.
        View view = btnSortByModtime.findViewById(R.id.button_sort_text);
        setSortIcon(view, R.drawable.nav_indicator_desc);
        sortOrder = ORDER_MODTIME_DESC;

        // add sort button by update time when not browsing sell listings
        if (!isSellObjind()) {
            View btnSortBySorttime = getLayoutInflater().inflate(R.layout.button_listings_sort, sortBar, false);
            TextView btnSortBySorttimeText = btnSortBySorttime.findViewById(R.id.button_sort_text);
            btnSortBySorttimeText.setText("更新時間");
            btnSortBySorttime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortBySortTime(v);
                }
            });
            sortBar.addView(btnSortBySorttime);
        }

        // add sort button by list price
        View btnSortByListprice = getLayoutInflater().inflate(R.layout.button_listings_sort, sortBar, false);
        // The price button reads as sale price for sell listings and as rent otherwise.
        String sortByPriceLabel = isSellObjind() ? "售價" : "租金";
        TextView btnSortByListpriceText = btnSortByListprice.findViewById(R.id.button_sort_text);
        btnSortByListpriceText.setText(sortByPriceLabel);
        btnSortByListprice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByListprice(v);
            }
        });
        sortBar.addView(btnSortByListprice);
    }

    @Override
    public void onIntentReceived(Intent intent) {
        // Interning makes the reference comparison behave like equals, so only sell lists reload
        // here.
        if (listType.intern() == "S") {
            showProgress("下載物件清單中");
            this.onSortChanged();
        }
    }

    @Override
    public String getKeyword() {
        return keyword;
    }

    @Override
    public ArrayAdapter<SimpleItem> createAdapter() {
        return new PubItemAdapter(getSelf(), R.layout.row_pub_item) {
            @Override
            public Integer getDisplayMode() {
                // The row display mode reuses the value from getTitleResId.
                return UpdateItemListActivity.this.getTitleResId();
            }

            @Override
            public boolean isSelectionEnabled() {
                return true;
            }
        };
    }

    @Override
    public Integer getAccType() {
        return 1;
    }

    @Override
    public String getCountLabel() {
        return sortTitle;
    }

    @Override
    public Integer getTitleResId() {
        return 2;
    }

    @Override
    public String getObjInd() {
        return listType;
    }

    @Override
    public Integer getSrc() {
        return 3;
    }

    @Override
    public void onListLoaded() {
        // The submit button is enabled only when the loaded list has at least one item.
        topBar.setButtonEnabled(totalCount > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate callback");
        // Setup errors are logged and swallowed, so the login check below still runs even if
        // building the UI fails.
        try {
            super.onCreate(savedInstanceState);
            if ("S".equals(listType)) {
                sortTitle = "出售更新排序";
                topBar.setTitle("出售更新排序");
            } else if ("R".equals(listType)) {
                sortTitle = "出租更新排序";
                topBar.setTitle("出租更新排序");
            }
            addSortButtons();

            listView.setOnItemClickListener(this);
            topBar.showButton("全部更新");

            topBar.setButtonListener(submitClickListener);
            topBar.applyDefaultStyle();
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn(e.getMessage());
        }

        // not signed in: go through the start screen and come back here
        if (getMemberUid() == 0) {
            // Posting to the main looper defers the redirect until onCreate has returned. The
            // objind extra is passed on so the start screen can come back to this list type.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(UpdateItemListActivity.this, StartActivity.class);
                    i.putExtra("redirect", "updateItemList");
                    i.putExtra("objind", getIntent().getStringExtra("objind"));
                    startActivity(i);
                    finish();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SimpleItem item = adapter.getItem(position);
        // Items with no manual updates left for today can't be selected; returning early leaves
        // the checkbox and background unchanged.
        if (item.getRemainManualSortableNumber() == 0) {
            Toast.makeText(getApplicationContext(), "今日更新次數已使用完畢", Toast.LENGTH_SHORT).show();
            return;
        }
        CheckBox cb = view.findViewById(R.id.checkBox);
        cb.toggle();
        if (cb.isChecked()) {
            view.setBackgroundColor(getResources().getColor(R.color.listItemSelectedBackground));
            selectedPositions.add(position);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.white));
            selectedPositions.remove(position);
        }
        // The label tells the user whether submitting covers every listing or only the checked
        // ones.
        if (selectedPositions.isEmpty()) {
            topBar.showButton("全部更新");
        } else {
            topBar.showButton("更新已勾選");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        logger.debug("onNewIntent callback");
        super.onNewIntent(intent);
        // The new intent must be set before initFromIntent, or it would read the old extras.
        this.setIntent(intent); //set new intent to the activity
        this.initFromIntent();
        //update UI
        if ("S".equals(listType)) {
            sortTitle = "出售物件更新";
            topBar.setTitle("出售物件更新");
        } else if ("R".equals(listType)) {
            sortTitle = "出租物件更新";
            topBar.setTitle("出租物件更新");
        }
        // Reloads the list for the list type taken from the new intent.
        this.onSortChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitUpdateRequest();
        }
    };

    public void submitUpdateRequest() {
        // With nothing selected the count shown is totalCount and itemIds stays empty. For
        // example, with 12 listings and none checked the text shows 12, while with 3 checked it
        // shows 3.
        String listDescription = String.format("廣告物件： 共 %d 筆", selectedPositions.isEmpty() ? (int) totalCount : selectedPositions.size());
        List<Long> itemIds = new ArrayList<>();
        // If a lookup fails, nothing is submitted.
        try {
            for (int i : selectedPositions) {
                itemIds.add(adapter.getItem(i).getHid());
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return;
        }
        showProgress(listDescription);
        // The callback gets a null errorMessage on success.
        new ItemUpdateManager(this).updateItemsByHid(getObjInd(), itemIds, getKeyword(),
                new ItemUpdateManager.UpdateCallback() {
                    @Override
                    public void onResult(String errorMessage) {
                        dismissProgress();
                        if (errorMessage != null) {
                            logger.warn(errorMessage);
                            showToast(getString(R.string.value_user_tag_temp_location));
                        } else {
                            // The selection is cleared before reloading, since the stored
                            // positions would not match the reloaded rows.
                            selectedPositions.clear();
                            onSortChanged();
                            topBar.showButton("全部更新");
                            Toast.makeText(getApplicationContext(), "更新需求已送出", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }
}
