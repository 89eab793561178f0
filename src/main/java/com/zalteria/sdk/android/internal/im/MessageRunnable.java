/*
 * Merges each incoming message record into two process-wide maps, one keyed by message id and one
 * by archive id, and mirrors the result into MessageDump. A record seen for the first time is
 * added. A record matching a known message either applies an edit, turns the message into a
 * deleted one when the body is the "__MSG_DELETED__" marker, or, for a group chat whose sender
 * type is 0, marks it Sent and copies the archive id. Because it is a Runnable, the merge can be
 * handed to an executor; run performs only the merge.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.util.MessageDump;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MessageRunnable implements Runnable {

    /**
     * Keyed by message id; its values are the merged messages that MessageDump also holds.
     */
    private static ConcurrentMap<String, ZKArchiveMessage> messageQueue = new ConcurrentHashMap<String, ZKArchiveMessage>();
    /**
     * Keyed by archive id; after a merge the value stored is the incoming record, not the merged
     * message.
     */
    private static ConcurrentMap<String, ZKArchiveMessage> messageArchiveQueue = new ConcurrentHashMap<String, ZKArchiveMessage>();

    private ZKArchiveMessage mMessage;

    /**
     * Only packs the arguments into a ZKArchiveMessage; nothing is looked up or stored until
     * checkAndPutInQueue runs.
     */
    public MessageRunnable(final String chatID,
                           final boolean isGroupChat,
                           final String msgID,
                           final String archiveID,
                           final String body,
                           final String customField,
                           final int state,
                           final int senderType,
                           final String sender,
                           final double creationTS,
                           final double expiryTS,
                           final double validityTS,
                           final double lat,
                           final double lon,
                           final String attachmentName,
                           final String attachType,
                           final boolean isDownloaded,
                           final boolean incrementUnreadBadge,
                           final int validFor,
                           final double deliveryTS,
                           final String attachThumbnail,
                           final String attachmentEncName,
                           final String recipients,
                           final String chatType,
                           final int editedState
    ) {
        mMessage = new ZKArchiveMessage(chatID,
                isGroupChat,
                msgID,
                archiveID,
                body,
                customField,
                state,
                senderType,
                sender,
                creationTS,
                expiryTS,
                validityTS,
                lat,
                lon,
                attachmentName,
                attachType,
                isDownloaded,
                incrementUnreadBadge,
                validFor,
                deliveryTS,
                attachThumbnail,
                attachmentEncName,
                recipients,
                chatType,
                editedState
                );
    }


    /**
     * Swaps in new empty maps instead of clearing the old ones, and empties MessageDump as well.
     */
    public static void clear() {
        messageQueue = new ConcurrentHashMap<String, ZKArchiveMessage>();
        messageArchiveQueue = new ConcurrentHashMap<String, ZKArchiveMessage>();
        MessageDump.clear();
    }

    /**
     * Tries the message-id lookup first and the archive-id lookup only when it misses; both
     * branches apply the same rules to whichever known message they find.
     */
    public void checkAndPutInQueue() {
        ZKArchiveMessage message = messageQueue.get(mMessage.getMessageId());
        ZKLog.d("MMM", "Body "+ mMessage.getBody() + " "+ mMessage.getEditedState() + " " + mMessage.getMsgId());
        if(message == null) {
            ZKArchiveMessage archiveMessage = messageArchiveQueue.get(mMessage.getArchiveID());
            if(archiveMessage == null) {
                // A deletion that arrives before its original is stored already in the Deleted
                // state with its edited state reset to 0, and MessageDump records it both as
                // deleted and as a new message.
                if (mMessage.getEditedState()>0 && "__MSG_DELETED__".equalsIgnoreCase(mMessage.getBody())) {
                    mMessage.setStateInt(ZKMessage.MessageState.Deleted.ordinal());
                    mMessage.setEditedState(0);
                    MessageDump.getInstance().addInDeleteMessage(mMessage.getMessageId());
                }
                messageQueue.put(mMessage.getMessageId(), mMessage);
                messageArchiveQueue.put(mMessage.getArchiveID(), mMessage);
                MessageDump.getInstance().addMessage(mMessage);
            } else {
                // For an edit of a known message, the marker body makes it Deleted and returns
                // early, so MessageDump gets only the delete record and no updateMessage call.
                // Otherwise the new edited state and body are copied: for example, editedState 2
                // with body "hi" sets both on the known message, and then updateMessage runs.
                if (mMessage.getEditedState()>0) {
                    if ("__MSG_DELETED__".equalsIgnoreCase(mMessage.getBody())) {
                        archiveMessage.setStateInt(ZKMessage.MessageState.Deleted.ordinal());
                        archiveMessage.setEditedState(0);
                        archiveMessage.setBody(mMessage.getBody());
                        MessageDump.getInstance().addInDeleteMessage(mMessage.getMessageId());
                        messageQueue.put(mMessage.getMessageId(), archiveMessage);
                        messageArchiveQueue.put(mMessage.getArchiveID(), mMessage);
                        return;
                    }
                    archiveMessage.setEditedState(mMessage.getEditedState());
                    archiveMessage.setBody(mMessage.getBody());
                } else {
                    // A repeat without an edit changes something only for a group chat with sender
                    // type 0; in any other case it returns with both maps and MessageDump
                    // untouched.
                    if (mMessage.getSenderTypeInt()!=0 || !mMessage.isGroupChat()) {
                        return;
                    }
                    archiveMessage.setStateInt(ZKMessage.MessageState.Sent.ordinal());
                    archiveMessage.setArchiveID(mMessage.getArchiveID());
                }
                messageQueue.put(mMessage.getMessageId(), archiveMessage);
                messageArchiveQueue.put(mMessage.getArchiveID(), mMessage);
                MessageDump.getInstance().updateMessage(archiveMessage);
            }
        } else {
            ZKLog.d("MMM", "Old Body "+ message.getBody() + " "+ message.getEditedState() + " " + message.getMsgId());
            // Applies the same rules as the archive-id branch to the message found by its id.
            if (mMessage.getEditedState()>0) {
                if ("__MSG_DELETED__".equalsIgnoreCase(mMessage.getBody())) {
                    message.setStateInt(ZKMessage.MessageState.Deleted.ordinal());
                    message.setEditedState(0);
                    message.setBody(mMessage.getBody());
                    MessageDump.getInstance().addInDeleteMessage(mMessage.getMessageId());
                    messageQueue.put(mMessage.getMessageId(), message);
                    messageArchiveQueue.put(mMessage.getArchiveID(), mMessage);
                    return;
                }
                message.setEditedState(mMessage.getEditedState());
                message.setBody(mMessage.getBody());
            } else {
                if (mMessage.getSenderTypeInt()!=0 || !mMessage.isGroupChat()) {
                    return;
                }
                message.setStateInt(ZKMessage.MessageState.Sent.ordinal());
                message.setArchiveID(mMessage.getArchiveID());
            }
            messageQueue.put(mMessage.getMessageId(), message);
            messageArchiveQueue.put(mMessage.getArchiveID(), mMessage);
            MessageDump.getInstance().updateMessage(message);
        }
    }

    @Override
    public void run() {
        checkAndPutInQueue();
    }
}
