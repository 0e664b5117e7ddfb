/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid, not served here): the
 * registration token FirebaseInstanceId gives this install.
 */
package com.google.firebase.iid;

/**
 * Real InstanceIdResult also has getId().
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
