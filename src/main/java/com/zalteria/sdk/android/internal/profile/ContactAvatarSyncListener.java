package com.zalteria.sdk.android.internal.profile;

import com.zalteria.sdk.android.CallEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton fan-out for contact avatar downloads. ContactsManager registers its avatar listeners
 * as CallEventListener, whose (String, long, boolean, String) callback carries the number, contact
 * id, thumbnail flag and local file path here.
 */
public class ContactAvatarSyncListener {

    private static volatile ContactAvatarSyncListener mInstance = null;
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private List<CallEventListener> mAvatarUpdateListeners = new ArrayList<CallEventListener>();

    private ContactAvatarSyncListener() {

    }

    public static ContactAvatarSyncListener getInstance() {
        if (mInstance == null) {
            synchronized (ContactAvatarSyncListener.class) {
                if (mInstance == null) {
                    mInstance = new ContactAvatarSyncListener();
                }
            }
        }
        return mInstance;
    }

    /**
     * Listeners are called on a snapshot, so they may unregister themselves from the callback.
     */
    public void onAvatarUpdateSuccess(String number, long contactId, boolean isThumb, String filePath) {
        for (CallEventListener listener : snapshot()) {
            listener.onIncomingCall(number, contactId, isThumb, filePath);
        }
    }

    /**
     * Null is ignored. Duplicates are allowed and then receive each event once per registration.
     */
    public void registerAvatarUpdateListListener(CallEventListener callback) {
        if (null == callback) {
            return; // Don't add null values
        }
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            mAvatarUpdateListeners.add(callback);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    /**
     * Removes only the first matching entry.
     */
    public void unregisterAvatarUpdateListListener(CallEventListener callback) {
        if (null == callback) {
            return; // Don't remove null values.
        }
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            mAvatarUpdateListeners.remove(callback);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    private List<CallEventListener> snapshot() {
        Lock lock = mReadWriteLock.readLock();
        lock.lock();
        try {
            return new ArrayList<CallEventListener>(mAvatarUpdateListeners);
        } finally {
            lock.unlock();
        }
    }
}
