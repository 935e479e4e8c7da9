package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.SimpleItem;
import com.zennotia.mobile.ui.PubItemAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the member's published ("曝光上架" / "上架中") items (PublListType itemForSale, so the
 * server's list type 0). They can be sorted by listing time or by price or rent.
 */
public class ActiveItemListActivity extends PubItemListActivity {

    @Override
    public ArrayAdapter<SimpleItem> createAdapter() {
        PubItemAdapter adapter = new PubItemAdapter(getSelf(), R.layout.pub_item_list_item_buy) {
            @Override
            public Integer getDisplayMode() {
                // Display mode 2 shows the listing date and the manual updates left.
                return getTitleResId();
            }

            @Override
            public boolean isSelectionEnabled() {
                return false;
            }
        };
        // A listing near the end of its term shows 延長, which opens its renewal page.
        adapter.setExtendEnabled(true);
        adapter.setItemListener(new PubItemAdapter.ItemActionListener() {
            @Override
            public void onExtendClick(View view, SimpleItem item) {
                openExtendPage(item);
            }

            @Override
            public void onDetailClick(View view, SimpleItem item) {
                openItemDetail(item.getHid(), false);
            }
        });
        return adapter;
    }

    /**
     * The renewal (payment) page of a listing, signed in; a renewal done comes back as "succ" with
     * request code 6, and the list reloads.
     */
    public void openExtendPage(SimpleItem item) {
        Map<String, String> query = new HashMap<>();
        query.put("ehid", String.valueOf(item.getHid()));
        query.put("objind", listType);
        query.put("kind", "extend");
        Intent intent = new Intent(this, ItemExtendActivity.class);
        intent.putExtra("loc", getUrlWithParams(getUrl("pay/deduct_confirm", query), null));
        startActivityForResult(intent, 6);
    }

    @Override
    public String getCountLabel() {
        return screenName;
    }

    @Override
    public Integer getTitleResId() {
        return 2;
    }

    @Override
    public String getObjInd() {
        return listType;
    }

    /**
     * Sell lists are "曝光上架"; rent lists are "出租上架中".
     */
    public String getActiveTitle() {
        return isSellObjind() ? "曝光上架" : lastScreenName + "上架中";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(getActiveTitle());
        // Keeps the inherited screenName when right-menu data exists, as the other lists do.
        screenName = !hasRightMenuData ? getActiveTitle() + "物件" : screenName;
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
        setIntent(intent);
        initFromIntent();
        topBar.setTitle(getActiveTitle());
        screenName = !hasRightMenuData ? getActiveTitle() + "物件" : screenName;
        onSortChanged();
    }

    private void addSortButtons() {
        View sortButton;
        TextView sortTitle;
        // 第一個排序按鈕:上架時間
        sortButton = getLayoutInflater().inflate(R.layout.sort_btn, sortBar, false);
        sortTitle = (TextView) sortButton.findViewById(R.id.title);
        sortTitle.setText("上架時間");
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortByModTime(view);
            }
        });
        sortBar.addView(sortButton);
        // Starts newest first, and the icon matches sortOrder.
        setSortIcon(sortButton.findViewById(R.id.title), R.drawable.ico_triangle_desc);
        sortOrder = ORDER_MODTIME_DESC;

        // 第二個排序按鈕:售價或租金
        sortButton = getLayoutInflater().inflate(R.layout.sort_btn, sortBar, false);
        sortTitle = (TextView) sortButton.findViewById(R.id.title);
        sortTitle.setText(isSellObjind() ? "售價" : "租金");
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortByListprice(view);
            }
        });
        sortBar.addView(sortButton);
    }
}
