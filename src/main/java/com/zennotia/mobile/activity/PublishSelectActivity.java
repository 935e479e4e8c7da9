/*
 * A deprecated stock-item picker for publishing. It fetches a publishing product with its quota,
 * lists stock items, lets the user tick items up to that quota, and passes the picks with the
 * product to PublishConfirmActivity. onCreate turns off automatic loading, replaces the inherited
 * list callback, wires list taps and calls loadPublishAmount. That request's callback stores the
 * product and only then requests the list, so the product is known before items arrive. The
 * toolbar's publish button is enabled and wired to publishClickListener only while a selection
 * exists.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.BasicProduct;
import com.zennotia.mobile.data.PubItemSearchResult;
import com.zennotia.mobile.data.SimpleItem;
import com.zennotia.mobile.ui.PubItemAdapter;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;
import com.zennotia.mobile.R;

/**
 * 選擇待刊登物件
 */
@Deprecated
public class PublishSelectActivity extends PubItemListActivity {

    /**
     * Rebuilt from the current selection each time the publish button is pressed.
     */
    public ArrayList<SimpleItem> pickedItems;

    /**
     * Null until the amount request succeeds; then filled from the response's prods field and used
     * for the quota checks and count message.
     */
    public BasicProduct selectedProduct;

    public View.OnClickListener publishClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            pickedItems = new ArrayList<SimpleItem>();
            // Items are collected in the order their positions were selected, read from the
            // adapter by position.
            for (int pos : selectedPositions) {
                pickedItems.add((SimpleItem) adapter.getItem(pos));
            }

