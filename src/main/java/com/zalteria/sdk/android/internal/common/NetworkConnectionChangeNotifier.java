package com.zalteria.sdk.android.internal.common;

import android.net.NetworkInfo;

import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor.NetworkConnectivityListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide notifier. Listeners are held through weak references, so registering does not keep
 * them alive. Cleared references are skipped on notify and removed only by unregister.
 */
public class NetworkConnectionChangeNotifier {


    /**
     * List of objects who are interested receive call back to network
     * connectivity change.
     */
    private final List<WeakReference<NetworkConnectivityListener>> mObservers;

    private static NetworkConnectionChangeNotifier mInstance;

    private NetworkConnectionChangeNotifier() {
        mObservers = new ArrayList<>();
    }


    public static NetworkConnectionChangeNotifier getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkConnectionChangeNotifier();
        }
        return mInstance;
    }

    /**
     * Notify registered listeners with information regarding attached network
     * state
     *
     * @param info
     *            Network connection information
     */
    public void notifyNetworkConnected(NetworkInfo info) {
        // Listeners run on the caller's thread while the lock is held. A listener that registers
        // or unregisters from inside its callback changes the list mid-iteration and causes
        // ConcurrentModificationException.
        synchronized (mObservers) {
            if (mObservers.size() == 0) {
                return;
            }
            for (WeakReference<NetworkConnectivityListener> observer : mObservers) {
                // Accessing weak reference
                NetworkConnectivityListener l = observer.get();
                if (l != null) {
                    l.onNetworkConnected(info);
                }
            }
        }
    }

    /**
     * Notify registered listeners that the network was disconnected
     */
    public void notifyNetworkDisconnected() {
        synchronized (mObservers) {
            if (mObservers.size() == 0) {
                return;
            }
            for (WeakReference<NetworkConnectivityListener> observer : mObservers) {
                // Accessing weak reference
                NetworkConnectivityListener l = observer.get();
                if (l != null) {
                    l.onNetworkDisconnected();
                }
            }
        }
    }

    /**
     * Start listening for network connectivity changes
     *
     * @param callback
     *            Instance of {@link NetworkConnectivityListener}
     */
    public void register(NetworkConnectivityListener callback) {
        synchronized (mObservers) {
            // Duplicates are not checked, so registering twice means two notifications per event.
            mObservers.add(new WeakReference<>(callback));
        }

    }

    /**
     * Stop listening network connectivity changes
     *
     * @param callback
     *            Instance of {@link NetworkConnectivityListener}
     */
    public void unregister(NetworkConnectivityListener callback) {
        // Removes every entry holding this exact instance, plus any cleared references.
        synchronized (mObservers) {
            Iterator<WeakReference<NetworkConnectivityListener>> iterator = mObservers.iterator();
            while (iterator.hasNext()) {
                NetworkConnectivityListener observer = iterator.next().get();
                if (observer == callback || observer == null) {
                    iterator.remove();
                }
            }
        }
    }
}
