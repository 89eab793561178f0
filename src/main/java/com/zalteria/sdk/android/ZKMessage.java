package com.zalteria.sdk.android;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *  Represents a single Message inside a Chat.
 *  To send a new message, {@link ZKMessage.ZKMessageBuilder} can be used.
 *
 *  The content state for a message can be fetched using {@link #getMessageContentState()}.
 */
public interface ZKMessage extends Serializable {

    /**
     * 1024 * 1024 bytes. ZKMessageBuilder.isInLimitSize() checks the attachment preview against
     * this limit.
     */
    long ONE_MEGABYTE = 1048576;
    /**
     * 100 * ONE_MEGABYTE, which is 104857600 bytes.
     */
    long MAX_ATTACHMENT_SIZE = 104857600;// 100 MB

    /**
     * enum AttachmentType
     *
     * Represents different types of attachment in a message.
     *
     */
    enum AttachmentType {
        /**
         * fromValue() matches incoming strings against these values exactly. Renaming a value
         * changes which strings map to its constant.
         */
        NONE("none"),
        IMAGE("image"),
        VIDEO("video"),
        AUDIO("audio"),
        LOCATION("location"),
        FILE("file"),
        CONTACT("contact");

        private String value;

        AttachmentType(String value) {
            this.value = value;
        }

        /**
         * The match is exact and case-sensitive. A null, unknown or differently cased string
         * returns NONE instead of throwing, so callers cannot tell "no attachment" from an
         * unrecognised type.
         */
        public static AttachmentType fromValue(String value) {
            for (AttachmentType att : values()) {
                if (att.getValue().equals(value)) {
                    return att;
                }
            }
            // lets be tolerant
            return NONE;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * enum MessageType
     *
     * Represents type of a message.
     */
    enum MessageType {
        Normal, Broadcast,
    }

    /**
     * enum SenderType
     *
     * Represents type of a sender of a message.
     */
    enum SenderType {
        /**
         * The message is sent by current user.
         */
        Self,

        /**
         * The message is sent by other participants in the chat.
         */
        Others,

        /**
         * The message is a system generated message.
         */
        System,
    }

    /**
     * enum MessageContentState
     *
     * Represents editing/deleting state of a message.
     */
    enum MessageContentState {
        /**
         * The message has never been edited.
         */
        NotEdited,

        /**
         * The message content is being edited.
         */
        Editing,

        /**
         * The message is edited.
         */
        Edited,

        /**
         * The message is being deleted.
         */
        Deleting,

        /**
         * The message is deleted.
         */
        Deleted
    }

    /**
     *
     * enum MessageState
     *
     * Represents state of a message.
     *
     */
    enum MessageState {
        /**
         * The message has been sent, but not received by the server yet.
         */
        Sending,

        /**
         * The message has been sent to and received by the server.
         */
        Sent,

        /**
         * The message has been sent and received by all participants in the chat.
         */
        Delivered,

        /**
         * The message has been read by the participants.
         */
        Read,

        /**
         * The message has not been read so far by the participants.
         */
        Unread,

        /**
         * The message has been received by current user.
         */
        Received,

        /**
         * The message is being deleted.
         */
        Deleting,

        /**
         * The attachment of the message is loading.
         */
        AttachmentLoading,

        /**
         * The sending has failed.
         */
        Failed,

        /**
         * The attachment of the message is being downloaded.
         */
        Downloading,

        /**
         * The message is inactive.
         */
        Inactive,

        /**
         * The message is acknowledged.
         */
        Acknowledged,

        // reserved for Internal
        Reserved1,
        /**
         * Removing either reserved constant would shift the ordinal() of Expired and Deleted.
         */
        Reserved2,

        /**
         * The message's validity is expired, so not available anymore.
         */
        Expired,

        /**
         * The message is deleted.
         */
        Deleted
    }

    /**
     * Marks that the user began to read the message.
     */
    void beginToRead();

    /**
     * Marks the message as acknowledged.
     */
    void acknowledgeMessage();

    /**
     * Sends delivery receipt for the message.
     */
    void sendDeliveryReceipt();

    /**
     * Marks the message as read.
     */
    void markAsRead();

    /**
     * Resends the message.
     * Valid for Failed messages.
     *
     * @return an error code
     */
    int resend();

    /**
     * Returns local message-id, required for internal operations of SDK
     *
     * @return local message-id
     */
    long getId();

    /**
     * Returns id of the chat this message belongs to.
     *
     * @return id of the chat this message belongs to
     */
    long getChatId();

    /**
     * Returns type of this message, see {@link ZKMessage.MessageType} for details of different types.
     *
     * @return type of this message
     */
    MessageType getMessageType();

    /**
     * Returns sender type of the message. See {@link SenderType} for details of different types.
     *
     * @return sender type of the message
     */
    SenderType getSenderType();

    /**
     * Returns state of this message, see {@link MessageState} for different states of a message.
     *
     * @return state of the message
     */
    MessageState getState();

    /**
     * Returns state of the content of the message, see {@link MessageContentState} for different states.
     *
     * @return state of the content of the message
     */
    MessageContentState getMessageContentState();

    /**
     * Returns messageId for the message.
     *
     * @return messageId for the message
     */
    String getMessageId();

    /**
     * Returns the time when the message was delivered.
     *
     * @return delivered time of the message
     */
    long getDeliveryTimestamp();

    /**
     * Returns the time when the message was created.
     *
     * @return creation time of the message
     */
    long getCreationTimestamp();

    /**
     * Returns the time when the message needs to expire.
     *
     * @return expiry time of the message
     */
    long getExpiryTimestamp();

    /**
     * Returns the time when the message becomes invalid to users of the chat.
     *
     * @return validity time of the message
     */
    long getValidityTimestamp();

    /**
     * Returns the time span from the time when the message was delivered to the time when it becomes invalid.
     *
     * @see #getDeliveryTimestamp()
     * @see #getValidityTimestamp()
     *
     * @return time span from delivery time to validity time
     */
    int getValidFor();

    /**
     * Returns the time when user started to read the message.
     *
     * @return time when user started to read the message
     */
    long getReadBeginTimestamp();

    /**
     * Returns the body of the message.
     *
     * @return body of the message
     */
    String getBody();

    /**
     * Returns the attachment of the message, return null data if attachment is not loaded. When it
     * returns null, you can get the attachment by calling getAttachmentInBackground(). In case the
     * message has an attachment, just check the attachment type using {@link #getAttachmentType()} call.
     *
     * @return data of the message's attachment
     */
    String getAttachment();

    /**
     * Gets the attachment of the message in background.
     *
     * @param callback  the app will get called back when it has the attachment.
     */
    void getAttachmentInBackground(Callbacks.ResultCallback<String> callback) throws Exception;

    /**
     * Returns the attachment preview of the message, return null if attachment is not loaded
     *
     * @return data of the message's attachment preview
     */
    String getAttachmentPreview();

    /**
     * Returns the name of the attachment for message.
     *
     * @return The name of the attachment in message.
     */
    String getAttachmentName();

    /**
     * Returns the type of attachment of the message, see {@link AttachmentType} for detail of TYPE.
     *
     * @return type of attachment of the message
     */
    AttachmentType getAttachmentType();

    /**
     * Downloads attachment of the message.
     *
     * After downloading finished, user can get the attachment by getAttachmentInBackground().
     */
    void downloadAttachment();

    /**
     * Fetches all message receipts for the message.
     *
     * @return - receipts of the message
     */
    ArrayList<ChatMessage> fetchAllMessageReceiptReports();

    /**
     * Edit the content of the message(For example: body).
     *
     * @param newBody - new content of the msg
     * @throws ZKException if the message can't be edited
     */
    void editMessage(String newBody) throws ZKException;

    /**
     * Cancels the attachment transfer of the message.
     */
    void cancelAttachmentTransfer();

    /**
     * Returns true if the attachment is uploaded.
     *
     * @return true if the attachment is uploaded, false otherwise.
     */
    boolean isAttachmentUploaded();

    /**
     * Returns true if the attachment is downloaded.
     *
     * @return true if the attachment is downloaded, false otherwise.
     */
    boolean isAttachmentDownloaded();

    /**
     * Returns the file transfer of the message.
     *
     * @return the FileTransfer object for the message, or null
     */
    FileTransfer getFileTransferOperation();

    /**
     * Returns true if the message contains a location.
     *
     * @return message contains a location
     */
    boolean hasLocationInfo();

    /**
     * Returns latitude information of the location which is sent as part of the message.
     *
     * @return latitude of the location of the message
     */
    double getLatitude();

    /**
     * Returns longitude information of the location which is sent as part of the message.
     *
     * @return longitude of the location of the message
     */
    double getLongitude();

    /**
     * Returns altitude information of the location which is sent as part of the message.
     *
     * @return altitude of the location of the message
     */
    double getAltitude();

    /**
     * Returns horizontal accuracy of the location information which is sent as part of the message.
     *
     * @return horizontal accuracy of the location of the message
     */
    double getAccuracy();

    /**
     * Returns vertical accuracy of the location information which is sent as part of the message.
     *
     * @return vertical accuracy of the location of the message
     */
    double getVerticalAccuracy();

    /**
     * Returns the sender's information i.e. {@link Participant} of this message.
     *
     * @return sender's information of this message
     */
    Participant getSender();

    String getCustomField1();

    /**
     * Holds all values of a new message; used when sending the message.
     *
     */
    class ZKMessageBuilder {

        private static final boolean DBG = false;
        private static final String TAG = "ZKMessageBuilder";

        /**
         * The default is IM. chatTypeValue below is derived from this default at construction.
         */
        private Chat.ChatType chatType = Chat.ChatType.IM;
        private byte[] body;
        private String attachmentPreview = null;
        private long attachmentPreviewSize;
        private byte[] customField1;
        /**
         * Stored in seconds, as the setDeliveryTS() parameter name says. creationTimestamp, by
         * contrast, is in milliseconds.
         */
        private long deliveryTS;
        /**
         * Captured when the builder is constructed, not when the message is sent. The value is
         * milliseconds since the epoch, held as a double.
         */
        protected double creationTimestamp = System.currentTimeMillis();
        /**
         * Stored in seconds, as the setValidFor() parameter name says. The default of 0 applies
         * until the setter is called.
         */
        private int validFor;
        /**
         * Mirrors chatType.ordinal(). setChatType() updates both fields together, so change the
         * chat type only through that method.
         */
        private int chatTypeValue = chatType.ordinal();
        private String recipients;
        private String senderAlias;
        /**
         * Every location field defaults to 0. Nothing here distinguishes an unset coordinate from
         * a real 0.0.
         */
        private double lat = 0;
        private double lon = 0;
        private double altitude = 0;
        private double horizontalAccuracy = 0;
        private double verticalAccuracy = 0;
        /**
         * Read from the configuration once, when the builder is created. No setter in this class
         * changes it afterwards.
         */
        private boolean shouldSendReceipt = ZKConfigHelper.getInstance()
                .canRequestReceipt();
        private boolean sendThroughUserJID = false;
        private AttachmentType attachmentType = AttachmentType.NONE;
        /**
         * Mirrors attachmentType.getValue(). setAttachmentType() updates both fields together.
         */
        private String attachmentTypeValue = attachmentType.getValue();
        /**
         * Defaults to "" rather than null. setAttachmentName() stores whatever it is given,
         * including null.
         */
        private String attachmentName = "";
        private Uri attachmentUri;
        private String[] participants;
        /**
         * An empty name means attachment encryption is off, as read by
         * isAttachmentEncryptionEnable(). Encryption is on by default.
         */
        private String encryptionAlgorithmName = ConstantUtil.ATTACHMENT_ENCODING_TYPE;

        /**
         * Returns true, if user has set this to send the SMS via user defined JID,
         * by calling {@link #sendViaUserJID(boolean)}.
         *
         * @return true, if user has set this to send the SMS via user defined JID
         * @see #sendViaUserJID(boolean)
         */
        public boolean canSendViaUserJID() {
            return sendThroughUserJID;
        }

        /**
         * Enables/disables encryption.
         *
         * @param isEnable - if it's true, enbale encryption, otherwise disable
         */
        public void enableEncryption(boolean isEnable) {
            // Disabling stores an empty name. Enabling restores the default algorithm name,
            // overwriting any other value.
            if (isEnable == false) {
                encryptionAlgorithmName = "";
            } else {
                encryptionAlgorithmName = ConstantUtil.ATTACHMENT_ENCODING_TYPE;
            }
        }

        /**
         * Returns the altitude set for this message.
         *
         * @return altitude set for this message
         */
        public double getAltitude() {
            return altitude;
        }

        /**
         * Returns the attachment name set for this message(if available).
         *
         * @return the attachment name set for this message
         */
        public String getAttachmentName() {
            return attachmentName;
        }

        /**
         * Returns the attachment-preview set for this message(if attachment is present), in base64.
         *
         * @return attachment-preview for this message
         */
        public String getAttachmentPreview() {
            return attachmentPreview;
        }

        /**
         * Returns the size of the attachment-preview set for this message, in bytes.
         *
         * @return the size of the attachment-preview
         */
        public long getAttachmentPreviewSize() {
            return attachmentPreviewSize;
        }

        /**
         * Returns the attachment-type set for this message(if attachment is present).
         *
         * @return attachment-type set for this message
         */
        public AttachmentType getAttachmentType() {
            return attachmentType;
        }

        /**
         * Returns the attachment's uri set for this message(if attachment is present).
         *
         * @return attachment's uri set for this message
         */
        public Uri getAttachmentUri() {
            return attachmentUri;
        }

        /**
         * Returns the body set for this message.
         *
         * @return body set for this message
         */
        public String getBody() {
            // Builds a new String from the stored bytes on every call. Returns null until
            // setBody() has stored a body.
            return body == null ? null : new String(body);
        }

        /**
         * Returns the type of the chat, this message was created for.
         *
         * @return chat type
         */
        public Chat.ChatType getChatType() {
            return chatType;
        }

        /**
         * Returns the created timestamp set for this message.
         *
         * @return created timestamp set for this message
         */
        public double getCreatedTimeStamp() {
            return creationTimestamp;
        }

        /**
         * Returns the custom-field set for this message.
         *
         * @return the custom-field set for this message
         */
        public String getCustomField1() {
            // Returns null until setCustomField1() has stored a non-empty value.
            return customField1 == null ? null : new String(customField1);
        }

        /**
         * Returns the delivery timestamp set for this message.
         *
         * @return delivery timestamp set for this message
         */
        public long getDeliveryTS() {
            return deliveryTS;
        }

        /**
         * Returns the horizontal-accuracy set for this message.
         *
         * @return horizontal-accuracy set for this message
         */
        public double getHorizontalAccuracy() {
            return horizontalAccuracy;
        }

        /**
         * Returns the latitude set for this message.
         *
         * @return latitude set for this message
         */
        public double getLat() {
            return lat;
        }

        /**
         * Returns the longitude set for this message.
         *
         * @return longitude set for this message
         */
        public double getLon() {
            return lon;
        }

        /**
         * Returns the recipients set for this message.
         *
         * @return recipients set for this message
         */
        public String getRecipients() {
            return recipients;
        }

        /**
         * Returns the sender alias set for this message.
         *
         * @return sender alias set for this message
         */
        public String getSenderAlias() {
            return senderAlias;
        }

        /**
         * Returns the valid for set for this message.
         *
         * @return valid for set for this message
         */
        public int getValidFor() {
            return validFor;
        }

        /**
         * Returns the vertical-accuracy set for this message.
         *
         * @return vertical-accuracy set for this message
         */
        public double getVerticalAccuracy() {
            return verticalAccuracy;
        }

        /**
         * Returns true, if the attachment encryption is enabled.
         *
         * @return true, if the attachment encryption is enabled
         */
        public boolean isAttachmentEncryptionEnable() {
            // TextUtils.isEmpty() treats null and "" alike, so both count as encryption disabled.
            return !TextUtils.isEmpty(encryptionAlgorithmName);
        }

        /**
         * Returns true, if the attachment-preview's size is within the {@link #ONE_MEGABYTE} limit.
         *
         * @return true, if the attachment-preview's size is within the {@link #ONE_MEGABYTE} limit
         */
        protected boolean isInLimitSize() {
            // The bound is inclusive, so a preview of exactly 1048576 bytes passes. With no
            // preview the size is 0, which also passes.
            if (attachmentPreviewSize <= ONE_MEGABYTE) {
                return true;
            }
            return false;
        }

        /**
         * Returns true, if delivery-receipt for this message is requested.
         *
         * @return true, if delivery-receipt for this message is requested
         */
        public boolean isShouldSendReceipt() {
            return shouldSendReceipt;
        }

        /**
         * Requests SDK to send this sms via "USER JID".
         *
         * @param use - if true, send this sms via user JID
         */
        public void sendViaUserJID(boolean use) {
            sendThroughUserJID = use;
        }

        /**
         * Sets the altitude information to be sent as part of the message.
         *
         * @param alt - altitude of the location
         */
        public void setAltitude(double alt) {
            altitude = alt;
        }

        /**
         * Sets the attachment file name for this message.
         *
         * @param name - name of the attachment
         */
        public void setAttachmentName(String name) {
            attachmentName = name;
        }

        /**
         * Sets a preview for the attachment; it is stored in base64.
         *
         * @param preview - preview data
         */
        public void setAttachmentPreview(byte[] preview) {
            // The recorded size is the raw byte count, not the base64 length. For example, a
            // 3-byte preview becomes 4 base64 characters but records size 3. NO_WRAP keeps the
            // encoded text on one line.
            if (preview != null) {
                attachmentPreviewSize = preview.length;
                attachmentPreview = Base64.encodeToString(preview, Base64.NO_WRAP)
                        .trim();
            } else {
                // A null preview clears both the text and its size, so isInLimitSize() then
                // returns true.
                attachmentPreviewSize = 0;
                attachmentPreview = null;
            }
        }
        
        /**
         * Sets the attachment's type.
         *
         * @param type - type of the attachment
         */
        public void setAttachmentType(AttachmentType type) {
            // Sets the enum and its string value together.
            attachmentType = type;
            attachmentTypeValue = type.getValue();
        }

        /**
         * Sets the uri of the attachment.
         *
         * @param uri - uri of the attachment to be used for sending
         */
        public void setAttachmentUri(Uri uri) {
            attachmentUri = uri;
        }

        /**
         * Sets body for this message.
         *
         * @param body
         *             - body of the message
         */
        public void setBody(String body) {
            try {
                // The body is stored as UTF-8 bytes. A null body throws inside the try and is
                // swallowed, leaving any earlier body unchanged.
                this.body = body.getBytes("UTF-8");
            } catch (Exception e) {
            }
        }

        /**
         * Sets the type of the chat, this message was created for.
         *
         * @param cType - type of the chat
         */
        public void setChatType(Chat.ChatType cType) {
            chatType = cType;
            // Keeps chatTypeValue in step with chatType.
            chatTypeValue = chatType.ordinal();
        }

        /**
         * Sets the custom-field of the message; empty values are ignored.
         *
         * @param field - custom-field of the message
         */
        public void setCustomField1(String field) {
            // Null and "" return early, so a value set earlier is kept. This method cannot clear
            // the field.
            if (TextUtils.isEmpty(field) == true) {
                return;
            }
            try {
                this.customField1 = field.getBytes("UTF-8");
            } catch (Exception e) {
            }
        }

        /**
         * Sets the delivery timestamp for this message.
         *
         * @param deliveryTimestampInSec - delivery timestamp set for this message
         */
        public void setDeliveryTS(long deliveryTimestampInSec) {
            this.deliveryTS = deliveryTimestampInSec;
        }

        /**
         * Sets the horizontal-accuracy information to be sent as part of the message.
         *
         * @param accuracy - horizontal-accuracy of the location
         */
        public void setHorizontalAccuracy(double accuracy) {
            horizontalAccuracy = accuracy;
        }

        /**
         * Sets the latitude information to be sent as part of the message.
         *
         * @param latitude
         *                 - latitude of the location
         */
        public void setLat(double latitude) {
            this.lat = latitude;
        }

        /**
         * Sets the longitude information to be sent as part of the message.
         *
         * @param longitude - longitude of the location
         */
        public void setLon(double longitude) {
            this.lon = longitude;
        }

        /**
         * Sets the participants information for SMS message.
         *
         * @param participants - array of the participants
         */
        public void setParticipants(String[] participants) {
            // The array is stored as given; no copy is taken here.
            this.participants = participants;
        }

        /**
         * Sets the recipients for this message.
         *
         * @param recipients
         *                   - receipents sent with this message
         */
        public void setRecipients(String recipients) {
            this.recipients = recipients;
        }

        /**
         * Sets the sender-alias for this message.
         *
         * @param senderAlias - senderAlias set for this message
         */
        public void setSenderAlias(String senderAlias) {
            this.senderAlias = senderAlias;
        }

        /**
         * Sets the valid-for for this message.
         *
         * @param validForInSec - valid-for set for this message
         */
        public void setValidFor(int validForInSec) {
            validFor = validForInSec;
        }

        /**
         * Sets the vertical-accuracy information to be sent as part of the message.
         *
         * @param verticalAccuracy - vertical-accuracy of the location
         */
        public void setVerticalAccuracy(double verticalAccuracy) {
            this.verticalAccuracy = verticalAccuracy;
        }
    }
}
