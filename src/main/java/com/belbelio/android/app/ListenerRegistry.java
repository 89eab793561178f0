/*
 * Lazily creates one shared registry under a class lock that is taken on every getInstance call;
 * the CallRecord list it holds starts empty.
 */
package com.belbelio.android.app;

import com.belbelio.android.model.CallRecord;

import java.util.ArrayList;

public class ListenerRegistry {
    private ArrayList<CallRecord> listeners = new ArrayList<>();

    private static ListenerRegistry instance = null;
    public static ListenerRegistry getInstance() {
        synchronized (ListenerRegistry.class) {
            if (instance == null) {
                instance = new ListenerRegistry();
            }
        }
        return instance;
    }
}
