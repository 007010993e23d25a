// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging).
// A message is a Bundle in the keys a push intent carries: "from" (sender),
// "gcm.notification.title" / "gcm.notification.body" (notification part), and every other key
// not starting with "google." or "gcm." (data part). Build one with new RemoteMessage(bundle) or
// new RemoteMessage.Builder(from).setNotification(title, body).build().
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    static final String KEY_FROM = "from";
    static final String KEY_TITLE = "gcm.notification.title";
    static final String KEY_BODY = "gcm.notification.body";

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString(KEY_FROM);
    }

    /** Null when the message has no notification part (neither title nor body). */
    public Notification getNotification() {
        if (notification == null && (bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY))) {
            notification = new Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY));
        }
        return notification;
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                if (!key.equals(KEY_FROM)
                        && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("message_type") && !key.equals("collapse_key")) {
                    String value = bundle.getString(key);
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder(String from) {
            bundle.putString(KEY_FROM, from);
        }

        /** Stand-in only: the notification part that the push server would add. */
        public Builder setNotification(String title, String body) {
            bundle.putString(KEY_TITLE, title);
            bundle.putString(KEY_BODY, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(bundle);
        }
    }
}
