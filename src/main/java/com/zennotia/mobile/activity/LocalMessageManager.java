/*
 * Wraps LocalBroadcastManager for in-process messages. Handlers are stored by the action string
 * they report, and registerReceivers creates a receiver whose filter holds every stored action; it
 * passes each delivered intent to the handler for that action. The nested abstract handlers fix
 * the action strings: FavHandler and StaleStateHandler also unpack the intent, while
 * LoginStateHandler leaves onMessage to subclasses. sendFavBroadcast and sendLoginBroadcast post
 * intents with matching actions. Handlers must be added before registerReceivers, and
 * unregisterReceivers removes each receiver created so far.
 */
package com.zennotia.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle Android's LocalBroadcast message.<br />
 * Extend it and implement {@link MessageHandler} or existing abstract classes within the extended class may make things easier.<br />
 * <br />
 * Usage Example:<br /><hr />
 * <div><pre>
 * new LocalMessageManager(context)
 * .addHandler(new LocalMessageManager.StaleStateHandler() {
 *          public void onStale() {
 *                  // do your stuff, e.g. refresh(?)
 *          }
 *  })
 * .registerReceivers();
 * </pre></div>
 *
 */
public class LocalMessageManager {

    public LocalBroadcastManager localBroadcastManager;

    /**
     * Keyed by getAction(); adding a second handler with the same action replaces the first.
     */
    public final Map<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();

    /**
     * Each registerReceivers call appends one receiver here, and unregisterReceivers walks this
     * whole list.
     */
    public final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    public final Logger logger = LoggerFactory.getLogger(LocalMessageManager.class);

    public interface MessageHandler {

        String getAction();

        void onMessage(Intent intent);
    }

    public abstract static class LoginStateHandler implements MessageHandler {

        @Override
        public String getAction() {
            return "com.zennotia.mobile.localmessage.intent_act_logined";
        }

        public interface LoginListener {

            void onLogined();
        }
    }

    public abstract static class FavHandler implements MessageHandler {

        @Override
        public String getAction() {
            return "com.zennotia.mobile.localmessage.intent_act_fav";
        }

        @Override
        public void onMessage(Intent intent) {
            // Missing extras fall back to 0 for hid, false for fav and null for objind.
            long hid = intent.getLongExtra("hid", 0);
            boolean fav = intent.getBooleanExtra("fav", false);
            String objind = intent.getStringExtra("objind");
            onFavChanged(hid, fav, objind);
        }

        public abstract void onFavChanged(long hid, boolean fav, String objind);
    }

    public abstract static class StaleStateHandler implements MessageHandler {

        @Override
        public String getAction() {
            return "com.zennotia.mobile.localmessage.intent_act_subscribe_condition_state_stale";
        }

        @Override
        public void onMessage(Intent intent) {
            onStale();
        }

        public abstract void onStale();
    }

    public LocalMessageManager(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public LocalMessageManager addHandler(MessageHandler onMessage) {
        // getAction() is read once here, so the key is fixed when the handler is added; returns
        // this for chaining.
        handlers.put(onMessage.getAction(), onMessage);
        return this;
    }

    public void sendFavBroadcast(long hid, boolean success, String object) {
        // Uses the extra keys FavHandler.onMessage reads, so a FavHandler receives these values
        // unchanged.
        Intent intent = new Intent("com.zennotia.mobile.localmessage.intent_act_fav");
        intent.putExtra("hid", hid);
        intent.putExtra("fav", success);
        intent.putExtra("objind", object);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void sendLoginBroadcast() {
        Intent intent = new Intent("com.zennotia.mobile.localmessage.intent_act_logined");
        localBroadcastManager.sendBroadcast(intent);
    }

    public LocalMessageManager registerReceivers() {
        // Registering with no handlers throws instead of creating a receiver that matches nothing.
        if (handlers.isEmpty()) {
            throw new RuntimeException("請先呼叫#addRecieverHandle");
        }
        IntentFilter intentFilter = new IntentFilter();
        // The filter captures the actions present now; a handler added later under a new action is
        // not delivered to this receiver.
        for (String key : handlers.keySet()) {
            intentFilter.addAction(key);
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The map is read at delivery time, so a handler replaced under an existing action
                // takes effect without registering again.
                MessageHandler handle = handlers.containsKey(action) ? handlers
                        .get(action) : null;
                if (handle != null) {
                    handle.onMessage(intent);
                }
            }
        };
        receivers.add(receiver);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
        return this;
    }

    /**
     * 取消 Receiver 註冊
     */
    public void unregisterReceivers() {
        // Skips the loop when nothing was registered; the handlers map is left as it is.
        if (localBroadcastManager != null && !receivers.isEmpty()) {
            for (BroadcastReceiver receiver : receivers) {
                localBroadcastManager.unregisterReceiver(receiver);
            }
        }
    }
}
