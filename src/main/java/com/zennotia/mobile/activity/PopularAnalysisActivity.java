/*
 * Two requests run in sequence: the item's detail, fetched by hid and member id, then the
 * potential buyers for the zipcode that detail carries. A single progress dialog spans both
 * requests and is dismissed on every way out of either one. The result block stays hidden unless
 * the buyer request succeeds, so a failure leaves at most the item shown.
 */
package com.zennotia.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiEndpoints;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.SellMarketAreaManager;
import com.zennotia.mobile.ui.ToolbarController;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 優勢分析 of an in-stock sell item (extra "hid"): the member's item (the publisher's detail) and
 * the potential buyers of its district (sellMarket.get.potential.buyers), the members whose
 * searches and subscriptions take in that district.
 */
public class PopularAnalysisActivity extends AppBaseActivity {

    public ToolbarController toolbar;
    public ImageView itemImage;
    public TextView itemName, itemAddress, itemPrice, buyersCount, buyersText;
    public View resultBlock;
    public long hid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popular_analysis);

        toolbar = new ToolbarController(this).setTitle("優勢分析");
        itemImage = (ImageView) findViewById(R.id.popular_item_image);
        itemName = (TextView) findViewById(R.id.popular_item_name);
        itemAddress = (TextView) findViewById(R.id.popular_item_address);
        itemPrice = (TextView) findViewById(R.id.popular_item_price);
        buyersCount = (TextView) findViewById(R.id.popular_buyers_count);
        buyersText = (TextView) findViewById(R.id.popular_buyers_text);
        resultBlock = findViewById(R.id.popular_result_block);
        resultBlock.setVisibility(View.GONE);

        // A missing extra reads as 0, which the check below treats as no item.
        hid = getIntent().getLongExtra("hid", 0L);
        Member member = getCurrentMember();
        // Without an item or a signed-in member, no request is sent and the screen closes.
        if (hid == 0L || member == null) {
            showErrorToast();
            finish();
            return;
        }
        loadItem(member);
    }

    public void loadItem(Member member) {
        showProgress("資料讀取中");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("hid", String.valueOf(hid));
        params.put("uid", String.valueOf(member.getId()));
        new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                dismissProgress();
                // The server's own message is preferred, and the generic network error is the
                // fallback.
                showToast(StringUtils.isEmpty(response.getMessage()) ? getString(R.string.msg_network_error) : response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                JsonObject item = null;
                try {
                    if (!response.empty()) {
                        JsonObject data = new JsonParser().parse(response.getJsonData()).getAsJsonObject();
                        // Only a JSON object under "item" counts; a missing, null or non-object
                        // value, like a parse error, leaves item null.
                        item = data.has("item") && data.get("item").isJsonObject() ? data.getAsJsonObject("item") : null;
                    }
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                }
                // The progress is dismissed here only on failure; on success it stays up until
                // loadBuyers ends.
                if (item == null) {
                    dismissProgress();
                    showErrorToast();
                    return;
                }
                showItem(item);
                // The area label is the city text followed by the area text, for example "X" and
                // "Y" give "XY"; missing fields add "".
                loadBuyers(text(item, "zipcode"), text(item, "city") + text(item, "area"));
            }
        }, ApiEndpoints.SALE_DETAIL_URL, params).execute();
    }

    public static String text(JsonObject o, String key) {
        // A missing key or a JSON null gives "", so callers never receive null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    public void showItem(JsonObject item) {
        itemName.setText(text(item, "hname"));
        itemAddress.setText(text(item, "address"));
        itemPrice.setText(text(item, "price"));
        String image = text(item, "image");
        // With no image URL, the view keeps whatever the layout sets.
        if (StringUtils.isNotEmpty(image)) {
            ImageLoader.getInstance().displayImage(image, itemImage);
        }
    }

    public void loadBuyers(String zipcode, final String areaName) {
        // Without a zipcode the buyer request cannot be made, so the shared progress ends here
        // with an error.
        if (StringUtils.isEmpty(zipcode)) {
            dismissProgress();
            showErrorToast();
            return;
        }
        new SellMarketAreaManager(this).fetchPotentialBuyers(zipcode, new SellMarketAreaManager.PotentialBuyersCallback() {
            @Override
            public void onResult(String error, Map<String, String> alert, Integer potentialBuyers, String areasJson, Map<String, String> selectedArea) {
                dismissProgress();
                // An error text or a null count are both treated as failure; the error is shown
                // when present, otherwise the data-error text.
                if (StringUtils.isNotEmpty(error) || potentialBuyers == null) {
                    showToast(StringUtils.isEmpty(error) ? getString(R.string.txt_data_error) : error);
                    return;
                }
                // -1: the server has no figures for the district.
                int count = Math.max(0, potentialBuyers);
                buyersCount.setText(String.valueOf(count));
                buyersText.setText(count > 0
                        ? String.format("位潛在買家正在關注%s的物件", areaName)
                        : String.format("目前%s尚無潛在買家", areaName));
                resultBlock.setVisibility(View.VISIBLE);
            }
        });
    }
}
