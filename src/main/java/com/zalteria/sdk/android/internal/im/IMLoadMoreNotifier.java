/*
 * Keeps, per chat id, one pending request to load the next batch of messages, and fires it once
 * when that chat's data changes. A registerChatListener overload stores the chat with exactly one
 * callback, either list or cursor; notifyChatDataObservers takes the entry out of the map and asks
 * the chat to load again with that callback. A read-write lock guards the shared map, so lookups
 * can run in parallel while register, unregister and notify are exclusive. A complete registration
 * is used up by one notification, so the caller must register again to hear about the next change.
 */
package com.zalteria.sdk.android.internal.im;

import android.database.Cursor;

import com.zalteria.sdk.android.Callbacks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMLoadMoreNotifier {
    private static final String TAG = IMLoadMoreNotifier.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Guards mChatChangeListenerMap; hasListener takes the read lock, and every method that may
     * change the map takes the write lock.
     */
    private ReentrantReadWriteLock mReadWriteLock;

    private static IMLoadMoreNotifier mInstance = null;

    /**
     * Keyed by chat id, and holds at most one catcher per chat because registration ignores a chat
     * id that is already present.
     */
    private Map<String, MsgLoaderCatcher> mChatChangeListenerMap = new HashMap<String, MsgLoaderCatcher>();

    private IMLoadMoreNotifier() {
        mReadWriteLock = new ReentrantReadWriteLock();
    }

    public static IMLoadMoreNotifier getInstance() {
        if (mInstance == null) {
            synchronized(IMLoadMoreNotifier.class) {
                if (mInstance == null) {
                    mInstance = new IMLoadMoreNotifier();
                }
            }
        }

        return mInstance;
    }
    public boolean hasListener(String zalteriaChatId) {
        mReadWriteLock.readLock().lock();
        try {
            return null != mChatChangeListenerMap.get(zalteriaChatId);
        } finally {
            mReadWriteLock.readLock().unlock();
        }
    }

    /**
     * An incomplete entry (no chat, or neither callback) is left in place and nothing is loaded. A
     * complete entry is removed inside the lock, and the load starts only after unlocking, so the
     * lock is not held while the chat loads and a new registration for the same chat is accepted.
     * The list callback wins if both are set, though the register methods only ever set one.
     */
    public void notifyChatDataObservers(String zalteriaChatId) {
        MsgLoaderCatcher catcher;
        mReadWriteLock.writeLock().lock();
        try {
            catcher = mChatChangeListenerMap.get(zalteriaChatId);
            if (catcher == null || catcher.zkChat == null
                    || (catcher.zkListCallback == null && catcher.zkGenericCallback == null))
                return;
            mChatChangeListenerMap.remove(zalteriaChatId);
        } finally {
            mReadWriteLock.writeLock().unlock();
        }

        if(catcher == null)
            return;
        ZKChatImpl zkChat = catcher.zkChat;
        Callbacks.ListCallback zkListCallback = catcher.zkListCallback;
        Callbacks.SingleCallback<Cursor> zkGenericCallback = catcher.zkGenericCallback;
        if(zkChat == null)
            return;

        if(zkListCallback != null)
        {
            //The chat was unregistered above; call loadmessage for next set
            zkChat.loadMessage(zkListCallback, true);
        }
        else {
            if(zkGenericCallback!= null)
            {
                //The chat was unregistered above; call loadmessage for next set
                zkChat.queryMessages(zkGenericCallback, true);
            }
        }
    }

    /**
     * The first registration wins: a second call for the same chat id returns without replacing
     * the stored chat or callback, even if they differ.
     */
    public void registerChatListener(String zalteriaChatId, ZKChatImpl zkChat, Callbacks.ListCallback listCallback) {
        mReadWriteLock.writeLock().lock();
        try {

            // Avoid add repeat
            if (null != mChatChangeListenerMap.get(zalteriaChatId)) {
                return;
            }
            MsgLoaderCatcher catcher = new MsgLoaderCatcher();
            catcher.zkChat = zkChat;
            catcher.zkListCallback = listCallback;
            catcher.zkGenericCallback = null;
            mChatChangeListenerMap.put(zalteriaChatId, catcher);
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }
    public void unregisterChatListener(String zalteriaChatId) {
        mReadWriteLock.writeLock().lock();
        try {
            mChatChangeListenerMap.remove(zalteriaChatId);
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Follows the same first-wins rule as the list variant; the entry differs only in holding the
     * cursor callback, with the list callback cleared.
     */
    public void registerChatListener(String zalteriaChatId, ZKChatImpl zkChat, Callbacks.SingleCallback<Cursor> callback) {
        mReadWriteLock.writeLock().lock();
        try {

            // Avoid add repeat
            if (null != mChatChangeListenerMap.get(zalteriaChatId)) {
                return;
            }
            MsgLoaderCatcher catcher = new MsgLoaderCatcher();
            catcher.zkChat = zkChat;
            catcher.zkGenericCallback = callback;
            catcher.zkListCallback = null;
            mChatChangeListenerMap.put(zalteriaChatId, catcher);
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }
    /**
     * Inner, non-static holder for one pending load; the notifier reads exactly one of its two
     * callbacks.
     */
    class MsgLoaderCatcher{
        ZKChatImpl zkChat;
        Callbacks.ListCallback zkListCallback;
        Callbacks.SingleCallback<Cursor> zkGenericCallback;
    }

}
