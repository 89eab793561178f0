/*
 * Fans out file-transfer events (start, progress, completion, failure) from one process-wide
 * instance to every registered FileTransferListener. Registration and removal take the write lock.
 * Each dispatch method copies the list under the read lock and then calls the listeners with no
 * lock held, so a listener may register or unregister from inside a callback without blocking or
 * disturbing the loop in progress. Listeners are called in registration order.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AttachmentSyncListener {

    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile AttachmentSyncListener mInstance = null;
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private List<FileTransferListener> mFileTransferListeners = new ArrayList<FileTransferListener>();

    private AttachmentSyncListener() {

    }

    public static AttachmentSyncListener getInstance() {
        if (mInstance == null) {
            synchronized (AttachmentSyncListener.class) {
                // The second check catches a thread that waited on the class lock while another
                // thread was creating the instance.
                if (mInstance == null) {
                    mInstance = new AttachmentSyncListener();
                }
            }
        }
        return mInstance;
    }

    /**
     * Because callers iterate a copy, a registration change made during dispatch takes effect only
     * from the next event.
     */
    private List<FileTransferListener> snapshotListeners() {
        Lock lock = mReadWriteLock.readLock();
        lock.lock();
        try {
            return new ArrayList<FileTransferListener>(mFileTransferListeners);
        } finally {
            lock.unlock();
        }
    }

    public void onProgressChanged(FileTransfer operation) {
        for (FileTransferListener listener : snapshotListeners()) {
            listener.onFileTransferProgress(operation);
        }
    }

    public void onTransferCompleted(FileTransfer operation) {
        for (FileTransferListener listener : snapshotListeners()) {
            listener.onFileTransferComplete(operation);
        }
    }

    public void onTransferFailed(FileTransfer operation, ZKFileTransferException error) {
        for (FileTransferListener listener : snapshotListeners()) {
            listener.onFileTransferFail(operation, error);
        }
    }

    public void onTransferStarted(FileTransfer operation) {
        for (FileTransferListener listener : snapshotListeners()) {
            listener.onFileTransferStarted(operation);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice per event.
     */
    public void registerChatListListener(FileTransferListener callback) {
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
     * List.remove drops only the first equal entry, so a listener registered twice needs two
     * calls; removing one that was never added leaves the list unchanged.
     */
    public void unregisterChatListListener(FileTransferListener callback) {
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
