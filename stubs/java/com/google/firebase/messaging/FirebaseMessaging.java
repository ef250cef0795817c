/*
 * Stand-in for Firebase Messaging: hands out one registration token per process and keeps the
 * subscribed topics in memory, where tests read them back with getSubscribedTopics().
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> TOPICS = new TreeSet<>();
    private static String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The topics subscribed now, sorted; for the app's tests. */
    public static synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(TOPICS);
    }

    /** Drops every subscription; for the app's tests. */
    public static synchronized void resetForTests() {
        TOPICS.clear();
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        TOPICS.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        TOPICS.remove(topic);
        return Tasks.forResult(null);
    }
}
