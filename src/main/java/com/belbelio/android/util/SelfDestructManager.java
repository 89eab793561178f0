package com.belbelio.android.util;

import android.os.Handler;
import android.os.Looper;

import com.belbelio.android.storage.SelfDestructionDao;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Deletes self-destructing messages (those with a positive validFor) once they have been read.
 * scheduleDeletion starts a message's reading time and deletes it validFor seconds later;
 * deleteMessage deletes at once. Either way the message's viewed-time row in
 * SelfDestructionDao goes with it, and the listeners hear of it on the main thread.
 */
public class SelfDestructManager {

    /**
     * Screens showing messages that may be deleted here. Both calls arrive on the main thread.
     */
    public interface MessageChangeListener {
        void onDeletedOneMsg(long messageId);

        void updateView();
    }

    private static SelfDestructManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Pending deletions by local message id. */
    private final HashMap<Long, Runnable> mScheduled = new HashMap<Long, Runnable>();
    private final CopyOnWriteArrayList<MessageChangeListener> mListeners = new CopyOnWriteArrayList<MessageChangeListener>();
    private final SelfDestructionDao mTableDAO = new SelfDestructionDao();

    public static synchronized SelfDestructManager getInstance() {
        if (sInstance == null) {
            sInstance = new SelfDestructManager();
        }
        return sInstance;
    }

    public void addListener(MessageChangeListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(MessageChangeListener listener) {
        mListeners.remove(listener);
    }

    public synchronized boolean isScheduled(long messageId) {
        return mScheduled.containsKey(messageId);
    }

    /**
     * Marks the message as being read (unless reading began earlier) and deletes it validFor
     * seconds after reading began. A message whose time has already run out, for example one
     * opened in an earlier session, is deleted at once. A second call for a scheduled message does
     * nothing.
     */
    public synchronized void scheduleDeletion(final ZKMessage message, final Chat chat) {
        final long messageId = message.getId();
        if (mScheduled.containsKey(messageId)) {
            return;
        }
        if (message.getReadBeginTimestamp() <= 0) {
            message.beginToRead();
        }
        long deleteAt = message.getReadBeginTimestamp() + message.getValidFor() * 1000L;
        Runnable deletion = new Runnable() {
            @Override
            public void run() {
                deleteMessage(message, chat);
            }
        };
        mScheduled.put(messageId, deletion);
        mHandler.postDelayed(deletion, Math.max(0L, deleteAt - System.currentTimeMillis()));
    }

    /**
     * Deletes the message from the chat now, cancelling a pending deletion of it. May be called
     * from any thread.
     */
    public void deleteMessage(ZKMessage message, Chat chat) {
        final long messageId = message.getId();
        synchronized (this) {
            Runnable pending = mScheduled.remove(messageId);
            if (pending != null) {
                mHandler.removeCallbacks(pending);
            }
        }
        ArrayList<ZKMessage> messages = new ArrayList<ZKMessage>();
        messages.add(message);
        chat.deleteMessages(messages);
        mTableDAO.deleteByMsgId(messageId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageChangeListener listener : mListeners) {
                    listener.onDeletedOneMsg(messageId);
                    listener.updateView();
                }
            }
        });
    }

    /**
     * Same as deleteMessage, for a caller that holds the chat's local id instead of the chat.
     */
    public void deleteMessageById(ZKMessage message, long chatId) {
        deleteMessage(message, ZalteriaSDK.getIMManager().getChatById(chatId));
    }
}