            if (pickedItems.size() > 0) {
                Intent intent = new Intent(getSelf(), PublishConfirmActivity.class);

                Bundle bundle = new Bundle();
                // The product goes in a nested bundle under "bundle" and the items as a parcelable
                // list under "pubItems".
                bundle.putSerializable("basicProduct", selectedProduct);
                intent.putExtra("bundle", bundle);
                intent.putParcelableArrayListExtra("pubItems", pickedItems);

                PubItemListActivity.logger.debug(">>>> pubItems size: " + pickedItems.size());

                startActivity(intent);
                // Selection is cleared once the confirmation screen has been launched.
                selectedPositions.clear();

            }
            else {
                Toast.makeText(PublishSelectActivity.this, "您尚未挑選刊登物件",
                        Toast.LENGTH_LONG)
                        .show();
            }

        }
    };

    /**
     * getSrc, getListType and getTitleResId all return 1; getTitleResId also serves as the
     * adapter's display mode below.
     */
    @Override
    public Integer getSrc() {
        return 1;
    }

    /**
     * The items waiting to be published are the ones in stock (list type 1), as on
     * StockItemListCheckedActivity.
     */
    @Override
    public Integer getListType() {
        return 1;
    }

    @Override
    public Integer getTitleResId() {
        return 1;
    }

    @Override
    public String getCountLabel() {
        // Count label and format are both empty; the count message is written by the request
        // callback in onCreate.
        return "";
    }

    @Override
    public String getCountFormat() {
        return "";
    }

    @Override
    public ArrayAdapter<SimpleItem> createAdapter() {
        return new PubItemAdapter(getSelf(), R.layout.layout_pub_item) {
            @Override
            public Integer getDisplayMode() {
                // Display mode is whatever getTitleResId returns, 1 here, and selection is
                // switched on.
                return PublishSelectActivity.this.getTitleResId();
            }

            @Override
            public boolean isSelectionEnabled() {
                return true;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PubItemListActivity.logger.debug("onCreate callback");
        // Set before super.onCreate so the flag is already off while the base class initializes;
        // the list is requested only after the publish amount arrives.
        autoLoad = false;
        super.onCreate(savedInstanceState);

        sortBar.setVisibility(View.GONE);

        topBar = new ToolbarController(this)
                .setTitle(getString(R.string.pub_pick_items))
                .showButton("進行刊登");
        // The publish button stays disabled until an item is selected.
        topBar.setButtonEnabled(false);
        topBar.applyDefaultStyle();

        // Replaces the inherited list callback: each success appends a page, writes the count
        // message on page 1 and advances pageNum.
        requestCallback = new ApiRequest.ApiCallback(this) {

            @Override
            public void onRequestFailed(ApiResponse resp) {
                dismissProgress();
                Toast.makeText(PublishSelectActivity.this,
                        getString(R.string.err_request_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestSuccess(ApiResponse resp) {
                PubItemSearchResult result = new Gson()
                        .fromJson(resp.getJsonData(), PubItemSearchResult.class);
                adapter.addAll(result.getItems());

                if (pageNum == 1) {
                    // A null quota is shown as 0; for example, total 12 and quota 5 gives a
                    // message of 12 stock items and 5 publishable slots.
                    String msg = String.format("共有 <font color='#ff8a00'>%d</font> 筆庫存物件，<font color='#ff8a00'>%d</font> 筆額度可刊登",
                            result.getTotal(), selectedProduct.getQuota() != null ? selectedProduct.getQuota() : 0);
                    message.setText(Html.fromHtml(msg),
                            TextView.BufferType.SPANNABLE);
                }

                ++pageNum;

                // 是否為最後一頁
                if (adapter.getCount() == result.getTotal().longValue()) {
                    if (!reachedEnd) {
                        reachedEnd = true;
                    }
                }

                firstPageLoading = false;

                dismissProgress();

            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 檢查刊登，如果不能刊登就返回

                if (selectedProduct != null
                        && (selectedProduct.getQuota() == null || selectedProduct.getQuota() == 0)) {
                    showToast("無刊登額度");
                    return;
                }

                CheckBox checkBox = view.findViewById(R.id.checkBox);
                checkBox.toggle();

                if (checkBox.isChecked()) {
                    // The first pick is allowed once the check above has passed; after that, with
                    // quota 3 and three already picked, a fourth check is undone with a warning.
                    if ((selectedPositions.size() != 0) && (selectedProduct != null)
                            && (selectedPositions.size() >= selectedProduct.getQuota())) {
                        checkBox.setChecked(false);
                        Toast.makeText(PublishSelectActivity.this, "您挑選的物件數量超過可刊登額度",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    view.setBackgroundColor(
                            getResources().getColor(R.color.selection_checked));
                    selectedPositions.add(position);
                }
                else {
                    view.setBackgroundColor(
                            getResources().getColor(R.color.activated_background));
                    selectedPositions.remove(position);
                }

                // The button's enabled state and listener follow whether anything is selected.
                if (selectedPositions.isEmpty()) {
                    topBar.setButtonEnabled(false);
                    topBar.setButtonListener(null);
                }
                else {
                    topBar.setButtonEnabled(true);
                    topBar.setButtonListener(publishClickListener);
                }
            }
        });

        // Starts the chain: amount request, then product, then the item list.
        loadPublishAmount();
    }

    public void loadPublishAmount() {
        HashMap<String, String> params = new HashMap<String, String>();
        // hid is sent only when present; otherwise the request goes out with no parameters.
        Long hid = getHid2();
        boolean result = hid == null;
        if (!result) {
            params.put("hid", hid.toString());
        }
        new ApiRequest(publishRequestCallback, "item.publish.get.amount", params)
                .execute();
    }

    /**
     * Assigned at construction, so it exists before onCreate calls loadPublishAmount.
     */
    public ApiRequest.ApiRequestCallback publishRequestCallback = new ApiRequest.ApiCallback(this) {

        @Override
        public void onRequestFailed(ApiResponse resp) {
            dismissProgress();
            Toast.makeText(PublishSelectActivity.this,
                    getString(R.string.err_request_failed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(ApiResponse resp) {

            try {

                JSONObject obj = new JSONObject(resp.getJsonData());

                // If type or prods is missing, getString throws, and the catch leaves
                // selectedProduct unset with no list requested.
                obj.getString("type");
                selectedProduct = new Gson().fromJson(obj.getString("prods"),
                        BasicProduct.class);
                // The list is requested only after selectedProduct is set, so the count message
                // and quota checks can use it.
                requestItemList();

            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
}
