package com.zalteria.sdk.android.internal.im;

import android.annotation.SuppressLint;

import java.util.HashMap;

/**
 * Per-chat offset counters held in a static map for the whole process. A value of -1 means no
 * offset is known for the chat.
 */
public class ChatOffset {

    @SuppressLint("UseSparseArrays")
    private static HashMap<Long, Long> mChatOffsets = new HashMap<Long, Long>();

    /**
     * This method decrements one from current offset of the chatId in question
     * 
     * @param chatId ChatId whose offset to be decremented
     */
    protected static void decrementOne(long chatId) {
        // From -1 the offset becomes 0, not -2. Decrementing 0 stores -1, which then reads the
        // same as an uninitialized chat.
        long offset = getCurrentOffSet(chatId);
        if (offset == -1) {
            setOffset(chatId, 0);
        } else {
            setOffset(chatId, offset - 1);
        }

    }

    /**
     * This method gives current offset for the given chatId
     * 
     * @param chatId ChatId whose current offset to be fetched
     * @return current offset
     */
    protected static long getCurrentOffSet(long chatId) {
        // Both a missing key and a null value read as -1.
        if (!mChatOffsets.containsKey(chatId)) {
            return -1;
        }
        final Long offset = mChatOffsets.get(chatId);
        if (offset == null) {
            return -1;
        }
        return offset;
    }

    /**
     * This method increments one to current offset of chatId in question
     * 
     * @param chatId ChatId whose current offset to be incremented
     */
    protected static void incrementOne(long chatId) {
        // An unknown chat starts at 0, so its first increment yields 1.
        long offset = getCurrentOffSet(chatId);
        if (offset == -1) {
            offset = 0;
        }

        setOffset(chatId, offset + 1);
    }

    /**
     * This method initializes the offset for chatId in question in main hashmap
     * 
     * @param chatId ChatId whose offset initialized
     */
    protected static void initOffset(long chatId) {
        // Resets the chat to the "unknown" marker, overwriting any existing offset.
        mChatOffsets.put(chatId, -1L);
    }

    /**
     * This method set offset for a given chatId
     * 
     * @param chatId ChatId whose offset to be set
     * @param offset offset to store for the chat
     */
    protected static void setOffset(long chatId, long offset) {
        mChatOffsets.put(chatId, offset);
    }
}
