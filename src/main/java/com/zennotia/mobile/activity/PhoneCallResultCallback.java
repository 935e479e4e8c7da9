/*
 * Handles the answer to an item's call receipt. It adds the item's hid to the activity's called
 * set, refreshes that item's row so its button shows as called, and hides the progress indicator.
 */
package com.zennotia.mobile.activity;

import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.manager.AppTrackManager;

public class PhoneCallResultCallback implements AppTrackManager.ReceiptCallback {

    public final ResvItemHandler handler;
    public final Item item;

    public PhoneCallResultCallback(ResvItemHandler handler, Item item) {
        this.handler = handler;
        this.item = item;
    }

    @Override
    public void onResult(boolean isDBExecSuccess) {
        // 記錄回電物件，掛化button
        String hidStr = String.valueOf(item.getHid());
        // The hid is recorded even when isDBExecSuccess is false.
        ResvListPhoneCallActivity.getCalledHids(handler.activity).add(hidStr);
        handler.activity.recommendList.updateItem(hidStr);
        handler.activity.dismissProgress();
    }
}
