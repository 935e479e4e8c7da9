// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, a host SDK: pushes
// come from Google's servers through Google Play services). A Service that, like the real one, takes the message
// intents it is started with on a background thread: action com.google.android.c2dm.intent.RECEIVE, whose extras
// are the message, goes to onMessageReceived(new RemoteMessage(extras)); action
// com.google.firebase.messaging.NEW_TOKEN goes to onNewToken(the "token" extra). It stops itself when idle.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int pending;

    /** Messages arrive by onStartCommand; the service is not bound to. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        synchronized (this) {
            pending++;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
                        onNewToken(intent.getStringExtra("token"));
                    } else if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
                    }
                } finally {
                    synchronized (FirebaseMessagingService.this) {
                        if (--pending == 0) {
                            stopSelfResult(startId);
                        }
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /** Called on a background thread for each message; the app overrides it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called on a background thread when the install's token changed; the app overrides it. */
    public void onNewToken(String token) {
    }
}
