package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase instance id, which no registry serves; no Google service is reached. The
 * token is made on this device and lives until it is deleted.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        token = null;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
