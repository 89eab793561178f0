/*
 * Serializable ChatMessage record with a numeric id, a string message id, a timestamp, a sender, a
 * delivery state and an archive id, all filled through setters. Its ChatMessage identifier is the
 * timestamp rather than either id.
 */
package com.zalteria.sdk.android.model;

import com.zalteria.sdk.android.ChatMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;

import java.io.Serializable;

public class MessageRecord implements Serializable, ChatMessage {

    private static final long serialVersionUID = 1L;
    private long numericId;
    private String messageId;
    private long timestamp;
    private Participant sender;
    private ZKMessage.MessageState messageState;
    private String archiveId;

    // The timestamp serves as the identifier.
    @Override
    public long getIdentifierId() {
        // Two records with the same timestamp therefore report the same identifier.
        return timestamp;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    /**
     * The parameter is named messageId but sets numericId, which getId returns; the string id is
     * set through setMessageId.
     */
    public void setNumericId(long messageId) {
        this.numericId = messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageState(ZKMessage.MessageState messageState) {
        this.messageState = messageState;
    }

    public void setSender(Participant sender) {
        this.sender = sender;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getId() {
        return numericId;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public Participant getSender() {
        return sender;
    }

    @Override
    public ZKMessage.MessageState getStatus() {
        return messageState;
    }

}
