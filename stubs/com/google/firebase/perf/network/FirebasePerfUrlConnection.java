package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's URL connection wrapper, which no registry serves; no network
 * timings are collected, and the connection is handed back as it is.
 */
public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {}

    public static Object instrument(Object connection) {
        return connection;
    }
}
