/*
 * Tracks connectivity through one application-wide instance that listens for CONNECTIVITY_ACTION
 * broadcasts between startMonitoring and stopMonitoring. It remembers the last active network
 * type. When a broadcast shows a different type, it notifies every registered listener and then
 * NetworkConnectionChangeNotifier: a connected event for a new network, or a disconnected event
 * when none is left. Listeners sit in a Vector and are iterated from an array copy, so one can
 * register or unregister during a callback.
 */
package com.zalteria.sdk.android.internal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalteria.sdk.android.internal.common.NetworkConnectionChangeNotifier;

import java.util.Vector;

public class ServiceNetworkMonitor {

    private static final boolean DBG = false;

    private static final String TAG = "[SDK] -" + ServiceNetworkMonitor.class.getSimpleName();

    /**
     * Marks "no connected network" in mActivityNetworkType and is labelled "NoNetwork" by
     * getNetworkTypeString.
     */
    private static final int NETWORK_TYPE_NONE = -1;

    private static ServiceNetworkMonitor instance = null;

    private Context mContext;
    private boolean mIsMonitoring;
    private Vector<NetworkConnectivityListener> networkChangeListenerList;

    /**
     * Last type announced; only a change from this value produces callbacks.
     */
    private int mActivityNetworkType = NETWORK_TYPE_NONE;

    public interface NetworkConnectivityListener {

        void onNetworkConnected(NetworkInfo info);

        void onNetworkDisconnected();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            onReceiveConnectivityChanged(context, intent);
        }
    };

    private ServiceNetworkMonitor(Context context) {
        networkChangeListenerList = new Vector<NetworkConnectivityListener>();

        mContext = context;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    private int getActivtNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            return info.getType();
        }

        return NETWORK_TYPE_NONE;
    }

    /**
     * Keeps the application context, so the singleton does not hold the caller's Activity; later
     * calls ignore their context argument.
     */
    public static ServiceNetworkMonitor getInstance(Context context) {

        if (instance == null) {
            instance = new ServiceNetworkMonitor(context.getApplicationContext());
        }

        return instance;
    }

    private void innerOnNetworkConnected(NetworkInfo info) {

        // The shared notifier is called once, after the listeners, whether or not any is
        // registered.
        for (NetworkConnectivityListener networkChangeListener : networkChangeListenerList.toArray(new NetworkConnectivityListener[0])) {
            networkChangeListener.onNetworkConnected(info);
        }

        NetworkConnectionChangeNotifier.getInstance().notifyNetworkConnected(info);
    }

    private void innerOnNetworkDisconnected() {

        for (NetworkConnectivityListener networkChangeListener : networkChangeListenerList.toArray(new NetworkConnectivityListener[0])) {
            networkChangeListener.onNetworkDisconnected();
        }

        NetworkConnectionChangeNotifier.getInstance().notifyNetworkDisconnected();
    }

    private void onReceiveConnectivityChanged(Context context, Intent intent) {

        NetworkInfo info = getActiveNetworkInfo();

        // Only type changes count. For example, Wi-Fi (1) to mobile (0) gives one connected
        // callback with the new info and no disconnect, Wi-Fi to nothing gives one disconnect, and
        // a repeated broadcast for the same type gives none.
        int activeType = info == null || !info.isConnected() ? NETWORK_TYPE_NONE : info.getType();

        if (activeType != mActivityNetworkType) {
            // network changed, notify new network
            mActivityNetworkType = activeType;

            if (activeType != NETWORK_TYPE_NONE) {
                innerOnNetworkConnected(info);
            } else {
                innerOnNetworkDisconnected();
            }
        }
    }

    /**
     * Returns the live Vector, so changes made through it affect who is notified.
     */
    public Vector<NetworkConnectivityListener> getNetworkListenerList() {
        return networkChangeListenerList;
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Null listeners and listeners already present (by equals) are ignored, so each listener gets
     * an event at most once.
     */
    public void registerNetworkListener(NetworkConnectivityListener networkListener) {

        if (networkListener != null && !networkChangeListenerList.contains(networkListener)) {

            networkChangeListenerList.add(networkListener);
        }
    }

    public synchronized void startMonitoring() {

        if (!mIsMonitoring && mContext != null && mReceiver != null) {

            // Seeding with the current type means that a broadcast arriving right after
            // registration for the same network produces no callback.
            mActivityNetworkType = getActivtNetworkType();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            mIsMonitoring = true;
        }
    }

    public synchronized void stopMonitoring() {
        if (mIsMonitoring && mContext != null && mReceiver != null) {

            // Only a registered receiver is unregistered, so a second stop, or one before
            // startMonitoring, does nothing.
            mContext.unregisterReceiver(mReceiver);
        }

        mIsMonitoring = false;
    }

    public void unregisterNetworkListener(NetworkConnectivityListener networkListener) {

        if (networkListener != null) {
            networkChangeListenerList.remove(networkListener);
        }
    }

    /**
     * Maps the mobile and Wi-Fi constants and -1 to labels; any other type becomes "Other".
     */
    private String getNetworkTypeString(int type) {

        String ret = "Other";

        switch (type) {

            case ConnectivityManager.TYPE_MOBILE:
                ret = "Mobile";
                break;

            case ConnectivityManager.TYPE_WIFI:
                ret = "Wi-Fi";
                break;

            case NETWORK_TYPE_NONE:
                ret = "NoNetwork";
                break;
        }

        return ret;
    }
}
