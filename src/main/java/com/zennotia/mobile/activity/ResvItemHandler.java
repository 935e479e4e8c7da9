/*
 * Supplies the list callbacks for the phone-call recommendation list. bindButton styles each row's
 * button by whether the item's hid is in the activity's called set. A row click can lead to
 * callItem, which shows progress, hands the contact details and a PhoneCallResultCallback to the
 * activity, and records a preference event. The handler is an inner ListCallback bound to the
 * activity it keeps.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

import app.browser.ViewUtils;

import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Item;

public class ResvItemHandler extends RecommendListBaseActivity<ResvListPhoneCallActivity.CallState>.ListCallback {

    public final ResvListPhoneCallActivity activity;

    public ResvItemHandler(ResvListPhoneCallActivity activity) {
        // activity.super() makes the given activity the enclosing instance of this inner
        // ListCallback, so the base callback works against that same activity.
        activity.super();
        this.activity = activity;
    }

    @Override
    public void prepareIntent(Item item, Intent intent) {
    }

    @Override
    public void onItemClick(Item item, View view, int position) {
        RecommendListBaseActivity.log.debug("onResv: " + item.toString());

        // A click starts a call only while isRefreshing() reports true; otherwise the activity's
        // map is reset and nothing is dialed.
        if (activity.isRefreshing()) {
            callItem(item);
        } else {
            activity.resetMap();
        }
    }

    @Override
    public void bindButton(Item item, Button button, View view) {

        button.setText("撥打電話");
        // Hids are compared as strings, matching what PhoneCallResultCallback adds, so a Long hid
        // of 42 matches the stored entry "42".
        boolean AlreadyCalled = ResvListPhoneCallActivity.getCalledHids(activity).contains(String.valueOf(item.getHid()));
        //設定button顏色
        int[] color =  new int[2];
        if (AlreadyCalled) {
            color[0] = Color.parseColor("#D98494");
            color[1] = Color.parseColor("#F08D8D");
        } else {
            color[0] = Color.parseColor("#c41b39");
            color[1] = Color.parseColor("#f73131");
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
        drawable.setCornerRadius(15);
        ViewUtils.setBackgroundDrawable(button, drawable);
        // Called items get the paler gradient above plus the "call again" label in place of "make
        // phone call".
        if(AlreadyCalled) {
            button.setText("再打一次");
        }
    }

    @Override
    public void onCardClick(Item item) {
        super.onCardClick(item);
    }

    /**
     * showProgress runs before the dialog opens. The callback records the call once a result
     * arrives.
     */
    public final void callItem(Item item) {
        activity.showProgress();
        activity.showItemsWithFilter(
                item.getItemContact().getPhoneNums(),
                item.getObjind(),
                item.getHid(),
                item.getFromType(),
                item.getFromId(),
                item.getItemContact().getItemMemo(),
                new PhoneCallResultCallback(ResvItemHandler.this, item)
        );
    // The preference is written right after showItemsWithFilter returns, without waiting for the
    // receipt callback.
    String objind = activity.getObjind();
    activity.setPreference(objind, AnalyticsEvents.phoneCallRecomListBtn);
    }
}
