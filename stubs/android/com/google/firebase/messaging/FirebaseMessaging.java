/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, not served here,
 * and topics live on Google's servers). subscribeToTopic remembers the topic for the life of the
 * process; getSubscribedTopics() lets a test see them. A name outside [a-zA-Z0-9-_.~%]{1,900}
 * gives a failed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> topics = new LinkedHashSet<String>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9_.~%\\-]{1,900}")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        synchronized (topics) {
            // Memory only; real subscriptions outlive the process.
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }

    /** The topics subscribed so far, in order. */
    public static Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<String>(topics));
        }
    }

    /** For tests: forget every subscription. */
    public static void clearSubscribedTopicsForTest() {
        synchronized (topics) {
            topics.clear();
        }
    }
}
