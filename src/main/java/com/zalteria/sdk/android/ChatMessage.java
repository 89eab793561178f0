/*
 * Serializable chat message that exposes its sender, identifier id and delivery status.
 */
package com.zalteria.sdk.android;

public interface ChatMessage extends java.io.Serializable {
    Participant getSender();
    long getIdentifierId();
    ZKMessage.MessageState getStatus();
}
