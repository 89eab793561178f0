/*
 * Broadcasts IM connection state changes and IM initialization progress (start, pending count,
 * end) to listeners held through weak references, so registering does not keep a listener alive.
 * Each list is guarded by synchronizing on the list itself. Notification runs while that monitor
 * is held, so a registration from another thread waits until the current broadcast finishes.
 * Cleared references are skipped when notifying and pruned only during unregister.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.IMManager.IMConnectionListener;
import com.zalteria.sdk.android.IMManager.IMInitializationListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class IMConnectionChangesNotifier {

    private static final String TAG = "[SDK] -" + IMConnectionChangesNotifier.class.getSimpleName();
    private static IMConnectionChangesNotifier mInstance = null;
    public static final boolean DBG_LOG = false;
    /**
     * A listener reachable only through this list may be garbage-collected and then silently stops
     * receiving events, so callers must keep their own strong reference.
     */
    private final ArrayList<WeakReference<IMConnectionListener>> mObservers =
            new ArrayList<WeakReference<IMConnectionListener>>();

    private final ArrayList<WeakReference<IMInitializationListener>> mInitializationObservers =
            new ArrayList<WeakReference<IMInitializationListener>>();

    private IMConnectionChangesNotifier() {
    }

    public static IMConnectionChangesNotifier getInstance() {
        if (mInstance == null) {
            mInstance = new IMConnectionChangesNotifier();
        }
        return mInstance;
    }

    /**
     * Each live initialization listener is called once per call to this method; a listener
     * registered later gets nothing for earlier phases.
     */
    public void initializationIMEnd() {
        synchronized (mInitializationObservers) {
            for (WeakReference<IMInitializationListener> observerFromList : mInitializationObservers) {
                IMInitializationListener observer = observerFromList.get();
                if (observer != null) {
                    observer.onFinished();
                }
            }
        }
    }

    /**
     * pendingCount is forwarded unchanged to each live listener.
     */
    public void initializationIMInProgress(int pendingCount) {
        synchronized (mInitializationObservers) {

            for (WeakReference<IMInitializationListener> observerFromList : mInitializationObservers) {
                IMInitializationListener observer = observerFromList.get();

                if (observer != null) {
                    observer.onInitializationProgress(pendingCount);
                }
            }
        }
    }

    public void initializationStarted() {

        synchronized (mInitializationObservers) {

            for (WeakReference<IMInitializationListener> observerFromList : mInitializationObservers) {

                IMInitializationListener observer = observerFromList.get();
                if (observer != null) {
                    observer.onInitializationStarted();
                }
            }

        }

    }

    /**
     * The empty check only skips the loop; the outcome would be the same without it.
     */
    public void notifyObservers(boolean isConnected) {

        synchronized (mObservers) {
            if (mObservers.size() == 0) {
                return;
            }

            for (WeakReference<IMConnectionListener> observerFromList : mObservers) {

                IMConnectionListener observer = observerFromList.get();

                if (observer != null) {
                    observer.onIMConnectionChanged(isConnected);
                }
            }

        }

    }

    /**
     * Runs notifyObservers on a new thread for each call, so the caller does not wait on
     * listeners. Callbacks run off the caller's thread, and two quick calls may reach listeners in
     * either order.
     */
    public void notifyObserversInBackground(final boolean isConnected) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                notifyObservers(isConnected);

            }
        }).start();
    }

    /*
     * "IMConnectionListener" related methods. ===========================================
     */

    public void register(IMConnectionListener callback) {
        synchronized (mObservers) {
            // Each call adds a new reference, so a listener registered twice is notified twice
            // until it is unregistered.
            mObservers.add(new WeakReference<IMConnectionListener>(callback));
        }
    }

    /**
     * Iterator.remove keeps the traversal valid while deleting. The loop continues after a match,
     * so one pass removes every registration of the callback and every cleared reference.
     */
    public void unregister(IMConnectionListener callback) {
        synchronized (mObservers) {
            for (Iterator<WeakReference<IMConnectionListener>> i = mObservers.iterator(); i
                    .hasNext();) {
                IMConnectionListener observer = i.next().get();
                if ((observer == callback) || (observer == null)) {
                    i.remove();
                }
            }
        }
    }

    /*
     * "IMInitializationListener" related methods. ===========================================
     */
    public void register(IMInitializationListener callback) {
        synchronized (mInitializationObservers) {
            mInitializationObservers
                    .add(new WeakReference<IMManager.IMInitializationListener>(callback));

        }
    }

    /**
     * The same single-pass removal for initialization listeners, which also prunes references
     * whose listener was collected.
     */
    public void unregister(IMInitializationListener callback) {
        synchronized (mInitializationObservers) {
            for (Iterator<WeakReference<IMInitializationListener>> i = mInitializationObservers
                    .iterator(); i.hasNext();) {
                IMInitializationListener observer = i.next().get();
                if ((observer == callback) || (observer == null)) {
                    i.remove();
                }
            }
        }

    }

}
