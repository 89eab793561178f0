package com.zalteria.sdk.android.internal.im;

import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ChatMessage;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKException;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.StringUtils;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * Message model. Instances built by the long constructor keep state, sender type, sender and
 * attachment type as raw values, so getState, getSenderType, getSender and getAttachmentType
 * return null until the setters are called.
 */
public class ZKMessageImpl implements ZKMessage {
    private static final String TAG = ZKMessageImpl.class.getSimpleName();
    private static final boolean DBG = false;
    private ZKMessage.AttachmentType attachmentType;
    private String body;
    private String customField1;
    private ZKMessage.MessageState state;
    private ZKMessage.MessageContentState zkMessageContentState;
    private long creationTimestamp;
    private long deliveryTimestamp;
    private Participant sender;
    private ZKMessage.SenderType senderType;
    private long chatId;
    private double latitude;
    private double longitude;
    private double altitude;
    private double accuracy;
    private double verticalAccuracy;
    private String attachmentName;
    private long id;
    private String msgId;
    private ZKMessage.MessageType messageType;
    private long readBeginTimestamp;
    private String serverChatId;
    private boolean isGroupChat;
    private String archiveId;
    private int stateInt;
    private int senderTypeInt;
    private String senderStr;
    private int validFor;
    private String attachType;
    private long validityTimestamp;
    private long expiryTimestamp;
    private String attachThumbnail;
    private String encryptionAlgorithmName;
    private boolean incrementUnreadBadge;
    private String recipients;
    private String originalFilePath;
    private Chat.ChatType chatType;

    public ZKMessageImpl() {

    }

