/*
 * Tracks, per chat id, the set of participants currently typing, in a process-wide singleton.
 * addTypingUser and removeTypingUser change the sets under the write lock, and getTpingUser reads
 * under the read lock and hands back a copy.
 */
package com.zalteria.sdk.android.internal.im;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMTypingCacher {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile IMTypingCacher mInstance;

    private ReentrantReadWriteLock mReadWriteLock;

    /**
     * Maps a chat id to the names of participants typing in it; sets stay in the map even after
     * they are emptied.
     */
    private HashMap<Long, HashSet<String>> mMsgTypeListenerMap = new HashMap<Long, HashSet<String>>();

    private IMTypingCacher() {

        mReadWriteLock = new ReentrantReadWriteLock();
    }

    public static IMTypingCacher getInstance(){

        if(mInstance==null){
            synchronized (IMTypingCacher.class){
                if(mInstance==null){
                    mInstance = new IMTypingCacher();
                }
            }
        }
        return mInstance;

    }

    /**
     * Creates the set when the chat has no entry or a null one. Adding a name that is already
     * present leaves the set unchanged, because it is a HashSet.
     */
    public void addTypingUser(long chatId, String participant){
        mReadWriteLock.writeLock().lock();
        try {
            HashSet<String> listenerList;
            if(mMsgTypeListenerMap.containsKey(chatId)){
                listenerList = mMsgTypeListenerMap.get(chatId);
            }else{
                listenerList = new HashSet<String>();
            }
            if(null == listenerList){
                listenerList = new HashSet<String>();
            }
            listenerList.add(participant);
            mMsgTypeListenerMap.put(chatId,listenerList);
        }finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Returns null only when the chat has no entry. The returned value is a copy of the set stored
     * in the map, taken while the lock is held.
     */
    public HashSet<String> getTpingUser(long chatId){
        mReadWriteLock.readLock().lock();
        try {
            if(!mMsgTypeListenerMap.containsKey(chatId)){
                return null;
            }
            return new HashSet<String>(mMsgTypeListenerMap.get(chatId));
        }finally {
            mReadWriteLock.readLock().unlock();
        }
    }

    /**
     * Does nothing for an unknown chat. Removing the last name leaves an empty set mapped, so
     * getTpingUser then returns an empty set rather than null. Putting the same set object back
     * leaves the map's contents as they were.
     */
    public void removeTypingUser(long chatId, String participant){
        mReadWriteLock.writeLock().lock();
        try {
            HashSet<String> listenerList;
            if(mMsgTypeListenerMap.containsKey(chatId)){
                listenerList = mMsgTypeListenerMap.get(chatId);
            }else{
                return;
            }

            listenerList.remove(participant);
            mMsgTypeListenerMap.put(chatId,listenerList);
        }finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

}
