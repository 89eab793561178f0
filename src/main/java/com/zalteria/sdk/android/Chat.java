package com.zalteria.sdk.android;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * This Interface is used for IMChat and SMSChat
 */

public interface Chat {

    /**
     * This enum is used for Delete for Me and Delete for Everyone
     */
    enum DeleteScope {
        /**
         * These are the two scopes accepted by deleteMessages(List, DeleteScope).
         */
        ForMe, ForEveryOne
    }

    /**
     * This Enum is used for Chat Type
     */
    enum ChatType {
        /**
         * HalfGroup has its own check, isHalfGroupChat, alongside isGroupChat.
         */
        IM, SMS, VoiceMail, HalfGroup
    }

    /**
     * This Enum is used to get chat active states
     */
    enum ChatState {
        /**
         * Creating, Deleting and Leaving are in-progress states. Creating and Leaving have the
         * completed counterparts Created and Left, but there is no completed state for Deleting.
         */
        Creating,
        Created,
        Deleting,
        Leaving,
        Left,
        Inactive,
        ReadOnly
    }

    enum ChatFetchingState {
        /**
         * The constants are declared in fetching order, and ordinal() and compareTo follow that
         * order, so reordering changes any comparison built on them.
         */
        Initialized,
        ParticipantsFetched,
        ConfigurationFetched,
        MessagesFetched,
        Paginating,
        Ready,
        Loading
    }

    /**
     * This api is used to get local chat id
     *
     * @return chat id
     */
    String getChatId();

    /**
     * This api is used to get the chat state
     *
     * @return return {@link ChatState}
     * @see ChatState
     */
    ChatState getChatState();

    /**
     * This api is used to get the chat fetching state
     *
     * @return return {@link ChatFetchingState}
     * @see ChatFetchingState
     */
    ChatFetchingState getChatFetchingState();

    /**
     * This api is used to get the chat type
     *
     * @return return {@link ChatType}
     * @see ChatType
     */
    ChatType getChatType();

    /**
     * This api is used to get message from cursor
     *
     * @return returns {@link ZKMessage}
     * @see ZKMessage
     */
    ZKMessage readMessageFromCursor(Cursor cursor);

    /**
     * This api is used to query messages
     */
    void queryMessages(final Callbacks.SingleCallback<Cursor> listener);

    /**
     * This api is used to get all attachment of a specific type
     *
     * @param type {@link ZKMessage.AttachmentType}
     * @return returns a list of message which has attachment of a specific type
     */
    ArrayList<ZKMessage> getAllAttachmentsOfType(ZKMessage.AttachmentType type);

    /**
     * This api is used to get unread message count of this chat
     *
     * @return return message count
     */
    int getBadge();

    /**
     * This method is used to get chat avatar
     *
     * @param callback {@link Callbacks.ResultCallback} receiving the avatar
     */
    void getChatAvatar(final Callbacks.ResultCallback<Bitmap> callback);

    /**
     * This method is used to get chat avatar file path
     *
     * @return file path
     */
    String getChatAvatarPath();

    /**
     * This api is used to get the chat id
     *
     * @return returns chat id
     */
    int getId();

    /**
     * This method is used to get chat thumbnail
     *
     * @param callback {@link Callbacks.ResultCallback} receiving the thumbnail
     */
    void getChatThumbnail(final Callbacks.ResultCallback<Bitmap> callback);

    /**
     * This method is used to get chat thumbnail file path
     *
     * @return file path
     */
    String getChatThumbnailPath();

    /**
     * This api is used to get all participant of this chat
     *
     * @return returns a list of participant
     */
    List<Participant> getParticipants();

    /**
     * This method is used to init chat
     *
     * @param limit limit to init the chat with
     */
    void initChatWithLimit(int limit);

    /**
     * This api is used to mark the chat as un-read
     */
    void markAsUnRead();

    /**
     * This api is used to check group chat
     *
     * @return returns if its group chat or not
     */
    boolean isGroupChat();

    /**
     * This api is used to check if its a valid half group
     *
     * @return returns if its a valid half group
     */
    boolean isHalfGroupChat();

    /**
     * This api is used to check this chat has vendor chat or not
     *
     * @return returns TRUE if vendorChat is enabled in this chat otherwise FALSE
     */
    boolean isVendorChat();

    /**
     * This api is used to get the last received message
     *
     * @return returns a {@link ZKMessage}
     */
    ZKMessage getLastReceivedMessage();

    /**
     * This api is used to get last message sender
     *
     * @return sender
     */
    Participant getLastMsgSender();

    /**
     * This api is used to get last message time stamp
     *
     * @return return the timestamp
     */
    long getLastMsgTS();

