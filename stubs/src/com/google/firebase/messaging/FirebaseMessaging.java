// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, a host SDK that needs
// Google Play services and Google's servers). getToken() answers this install's token: made once (random, UUID
// based) and kept in the application's SharedPreferences, as the real SDK keeps its token; deleteToken() forgets it,
// so the next getToken() makes a new one. The application is the process's current one (the real SDK gets it from
// its init provider); with none, the token lives in memory.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging instance;

    private String memoryToken;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        synchronized (this) {
            SharedPreferences prefs = prefs();
            String token = prefs != null ? prefs.getString(KEY_TOKEN, null) : memoryToken;
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
                if (prefs != null) {
                    prefs.edit().putString(KEY_TOKEN, token).commit();
                } else {
                    memoryToken = token;
                }
            }
            return Tasks.forResult(token);
        }
    }

    public Task<Void> deleteToken() {
        synchronized (this) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                prefs.edit().remove(KEY_TOKEN).commit();
            }
            memoryToken = null;
            return Tasks.forResult(null);
        }
    }

    private static SharedPreferences prefs() {
        Application application = ActivityThread.currentApplication();
        return application == null ? null : application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
