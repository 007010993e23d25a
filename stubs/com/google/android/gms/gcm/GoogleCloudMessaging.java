// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM).
// Only getInstance(Context); push tokens come from the FirebaseMessaging stand-in.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
