/*
 * Routes instant-messaging change events to listeners. Per-chat ChatListener lists and per-chat
 * ChatParticipantListener lists are keyed by chat id, and one global ChatsListListener list covers
 * changes to the list of chats. All three collections share one read-write lock: registrations
 * take the write lock, while each notify method copies the relevant list under the read lock and
 * invokes the listeners after releasing it, so a callback may register or unregister without
 * deadlock. A chat with no map entry makes its notify methods return at once, and the per-chat
 * loops skip null entries. Most message and name events call onChatDataChanged before the specific
 * callback.
 */
package com.zalteria.sdk.android.internal.im;

import android.text.TextUtils;

import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMChangesNotifier {

    private static final boolean DBG = false;

    private static final String TAG = IMChangesNotifier.class.getSimpleName();

    /**
     * Volatile for the double-checked creation in getInstance, so other threads never see a partly
     * built instance.
     */
    private static volatile IMChangesNotifier mInstance;

    /**
     * An entry is created on the first registration for a chat and removed only by
     * unregisterChatListener(chatId). Removing the last single callback leaves an empty list
     * behind, which simply notifies nobody.
     */
    private Map<Long, List<IMManager.ChatListener>> mChatChangeListenerMap = new HashMap<Long, List<IMManager.ChatListener>>();

    private Map<Long, List<IMManager.ChatParticipantListener>> chatParticipantUpdateListenerMap = new HashMap<Long, List<IMManager.ChatParticipantListener>>();

    private List<IMManager.ChatsListListener> mListChatListChangeListener = new ArrayList<IMManager.ChatsListListener>();

    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    private IMChangesNotifier() {
    }

    public static IMChangesNotifier getInstance() {
        if (null == mInstance) {
            synchronized (IMChangesNotifier.class) {
                if (null == mInstance) {
                    mInstance = new IMChangesNotifier();
                }
            }
        }
        return mInstance;
    }

    /**
     * Copy of the chat's listener list taken under the read lock, or null when there is none.
     */
    private <T> List<T> snapshot(Map<Long, List<T>> map, long chatId) {
        Lock lock = mReadWriteLock.readLock();
        lock.lock();
        try {
            // A chat id that was never registered yields null, which every caller treats as
            // nothing to notify.
            List<T> list = map.get(chatId);
            return list == null ? null : new ArrayList<T>(list);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike the message events, this calls only onChatAvatarUpdated, with no onChatDataChanged
     * first.
     */
    public void notifyChatAvatarUpdatedObservers(long chatId) {

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onChatAvatarUpdated();
            }
        }
    }

    /**
     * The chat id is read from the message itself, and each listener receives the same message
     * object after onChatDataChanged.
     */
    public void notifyChatDataObservers(ZKMessage message) {

        if (null == message) {
            return;
        }

        long chatId = message.getChatId();

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onChatDataChanged();
                listener.onMessageDataChanged(message);
            }
        }
    }

    public void notifyChatDescriptionChangeObservers(long chatId, String chatDescription) {

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onChatDescriptionChanged(chatDescription);
            }
        }
    }

    /**
     * Has no chat key: the whole global list is copied and each entry receives onChatsListChanged.
     */
    public void notifyChatListObservers() {

        List<IMManager.ChatsListListener> listeners;
        Lock lock = mReadWriteLock.readLock();
        lock.lock();
        try {
            listeners = new ArrayList<IMManager.ChatsListListener>(mListChatListChangeListener);
        } finally {
            lock.unlock();
        }

        for (IMManager.ChatsListListener listener : listeners) {
            listener.onChatsListChanged();
        }
    }

    /**
     * The chat id is passed back to listeners along with the new name, after onChatDataChanged.
     */
    public void notifyChatNameChangeObservers(long chatId, String chatName) {

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onChatDataChanged();
                listener.onChatNameUpdated(chatId, chatName);
            }
        }
    }

    /**
     * Works in two stages, in order: chat listeners get onNewParticipantAdded, then participant
     * listeners get onParticipantAdded. Both early returns come before either stage, so when the
     * chat has no ChatListener entry or the participant is null, participant listeners are not
     * called either.
     */
    public void notifyChatNewParticipantAddedObservers(long chatId,

    final Participant newParticipant) {

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }
        if (null == newParticipant) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onNewParticipantAdded(newParticipant);
            }
        }

        List<IMManager.ChatParticipantListener> chatParticipantUpdateListenerList = snapshot(
                chatParticipantUpdateListenerMap, chatId);

        if (null == chatParticipantUpdateListenerList) {
            return;
        }

        for (IMManager.ChatParticipantListener listener : chatParticipantUpdateListenerList) {
            if (listener != null) {
                listener.onParticipantAdded(newParticipant);
            }
        }
    }

    /**
     * Reaches only the participant listeners; chat listeners hear nothing about departures here.
     * The participant is passed on as given.
     */
    public void notifyChatParticipantLeftObservers(long chatId, final Participant participant) {

        List<IMManager.ChatParticipantListener> chatParticipantUpdateListenerList = snapshot(
                chatParticipantUpdateListenerMap, chatId);

        if (null == chatParticipantUpdateListenerList) {
            return;
        }

        for (IMManager.ChatParticipantListener listener : chatParticipantUpdateListenerList) {
            if (listener != null) {
                listener.onParticipantRemoved(participant);
            }
        }

    }

    public void notifyComposingStateDataObservers(String composingStateId, boolean isComposing,
            long chatId) {

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onComposingStateChanged(composingStateId, isComposing);
            }
        }
    }

    /**
     * Only the message id is delivered; the deleted message is not loaded.
     */
    public void notifyDeleteMessageObservers(long msgId, long chatId) {

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onChatDataChanged();
                listener.onMessageDeleted(msgId);
            }
        }
    }

    /**
     * number and status reach the chat's listeners as given, with no onChatDataChanged call.
     */
    public void notifyLastActiveStatus(String number, String status, long chatId) {

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onReceivedLastActiveStatus(number, status);
            }
        }
    }

    /**
     * Checks for a non-empty id and for listeners before the DAO lookup, so no message is loaded
     * when nobody listens to that chat. A message the DAO cannot find ends the call without
     * notifying anyone.
     */
    public void notifyNewMessageAdded(long chatId, String messageId, boolean fromServer) {

        if (TextUtils.isEmpty(messageId)) {
            return;
        }

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        // Loaded once, and the same object is shared by all listeners of the chat.
        ZKMessageImpl newMessage = IMMessageDAO.getInstance().getMessageById(messageId);

        if (null == newMessage) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onChatDataChanged();
                listener.onNewMessageAdded(newMessage, fromServer);
            }
        }
    }

    /**
     * Adds to the global list even if the same callback is already there, so it is called once per
     * registration.
     */
    public void registerChatListListener(IMManager.ChatsListListener callback) {

        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {

            mListChatListChangeListener.add(callback);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    /**
     * Get-or-create, then put. The put matters only for a newly created list; for an existing one
     * it stores the same reference again.
     */
    public void registerChatListener(long chatId, IMManager.ChatListener callback) {

        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            List<IMManager.ChatListener> chatListenerList = this.mChatChangeListenerMap.get(chatId);
            if (chatListenerList == null) {
                chatListenerList = new ArrayList<IMManager.ChatListener>();
            }
            chatListenerList.add(callback);
            this.mChatChangeListenerMap.put(chatId, chatListenerList);

        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    /**
     * Same get-or-create pattern for the participant map. Duplicates and null are stored as given,
     * and null entries are skipped at notify time.
     */
    public void registerChatParticipantListener(long chatId,

    IMManager.ChatParticipantListener callback) {

        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            List<IMManager.ChatParticipantListener> chatParticipantListener = this.chatParticipantUpdateListenerMap
                    .get(chatId);
            if (chatParticipantListener == null) {
                chatParticipantListener = new ArrayList<IMManager.ChatParticipantListener>();
            }
            chatParticipantListener.add(callback);
            this.chatParticipantUpdateListenerMap.put(chatId, chatParticipantListener);

        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    public void unregisterChatListListener(IMManager.ChatsListListener callback) {

        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {

            mListChatListChangeListener.remove(callback);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    /**
     * Drops every ChatListener registered for the chat at once, whoever added it.
     */
    public void unregisterChatListener(long chatId) {

        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {

            this.mChatChangeListenerMap.remove(chatId);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    /**
     * Drops all participant listeners for the chat; its ChatListener list is untouched.
     */
    public void unregisterChatParticipantListener(long chatId) {

        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {

            this.chatParticipantUpdateListenerMap.remove(chatId);
        } finally { // Unlock the lock no matter what happens
            lock.unlock();
        }
    }

    /**
     * Variant for callers that hold only a message id. After confirming that listeners exist, it
     * loads the message from the DAO, then sends onChatDataChanged and onMessageDataChanged like
     * the ZKMessage overload.
     */
    public void notifyChatDataObservers(String messageId, long chatId) {

        if (TextUtils.isEmpty(messageId)) {
            return;
        }

        List<IMManager.ChatListener> allChatListenerList = snapshot(mChatChangeListenerMap, chatId);

        if (null == allChatListenerList) {
            return;
        }

        ZKMessageImpl newMessage = IMMessageDAO.getInstance().getMessageById(messageId);

        if (null == newMessage) {
            return;
        }

        for (IMManager.ChatListener listener : allChatListenerList) {
            if (listener != null) {
                listener.onChatDataChanged();
                listener.onMessageDataChanged(newMessage);
            }
        }
    }

    /**
     * Finds the callback by reference, not by equals. Removing inside the for-each works only
     * because the loop breaks right afterwards, before the iterator advances again. Only one
     * registration is removed per call.
     */
    public void unregisterChatListener(long chatId, IMManager.ChatListener callback) {
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            List<IMManager.ChatListener> chatListenerList = this.mChatChangeListenerMap.get(chatId);
            if (chatListenerList != null) {
                for (IMManager.ChatListener chatCallback : chatListenerList) {
                    if (null != chatCallback && callback == chatCallback) {
                        chatListenerList.remove(callback);
                        break;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same reference match and break-after-remove rule for participant listeners; the map entry
     * stays even when its list becomes empty.
     */
    public void unregisterChatParticipantListener(long chatId,
            IMManager.ChatParticipantListener callback) {
        Lock lock = mReadWriteLock.writeLock();
        lock.lock();
        try {
            List<IMManager.ChatParticipantListener> chatParticipantListener = this.chatParticipantUpdateListenerMap
                    .get(chatId);
            if (chatParticipantListener != null) {
                for (IMManager.ChatParticipantListener participantListener : chatParticipantListener) {
                    if (null != participantListener && callback == participantListener) {
                        chatParticipantListener.remove(callback);
                        break;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }


}
