// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, which
// needs the Google Play services app). Only getInstance() and getToken().
// The token is issued on this device: a random UUID made once and kept in the app's
// SharedPreferences file "gms_standin_messaging" (key "token").
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS_NAME = "gms_standin_messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The returned task is already complete with the token; as with any served Task, listeners
     * added without an executor run later on the main looper.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token());
    }

    // getInstance() takes no Context, so the token is kept in the running application's preferences.
    private synchronized String token() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