    /**
     * This api is used to get last message body
     *
     * @return return message body
     */
    String getLastMsgBody();

    /**
     * this api is used to check last message's time stamp
     *
     * @return returns time stamp
     */
    long lastMessageTimeStamp();

    /**
     * This api is used to make an admin
     *
     * @param participant {@link Participant} who is that
     * @param listener    {@link Callbacks.VoidCallback}
     */
    void makeParticipantAnAdmin(Participant participant, Callbacks.VoidCallback listener);

    /**
     * this api is used to make an owner
     *
     * @param participant {@link Participant} who is that
     * @param listener    {@link Callbacks.VoidCallback}
     */
    void makeParticipantAnOwner(Participant participant, Callbacks.VoidCallback listener);

    /**
     * this api is used to make a member
     *
     * @param participant {@link Participant} who is that
     * @param listener    {@link Callbacks.VoidCallback}
     */
    void makeParticipantAMember(Participant participant, Callbacks.VoidCallback listener);

    /**
     * This api is used to remove participant
     *
     * @param participant {@link Participant} who is that
     * @param listener    {@link Callbacks.VoidCallback}
     */
    void removeParticipant(Participant participant, Callbacks.VoidCallback listener);

    /**
     * This api is used to get a message by its local id
     *
     * @param messageId specific message's local id
     * @return return specific message
     */
    ZKMessage getMessageById(long messageId);

    /**
     * this api is used to add a list of participant to the group
     *
     * @param phones list of participants
     */
    void addParticipants(List<Participant> phones);

    /**
     * This method is used to load all messages of this chat.
     *
     * @param listener {@link Callbacks.ListCallback} returning messages
     */
    void loadMessage(Callbacks.ListCallback<ZKMessage> listener);

    /**
     * This method is used to load all messages of this chat.
     *
     * @return messages
     */
    ArrayList<ZKMessage> loadMessage();

    /**
     * This api is used to update chat name
     */
    boolean updateChatName(String newName);

    /**
     * This method is used to mark the chat as bookmarked
     */
    void markAsBookmarked(boolean markAsRead);

    /**
     * This method is used to delete a chat
     */
    void deleteChat();

    /**
     * This api is used to return browsable chat name
     *
     * @return chat name
     */
    String chatName();

    /**
     * this api is used for deleteMessage
     */
    void deleteMessages(List<ZKMessage> messages);

    /**
     * This method is used to send short message
     *
     * @param message message body
     */
    void sendMessage(String message) throws ZKException;

    /**
     * This method is used to send short message
     *
     * @param message        message body
     * @param parentServerId quotable message's server id
     */
    void sendMessage(String message, int parentServerId) throws ZKException;

    /**
     * This method is used to send short message
     *
     * @param message        message body
     * @param parentServerId quotable message's server id
     * @param parentLocalId  quotable message's local id
     */
    void sendMessage(String message, int parentServerId, long parentLocalId) throws ZKException;

    /**
     * this api is used to queue for delete
     */
    void deleteMessages(List<ZKMessage> messageIds, DeleteScope scope);

    /**
     * This api is used to change group chat avatar
     *
     * @return returns if the operation was successful or not
     */
    boolean setGroupChatAvatar(Uri uri);

    /**
     * This api is used to change group chat description
     *
     * @return returns if the operation was successful or not
     */
    boolean setGroupChatDescription(String description);

    /**
     * This api is used to get group chat description if there is any
     *
     * @return description of group chat
     */
    String getGroupChatDescription();

    /**
     * This api is used to make no active group chat
     */
    boolean leaveChat();

    /**
     * this api is used to get all message of this owner after given time stamp
     *
     * @return returns a {@link Cursor}
     */
    Cursor getUpdatedMessages();

    /**
     * this api is used to get the time when this owner was activated in a group
     *
     * @return return the time in time stamp format
     */
    long getActivatedTime();

    /**
     * Use this api to get latest n messages sent by the given sender type
     *
     * @param senderType      {@link ZKMessage.SenderType}, or null for all senders
     * @param numberOfMessage number of message you want
     * @return list of message
     */
    ArrayList<ZKMessage> getLatestMessages(ZKMessage.SenderType senderType, int numberOfMessage);

    /**
     * This api is used to tell others that you have typed some text and deleted
     */
    void sendFinishedComposingChatState();

    /**
     * This api is used to tell others that you have started typing
     */
    void sendComposingChatState();

    /**
     * This method is used when you want to send messages of actual file type
     *
     * @param builder {@link ZKMessage.ZKMessageBuilder}
     */
    void sendMessage(ZKMessage.ZKMessageBuilder builder) throws ZKFileTransferException, ZKException;
}
