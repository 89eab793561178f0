/*
 * Fans out two kinds of avatar events from one process-wide instance. Transfer steps go to
 * FileTransferListener objects, and final update outcomes (success with a file path, or failure
 * with a message) go to StatusListener objects. Both lists share one read-write lock: registration
 * takes the write lock, and every dispatch copies the relevant list under the read lock and calls
 * the listeners after releasing it. Callbacks can therefore register or unregister without
 * deadlock, and such changes apply from the next event.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.StatusListener;
import com.zalteria.sdk.android.ZKFileTransferException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AvatarSyncListener {

    /**
     * Volatile for the double-checked creation in getInstance, so a thread that skips the
     * synchronized block still sees a fully built instance.
     */
    private static volatile AvatarSyncListener mInstance = null;
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private List<FileTransferListener> mFileTransferListeners = new ArrayList<FileTransferListener>();
    /**
     * Guarded by the same lock as the transfer list, so a writer to either list briefly blocks
     * snapshots of both.
     */
    private List<StatusListener> mAvatarUpdateListeners = new ArrayList<StatusListener>();

    private AvatarSyncListener() {

    }

    /**
     * Generic so one helper serves both lists; callers iterate only the returned copy, never the
     * shared list.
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

    public static AvatarSyncListener getInstance() {
        if (mInstance == null) {
            synchronized (AvatarSyncListener.class) {
                if (mInstance == null) {
                    mInstance = new AvatarSyncListener();
                }
            }
        }
        return mInstance;
    }

    /**
     * isThumb tells listeners which size variant failed, and errorMessage is passed on as given.
     */
    public void onAvatarUpdateFailed(String chatId, boolean isThumb, String errorMessage) {
        for (StatusListener listener : snapshot(mAvatarUpdateListeners)) {
            listener.onStatusFailed(chatId, isThumb, errorMessage);
        }
    }

    /**
     * filePath is handed to each StatusListener as given.
     */
    public void onAvatarUpdateSuccess(String chatId, boolean isThumb, String filePath) {
        for (StatusListener listener : snapshot(mAvatarUpdateListeners)) {
            listener.onStatusUpdated(chatId, isThumb, filePath);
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
     * Null is ignored and duplicates are kept, so a listener added twice gets each outcome twice.
     */
    public void registerAvatarUpdateListListener(StatusListener callback) {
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
     * Null is ignored and duplicates are kept here too, as for avatar update listeners.
     */
    public void registerListListener(FileTransferListener callback) {
        if (null == callback) {
            return; // Don't add null values
        }

        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            mFileTransferListeners.add(callback);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    /**
     * Removes only the first equal entry; a listener that was never added leaves the list
     * unchanged.
     */
    public void unregisterAvatarUpdateListListener(StatusListener callback) {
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

    /**
     * The same rule applies to the transfer list: one call removes one registration.
     */
    public void unregisterListListener(FileTransferListener callback) {
        if (null == callback) {
            return; // Don't remove null values.
        }
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            mFileTransferListeners.remove(callback);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

}
