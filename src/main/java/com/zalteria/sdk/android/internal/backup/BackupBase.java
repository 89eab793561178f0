/*
 * Shared base for backup export and import that holds the file extensions, folder names and JSON
 * attribute keys subclasses use for archives of chats, participants, messages, message statuses,
 * locations and attachments. It also converts between ZKMessage.AttachmentType and the integer
 * codes stored in an archive. getExportAttachmentType writes NONE, AUDIO, VIDEO, CONTACT, IMAGE,
 * FILE and LOCATION as 0 through 6, and getImportAttachmentType reverses that mapping. These
 * listed codes are spelled out case by case, so they do not depend on the enum's declaration
 * order.
 */
package com.zalteria.sdk.android.internal.backup;

import com.zalteria.sdk.android.ZKMessage;

/**
 * Base class for Backup & Restore methods
 */
public abstract class BackupBase {

    /**
     * File name suffixes for the zip and JSON files handled by backups.
     */
    protected static final String ZIP_FILE_EXTENSION = ".zip";
    protected static final String JSON_FILE_EXTENSION = ".json";
    protected static final String UNDER_SCORE = "_";
    protected static final String PLUS = "+";
    protected static final String PASSWORD = "111";
    /**
     * Names of the base folders for exported and imported data.
     */
    protected static final String EXPORT_BASE_FOLDER = "export";
    protected static final String IMPORT_BASE_FOLDER = "import";

    //Archive Json attributes
    protected static final String ROOT_ARCHIVE_ID = "archiveID";
    /**
     * Keys for the top-level archive record and its owner details.
     */
    protected static final String ARCHIVE = "archive";
    protected static final String VENDOR = "vendor";
    protected static final String USER_ID = "userId";
    protected static final String OWNER = "owner";



    // Users Json attributes
    protected static final String CHATS = "chats";
    protected static final String CHAT_TYPE = "chatType";
    protected static final String CHAT_NAME = "name";
    protected static final String CHAT_DESCRIPTION = "description";
    protected static final String CHAT_THUMBNAIL = "thumbnail";
    protected static final String CHAT_AVATAR = "avatar";
    protected static final String CHAT_PROFILE_ID = "profileId";
    protected static final String CHAT_CONFIG_TS = "configTS";
    protected static final String CHAT_LAST_MESSAGE_SENDER = "lastMsgSender";
    /**
     * CHAT_LAST_MESSAGE is the key lastMessageTime, while CHAT_LAST_MESSAGE_TS is the separate key
     * lastMsgTS, so the two must not be swapped when reading or writing.
     */
    protected static final String CHAT_LAST_MESSAGE = "lastMessageTime";
    protected static final String CHAT_ID = "chatID";
    protected static final String CHAT_STATE = "chatState";
    protected static final String CHAT_IS_GROUP_CHAT = "isGroupChat";
    protected static final String CHAT_LAST_MESSAGE_TS = "lastMsgTS";
    protected static final String CHAT_GROUP_INFO = "groupInfo";

    /**
     * Keys inside each participant entry of a chat.
     */
    protected static final String PARTICIPANTS = "participants";
    protected static final String PARTICIPANT_ID = "id";
    protected static final String PARTICIPANT_ROLE = "role";

    protected static final String ARCHIVED_AT = "archivedAt";


   // Messages Json attributes
    protected static final String MESSAGES = "messages";
    /**
     * Several constants share a string value: MESSAGE_ARCHIVE_ID and MESSAGE_STATUS_ARCHIVE_ID are
     * both archiveId, and MESSAGE_SENDER and MESSAGE_STATUS_SENDER are both sender, so the same
     * key name appears for messages and their statuses.
     */
    protected static final String MESSAGE_ARCHIVE_ID = "archiveId";
    protected static final String MESSAGE_SENDER = "sender";
    protected static final String MESSAGE_TYPE = "messageType";
    protected static final String MESSAGE_BODY = "body";
    protected static final String MESSAGE_ATTACHMENT_NAME = "attachmentName";
    protected static final String MESSAGE_READ_AT = "readAt";
    protected static final String MESSAGE_DELIVERED_AT = "deliveredAt";
    protected static final String MESSAGE_CREATED_AT = "createdAt";
    protected static final String MESSAGE_EDIT_STATE = "editState";
    protected static final String MESSAGE_EXPIRE_TS = "expireTS";
    protected static final String MESSAGE_VALID_FOR = "validFor";
    protected static final String MESSAGE_VALID_TS = "validTS";
    protected static final String MESSAGE_SENDER_TYPE = "senderType";
    protected static final String MESSAGE_CUSTOM_FIELD = "customField";
    protected static final String MESSAGE_ID = "msgID";
    protected static final String MESSAGE_ENCRYPTION = "encryption";


