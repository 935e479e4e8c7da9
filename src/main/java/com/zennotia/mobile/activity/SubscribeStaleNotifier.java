package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;

public final class SubscribeStaleNotifier {

    public static void sendStaleBroadcast(Context context) {
        // This action must match StaleStateHandler.getAction() or no stale handler receives it.
        Intent intent = new Intent("com.zennotia.mobile.localmessage.intent_act_subscribe_condition_state_stale");
        // Passes the application context, not the caller's context.
        b3.a_2.b(context.getApplicationContext())
                .d(intent);
    }
}
