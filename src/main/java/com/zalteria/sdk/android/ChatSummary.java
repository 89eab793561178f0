package com.zalteria.sdk.android;

import java.util.ArrayList;

/**
 * ChatSummary is an entity to provide Chat summary.
 *
 */
public class ChatSummary {

    private long chatId;
    private int unreadCount;
    /**
     * Starts as an empty list, so the getter returns non-null until setLastMessages() is given
     * null.
     */
    private ArrayList<ZKMessage> lastMessages = new ArrayList<ZKMessage>();

    /**
     * Returns id of the chat, for which this summary belongs to.
     * @return id of the chat, for which this summary belongs to
     */
    public long getChatId() {
        return chatId;
    }

    /**
     * Returns latest messages from current chat.
     *
     * @return latest messages from current chat
     */
    public ArrayList<ZKMessage> getLastMessages() {

        // Returns the stored list itself, not a copy. Changes made by the caller show up in this
        // summary.
        return lastMessages;
    }

    /**
     * Returns the number of unread messages in current chat.
     *
     * @return the number of unread messages in current chat
     */
    public int getUnreadCount() {

        return unreadCount;
    }

    /**
     * Sets the id of the chat, for which this summary belongs to.
     * @param cId - id of the chat
     */
    public void setChatId(long cId) {
        chatId = cId;
    }

    /**
     * Sets the latest messages of the chat.
     * @param messages - latest messages
     */
    public void setLastMessages(ArrayList<ZKMessage> messages) {
        // Stored by reference. Null is accepted and then returned by getLastMessages().
        lastMessages = messages;
    }

    /**
     * Sets number of unread messages.
     * @param uc - unread messages count
     */
    public void setUnreadCount(int uc) {
        unreadCount = uc;
    }

}
