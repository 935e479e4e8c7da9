/*
 * Posts the stale-condition action through the application context's LocalBroadcastManager;
 * LocalMessageManager.StaleStateHandler listens for this action, so each registered handler of
 * that kind gets onStale.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class SubscribeStaleNotifier {

    public static void sendStaleBroadcast(Context context) {
        Intent intent = new Intent("com.zennotia.mobile.localmessage.intent_act_subscribe_condition_state_stale");
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(intent);
    }
}