    /**
     * Acks the message as been consumed by the user. This applies only to
     * message sent to the user. Does nothing if user has already acknowledged
     * the message.
     */
    @Override
    public void acknowledgeMessage() {
        // Does nothing offline. Only messages from others that are not yet acknowledged are
        // acknowledged.
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return;
        }
        if (getState() == ZKMessage.MessageState.Acknowledged
                || getSenderType() != ZKMessage.SenderType.Others) {
            return;
        }
        ZKIMManagerImpl.getInstance().updateAcknowledgeState(this, chatId);
    }

    /**
     * Updates the read begin timestamp of the message so that one know user
     * started viewing the message contents.
     */
    @Override
    public void beginToRead() {
        IMMessageDAO imMessageDAO = IMMessageDAO.getInstance();
        // The same timestamp is written to the database and to this object, so both agree.
        long currentTimeStamp = System.currentTimeMillis();
        imMessageDAO.updateReadMessage(getId(), currentTimeStamp);
        setReadBeginTimestamp(currentTimeStamp);
    }

    @Override
    public void cancelAttachmentTransfer() {

    }

    /**
     * Downloads the attachment of the message asynchronously.
     */
    @Override
    public void downloadAttachment() {
        ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
        // Unknown chat: nothing is downloaded and the stored state is left unchanged.
        if (chat == null) {
            return;
        }
        // The stored state becomes AttachmentLoading before the transfer starts.
        IMMessageDAO.getInstance().updateMessage(this.msgId,
                MessageState.AttachmentLoading.ordinal());
        ZKMessage.AttachmentType attachmentType;
        String voiceMailFolder;
        String attachmentShortPath;
        String attachmentPublicPath;
        // Voicemail is fetched by attachment name into the voicemail folder and skips the
        // encryption handling.
        if (chat.getChatType() == Chat.ChatType.VoiceMail) {
            voiceMailFolder = ZKProfileManagerImpl.getInstance().getVoiceMailFolder();

            ZKAmazonS3Manager.getInstance().downloadFile(getAttachmentName(), voiceMailFolder,
                    getAttachmentName(), ZKMessage.AttachmentType.AUDIO,
                    ZKFileTransferManager.Category.VoiceMail);

        } else {
            attachmentType = getAttachmentType();
            attachmentShortPath = ZKFileUtil.getEncTempFilePath(attachmentType);
            attachmentPublicPath = attachmentShortPath;
            // Encrypted attachments go to the encrypted folder; plain ones go to the temp folder.
            if (needEncryption()) {
                attachmentPublicPath = ZKFileUtil.getEncFilePath(attachmentType);
            }
            String fileExt = FileUtils.getFileExtension(attachmentName);
            String extension;
            if (TextUtils.isEmpty(fileExt)) {
                // No extension in the name: fall back to the default for the type
                extension = ZKFileUtil.getFileExtension(attachmentType);
            } else {
                // Example: attachment name "doc.pdf" with extension "pdf" gives ".pdf".
                extension = "." + fileExt.trim();
            }
            ZKAmazonS3Manager.getInstance().downloadAttachmentFile(msgId, attachmentPublicPath,
                    extension, attachmentType, needEncryption());
        }
    }

    /**
     * Edits the given message. Does nothing if the message is being deleted or
     * already deleted, or if the new body is empty or unchanged.
     * 
     * @param msgBody
     *            the new message body
     * @throws ZKException
     *             if the other participant of a one-to-one chat is blocked
     */
    @Override
    public void editMessage(String msgBody) throws ZKException {
        ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
        // The blocked check runs before the connection check, so a blocked contact raises the
        // exception even offline. In a one-to-one chat the first participant is the other party.
        if (!chat.isGroupChat()) {
            Participant participant = chat.getParticipants().get(0);
            String phoneNumber = participant.getMobileNumber();
            if (ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(phoneNumber)) {
                throw new ZKException(
                        phoneNumber + " is Blocked, We can't Edit/Sent message to this number",
                        ZKException.ZKExceptionType.USER_BLOCKED);
            }
        }
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return;
        }
        if (getState() == ZKMessage.MessageState.Deleting
                || getState() == ZKMessage.MessageState.Deleted) {
            return;
        }
        // Comparison ignores case, so an edit that only changes letter case is dropped.
        if (TextUtils.isEmpty(msgBody) || msgBody.equalsIgnoreCase(getBody())) {
            return;
        }
        ZKIMManagerImpl.getInstance().editOrDeleteMessage(this, this.msgId, msgBody, false);
    }

    /**
     * Returns the status details for the message. For a broadcast message the
     * details are limited to the first participant of the chat.
     */
    @Override
    public ArrayList<ChatMessage> fetchAllMessageReceiptReports() {

        // Get chat using chat id.
        ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);

        // If message is a broadcast type message.
        if (getMessageType() == ZKMessage.MessageType.Broadcast && !chat.isHalfGroupChat()) {

            // get the list of participants.
            List<Participant> participantsList = chat.getParticipants();

            // If there is at least one participant in the chat.
            if (participantsList != null && participantsList.size() > 0) {

                // get the first participant.
                Participant participant = participantsList.get(0);

                // Broadcast messages outside half-group chats report only the first participant's
                // statuses. An empty or null participant list falls through to all statuses below.
                IMMessageStatusDAO statusDAO = IMMessageStatusDAO.getInstance();
                // return status detail for particular participant.
                return statusDAO.getAllStatusForMessageId(getMessageId(),
                        participant.getMobileNumber());
            }

        }

        // Get the status array.
        IMMessageStatusDAO imMessageStatusDAO = IMMessageStatusDAO.getInstance();
        ArrayList<ChatMessage> filterdChatMessages = imMessageStatusDAO
                .getAllStatusForMessageId(getMessageId());
        return filterdChatMessages;
    }

    /**
     * Accuracy of the location.
     */
    @Override
    public double getAccuracy() {
        return accuracy;
    }

    /**
     * Altitude of the location.
     */
    @Override
    public double getAltitude() {
        return altitude;
    }

    public String getArchiveId() {
        return archiveId;
    }

    /**
     * Returns the original file path, null if not available locally.
     */
    @Override
    public String getAttachment() {
        // Runs synchronously on the calling thread and may decrypt a file before returning.
        getAttachmentFile(null);
        return originalFilePath;
    }

    /**
     * Resolves the original file path from the local cache and passes it to
     * the callback.
     * 
     * @param callback
     *            will be called with Attachment path, may be null
     */
    public void getAttachmentFile(final Callbacks.ResultCallback<String> callback) {
        // A path resolved earlier is returned without touching the disk.
        if (!TextUtils.isEmpty(originalFilePath)) {
            if (callback != null) {
                callback.onResult(originalFilePath);
            }
            return;
        }
        // While a transfer for this message is running, the current path (still empty) is returned
        // and no file is read.
        if (ZKAmazonS3Manager.getInstance().isOnProgress(msgId)) {
            if (callback != null) {
                callback.onResult(originalFilePath);
            }
            return;
        }

        String filePath = null;
        String extension;
        if (this.chatType == null) {
            // The chat type is looked up once and then kept on the object.
            this.chatType = IMChatDAO.getInstance().getChatTypeById(chatId);
        }
        // Unknown chat: the callback gets the current path, which is empty here.
        if (this.chatType == null) {
            if (callback != null)
                callback.onResult(originalFilePath);
            return;
        }

        if (chatType == Chat.ChatType.VoiceMail) {
            // With no attachment name, this is just the folder path; the isFile check below then
            // leaves the path unset.
            filePath = ZKProfileManagerImpl.getInstance().getVoiceMailFolder() + getAttachmentName();
        } else {
            ZKMessage.AttachmentType attachmentType = getAttachmentType();
            String fileExt = FileUtils.getFileExtension(attachmentName);

            if (TextUtils.isEmpty(fileExt)) {
                // No extension in the name: fall back to the default for the type
                extension = ZKFileUtil.getFileExtension(attachmentType);
            } else {
                extension = "." + fileExt;
            }
            // Example: encrypted folder + "m1" + ".jpg". The plain copy goes to the temp folder
            // under the same file name.
            final String cachedFileName = ZKFileUtil.getEncFilePath(attachmentType) + msgId
                    + extension;
            final File cachedFile = new File(cachedFileName);
            // Only an existing encrypted copy is decrypted, and only once: an existing temp copy
            // is reused.
            if (cachedFile.exists()) {
                File toReturn = null;
                filePath = ZKFileUtil.getEncTempFilePath(attachmentType) + msgId + extension;
                toReturn = new File(filePath);
                if (!toReturn.exists()) {
                    try {
                        EncryptionUtil.decrypt(cachedFile, toReturn, getMessageId());
                    } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException
                            | InvalidKeyException | InvalidAlgorithmParameterException e) {
                    }
                }
            }
        }
        // Reached with no path when the encrypted copy is missing; the callback gets null.
        if (StringUtils.isEmpty(filePath)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        File toReturn = new File(filePath);
        // Only a path that is an existing regular file is kept. Otherwise the callback gets the
        // previous value, which is still empty here.
        if (toReturn.isFile()) {
            // If file is cached use it
            this.originalFilePath = filePath;
        }
        if (callback != null) {
            callback.onResult(originalFilePath);
        }
    }

    /**
     * Resolves the original attachment file path on a background thread. The
     * callback is called on that thread.
     * 
     * @param callback
     * @throws Exception
     *             if the callback is null
     */
    @Override
    public void getAttachmentInBackground(final Callbacks.ResultCallback<String> callback)
            throws Exception {
        // Checked before any thread starts, so no work begins without a callback.
        if (callback == null) {
            throw new Exception("Should add callback to get the original attachment file path");
        }
        // A new thread per call. The callback runs on that thread, not on the caller's.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getAttachmentFile(callback);
            }
        });
        thread.start();
    }

    /**
     * Returns the name of the attachment, an empty string if there is none or
     * it equals the message id.
     */
    @Override
    public String getAttachmentName() {
        String attachmentName = null;
        // A name equal to the message id, ignoring case, counts as no name.
        if (!TextUtils.isEmpty(this.attachmentName)
                && !msgId.equalsIgnoreCase(this.attachmentName)) {
            attachmentName = this.attachmentName;
        }

        return attachmentName == null ? "" : attachmentName;
    }

    /**
     * Returns the file path of the attachment thumbnail. Returns null if
     * thumbnail not present.
     */
    @Override
    public String getAttachmentPreview() {
        File fi = ZKIMManagerImpl.getInstance().getThumbnailFileUsingId(getMessageId());
        if (fi == null) {
            return null;
        } else {
            return fi.getAbsolutePath();
        }
    }

    @Override
    public FileTransfer getFileTransferOperation() {
        return null;
    }

    /**
     * Returns the attachment type.
     */
    @Override
    public ZKMessage.AttachmentType getAttachmentType() {
        return attachmentType;
    }

    /**
     * Returns the message body text.
     */
    @Override
    public String getBody() {
        return body;
    }

    /**
     * Returns the id of the chat related to the message.
     */
    @Override
    public long getChatId() {
        return chatId;
    }

    /**
     * Returns the creation timestamp in milliseconds.
     */
    @Override
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * Returns the custom field of the message.
     */
    @Override
    public String getCustomField1() {
        return customField1;
    }

    /**
     * Returns the delivery timestamp.
     */
    @Override
    public long getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

    public String getEncryptionAlgorithmName() {
        return encryptionAlgorithmName;
    }

    /**
     * Returns the expiry timestamp.
     */
    @Override
    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Latitude of the location.
     */
    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * Longitude of the location.
     */
    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns a message content state
     */
    @Override
    public ZKMessage.MessageContentState getMessageContentState() {
        return zkMessageContentState;
    }

    /**
     * Returns the unique message id.
     */
    @Override
    public String getMessageId() {
        return this.msgId;
    }

    /**
     * Returns a message type. Defaults to ZKMessage.MessageType.Normal, if no
     * type is set.
     */
    @Override
    public ZKMessage.MessageType getMessageType() {
        return messageType == null ? ZKMessage.MessageType.Normal : messageType;
    }

    /**
     * Returns the path of the original attachment file to resend. An
     * unencrypted attachment is decrypted into the temp folder first.
     */
    public String getOriginalFileToResent() {
        // Returns null when the chat is unknown.
        String fileName = null;
        ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
        if (chat == null) {
            return null;
        }
        if (chat.getChatType() == Chat.ChatType.VoiceMail) {
            String voiceMailFolder = ZKProfileManagerImpl.getInstance()
                    .getVoiceMailFolder();
            fileName = voiceMailFolder + getAttachmentName();
        } else {
            ZKMessage.AttachmentType attachmentType = getAttachmentType();
            String fileExt = FileUtils.getFileExtension(attachmentName);
            String extension;
            if (TextUtils.isEmpty(fileExt)) {
                // No extension in the name: fall back to the default for the type
                extension = ZKFileUtil.getFileExtension(attachmentType);
            } else {
                extension = "." + fileExt;
            }
            String attachmentFileName = msgId + extension;
            // Encrypted attachments are resent from the encrypted copy as they are.
            if (needEncryption()) {
                fileName = ZKFileUtil.getEncFilePath(attachmentType) + msgId + extension;
            } else {
                AttachmentMediaHandler.getInstance().decryptImage(attachmentFileName,
                        attachmentType, msgId);
                fileName = ZKFileUtil.getEncTempFilePath(attachmentType) + attachmentFileName;
            }
        }
        return fileName;
    }

    /**
     * Returns the timestamp in milliseconds when a receiver started viewing it.
     */
    @Override
    public long getReadBeginTimestamp() {
        return readBeginTimestamp;
    }

    /**
     * Returns the sender who sent the message.
     */
    @Override
    public Participant getSender() {
        return sender;
    }

    /**
     * Returns the message sender type.
     */
    @Override
    public ZKMessage.SenderType getSenderType() {
        return senderType;
    }

    /**
     * Returns a message state
     */
    @Override
    public ZKMessage.MessageState getState() {
        return state;
    }

    @Override
    public int getValidFor() {
        return validFor;
    }

    /**
     * Returns the validity timestamp.
     */
    @Override
    public long getValidityTimestamp() {
        return validityTimestamp;
    }

    /**
     * Vertical accuracy of the location.
     */
    @Override
    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /**
     * Returns whether the message contains location information or not.
     */
    @Override
    public boolean hasLocationInfo() {
        // A point at exactly 0,0 counts as having no location.
        return latitude != 0 || longitude != 0;
    }

    /**
     * Returns true if the message attachment is downloaded.
     */
    @Override
    public boolean isAttachmentDownloaded() {
        return IMMessageDAO.getInstance().isDownloaded(getId());
    }

    /**
     * Returns true if the message attachment is uploaded.
     */
    @Override
    public boolean isAttachmentUploaded() {
        return IMMessageDAO.getInstance().isUploaded(getId());
    }

    public boolean needEncryption() {
        // Encryption applies exactly when an algorithm name is set.
        return !TextUtils.isEmpty(encryptionAlgorithmName);
    }

    /**
     * Marks the message as read. This applies only to a received message sent
     * by others.
     */
    @Override
    public void markAsRead() {
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return;
        }
        // Only received messages from others are marked. Any other state, including already read,
        // is skipped.
        if (getState() != ZKMessage.MessageState.Received
                || getSenderType() != ZKMessage.SenderType.Others) {
            return;
        }
        ZKIMManagerImpl.getInstance().sendReadMessageReceipt(this, chatId);
    }

    /**
     * Returns -1 when the message is not from the user and -2 when it is not Failed. Otherwise it
     * returns the manager's result.
     */
    @Override
    public int resend() {
        // Only messages sent by the user can be resent.
        if (getSenderType() != ZKMessage.SenderType.Self) {
            return -1;
        }

        if (getState() != ZKMessage.MessageState.Failed) {
            return -2;
        }
        return ZKIMManagerImpl.getInstance().checkTheMessageAndResend(this, this.getMessageId());
    }

    @Override
    public void sendDeliveryReceipt() {
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return;
        }
        // Skipped for messages already delivered and for the user's own messages.
        if (getState() == ZKMessage.MessageState.Delivered
                || getSenderType() != ZKMessage.SenderType.Others) {
            return;
        }
        ZKIMManagerImpl.getInstance().updateDeliveredState(this, chatId);
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setAttachmentType(ZKMessage.AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setCustomField1(String customField1) {
        this.customField1 = customField1;
    }

    public void setDeliveryTimestamp(long deliveryTimestamp) {
        this.deliveryTimestamp = deliveryTimestamp;
    }

    public void setEncryptionAlgorithmName(String encryptionAlgorithmName) {
        this.encryptionAlgorithmName = encryptionAlgorithmName;
    }

    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMessageContentState(ZKMessage.MessageContentState messageContentState) {
        this.zkMessageContentState = messageContentState;
    }

    public void setMessageType(ZKMessage.MessageType messageType) {
        this.messageType = messageType;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setReadBeginTimestamp(long readBeginTimestamp) {
        this.readBeginTimestamp = readBeginTimestamp;
    }

    public void setSender(Participant sender) {
        this.sender = sender;
    }

    public void setSenderType(ZKMessage.SenderType senderType) {
        this.senderType = senderType;
    }

    public void setState(ZKMessage.MessageState state) {
        this.state = state;
    }

    public void setValidFor(int validFor) {
        this.validFor = validFor;
    }

    public void setValidityTimestamp(long validityTimestamp) {
        this.validityTimestamp = validityTimestamp;
    }

    public void setVerticalAccuracy(double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    /**
     * Builds a message from raw values. State, sender type, sender, attachment type and thumbnail
     * are stored raw and not mapped onto the typed fields.
     */
    public ZKMessageImpl(String chatID, boolean isGroupChat, String msgID, String archiveID,
            String body, String customField, int state, int senderType, String sender,
            double creationTS, double expiryTS, double validityTS, double lat, double lon,
            String attachmentName, String attachType, boolean isDownloaded,
            boolean incrementUnreadBadge, int validFor, double deliveryTS, String attachThumbnail,
            String attachmentEncName, String recipients) {
        super();
        long tempTS = 0;
        // Creation time arrives in seconds and is stored in milliseconds: 12.5 becomes 12500. Zero
        // or negative values give 0.
        if (creationTS > 0)
            tempTS = (long) (Double.parseDouble(String.valueOf(creationTS)) * 1000);
        this.serverChatId = chatID;
        this.isGroupChat = isGroupChat;
        this.setMsgId(msgID);
        this.archiveId = archiveID;
        this.setBody(body);
        this.setCustomField1(customField);
        this.stateInt = state;
        this.senderTypeInt = senderType;
        this.senderStr = sender;
        this.setCreationTimestamp(tempTS);
        // Expiry, validity and delivery values are only cast, which drops the fraction without
        // scaling: 12.9 becomes 12.
        this.setExpiryTimestamp((long) expiryTS);
        this.setValidityTimestamp((long) validityTS);
        this.setLatitude(lat);
        this.setLongitude(lon);
        this.setAttachmentName(attachmentName);
        this.attachType = attachType;
        this.incrementUnreadBadge = incrementUnreadBadge;
        this.setValidFor(validFor);
        this.setDeliveryTimestamp((long) deliveryTS);
        this.attachThumbnail = attachThumbnail;
        this.setEncryptionAlgorithmName(encryptionAlgorithmName);
        this.recipients = recipients;
    }

}
