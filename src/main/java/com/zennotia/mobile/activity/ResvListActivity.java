/*
 * Shows recommended nearby items after an inquiry. Its config comes from the launching intent:
 * advanceNo, objind, featureFrom and a JSON "params" map that also supplies isAdvance. Each
 * request sends advanceNo, plus the page number after the first page. On reserve, the card
 * callback submits a contact through InquiryManager, tracks the lead and marks the hid as
 * reserved. reservedHids controls how each reserve button looks, and onActivityResult also marks
 * hids that were reserved from the detail screen. An isAdvance of 0 selects reservation wording;
 * any other value selects callback wording.
 */
package com.zennotia.mobile.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.manager.InquiryManager;
import com.zennotia.mobile.ui.ItemCardListView;

import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;
import app.browser.ViewUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ResvListActivity extends RecommendListBaseActivity<ResvListActivity.ResvConfig> {
    /**
     * Set in createConfig to the same object that onCreate stores in config.
     */
    public ResvConfig params;
    /**
     * Hids reserved during this screen's life, stored as String.valueOf(getHid()) so they match
     * the values used by onActivityResult and updateReserveButton.
     */
    public Set<String> reservedHids = new HashSet<>();


    /**
     * Kept in a field so showReserveDialog can skip opening a second dialog while one is still
     * showing.
     */
    public AlertDialog dialog = null;


    public static ResvListActivity.ResvConfig getParams(ResvListActivity self) {
        return self.params;
    }

    public class ResvConfig extends ListConfig {
        public Map<String, Object> requestParams;
        public Integer isAdvance;
        public String advanceNo;
    }

    @Override
    public String getHeaderTitle() {
        return "推薦鄰近好屋";
    }

    @Override
    public Map<String, Object> buildRequestParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        // fallback advance number when none was passed in
        params.put("advanceNo", (config.advanceNo == null) ? "190200083": config.advanceNo);
        // Page 1 sends no page key; page 3, for example, produces {advanceNo, page=3}.
        if (page > 1) {
            params.put("page", page);
        }
        return params;
    }


    @Override
    public ItemCardListView.ItemActionListener createCallback() {
        class ListCallbackImpl extends ListCallback {

            @Override
            public void prepareIntent(Item item, Intent intent) {
                // Every detail intent opened from this list is marked advRecom, and advanceNo is
                // added only when the item has a fromType.
                intent.putExtra("advRecom", true);
                log.debug("objind: " + config.objind +
                        ", hid: " + item.getHid() +
                        ", fromId: " + item.getFromId() +
                        ", fromType: " + item.getFromType());
                if (!StringUtils.isEmpty(item.getFromType())) {
                    intent.putExtra("advanceNo", config.advanceNo);
                }
            }

            @Override
            public void onCardClick(Item item) {
                super.onCardClick(item);
                String objind = getObjind();
                // A card click only records a preference, because the base class onCardClick just
                // logs.
                setPreference(objind, AnalyticsEvents.advRecom);
            }
            /**
             * The preferences at the end are set as soon as the request starts, not when the
             * result comes back. On error only a tag is set and the hid stays unreserved, so its
             * button stays enabled. On success, tracking runs, then the hid is marked and the
             * dialog shown. dismissProgress runs in the finally either way.
             */
            @Override
            public void onReserve(Item item, View v, int index) {
                log.debug("onResv: " + item.toString());
                showProgress();
                // The contact is submitted asynchronously, and the result arrives later in
                // onContactResult.
                new InquiryManager(ResvListActivity.this).submitContact(
                        item.getHid(),
                        getIsAdvance(),
                        config.requestParams,
                        item.getFromType(),
                        item.getFromId(),
                        (config.advanceNo == null) ? "190200083": config.advanceNo,
                        new InquiryManager.ContactCallback(){
                            @Override
                            public void onContactResult(String ah, String pno, String cno, Boolean advance, String error) {
                                try {
                                    if (!StringUtils.isEmpty(error)) {
                                        log.info(String.format("err: %s", error));
                                        showToast(getString(R.string.app_contact_jobs));
                                    } else {
                                        // Copied into a final local so the anonymous tracker guide
                                        // below can read it.
                                        final String tcipno = pno;
                                        dispatchTracker(
                                            createEventBuilder(
                                                AnalyticsEvents.purchaseX
                                            ).withProduct(
                                                "推薦鄰近好屋",
                                                (ResvListActivity.this.getIsAdvance() == 0) ? "預約看屋": "回電解說",
                                                null,null,
                                                null,
                                                new ProductTrackerGuide(){
                                                    @Override
                                                    public void updateTracker(ProductTracker tracker) {
                                                        tracker.put("advRecomTcipno", tcipno);
                                                    }
                                                }
                                            )
                                        );

                                        String listType = item.getFromType(), listMark = getFeatureFrom(), eventType = AnalyticsEvents.sellFinishList;
                                        // The phone number for analytics comes from the "tel"
                                        // entry of the launch params, or is null when no params
                                        // were passed.
                                        String phoneAnalyticsName = (getParams(ResvListActivity.this).requestParams == null) ? null : (String) getParams(ResvListActivity.this).requestParams.get("tel");
                                        trackItemView(item, eventType, index, -1);
                                        trackItemView(item, item.getFromType(), phoneAnalyticsName);

                                        // The price falls back to getPriceraw when getRawPrice is
                                        // null.
                                        trackLead(item.geteHid(), item.getHname(),
                                                item.getCity(), item.getArea(),
                                                (item.getRawPrice() != null) ?
                                                        item.getRawPrice(): item.getPriceraw());

                                        // Marking the hid first refreshes the card's button before
                                        // the confirmation dialog opens.
                                        markReserved(String.valueOf(item.getHid()));
                                        showReserveDialog();
                                    }
                                } finally {
                                    dismissProgress();
                                }
                            }
                        });

                String objind = getObjind();
                setPreference(objind, (getIsAdvance() == 0) ?
                                AnalyticsEvents.itemReservation : AnalyticsEvents.itemCallback
                );

                setPreference(objind, AnalyticsEvents.advRecomListBtn);
            }

            @Override
            public void updateReserveButton(Item item, Button btn, View v) {
                btn.setText(getIsAdvance() == 0 ? "立即預約" : "回電解說");

                // A hid in reservedHids gets a grey gradient, the "reserved" text and a disabled
                // button; any other hid gets a red gradient and an enabled button.
                boolean disabled = reservedHids.contains(String.valueOf(item.getHid()));
                int colorA, colorB;
                if (disabled) {
                    colorA = Color.parseColor("#a7a7a7");
                    colorB = Color.parseColor("#8c8c8c");
                }else {
                    colorA = Color.parseColor("#c41b39");
                    colorB = Color.parseColor("#f73131");
                }
                GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{colorA, colorB});
                // GradientDrawable takes the radius in pixels, not dp.
                g.setCornerRadius(15);
                ViewUtils.setBackgroundDrawable(btn, g);
                btn.setText((disabled) ? "已成功預約": (getIsAdvance() == 0 ? "立即預約" : "回電解說"));
                btn.setEnabled(!disabled);
            }

            public String getFeatureFrom() {
                return ResvListActivity.this.getFeatureFrom();
            }
        }

        return new ListCallbackImpl();
    }

    public void markReserved(String hid) {
        // Only the first mark of a hid updates the list view, so a duplicate from onActivityResult
        // does nothing.
        if (!reservedHids.contains(hid)) {
            reservedHids.add(hid);
            recommendList.setReserved(hid);
        }

    }

    public String getFeatureFrom() {
        // Returns null until createConfig has run.
        if (this.params == null ) {
            return null;
        }
        return this.params.featureFrom;
    }
    @Override
    public ResvConfig createConfig() {
        Intent intent;

        log.debug("init callback");
        intent = getIntent();
        ResvConfig config_=new ResvConfig();
        // params is assigned here, before onCreate stores the same object in config.
        this.params = config_;

        config_.advanceNo = intent.getStringExtra("advanceNo");
        // The extra's value replaces the ListConfig default for objind.
        config_.objind = intent.getStringExtra("objind");

        config_.featureFrom = (intent.hasExtra("featureFrom")) ?
                intent.getStringExtra("featureFrom") : null;

        if (intent.hasExtra("params")) {
            String paramStr = intent.getStringExtra("params");

            // The JSON is read as a String-to-String map, so isAdvance arrives as text and is
            // parsed; for example, "1" becomes 1.
            config_.requestParams  = new Gson()
                    .fromJson(paramStr, new TypeToken<Map<String, String>>() {}.getType());

            config_.isAdvance = Integer.valueOf((String) config_.requestParams.get("isAdvance"));
        }
        return config_;
    }

    public int getIsAdvance() {
        // A missing isAdvance counts as 0, which selects the reservation wording.
        return (config.isAdvance == null) ? 0: config.isAdvance;
    }


    public void showReserveDialog() {
        // Only one confirmation dialog is shown at a time.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new AlertDialog.Builder(this).setTitle("提醒")
                .setMessage("你預約的物件已發送成功")
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button has no action of its own; pressing it just closes the dialog.
                        ;
                    }
                }).create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.debug(">>>>>>>>>>>>> onActivityResult callback");
        super.onActivityResult(requestCode, resultCode, data);
        String resvedid;
        // Code 4 matches the request code used in openDetail, and the detail screen reports a
        // reserved hid in the "resvedHid" extra.
        if (requestCode == 4) {
            if (data == null) {
                log.debug("dat empty");
                return;
            }
            if (!data.hasExtra("resvedHid")) {
                log.debug("resvedHid not found");
                return;
            }
            resvedid = data.getStringExtra("resvedHid");
            log.debug("resved hid: " + resvedid);
            markReserved(resvedid);
        }
    }
}
