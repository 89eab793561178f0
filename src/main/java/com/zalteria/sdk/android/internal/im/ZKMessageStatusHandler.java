package com.zalteria.sdk.android.internal.im;

/**
 * One status report for a message (a message_status row before it is written): which message,
 * its archive id, who reported it, the status and when.
 */
public class ZKMessageStatusHandler {

    private final String msgId;
    private final String archiveId;
    private final String sender;
    private final int status;
    private final String timestamp;

    public ZKMessageStatusHandler(String msgId, String archiveId, String sender, int status,
                                  String timestamp) {
        this.msgId = msgId;
        this.archiveId = archiveId;
        this.sender = sender;
        this.status = status;
        this.timestamp = timestamp;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public String getSender() {
        return sender;
    }

    public int getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
