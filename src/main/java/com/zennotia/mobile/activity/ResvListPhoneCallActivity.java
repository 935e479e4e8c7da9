/*
 * Drives a list of nearby recommended items reached through a phone-call flow. createConfig reads
 * hid, objind and featureFrom from the launching intent. buildRequestParams turns that hid and the
 * page into request parameters, and createCallback installs a ResvItemHandler for row clicks.
 * calledHids keeps the hids called during this activity's life, so rows can show whether they were
 * called; showItemsWithFilter carries out a chosen item's call.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;

import com.zennotia.mobile.manager.AppTrackManager;
import com.zennotia.mobile.ui.ItemCardListView;

import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ResvListPhoneCallActivity
        extends RecommendListBaseActivity<ResvListPhoneCallActivity.CallState> {

    public class CallState extends RecommendListBaseActivity.ListConfig {
        public String hid;
    }

    public CallState callState;
    /**
     * Holds hids as strings; calling the same item twice keeps a single entry.
     */
    public Set<String> calledHids = new HashSet<>();

    public static Set<String> getCalledHids(ResvListPhoneCallActivity activity) {
        return activity.calledHids;
    }

    /**
     * Calls a recommended item's contact: the numbers to dial (memo is the contact's note, shown
     * with them) and the call receipt, whose answer goes to callback.
     */
    public void showItemsWithFilter(List<String> phones, String objind, Long hid, String fromType, String fromId,
            String memo, AppTrackManager.ReceiptCallback callback) {
        // Progress from callItem is hidden first; the memo, if non-empty, appears as a toast
        // before the receipt is sent and the numbers are listed.
        dismissProgress();
        if (StringUtils.isNotEmpty(memo)) {
            showToast(memo);
        }
        LOG.debug("call {} item {}", objind, hid);
        new AppTrackManager(this).sendItemCallReceipt(hid, fromType, fromId, callback);
        showListMessage(phones);
    }

    @Override
    public String getHeaderTitle() {
        return "推薦鄰近好屋";
    }

    @Override
    public Map<String, Object> buildRequestParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        // A null hid falls back to a fixed default. page is sent only past the first page, so a
        // page-1 request carries hid alone.
        params.put("hid", ((CallState) config).hid == null ? "190200083" : ((CallState) config).hid);
        if (page > 1) {
            params.put("page", page);
        }
        return params;
    }

    @Override
    public ItemCardListView.ItemActionListener createCallback() {
        return new ResvItemHandler(this);
    }

    @Override
    public CallState createConfig() {
        log.debug("init callback");

        Intent intent = this.getIntent();
        CallState state = new CallState();
        callState = state;
        // A missing extra reads as 0L, so hid becomes the string "0" rather than null.
        state.hid = String.valueOf(intent.getLongExtra("hid", 0L));
        state.objind = intent.getStringExtra("objind");
        state.featureFrom = intent.hasExtra("featureFrom") ?
                intent.getStringExtra("featureFrom") : null;

        return state;
    }

}
