/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which the Maven
 * registry reachable here does not serve. It has only the members the app calls
 * (AnalyticsTracker) and records nothing: events are accepted and dropped, since the analytics
 * service behind them is not rebuilt here.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/** Firebase Analytics' entry point; every event logged through it is dropped. */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /** One shared instance per process, as in Firebase; the context is not used. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Drops the event: nothing is stored or sent. */
    public void logEvent(String name, Bundle params) {
    }
}
