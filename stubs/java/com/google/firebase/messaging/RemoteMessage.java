/*
 * Stand-in for Firebase Messaging: one push message read from a Bundle. The String entries
 * "from" (the sender, e.g. "/topics/news_ru") and "notification_body" (the notification text)
 * are taken out; every other String entry is the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String KEY_FROM = "from";
    public static final String KEY_NOTIFICATION_BODY = "notification_body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null && !KEY_FROM.equals(key) && !KEY_NOTIFICATION_BODY.equals(key)) {
                data.put(key, value);
            }
        }
        from = bundle.getString(KEY_FROM);
        String body = bundle.getString(KEY_NOTIFICATION_BODY);
        notification = body == null ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
