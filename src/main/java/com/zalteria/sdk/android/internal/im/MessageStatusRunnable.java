/*
 * Wraps one message status update in a ZKMessageStatusHandler and, when run, adds it to the
 * MessageStatusDump singleton, with no lookup or de-duplication here.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.internal.common.util.MessageStatusDump;

public class MessageStatusRunnable implements Runnable {

    private ZKMessageStatusHandler mMessage;

    public MessageStatusRunnable(final String msgId,
                           final String archiveId,
                           final String sender,
                           final int status,
                           final String timestamp) {

        // Only builds the handler; nothing is stored until run or checkAndPutInQueue is called.
        mMessage = new ZKMessageStatusHandler(msgId, archiveId, sender, status, timestamp);

    }

    public void checkAndPutInQueue() {
        MessageStatusDump.getInstance().addMessage(mMessage);
    }

    @Override
    public void run() {
        checkAndPutInQueue();
    }
}
