/*
 * Sends screen-view events to Firebase Analytics through one shared static instance, which init
 * must set first; until then logScreenView drops events without error.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

    final private static String TAG = "AnalyticsTracker";
    final private static boolean DEBUG = false;

    private static FirebaseAnalytics firebaseAnalytics;

    public static void logScreenView(String screenName, String screenClassName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", screenClassName);
        // The bundle is built even before init has run. Returning here loses the event rather than
        // throwing.
        if(firebaseAnalytics==null) return;
        firebaseAnalytics.logEvent("screen_view",bundle);
    }


    public static void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
}
