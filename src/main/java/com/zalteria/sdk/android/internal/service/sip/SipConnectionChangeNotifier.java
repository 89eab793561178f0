/*
 * Fans out SIP account-state changes to a list of listeners held by one lazily created,
 * process-wide instance. Callers add and remove ZKSipManager.AccountStateListener objects with
 * register and unregister. notifyObservers hands each non-null state to every non-null listener in
 * registration order, on the calling thread. The callbacks run while the list's own monitor is
 * held.
 */
package com.zalteria.sdk.android.internal.service.sip;

import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

import java.util.ArrayList;
import java.util.Iterator;

public class SipConnectionChangeNotifier {
    /**
     * Duplicates and nulls are kept as added; a listener registered twice gets each state twice,
     * and a null entry is skipped by notifyObservers and never removed by unregister.
     */
    private final ArrayList<ZKSipManager.AccountStateListener> mObservers = new ArrayList<>();
    private static SipConnectionChangeNotifier mInstance = null;

    private SipConnectionChangeNotifier() {
    }

    /**
     * Lazily creates the single instance on the first call; the check and the assignment are
     * under the class lock.
     */
    public static synchronized SipConnectionChangeNotifier getInstance() {
        if (mInstance == null) {
            mInstance = new SipConnectionChangeNotifier();
        }
        return mInstance;
    }


    public void notifyObservers(SipAccountState sipState) {
        if (sipState == null) {
            return;
        }
        // A listener must not call register or unregister from inside onAccountStateChanged: the
        // lock is reentrant, so the list would change during the for-each loop and the loop would
        // throw ConcurrentModificationException.
        synchronized (mObservers) {
            if (mObservers.size() == 0) {
                return;
            }
            for (ZKSipManager.AccountStateListener observer : mObservers) {
                if (observer != null) {
                    observer.onAccountStateChanged(sipState);
                }
            }
        }
    }

    public void register(ZKSipManager.AccountStateListener observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void unregister(ZKSipManager.AccountStateListener observer) {
        synchronized (mObservers) {
            Iterator<ZKSipManager.AccountStateListener> iterator = mObservers.iterator();
            while (iterator.hasNext()) {
                ZKSipManager.AccountStateListener observe = iterator.next();
                // Matches by identity, not equals, and keeps scanning so that every copy of the
                // listener is removed; iterator.remove is what lets the loop delete while it
                // iterates.
                if (observe != null && observe == observer) {
                    iterator.remove();
                }
            }
        }
    }
}
