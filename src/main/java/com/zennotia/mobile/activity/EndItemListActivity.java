/*
 * Lists closed items for the list type kept by PubItemListActivity, with a sort bar of two
 * buttons: close time and a price label that depends on listType. onCreate and onNewIntent both
 * set the title from lastScreenName. They also set the count label from it unless right-menu data
 * exists. Close time starts descending and flips direction on each tap. Every sort change goes
 * through the inherited sortOrder and onSortChanged().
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

public class EndItemListActivity extends PubItemListActivity{

    /**
     * Field and direction pairs assigned to sortOrder. Because they are arrays, the toggle
     * compares them with Arrays.equals rather than ==.
     */
    public String[] sortAsc = new String[]{"endtime","asc"}, sortDesc = new String[]{"endtime","desc"};

    @Override
    public ArrayAdapter<SimpleItem> createAdapter() {
        return new PubItemAdapter(getSelf(), R.layout.pub_item_list_item_buy){
            @Override
            public Integer getDisplayMode() {
                // Reuses getTitleResId's value, so the adapter's display mode and the title id
                // stay the same number.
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
        return screenName;
    }

    @Override
    public Integer getTitleResId() {
        return 3;
    }

    @Override
    public String getObjInd() {
        return listType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(lastScreenName+"關閉中");
        // Keeps the inherited screenName when right-menu data exists; otherwise builds it from
        // lastScreenName.
        screenName = !hasRightMenuData ? lastScreenName+"關閉中物件" : screenName;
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
        // setIntent comes first, so getIntent() returns the new intent by the time initFromIntent
        // runs.
        setIntent(intent);
        initFromIntent();
        topBar.setTitle(lastScreenName+"關閉中");
        // As in onCreate, keeps the inherited screenName when right-menu data exists.
        screenName = !hasRightMenuData ? lastScreenName+"關閉中物件" : screenName;
        // Reloads the list with whatever sortOrder is already set.
        onSortChanged();
    }


    private void addSortButtons() {
        View sortButton; TextView sortTitle;
        //第一個排序按鈕:關閉時間
        sortButton = getLayoutInflater().inflate(R.layout.sort_btn, sortBar, false);
        sortTitle = (TextView) sortButton.findViewById(R.id.title);
        sortTitle.setText("關閉時間");
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortByCloseTime(view);
            }
        });
        sortBar.addView(sortButton);
        // The descending icon matches sortOrder = sortDesc set next, so the first tap on this
        // button switches to ascending.
        setSortIcon(sortButton.findViewById(R.id.title), R.drawable.ico_triangle_desc);
        sortOrder = sortDesc;

        //第二個排序按鈕:售價或租金
        sortButton = getLayoutInflater().inflate(R.layout.sort_btn, sortBar, false);
        // Only listType "S" gets the first label; any other value, including null, gets the
        // second, since equals is called on the literal.
        String entry = "S".equals(listType) ? "售價" : "租金";
        sortTitle = (TextView) sortButton.findViewById(R.id.title);
        sortTitle.setText(entry);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortByListprice(view);
            }
        });
        sortBar.addView(sortButton);
    }

    public void sortByCloseTime(View view){
        // From descending it goes to ascending, and from anything else, including an order set by
        // the price button, it goes to descending.
        if(Arrays.equals(sortOrder, sortDesc)) {
            sortOrder = sortAsc;
            // The icon view is found by tag inside the tapped button, so the sort_btn layout must
            // tag a view "sortButton".
            setSortIcon(view.findViewWithTag("sortButton"), R.drawable.ico_triangle_asc);
            showProgress("關閉時間由舊到新排序");
        }else {
            sortOrder = sortDesc;
            setSortIcon(view.findViewWithTag("sortButton"), R.drawable.ico_triangle_desc);
            showProgress("關閉時間由新到舊排序");
        }
        onSortChanged();
    }
}
