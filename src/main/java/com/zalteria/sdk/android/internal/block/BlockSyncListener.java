package com.zalteria.sdk.android.internal.block;

import com.zalteria.sdk.android.IMManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the registered BlockStateListener callbacks and passes block changes on to each of them.
 */
public class BlockSyncListener {

    // One instance only per SDK.
    private static volatile BlockSyncListener mInstance = null;

    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    // List of registered block listeners
    private List<IMManager.BlockStateListener> mListeners = new ArrayList<IMManager.BlockStateListener>();

    private BlockSyncListener() {
    }

    private List<IMManager.BlockStateListener> copyListeners() {
        Lock readLock = mReadWriteLock.readLock();
        readLock.lock();
        try {
            return new ArrayList<IMManager.BlockStateListener>(mListeners);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Gets the singleton instance.
     * 
     * @return BlockSyncListener
     */
    public static BlockSyncListener getInstance() {
        // Double-checked creation. The volatile field keeps a half-built instance from being seen
        // by another thread.
        if (mInstance == null) {
            synchronized (BlockSyncListener.class) {
                if (mInstance == null) {
                    mInstance = new BlockSyncListener();
                }
            }
        }
        return mInstance;
    }

    /*
     * Callback when block status changed for a particular number
     */
    public void blockStatusChanged(String number, boolean isBlocked) {
        // Listeners run on the caller's thread, in the order they were registered.
        for (IMManager.BlockStateListener listener : copyListeners()) {
            listener.onBlockStateChanged(number, isBlocked);
        }
    }

    /**
     * Registers a block state listener
     * 
     * @param callback
     */
    public void registerListListener(IMManager.BlockStateListener callback) {
        // Null is ignored, so the notification loops never meet a null entry.
        if (callback == null) {
            return;
        }

        // Write lock
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            // There is no duplicate check. A callback added twice gets every event twice, and one
            // unregister removes only one copy.
            mListeners.add(callback);
        } finally {
            // Write unlock
            writeLock.unlock();
        }
    }

    /*
     * Callback when all the contacts are unblocked
     */
    public void unblockedAllNumbers() {
        // This sends one list-wide callback rather than one per number, so listeners should reload
        // the whole list.
        for (IMManager.BlockStateListener listener : copyListeners()) {
            listener.onBlockListChanged();
        }
    }

    /**
     * Unregisters a block state listener
     * 
     * @param callback
     */
    public void unregisterListListener(IMManager.BlockStateListener callback) {
        if (callback == null) {
            return;
        }

        // Write lock
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try {
            mListeners.remove(callback);
        } finally {
            // Write unlock
            writeLock.unlock();
        }
    }
}
