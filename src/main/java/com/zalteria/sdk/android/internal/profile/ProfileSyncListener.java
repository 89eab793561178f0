package com.zalteria.sdk.android.internal.profile;

import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.ProfileManager.ProfileUpdateListener;
import com.zalteria.sdk.android.ZKFileTransferException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton fan-out for profiles. FileTransferListeners get profile and contact image transfer
 * events and ProfileUpdateListeners hear that the stored profiles changed. The two lists are
 * separate, so a listener only hears the kind it registered for.
 */
public class ProfileSyncListener {

    private static volatile ProfileSyncListener mInstance = null;
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private List<FileTransferListener> mFileTransferListeners = new ArrayList<FileTransferListener>();
    private List<ProfileUpdateListener> mProfileUpdateListeners = new ArrayList<ProfileUpdateListener>();

    private ProfileSyncListener() {

    }

    public static ProfileSyncListener getInstance() {
        if (mInstance == null) {
            synchronized (ProfileSyncListener.class) {
                if (mInstance == null) {
                    mInstance = new ProfileSyncListener();
                }
            }
        }
        return mInstance;
    }

    public void onProfileUpdated() {
        for (ProfileUpdateListener listener : snapshot(mProfileUpdateListeners)) {
            listener.profileUpdated();
        }
    }

    public void onProgressChanged(FileTransfer operation) {
        for (FileTransferListener listener : snapshot(mFileTransferListeners)) {
            listener.onFileTransferProgress(operation);
        }
    }

    public void onTransferCompleted(FileTransfer operation) {
        for (FileTransferListener listener : snapshot(mFileTransferListeners)) {
            listener.onFileTransferComplete(operation);
        }
    }

    public void onTransferFailed(FileTransfer operation, ZKFileTransferException error) {
        for (FileTransferListener listener : snapshot(mFileTransferListeners)) {
            listener.onFileTransferFail(operation, error);
        }
    }

    public void onTransferStarted(FileTransfer operation) {
        for (FileTransferListener listener : snapshot(mFileTransferListeners)) {
            listener.onFileTransferStarted(operation);
        }
    }

    /**
     * Null is ignored. Duplicates are allowed and then receive each event once per registration.
     */
    public void registerProfileImageTransferListListener(FileTransferListener callback) {
        add(mFileTransferListeners, callback);
    }

    public void registerProfileUpdateListListener(ProfileUpdateListener callback) {
        add(mProfileUpdateListeners, callback);
    }

    /**
     * Removes only the first matching entry.
     */
    public void unregisterProfileImageTransferListListener(FileTransferListener callback) {
        remove(mFileTransferListeners, callback);
    }

    public void unregisterProfileUpdateListListener(ProfileUpdateListener callback) {
        remove(mProfileUpdateListeners, callback);
    }

    private <T> void add(List<T> list, T callback) {
        if (null == callback) {
            return; // Don't add null values
        }
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            list.add(callback);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    private <T> void remove(List<T> list, T callback) {
        if (null == callback) {
            return; // Don't remove null values.
        }
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            list.remove(callback);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    /**
     * Listeners are called on a copy, so they may unregister themselves from the callback.
     */
    private <T> List<T> snapshot(List<T> list) {
        Lock lock = mReadWriteLock.readLock();
        lock.lock();
        try {
            return new ArrayList<T>(list);
        } finally {
            lock.unlock();
        }
    }
}
