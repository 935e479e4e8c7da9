/*
 * Shows the member's closed deals as a non-selectable list with sort buttons for deal date and for
 * price or rent. onCreate lets the parent build the screen, then titles it from lastScreenName,
 * adds the sort buttons and starts sortOrder descending by deal date. sortOrder is shared state: a
 * {field, direction} pair that the deal-date button swaps and onSortChanged acts on. onNewIntent
 * reuses this screen for a new intent while keeping the chosen sort direction.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.SimpleItem;
import com.zennotia.mobile.ui.PubItemAdapter;

import java.util.Arrays;

/**
 * Lists the member's closed deals ("已成交"; PublListType itemReturn, so the server's list type 3).
 * They can be sorted by deal date or by price or rent.
 */
public class ClosedItemListActivity extends PubItemListActivity {

    /**
     * sortByDealTime compares by content with Arrays.equals, so any {"closedate","desc"} array
     * counts as descending, even one that is not this field.
     */
    public String[] sortAsc = new String[]{"closedate", "asc"}, sortDesc = new String[]{"closedate", "desc"};

    @Override
    public ArrayAdapter<SimpleItem> createAdapter() {
        return new PubItemAdapter(getSelf(), R.layout.pub_item_list_item_buy) {
            @Override
            public Integer getDisplayMode() {
                // Display mode 4 shows the deal date.
                return getTitleResId();
            }

            @Override
            public boolean isSelectionEnabled() {
                return false;
            }
        };
    }

    @Override
    public String getCountLabel() {
        // The count label is screenName, which onCreate and onNewIntent may replace with a name
        // ending in 已成交物件.
        return screenName;
    }

    @Override
    public Integer getTitleResId() {
        return 4;
    }

    @Override
    public String getObjInd() {
        return listType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(lastScreenName + "已成交");
        // Keeps the inherited screenName when right-menu data exists, as the other lists do.
        screenName = !hasRightMenuData ? lastScreenName + "已成交物件" : screenName;
        addSortButtons();
        topBar.setArrowImage(R.drawable.ico_ptr_flip);
        topBar.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingMenu2.toggle();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent first means later getIntent calls return it instead of the intent
        // that first launched the screen.
        setIntent(intent);
        initFromIntent();
        topBar.setTitle(lastScreenName + "已成交");
        screenName = !hasRightMenuData ? lastScreenName + "已成交物件" : screenName;
        // sortOrder is not reset here, so a list reopened this way keeps the direction last
        // chosen.
        onSortChanged();
    }

    private void addSortButtons() {
        View sortButton;
        TextView sortTitle;
        // 第一個排序按鈕:成交時間
        sortButton = getLayoutInflater().inflate(R.layout.sort_btn, sortBar, false);
        sortTitle = (TextView) sortButton.findViewById(R.id.title);
        sortTitle.setText("成交時間");
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortByDealTime(view);
            }
        });
        sortBar.addView(sortButton);
        // Starts newest first, and the icon matches sortOrder.
        setSortIcon(sortButton.findViewById(R.id.title), R.drawable.ico_triangle_desc);
        sortOrder = sortDesc;

        // 第二個排序按鈕:售價或租金
        sortButton = getLayoutInflater().inflate(R.layout.sort_btn, sortBar, false);
        sortTitle = (TextView) sortButton.findViewById(R.id.title);
        // isSellObjind picks the price label 售價 for sale items and otherwise the rent label 租金.
        sortTitle.setText(isSellObjind() ? "售價" : "租金");
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortByListprice(view);
            }
        });
        sortBar.addView(sortButton);
    }

    public void sortByDealTime(View view) {
        // Toggles direction; the first tap after the descending start sorts oldest to newest.
        if (Arrays.equals(sortOrder, sortDesc)) {
            sortOrder = sortAsc;
            // The icon goes on the view tagged "sortButton" inside the tapped button.
            setSortIcon(view.findViewWithTag("sortButton"), R.drawable.ico_triangle_asc);
            showProgress("成交時間由舊到新排序");
        } else {
            sortOrder = sortDesc;
            setSortIcon(view.findViewWithTag("sortButton"), R.drawable.ico_triangle_desc);
            showProgress("成交時間由新到舊排序");
        }
        // Runs in both branches; starting from descending, one tap gives ascending and a second
        // tap gives descending again.
        onSortChanged();
    }
}
