/*
 * Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Firebase's servers
 * that no machine here has. It keeps only what the app calls: getInstance() and getToken(). The token is a
 * random one made once per process, handed back as a real, completed play-services Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        token = hex.toString();
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