    //Message Status Attributes
    protected static final String MESSAGE_STATUS = "msgStatus";
    protected static final String MESSAGE_STATUS_SENDER = "sender";
    protected static final String MESSAGE_STATUS_STATE_TS = "stateTS";
    protected static final String MESSAGE_STATUS_ARCHIVE_ID = "archiveId";
    protected static final String MESSAGE_STATUS_STATE = "state";

    //Location Json Attributes
    protected static final String LOCATION = "location";
    /**
     * Coordinate keys, with separate horizontal and vertical accuracy entries.
     */
    protected static final String LOCATION_LATITUDE = "latitude";
    protected static final String LOCATION_LONGITUDE = "longitude";
    protected static final String LOCATION_ALTITUDE = "altitude";
    protected static final String LOCATION_ACCURACY_H = "accuracyH";
    protected static final String LOCATION_ACCURACY_V = "accuracyV";

    //Attachment Json Attribute
    protected static final String ATTACHMENT_THUMB_FILE = "thumbnail";
    protected static final String ATTACHMENT_ORIGINAL_FILE = "original";

    /**
     * Same string as MESSAGE_STATUS_STATE.
     */
    protected static final String MESSAGE_STATE = "state";


    /**
     * No setup is needed because the class carries only constants and the two mapping helpers.
     */
    public BackupBase() {

    }

    /**
     * Each listed type has a fixed archive code; for example, IMAGE gives 4, and
     * getImportAttachmentType(4) returns IMAGE again.
     */
    protected int getExportAttachmentType(ZKMessage.AttachmentType aType) {
        int imType = 0;
        switch (aType) {
            case NONE: {
                imType = 0;
                break;
            }
            case AUDIO: {
                imType = 1;
                break;
            }
            case VIDEO: {
                imType = 2;
                break;
            }
            case CONTACT: {
                imType = 3;
                break;
            }
            case IMAGE: {
                imType = 4;
                break;
            }
            case FILE: {
                imType = 5;
                break;
            }
            case LOCATION: {
                imType = 6;
                break;
            }
            // Any enum constant not listed above is written as the ordinal of NONE rather than as
            // a fixed code.
            default:
                imType = ZKMessage.AttachmentType.NONE.ordinal();
        }

        return imType;
    }

    /**
     * Accepts codes 0 to 6 as written by getExportAttachmentType.
     */
    protected ZKMessage.AttachmentType getImportAttachmentType(int pType) {
        // This initial value is also the result for unmatched codes: 7 or -1 hit no case and come
        // back as NONE.
        ZKMessage.AttachmentType aType = ZKMessage.AttachmentType.NONE;

        switch (pType) {
            case 0: {
                aType = ZKMessage.AttachmentType.NONE;
                break;
            }
            case 1: {
                aType = ZKMessage.AttachmentType.AUDIO;
                break;
            }
            case 2: {
                aType = ZKMessage.AttachmentType.VIDEO;
                break;
            }
            case 3: {
                aType = ZKMessage.AttachmentType.CONTACT;
                break;
            }
            case 4: {
                aType = ZKMessage.AttachmentType.IMAGE;
                break;
            }
            case 5: {
                aType = ZKMessage.AttachmentType.FILE;
                break;
            }
            case 6: {
                aType = ZKMessage.AttachmentType.LOCATION;
                break;
            }

        }

        return aType;

    }
}
