// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, which
// needs the Google Play services app). Only getInstance() and getToken().
// The token is issued on this device: a random UUID made once and kept in the app's
// SharedPreferences file "gms_standin_messaging" (key "token"); if no application is reachable
// it is kept for the life of the process only.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    static final String PREFS_NAME = "gms_standin_messaging";
    static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;
    private String processToken;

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

    private synchronized String token() {
        Context app = currentApplication();
        if (app == null) {
            if (processToken == null) {
                processToken = UUID.randomUUID().toString();
            }
            return processToken;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    // FirebaseMessaging.getInstance() takes no Context, so the running application is looked up.
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}
