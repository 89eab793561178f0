/*
 * Stores and reads chat messages in the Message table for whichever user UserDao reports as
 * active. Each query, update and delete made by the instance methods adds a user_id = ? condition,
 * and most methods return a neutral value (-1, 0, false, null or an empty list) when
 * getActiveUserId gives -1. Static helpers supply the create statement and append later columns to
 * older databases, for both the Android and the SQLCipher database classes. Instance methods,
 * reached through the getInstance singleton, go through ZKIMDataManager and turn full rows into
 * ZKMessageImpl objects with readMessageFromCursor, which depends on the fixed column positions
 * declared at the top. State changes move from IMMessageStatusDAO status rows into this table and
 * out to IMChangesNotifier observers, and a five-minute cutoff turns stale sending or uploading
 * messages into failures.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.AttachmentType;
import com.zalteria.sdk.android.ZKMessage.MessageState;
import com.zalteria.sdk.android.ZKMessage.SenderType;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ContactsUtils;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.util.LRUCache;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.im.IMChangesNotifier;
import com.zalteria.sdk.android.internal.im.ZKArchiveMessage;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.Contact;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sqlcipher.SQLException;

/**
 * This class will be dealing with all Database-activities of Chat Messages
 * 
 */
public class IMMessageDAO {
    /**
     * Shared by every caller through Collections.synchronizedMap. It maps a sender number to a
     * SoftReference, so the garbage collector may drop cached Participant objects under memory
     * pressure, and the LRUCache bounds it to MAX_CACHE_SIZE entries. Only readMessageFromCursor
     * with isSearch true reads or fills it, and the chat listing methods clear it. MAX_CACHE_SIZE
     * is referenced by its qualified name and is a compile-time constant, so the value 40 is used
     * here even though it is declared further down.
     */
    private static final Map<String, SoftReference<Participant>> messageZKParticipantCache = Collections
            .synchronizedMap(new LRUCache<String, SoftReference<Participant>>(
                    IMMessageDAO.MAX_CACHE_SIZE));
    /**
     * The _INDEX constants below are column positions passed straight to Cursor getters by
     * readMessageFromCursor, readBriefChatInfo, getMessageByIdForStatusUpdate, isDownloaded and
     * isUploaded. They hold only for cursors queried with a null projection, that is all columns
     * in table order. Reordering the columns, or placing a new column before existing ones, would
     * shift every one of these reads.
     */
    static final String FIELD_IM_MSG_PK_ID = "_id";
    /**
     * Column that ties each row to one account. The instance methods filter on it with the active
     * user's id, so rows stored for other users never appear in their results.
     */
    public static final String FIELD_USER_ID = "user_id";
    private static final int FIELD_IM_MSG_PK_ID_INDEX = 0;
    public static final int FIELD_USER_ID_INDEX = 2;
    private static final String FIELD_IM_MSG_ARCHIVEID = "archiveID";
    private static final int FIELD_IM_MSG_ARCHIVEID_INDEX = 2;
    private static final String FIELD_IM_MSG_MSGID = "msgID";
    private static final int FIELD_IM_MSG_MSGID_INDEX = 1;
    private static final String FIELD_IM_MSG_BODY = "body";
    private static final int FIELD_IM_MSG_BODY_INDEX = 3;
    private static final String FIELD_IM_MSG_STATE = "state";
    private static final int FIELD_IM_MSG_STATE_INDEX = 4;
    private static final String FIELD_IM_MSG_SENDERTYPE = "senderType";
    private static final int FIELD_IM_MSG_SENDERTYPE_INDEX = 5;
    private static final String FIELD_IM_MSG_SENDER = "sender";
    private static final int FIELD_IM_MSG_SENDER_INDEX = 6;
    private static final String FIELD_IM_MSG_CREATIONTS = "creationTS";
    private static final int FIELD_IM_MSG_CREATIONTS_INDEX = 7;
    private static final String FIELD_IM_MSG_EXPIRYTS = "expiryTS";
    private static final int FIELD_IM_MSG_EXPIRYTS_INDEX = 8;
    private static final String FIELD_IM_MSG_VALIDITYTS = "validityTS";
    private static final int FIELD_IM_MSG_VALIDITYTS_INDEX = 9;
    private static final String FIELD_IM_MSG_LAT = "lat";
    private static final int FIELD_IM_MSG_LAT_INDEX = 10;
    private static final String FIELD_IM_MSG_LON = "lon";
    private static final int FIELD_IM_MSG_LON_INDEX = 11;
    private static final String FIELD_IM_MSG_ATTACHURL = "attachURL";
    private static final int FIELD_IM_MSG_ATTACHURL_INDEX = 12;
    private static final String FIELD_IM_MSG_ATTACHTYPE = "attachType";
    private static final int FIELD_IM_MSG_ATTACHTYPE_INDEX = 13;
    private static final String FIELD_IM_MSG_ISDOWNLOADED = "isDownloaded";
    private static final int FIELD_IM_MSG_ISDOWNLOADED_INDEX = 14;
    private static final String FIELD_IM_MSG_CHAT = "chat";
    private static final int FIELD_IM_MSG_CHAT_INDEX = 15;
    private static final String FIELD_IM_MSG_READBEGINTS = "readBeginTS";
    private static final int FIELD_IM_MSG_READBEGINTS_INDEX = 16;
    private static final String FIELD_IM_MSG_VALIDFOR = "validFor";
    private static final int FIELD_IM_MSG_VALIDFOR_INDEX = 17;
    private static final String FIELD_IM_MSG_DELIVERYTS = "deliveryTs";
    private static final int FIELD_IM_MSG_DELIVERYTS_INDEX = 18;
    private static final String FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME = "attachEncAlgo";
    private static final int FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME_INDEX = 19;
    private static final String FIELD_IM_MSG_IS_UPLOADED = "isUploaded";
    private static final int FIELD_IM_MSG_IS_UPLOADED_INDEX = 20;
    private static final String FIELD_IM_MSG_HORIZONTAL_ACCURACY = "horizontalAccuracy";
    private static final int FIELD_IM_MSG_HORIZONTAL_ACCURACY_INDEX = 21;
    private static final String FIELD_IM_MSG_VERTICAL_ACCURACY = "verticalAccuracy";
    private static final int FIELD_IM_MSG_VERTICAL_ACCURACY_INDEX = 22;
    private static final String FIELD_IM_MSG_ALTITUDE = "altitude";
    private static final int FIELD_IM_MSG_ALTITUDE_INDEX = 23;
    private static final String FIELD_IM_MSG_CUSTOM_FIELD1 = "custom_field1";
    private static final int FIELD_IM_MSG_CUSTOM_FIELD1_INDEX = 24;
    private static final String FIELD_IM_MSG_EDIT_STATE = "editState";
    private static final int FIELD_IM_MSG_EDIT_STATE_INDEX = 25;
    private static final String FIELD_IM_MSG_TYPE = "message_type";
    private static final int FIELD_IM_MSG_TYPE_INDEX = 26;
    private static final String FIELD_IM_MSG_FROM_USER_JID = "from_user_jid";
    private static final int FIELD_IM_MSG_FROM_USER_JID_INDEX = 27;
    private static final String FIELD_IM_MSG_TO_USER_JID = "to_user_jid";
    private static final int FIELD_IM_MSG_TO_USER_JID_INDEX = 28;
    /**
     * Table name shared by the create statement, every migration helper and every query in this
     * class.
     */
    static final String TABLE_IM_MSG_DAO = "Message";
    /**
     * Set on the first getInstance call; the constructor is private, so this field holds the only
     * instance handed out.
     */
    private static IMMessageDAO mInstance;
    /**
     * Schema for a new database. _id is an autoincrement key; timestamps, coordinates and
     * accuracies are TEXT; enum values and flags are INTEGER; chat may not be NULL. The constraint
     * named Chat references Chat(_id) with ON DELETE CASCADE, so deleting a chat row also removes
     * its messages when foreign keys are enforced on the connection.
     */
    private static final String SQL_CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_IM_MSG_DAO
            + " ( " + FIELD_IM_MSG_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_IM_MSG_MSGID + " TEXT, "
            + FIELD_IM_MSG_ARCHIVEID + " TEXT, " + FIELD_IM_MSG_BODY + " TEXT, " + FIELD_IM_MSG_STATE + " INTEGER, "
            + FIELD_IM_MSG_SENDERTYPE + " INTEGER, " + FIELD_IM_MSG_SENDER + " TEXT, " + FIELD_IM_MSG_CREATIONTS
            + " TEXT, " + FIELD_IM_MSG_EXPIRYTS + " TEXT, " + FIELD_IM_MSG_VALIDITYTS + " TEXT, "
            + FIELD_IM_MSG_LAT + " TEXT, " + FIELD_IM_MSG_LON + " TEXT, " + FIELD_IM_MSG_ATTACHURL + " TEXT, "
            + FIELD_IM_MSG_ATTACHTYPE + " INTEGER, " + FIELD_IM_MSG_ISDOWNLOADED + " INTEGER, " + FIELD_IM_MSG_CHAT
            + " INTEGER NOT NULL, " + FIELD_IM_MSG_READBEGINTS + " TEXT, " + FIELD_IM_MSG_VALIDFOR + " INTEGER, "
            + FIELD_IM_MSG_DELIVERYTS + " TEXT, " + FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME + " TEXT, " + FIELD_IM_MSG_IS_UPLOADED + " INTEGER, "
            + FIELD_IM_MSG_HORIZONTAL_ACCURACY + " TEXT, " + FIELD_IM_MSG_VERTICAL_ACCURACY + " TEXT, " + FIELD_IM_MSG_ALTITUDE
            + " TEXT, " + FIELD_IM_MSG_CUSTOM_FIELD1 + " TEXT, " + FIELD_IM_MSG_EDIT_STATE + " INTEGER, " + FIELD_IM_MSG_TYPE + " INTEGER, " +
            FIELD_USER_ID + " INTEGER, " + FIELD_IM_MSG_FROM_USER_JID + " TEXT, " + FIELD_IM_MSG_TO_USER_JID + " TEXT, "

            + "CONSTRAINT " + "Chat" + " FOREIGN KEY (" + FIELD_IM_MSG_CHAT
            + ") REFERENCES " + "Chat" + " (" + "_id" + ") ON DELETE CASCADE )";

    /**
     * Entry limit handed to the LRUCache behind messageZKParticipantCache.
     */
    private static final int MAX_CACHE_SIZE = 40;

    /**
     * Log tag for the ZKLog calls in createMessage and updateReadStatus.
     */
    private static final String TAG = "[SDK_IM] -" + IMMessageDAO.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * Private, so instances come only from getInstance.
     */
    private IMMessageDAO() {
    }

    /**
     * The add* helpers upgrade older Message tables by appending one or more columns with ALTER
     * TABLE ... ADD. Each swallows SQLiteException, so running one on a table that already has the
     * column leaves the table unchanged and does not stop the upgrade. This one appends
     * attachEncAlgo as VARCHAR, which SQLite gives TEXT affinity.
     */
    public static void addAttachmentEncAlgoName(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME
                    + " VARCHAR");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Appends custom_field1. createMessage and insertBulkMessage fill it only when the value is
     * non-empty, and readMessageFromCursor reads it back at position 24.
     */
    public static void addCustomField1(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_CUSTOM_FIELD1
                    + " TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Appends deliveryTs as TEXT. readMessageFromCursor parses it as a long and falls back to a
     * double parse.
     */
    public static void addDeliveryTSField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_DELIVERYTS
                    + " TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Appends editState. readMessageFromCursor reads it as a MessageContentState, and
     * getAllEditingMessages filters on it.
     */
    public static void addEditStateField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_EDIT_STATE
                    + " INTEGER");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Same ALTER as the Android overload, run on a SQLCipher database and catching SQLCipher's own
     * SQLiteException type.
     */
    public static void addEditStateField(net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_EDIT_STATE
                    + " INTEGER");
        } catch (net.sqlcipher.database.SQLiteException e) {
        }
    }

    /**
     * Appends isUploaded, which updateUploadstate writes as 1 or 0 and isUploaded reads.
     */
    public static void addIsUploadedField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_IS_UPLOADED
                    + " INTEGER");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Appends the three location accuracy and altitude columns. They share one try block, so an
     * exception from one ALTER skips the ones after it.
     */
    public static void addLocationInfos(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_HORIZONTAL_ACCURACY
                    + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_VERTICAL_ACCURACY
                    + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_ALTITUDE
                    + " TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * SQLCipher counterpart of the message_type migration; readers turn this column into a
     * ZKMessage.MessageType.
     */
    public static void addMessageType(net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_TYPE + " INTEGER");
        } catch (net.sqlcipher.database.SQLiteException e) {
        }
    }

    /**
     * Android counterpart of the message_type migration, with the same swallow-on-failure rule.
     */
    public static void addMessageType(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_TYPE + " INTEGER");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Appends readBeginTS as VARCHAR (TEXT affinity) and validFor as INTEGER. Both ALTERs share
     * one try block, so a failure on the first skips the second.
     */
    public static void addReadBeginTSAndValidForField(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_READBEGINTS
                    + " VARCHAR ");
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_VALIDFOR
                    + " INTEGER");
        } catch (SQLiteException e) {
        }
    }

    /**
     * Adds user_id and then stamps every existing row with the given id, so messages stored before
     * per-user storage belong to that account. If the ALTER throws because the column already
     * exists, the catch also skips the update, so existing owners are not overwritten.
     */
    public static void addUserId(net.sqlcipher.database.SQLiteDatabase db, long userId) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_USER_ID + " INTEGER");
            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, userId);
            // A null where clause with null arguments updates every row of the table.
            db.update(TABLE_IM_MSG_DAO, values, null, null);
        } catch (net.sqlcipher.database.SQLiteException e) {
        }
    }

    /**
     * Android counterpart of the SQLCipher overload above, with the same order: column first, then
     * every row stamped with userId.
     */
    public static void addUserId(SQLiteDatabase db, long userId) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_USER_ID + " INTEGER");
            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, userId);
            db.update(TABLE_IM_MSG_DAO, values, null, null);
        } catch (SQLiteException e) {
        }
    }

    /**
     * Appends the two JID columns. Neither createMessage nor insertBulkMessage sets them, so rows
     * written through this class keep NULL there.
     */
    public static void addUserJIDFields(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_FROM_USER_JID + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_TO_USER_JID + " TEXT");
        } catch (SQLiteException e) {
        }
    }

    /**
     * SQLCipher counterpart of addUserJIDFields, with the same shared try block for both ALTERs.
     */
    public static void addUserJIDFields(net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_FROM_USER_JID + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_IM_MSG_DAO + " ADD " + FIELD_IM_MSG_TO_USER_JID + " TEXT");
        } catch (net.sqlcipher.database.SQLiteException e) {
        }
    }

    /**
     * RETURNS THE SQL FOR CREATING THE MESSAGE TABLE
     */
    public static String createMessageTable() {
        // The statement uses CREATE TABLE IF NOT EXISTS, so running it on a database that already
        // has the table has no effect.
        return SQL_CREATE_MESSAGE_TABLE;
    }

    /**
     * Closes a cursor that may be null and ignores any exception from close, so callers can invoke
     * it on every path after a query.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * THIS METHOD IS USED FOR CONVERTING THE INT VALUE MESSAGESTATE AS ENUM VALUE
     */
    public static MessageState convertMessageState(int state) {
        // Maps stored state numbers 0 to 15 to MessageState constants case by case. Any other
        // number, negatives included, falls to Delivered. Writers in this class store MessageState
        // ordinal values, so this table must stay in step with the enum order. Example: a stored 8
        // gives Failed, a stored 42 gives Delivered.
        switch (state) {
            case 0:
                return MessageState.Sending;
            case 1:
                return MessageState.Sent;
            case 2:
                return MessageState.Delivered;
            case 3:
                return MessageState.Read;
            case 4:
                return MessageState.Unread;
            case 5:
                return MessageState.Received;
            case 6:
                return MessageState.Deleting;
            case 7:
                return MessageState.AttachmentLoading;
            case 8:
                return MessageState.Failed;
            case 9:
                return MessageState.Downloading;
            case 10:
                return MessageState.Inactive;
            case 11:
                return MessageState.Acknowledged;
            case 12:
                return MessageState.Reserved1;
            case 13:
                return MessageState.Reserved2;
            case 14:
                return MessageState.Expired;
            case 15:
                return MessageState.Deleted;
            default:
                return MessageState.Delivered;
        }
    }

    /**
     * THIS METHOD IS USED FOR COUNTING THE MESSAGES OF A CHAT IN MESSAGE TABLE
     *
     * @return MESSAGE COUNT OF THE CHAT
     */
    private int getChatCount(long chatPkId) {
        // Counts the active user's messages in one chat with a raw SQL string. The ids are longs,
        // so they are concatenated rather than bound. Returns 0 when there is no active user.
        int chatCount = 0;

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return chatCount;
        }

        String sql = "SELECT count() FROM " + TABLE_IM_MSG_DAO + " WHERE " + FIELD_IM_MSG_CHAT + " = " + chatPkId +
                " AND " + FIELD_USER_ID + " = " + activeUserID;
        Cursor cursor = ZKIMDataManager.getInstance().rawQuery(sql, null);
        if (cursor != null) {
            // count() always yields exactly one row, so moveToFirst lands on it and column 0 holds
            // the count.
            cursor.moveToFirst();
            chatCount = cursor.getInt(0);
            cursor.close();
        }
        return chatCount;
    }

    /**
     * Creates the single instance on the first call; later calls return that same object.
     */
    public static IMMessageDAO getInstance() {
        if (mInstance == null) {
            mInstance = new IMMessageDAO();
        }
        return mInstance;
    }

    /**
     * THIS METHOD IS USED FOR GETTING THE PARTICIPANT FROM CONTACT TABLE
     *
     * @param senderNumber - BY USING THIS NUMBER FETCH THE CONTACT NAME
     * @return PARTICPANT
     */
    public static Participant getParticipant(String senderNumber) {
        // Builds a new Participant on every call. Vendor numbers are filled in by ContactsUtils.
        // For other numbers, the first contact whose phone number matches supplies the contact id
        // and display name. With no match, only the mobile number is set.
        Participant Participant = new Participant();
        Participant.setMobileNumber(senderNumber);
        if (ContactsUtils.isVendorChatParticipant(senderNumber)) {
            ContactsUtils.fillVendorParticipant(Participant);
        } else {
            List<Contact> contacts = ZalteriaSDK.getContactsManager()
                    .getContactsMatchingPhoneNumber(senderNumber);
            if (contacts != null && contacts.size() > 0) {
                Participant.setContactId(contacts.get(0).getContactId());
                Participant.setDisplayName(contacts.get(0).getDisplayName());
            }
        }
        return Participant;
    }

    /**
     * THIS METHOD IS USED FOR MARKING THE FAILURE MESSAGES FOR THE LIST OF FAILED MESSAGES
     *
     * @param msgIds - LIST OF FAILED MESSAGES
     */
    private void markMessageAsFailure(ArrayList<String> msgIds) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        String whereClause = null;
        // One update covers all ids. For ids a and b the clause is "(msgID = ? OR msgID = ?) AND
        // user_id = ?" with args {a, b, userId}; the extra last slot of whereArgs holds the user id.
        // The only caller passes a non-empty list.
        StringBuffer buffer = new StringBuffer();
        String whereArgs[] = new String[msgIds.size() + 1];
        for (int i = 0; i < msgIds.size(); i++) {
            if (i != 0) {
                buffer.append(" OR ");
            }
            buffer.append(FIELD_IM_MSG_MSGID + " = ?");
            whereArgs[i] = msgIds.get(i);
        }
        if (msgIds.size() > 0) {
            buffer.insert(0, "(");
            buffer.append(") AND ");
            buffer.append(FIELD_USER_ID + " = ?");
            whereArgs[msgIds.size()] = String.valueOf(activeUserID);
        }
        whereClause = buffer.toString();
        ContentValues values = new ContentValues();
        values.put(FIELD_IM_MSG_STATE, MessageState.Failed.ordinal());
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);

    }

    /**
     * UPDATE ALL THE SENDING MESSAGE STATUS TO FAILURE IF THE MESSAGESTATE == SENDING
     * AND THE MESSAGE WAS CREATED BEFORE THE 5 MIN CUTOFF
     *
     * @param chatPkId - CHATPKID
     */
    private void updateSendingMessageStateToFailure(long chatPkId) {

        // Handles one chat; it is the first half of updateMsgCreatedBeforeCutoffTime.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        // The cutoff is now minus 300000 ms, five minutes. Example: with now at 1000000 the cutoff
        // is 700000, so a Sending message created at 650000 becomes Failed, while one created at
        // 800000 keeps its state.
        long cutoffTime = System.currentTimeMillis() - 300000L;
        // creationTS is a TEXT column and the cutoff is bound as a string, so SQLite compares them
        // as text. That agrees with numeric order while both values have the same number of
        // digits.
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " = ? AND " + FIELD_IM_MSG_CREATIONTS
                + " <= ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                MessageState.Sending.ordinal() + "",
                String.valueOf(cutoffTime),
                String.valueOf(activeUserID)
        };

        ContentValues values = new ContentValues();
        values.put(FIELD_IM_MSG_STATE, MessageState.Failed.ordinal());
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);

    }

    /**
     * THIS METHOD MARKS THE ATTACHMENT MESSAGES STILL LOADING AFTER THE CUTOFF TIME AS FAILED,
     * UNLESS THEIR UPLOAD IS STILL IN PROGRESS
     *
     * @param chatPkId - CHATPKID
     */
    private void updateUploadingMessageState(long chatPkId) {

        // Second half of updateMsgCreatedBeforeCutoffTime. Attachment messages stuck in
        // AttachmentLoading past the same five-minute cutoff are candidates for Failed.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        long cutoffTime = System.currentTimeMillis() - 300000L;
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " = ? AND "
                + FIELD_IM_MSG_ATTACHTYPE + " != ? AND " + FIELD_IM_MSG_CREATIONTS + " <= ? AND "
                + FIELD_USER_ID + " = ?";
        // Only msgID is fetched, which is why the loop reads cursor column 0.
        String columns[] = {FIELD_IM_MSG_MSGID};
        // Binding NONE to attachType != ? limits the sweep to messages that carry an attachment.
        String whereArgs[] = {
                String.valueOf(chatPkId),
                MessageState.AttachmentLoading.ordinal() + "",
                AttachmentType.NONE.ordinal() + "",
                String.valueOf(cutoffTime),
                String.valueOf(activeUserID)
        };

        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder);
        if (cursor != null) {
            ArrayList<String> failureMsgs = new ArrayList<String>();
            // Messages that ZKAmazonS3Manager still reports as in progress keep AttachmentLoading
            // even past the cutoff; only the rest are collected.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String msgId = cursor.getString(0);
                if (!ZKAmazonS3Manager.getInstance().isOnProgress(msgId)) {
                    failureMsgs.add(msgId);
                }
            }
            // This size check is what guarantees markMessageAsFailure a non-empty list. It is
            // skipped when nothing matched or every candidate is still uploading.
            if (failureMsgs.size() > 0) {
                markMessageAsFailure(failureMsgs);
            }
        }
        // closeCursor accepts null, so it runs whether or not the query returned a cursor.
        closeCursor(cursor);
    }

    /**
     * THIS METHOD IS USED FOR CREATING THE MESSAGE ENTRY IN MESSAGE TABLE
     *
     * @param msgId          - MSGID
     * @param archiveID      - ARCHIVED ID
     * @param body           - MESSAGE
     * @param state          - MESSAGE STATE
     * @param senderType     - SENDER TYPE
     * @param sender         - SENDER NUMBER
     * @param creationTS     - CREATED TIMESTAMP
     * @param expiryTS       - EXPIRY TIMESTAMP
     * @param validityTS     - VALIDITY TIMESTAMP
     * @param lat            - LATITUDE
     * @param lon            - LONGITUDE
     * @param attachURL      - ATTACHMENT NAME
     * @param attachType     - ATTACHMENT TYPE
     * @param isDownload     - DOWNLOADED FLAG
     * @param chatPkId       - CHATPKID
     * @param readBeginTS    - READBEIGN TIMESTAMP
     * @param validFor       - VALID FOR
     * @param deliveryTS     - DELIVERY TIMESTAMP
     * @param attachEncName  - ATTACHMENT ENCRYPTION NAME ALGORITHMIC
     * @param horizontalAcc  - LOCATION HORIZONTAL ACCURACY
     * @param verticalAcc    - LOCATION VERTICAL ACCURACY
     * @param altitude       - LOCATION ALTITUDE
     * @param messageType    - MESSAGE TYPE
     * @return CREATED MESSAGE PK-ID
     */
    public long createMessage(String msgId, String archiveID, String body, String customField,
                              int state, int senderType, String sender, String creationTS,
                              String expiryTS, String validityTS, double lat, double lon,
                              String attachURL, int attachType, boolean isDownload,
                              long chatPkId, String readBeginTS, int validFor, long deliveryTS, String attachEncName,
                              double horizontalAcc, double verticalAcc, double altitude,
                              final ZKMessage.MessageType messageType) {

        // Inserts without checking for duplicates; createNewMessage wraps it with the msgId and
        // archiveID lookups. Returns -1 when there is no active user or the insert throws;
        // otherwise it returns the value from ZKIMDataManager.insert.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return -1;
        }

        ContentValues values = new ContentValues();
        long creationTime = -1;
        // An empty or null creationTS is replaced with the current time in milliseconds as a
        // string, so every row has a creation time to sort on.
        if (TextUtils.isEmpty(creationTS)) {
            creationTime = System.currentTimeMillis();
            creationTS = creationTime + "";
        }
        values.put(FIELD_USER_ID, activeUserID);
        values.put(FIELD_IM_MSG_ARCHIVEID, archiveID);
        values.put(FIELD_IM_MSG_MSGID, msgId);
        values.put(FIELD_IM_MSG_CHAT, chatPkId);
        values.put(FIELD_IM_MSG_BODY, body);
        // custom_field1 is left out when empty, so the column stays NULL for messages without it.
        if (!TextUtils.isEmpty(customField)) {
            values.put(FIELD_IM_MSG_CUSTOM_FIELD1, customField);
        }
        values.put(FIELD_IM_MSG_SENDERTYPE, senderType);
        values.put(FIELD_IM_MSG_STATE, state);
        // Only a null sender is left out. An empty string is stored, and readMessageFromCursor
        // then sets no sender for it.
        if (sender != null) {
            values.put(FIELD_IM_MSG_SENDER, sender);
        }
        values.put(FIELD_IM_MSG_CREATIONTS, creationTS);
        values.put(FIELD_IM_MSG_EXPIRYTS, expiryTS);
        values.put(FIELD_IM_MSG_VALIDITYTS, validityTS);
        values.put(FIELD_IM_MSG_ATTACHURL, attachURL);
        values.put(FIELD_IM_MSG_ATTACHTYPE, attachType);
        values.put(FIELD_IM_MSG_ISDOWNLOADED, isDownload ? 1 : 0);
        values.put(FIELD_IM_MSG_READBEGINTS, readBeginTS);
        values.put(FIELD_IM_MSG_VALIDFOR, validFor);
        values.put(FIELD_IM_MSG_DELIVERYTS, deliveryTS);
        values.put(FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME, attachEncName);
        // The double location values go into TEXT columns; readMessageFromCursor turns them back
        // into doubles with Double.parseDouble.
        values.put(FIELD_IM_MSG_LAT, lat);
        values.put(FIELD_IM_MSG_LON, lon);
        values.put(FIELD_IM_MSG_HORIZONTAL_ACCURACY, horizontalAcc);
        values.put(FIELD_IM_MSG_VERTICAL_ACCURACY, verticalAcc);
        values.put(FIELD_IM_MSG_ALTITUDE, altitude);
        // The type is stored as its ordinal. This line runs outside the try block, so a null
        // messageType throws NullPointerException before any insert.
        values.put(FIELD_IM_MSG_TYPE, messageType.ordinal());

        long retVal = -1;
        // Exceptions from the insert are logged under TAG and swallowed, which leaves retVal at
        // -1.
        try {
            if (creationTime == -1) {
                creationTime = System.currentTimeMillis();
            }

            retVal = ZKIMDataManager.getInstance().insert(TABLE_IM_MSG_DAO, null, values);

            if (creationTime == -1) {
                creationTime = System.currentTimeMillis();
            }

        } catch (Exception e) {
            ZKLog.e(TAG,"Exception", e);
        }
        return retVal;
    }

    /**
     * THIS METHOD CHECKS THE MESSAGE IS ALREADY EXISTING FOR GIVEN MSGID OR ARCHIVED ID,
     * IF NOT THEN WE CREATE THE NEW ENTRY FOR MESSAGE TABLE IN DATABASE
     *
     * @param msgId          - MSGID
     * @param archiveID      - ARCHIVED ID
     * @param body           - MESSAGE
     * @param state          - MESSAGE STATE
     * @param senderType     - SENDER TYPE
     * @param sender         - SENDER NUMBER
     * @param creationTS     - CREATED TIMESTAMP
     * @param expiryTS       - EXPIRY TIMESTAMP
     * @param validityTS     - VALIDITY TIMESTAMP
     * @param lat            - LATITUDE
     * @param lon            - LONGITUDE
     * @param attachURL      - ATTACHMENT NAME
     * @param attachType     - ATTACHMENT TYPE
     * @param isDownload     - DOWNLOADED FLAG
     * @param chatPkId       - CHATPKID
     * @param readBeginTS    - READBEIGN TIMESTAMP
     * @param validFor       - VALID FOR
     * @param deliveryTS     - DELIVERY TIMESTAMP
     * @param attachEncName  - ATTACHMENT ENCRYPTION NAME ALGORITHMIC
     * @param horizontalAcc  - LOCATION HORIZONTAL ACCURACY
     * @param verticalAcc    - LOCATION VERTICAL ACCURACY
     * @param altitude       - LOCATION ALTITUDE
     * @param messageType    - MESSAGE TYPE
     * @return NEW ENTRY OR IF THE ENTRY IS ALREADY EXISTS, THEN RETURN THE EXISTING ENTRY PK-ID
     */
    public long createNewMessage(String msgId, String archiveID, String body, String customField,
                                 int state, int senderType, String sender, String creationTS,
                                 String expiryTS, String validityTS, double lat, double lon,
                                 String attachURL, int attachType, boolean isDownload,
                                 long chatPkId, String readBeginTS, int validFor, long deliveryTS,
                                 String attachEncName, double horizontalAcc, double verticalAcc,
                                 double altitude, final ZKMessage.MessageType messageType) {

        // IF MSGID ALREADY EXIST, THEN RETURN THE EXISTING ENTRY
        long id = getPKIdUsingMsgId(msgId);
        // A msgId already stored for the active user wins. Its _id is returned and none of the
        // passed fields are written.
        if (id >= 0) {
            return id;
        }
        // IF ARCHIVEID ALREADY EXIST, THEN RETURN THE EXISTING ENTRY
        id = getPKIdUsingArchiveId(archiveID);
        if (id >= 0) {
            return id;
        }
        return createMessage(msgId, archiveID, body, customField, state, senderType, sender,
                creationTS, expiryTS, validityTS, lat, lon, attachURL, attachType, isDownload,
                chatPkId, readBeginTS, validFor, deliveryTS, attachEncName, horizontalAcc,
                verticalAcc, altitude, messageType);
    }

    /**
     * THIS METHOD DELETES THE ALL MESSAGE FROM DATABASE
     *
     * @return DELETED MESSAGE COUNTS
     */
    public int deleteAllMessage() {

        // Calls deleteAllMessageStatus on IMMessageStatusDAO first, then deletes every message row
        // of the active user. Returns the number of message rows deleted, or 0 with no active
        // user.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return 0;
        }

        // 1 - Delete the MessageStatus for the message
        IMMessageStatusDAO.getInstance().deleteAllMessageStatus();
        String whereClause = FIELD_USER_ID + " = ?";
        String[] params = {String.valueOf(activeUserID)};
        return ZKIMDataManager.getInstance().delete(TABLE_IM_MSG_DAO, whereClause, params);
    }

    /**
     * THIS METHOD DELETES THE GIVEN MESSAGE FROM DATABASE
     *
     * @param message - TO BE DELETE MESSAGE
     * @return DELETED MESSAGE COUNTS
     */
    public int deleteMessage(ZKMessageImpl message) {
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return 0;
        }
        // Matches on _id and chat together, so a message object whose chat id differs from its row
        // deletes nothing and returns 0. Unlike deleteMessageByArchivedId, this leaves attachment
        // files and status rows in place.
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_IM_MSG_CHAT + " = ? AND "
                + FIELD_USER_ID + " = ?";
        String[] params = {String.valueOf(message.getId()), String.valueOf(message.getChatId()), String.valueOf(activeUserID)};
        return ZKIMDataManager.getInstance().delete(TABLE_IM_MSG_DAO, whereClause, params);
    }

    /**
     * THIS METHOD DELETES THE MESSAGE FROM DATABASE
     *
     * @param archiveId - ARCHIVED ID
     * @return DELETED MESSAGE COUNTS
     */
    public int deleteMessageByArchivedId(String archiveId) {

        // Works in a fixed order: resolve the msgId, load the message, delete its attachment file,
        // delete its status rows, then delete the row. Each lookup step returns 0 when nothing is
        // found locally.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return 0;
        }

        if (TextUtils.isEmpty(archiveId)) {
            return 0;
        }

        // GET MESSAGEID USING ARCHIVE ID
        String messageId = getMessageIdUsingArchivedID(archiveId);
        if (TextUtils.isEmpty(messageId)) {
            // THE GIVEN ARCHIVE ID'S MESSAGE IS NOT EXISTING LOCALLY
            return 0;
        }

        // FETCH THE MESSAGE OBJECT FROM DB
        ZKMessageImpl message = getMessageById(messageId);
        if (message == null) { // THE GIVEN MESSAGE IS NOT EXISTING LOCALLY
            return 0;
        }

        // 1- DELETE THE ATTACHMENT IF ANY
        if (message.getAttachmentType() != AttachmentType.NONE) {
            ZKFileUtil.deleteAttachment(message.getMessageId(), message.getAttachmentType());
        }

        // 2 - DELETE THE MESSAGESTATUS FOR THE MESSAGE
        IMMessageStatusDAO.getInstance().deleteStatus(message.getMessageId());


        // Deletes by archive id, so every row of the active user sharing that archive id is
        // removed, not only the one resolved above.
        String whereClause = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] params = {archiveId, String.valueOf(activeUserID)};

        return ZKIMDataManager.getInstance().delete(TABLE_IM_MSG_DAO, whereClause, params);
    }

    /**
     * THIS METHOD DELETES THE GIVEN CHATIDS ASSOCIATED MESSAGES FROM DATABASE
     *
     * @param chatId - TO BE DELETE MESSAGE BY CHATID
     * @return DELETED MESSAGE COUNTS
     */
    public int deleteMessageByChatId(long chatId) {

        // Cleans up status rows and attachment files message by message, then removes all of the
        // chat's rows with one delete. Returns the number of rows deleted.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return 0;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] params = {String.valueOf(chatId), String.valueOf(activeUserID)};

        // Go through all the messages associated with this chat and delete the MessageStatus
        // and its associated attachments if any
        Cursor cursor = getAllMessageByChatId(chatId);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ZKMessageImpl message = readMessageFromCursor(cursor);
                // 1. DELETE THE MESSAGESTATUS FOR THE MESSAGE
                IMMessageStatusDAO.getInstance().deleteStatus(message.getMessageId());
                // 2. DELETE THE ATTACHMENT IF ANY
                if (message.getAttachmentType() != AttachmentType.NONE) {
                    ZKFileUtil.deleteAttachment(message.getMessageId(), message.getAttachmentType());
                }
                cursor.moveToNext();
            }
        }
        // The cursor is closed before the final delete, whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }

        // Delete all the messages from the chat now
        return ZKIMDataManager.getInstance().delete(TABLE_IM_MSG_DAO, whereClause, params);
    }

    /**
     * STORES THE DELIVERED STATUS FROM THE PEER AND MARKS THE MESSAGE AS DELIVERED
     *
     * @param number    - PEER MOBILE NUMBER
     * @param message   - MESSAGE
     * @param timeStamp - TIMESTAMP
     */
    public void forceUpdateToDeliveredStatus(String number, ZKMessageImpl message, String timeStamp) {
        // Writes a Delivered status row for number, then sets the message row to Delivered
        // whatever its current state. This skips the participant count that updateMessageStatus
        // uses.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        IMMessageStatusDAO.getInstance()
                .insertMessageStatus(message.getMessageId(), "", number,
                        MessageState.Delivered.ordinal(), timeStamp);

        updateMessage(message.getMessageId(), MessageState.Delivered.ordinal());
    }

    /**
     * THIS METHOD RETRIVES THE ARCHIVE IDS OF ALL THE MESSAGES IN DELETING STATE
     * FROM THE DATABASE
     *
     * @return RETURN THE ALL THE DELETING MESSAGES ARCHIVE ID
     */
    public List<String> getAllDeletingMessagesArchivedId() {

        // Returns null with no active user; otherwise a list of archive ids of messages in
        // Deleting state, newest first, empty when there are none.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String[] columns = {FIELD_IM_MSG_ARCHIVEID};
        String whereClause = FIELD_IM_MSG_STATE + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(MessageState.Deleting.ordinal()), String.valueOf(activeUserID)};

        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder);
        List<String> archiveIds = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String archiveId = cursor.getString(0);
                archiveIds.add(archiveId);
            }
        }
        closeCursor(cursor);
        return archiveIds;
    }

    /**
     * THIS METHOD IS USED FOR GIVING EDITING IN PENDING STATUS MESSAGES
     *
     * @return LIST OF MESSAGES
     */
    public ArrayList<ZKMessageImpl> getAllEditingMessages() {

        // Messages whose editState equals Editing's ordinal, across all chats, oldest first; null
        // when there is no active user.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_EDIT_STATE + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                ZKMessage.MessageContentState.Editing.ordinal() + "",
                String.valueOf(activeUserID)};

        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
        ArrayList<ZKMessageImpl> messages = new ArrayList<>();
        if (csr != null && csr.getCount() > 0) {
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                messages.add(readMessageFromCursor(csr));
            }
        }
        closeCursor(csr);
        return messages;
    }

    /**
     * THIS METHOD IS USED TO GET ALL THE MESSAGE WHICH STATUS == FAILED AND CREATION TIME STAMP
     * AFTER THE CUTOFF TIME
     *
     * @return LIST OF MESSAGES
     */
    public ArrayList<ZKMessageImpl> getAllFailedMessageAfterCutoff() {
        // Returns an empty list rather than null when there is no active user.
        ArrayList<ZKMessageImpl> messages = new ArrayList<>();

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return messages;
        }

        // Uses the same five-minute cutoff as the failure sweeps but keeps the other side: only
        // Failed messages created after it, within the last five minutes, oldest first.
        long cutoffTime = System.currentTimeMillis() - 300000L;
        String whereClause = FIELD_IM_MSG_STATE + " = ? AND " + FIELD_IM_MSG_CREATIONTS
                + " > ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                MessageState.Failed.ordinal() + "",
                String.valueOf(cutoffTime),
                String.valueOf(activeUserID)
        };
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
        if (csr != null && csr.getCount() > 0) {
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                messages.add(readMessageFromCursor(csr));
            }
        }
        closeCursor(csr);
        return messages;
    }

    /**
     * THIS METHOD IS USED TO RETRIVE THE ALL MESSAGES WHICH HAVE ATTACHMENTS BASED ON
     * CHATPKID AND ATTACHTYPE
     *
     * @param chatPkId       - CHATPKID
     * @param attachment     - ATTACHTYPE
     * @return MESSAGE LIST
     */
    public ArrayList<ZKMessage> getAllMessageAttachmentByChatId(
            long chatPkId, AttachmentType attachment) {
        ArrayList<ZKMessage> messages = new ArrayList<ZKMessage>();

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        // With no active user this returns null, even though an empty list has already been
        // created.
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = "";
        // A null attachment selects every type other than NONE; a given type selects exactly that
        // type. Either way the NONE or given ordinal fills the third argument, and messages in
        // Deleting state are excluded.
        if (attachment != null) {
            whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_STATE + " !=? AND "
                    + FIELD_IM_MSG_ATTACHTYPE + " = ? AND " + FIELD_USER_ID + " = ?";
        } else {
            whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_STATE + " !=? AND "
                    + FIELD_IM_MSG_ATTACHTYPE + " != ? AND " + FIELD_USER_ID + " = ?";
        }
        String whereArgs[] = {
                String.valueOf(chatPkId),
                MessageState.Deleting.ordinal() + "",
                (attachment == null) ? AttachmentType.NONE.ordinal() + "" : attachment.ordinal() + "",
                String.valueOf(activeUserID)
        };

        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ZKMessageImpl message = readMessageFromCursor(cursor);
                if (message != null) {
                    messages.add(message);
                }
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * THIS METHOD RETRIVES THE MESSAGE CURSOR BASED ON CHATPKID
     *
     * @param chatPkId - CHATPKID
     * @return MESSAGE CURSOR
     */
    public Cursor getAllMessageByChatId(long chatPkId) {

        // Returns an open cursor, oldest first, that the caller must close. The active user id is
        // not checked, so with -1 the query matches user_id = -1. Clearing the participant cache
        // makes later cached reads look senders up again.
        final long activeUserID = UserDao.getInstance().getActiveUserId();

        messageZKParticipantCache.clear();
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";
        return ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
    }

    /**
     * THIS METHOD RETRIVES THE MESSAGES OF THE CHAT AS A LIST
     *
     * @param chatPkId - CHATPKID
     * @return MESSAGE LIST, OR NULL IF THERE ARE NO MESSAGES
     */
    public List<ZKMessageImpl> getAllMessageInListByChatId(long chatPkId) {

        // Returns null both when there is no active user and when the chat has no messages; a
        // non-empty chat yields messages oldest first.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        Cursor csr = getAllMessageByChatId(chatPkId);
        try {
            if (csr != null && csr.getCount() > 0) {
                List<ZKMessageImpl> messages = new ArrayList<>();
                // A new cursor sits before the first row, so moveToNext visits every row, starting
                // with the first.
                while (csr.moveToNext()) {
                    messages.add(readMessageFromCursor(csr));
                }
                return messages;
            }
        } finally {
            if (csr != null) {
                csr.close();
            }
        }
        return null;
    }

    /**
     * THIS METHOD SELECT ALL SEND THE MESSAGES STATE == SENDING
     *
     * @return LIST OF MESSAGES
     */
    public ArrayList<ZKMessageImpl> getAllSendingMessages() {

        // Sending messages of every chat, oldest first; null when there is no active user, an
        // empty list when none are sending.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_STATE + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                MessageState.Sending.ordinal() + "",
                String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
        ArrayList<ZKMessageImpl> messages = new ArrayList<>();
        if (csr != null && csr.getCount() > 0) {
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                messages.add(readMessageFromCursor(csr));
            }
        }
        closeCursor(csr);
        return messages;
    }

    /**
     * THIS METHOD SELECT ALL SEND THE MESSAGES STATE == SENDING BASED ON CHAT PK ID
     *
     * @param chatPkId - CHATPKID
     * @return SENDING MESSAGE LIST
     */
    public ArrayList<ZKMessageImpl> getAllSendingMessagesForChatId(long chatPkId) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        // Same Sending filter limited to one chat, and ordered newest first instead of oldest
        // first.
        String whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_STATE + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                MessageState.Sending.ordinal() + "",
                String.valueOf(activeUserID)
        };
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
        ArrayList<ZKMessageImpl> messages = new ArrayList<ZKMessageImpl>();
        if (csr != null && csr.getCount() > 0) {
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                messages.add(readMessageFromCursor(csr));
            }
        }
        closeCursor(csr);
        return messages;
    }

    /**
     * THIS METHOD RETRIVES THE ARCHIVED ID FROM MESSAGE TABLE BY USING PRIMARY KEY
     *
     * @param id - PK ID
     * @return ARCHIVED ID
     */
    public String getArchivedIdUsingPK(long id) {

        // Returns null when there is no active user, no row with that _id, or a NULL archive id in
        // the row.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        final String[] columns = {FIELD_IM_MSG_ARCHIVEID};
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        final String[] whereArgs = {String.valueOf(id), String.valueOf(activeUserID)};

        final Cursor result = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns,
                whereClause, whereArgs, null, null, null);
        if (result == null) {
            return null;
        }

        String archivedId = null;

        if (result.getCount() > 0) {
            result.moveToFirst();
            archivedId = result.getString(0);
        }
        result.close();
        return archivedId;
    }

    /**
     * THIS METHOD RETRIVES THE ATTACHMENT TYPE BY USING MESSAGE ID
     *
     * @param messageId - MESSAGE ID
     * @return ATTACHMENT TYPE
     */
    public AttachmentType getAttachmentTypeByMessageId(String messageId) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        // NONE is the default, which also covers an empty message id and a missing row. With no
        // active user the result is null instead.
        AttachmentType type = AttachmentType.NONE;
        if (TextUtils.isEmpty(messageId)) {
            return type;
        }
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String values[] = {messageId, String.valueOf(activeUserID)};
        final Cursor result = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO,
                new String[]{FIELD_IM_MSG_ATTACHTYPE}, whereClause, values, null, null, null);
        if (result != null && result.getCount() > 0) {
            result.moveToFirst();
            int typeOrdinal = result.getInt(0);
            // A negative stored value is clamped to 0 before indexing values(), so it yields the
            // first constant.
            typeOrdinal = (typeOrdinal < 0) ? 0 : typeOrdinal;
            type = AttachmentType.values()[typeOrdinal];
        }
        closeCursor(result);
        return type;
    }

    /**
     * THIS METHOD GETS THE CHAT ID BY USING ARCHIVED
     *
     * @param aID - ARCHIVED ID
     * @return CHATPKID
     */
    public long getChatIdUsingArchivedId(String aID) {

        // Returns -1 when there is no active user or no row. The chat id is read with getInt, so
        // it is narrowed to int before being widened back to long.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return -1;
        }

        long chatId = -1;

        String whereClause = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {aID, String.valueOf(activeUserID)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, new String[]{FIELD_IM_MSG_CHAT},
                whereClause, whereArgs, null, null, null);
        if (cursor == null) {
            return chatId;
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatId = cursor.getInt(0);
        }
        cursor.close();
        return chatId;
    }

    /**
     * THIS METHOD RETRIVES THE CHATPKID BY USING MESSAGE ID
     *
     * @param msgID - MESSAGEID
     * @return CHATPKID
     */
    public long getChatIdUsingMessageId(String msgID) {

        // Same lookup as getChatIdUsingArchivedId but keyed by msgID, with the same -1 results and
        // getInt narrowing.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return -1;
        }

        long chatId = -1;
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {msgID, String.valueOf(activeUserID)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, new String[]{FIELD_IM_MSG_CHAT},
                whereClause, whereArgs, null, null, null);
        if (cursor == null) {
            return chatId;
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            chatId = cursor.getInt(0);
        }
        cursor.close();
        return chatId;
    }

    /**
     * THIS METHOD IS USED FOR GETTING THE MESSAGE CREATED TIMESTAMP FROM MESSAGE TABLE
     * BY USING THE MESSAGEID
     *
     * @param msgId - MESSAGEID
     * @return CREATED TIMESTAMP
     */
    public String getCreatedTimeStampForMsgId(String msgId) {
        // The three fallbacks differ: an empty msgId gives "", no active user gives null, and no
        // matching row gives the current time, because creationTime is preset before the query.
        // Example: an unknown id queried at time 1000 returns "1000". Any exception while reading
        // keeps the preset value.
        if (TextUtils.isEmpty(msgId)) {
            return "";
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String[] columns = {FIELD_IM_MSG_CREATIONTS};
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {msgId, String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        String creationTime = System.currentTimeMillis() + "";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder, limit);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    creationTime = cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeCursor(cursor);
        return creationTime;

    }

    /**
     * THIS METHOD IS USED FOR GETTING THE MESSAGE CREATED TIMESTAMP FROM MESSAGE TABLE
     * BY USING THE ARCHIVED ID
     *
     * @param archivedID - ARCHIVED ID
     * @return CREATED TIMESTAMP
     */
    public String getCretedTimeStampForArchivedId(String archivedID) {
        // Same fallbacks as getCreatedTimeStampForMsgId, keyed by archive id. updateReadStatus and
        // getLatestArchivedIDUsingChatId feed its result into a creationTS comparison, so the
        // current-time fallback widens those ranges to everything up to now.
        if (TextUtils.isEmpty(archivedID)) {
            return "";
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String[] columns = {FIELD_IM_MSG_CREATIONTS};
        String whereClause = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {archivedID, String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        String creationTime = System.currentTimeMillis() + "";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder, limit);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    creationTime = cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeCursor(cursor);
        return creationTime;
    }

    /**
     * RETURN THE MESSAGEIDS OF DELIVERED OWN MESSAGES BASED ON CHAT PKID AND TIMESTAMP
     *
     * @param chatPkId      - CHATPKID
     * @param creationTime - CREATED TIMESTAMP
     * @return MESSAGEIDS
     */
    public ArrayList<String> getDeliveryStatusBefore(long chatPkId, String creationTime) {

        // Collects the msgIDs of the user's own messages still in Delivered state and created at
        // or before creationTime, newest first.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " = ? AND "
                + FIELD_IM_MSG_CREATIONTS + " <= ? AND " + FIELD_IM_MSG_SENDERTYPE + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                MessageState.Delivered.ordinal() + "",
                creationTime,
                SenderType.Self.ordinal() + "",
                String.valueOf(activeUserID)
        };
        String[] columns = {FIELD_IM_MSG_MSGID};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder);
        ArrayList<String> msgIds = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                msgIds.add(cursor.getString(0));
            }

        }
        closeCursor(cursor);
        return msgIds;
    }

    /**
     * THIS METHOD IS USED TO RETRIVE THE FIRST MESSAGE FROM MESSAGE TABLE BASED ON SORTING CREATED TIMESTAMP
     *
     * @param chatPkId - CHATPKID
     * @return MESSAGE
     */
    public ZKMessage getFirstMessageUsingChatId(long chatPkId) {

        // Reads in full the oldest message of the chat that has a non-empty archive id and is not
        // a System message; null when none exists.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != '' AND " + FIELD_IM_MSG_SENDERTYPE + " != ? AND "
                + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                String.valueOf(SenderType.System.ordinal()),
                String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";
        String limit = "1";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder, limit);
        ZKMessageImpl message = null;
        if (csr != null && csr.getCount() > 0) {
            csr.moveToFirst();
            message = readMessageFromCursor(csr);
        }
        closeCursor(csr);
        return message;
    }

    /**
     * THIS METHOD IS USED FOR GIVING FIRST ARCHIVED ID BY USING CHAT PK ID
     *
     * @param chatPkId - CHATPKID
     * @return FIRST ARCHIVED ID
     */
    public String getFirstNonSystemArchiveIdUsingChatId(long chatPkId) {

        // Same filter and order as getFirstMessageUsingChatId, but fetches only the archive id.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != '' AND " + FIELD_IM_MSG_SENDERTYPE + " != ? AND "
                + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                String.valueOf(SenderType.System.ordinal()),
                String.valueOf(activeUserID)};
        String columns[] = {FIELD_IM_MSG_ARCHIVEID};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";
        String limit = "1";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder, limit);
        String archivedId = null;
        if (csr != null && csr.getCount() > 0) {
            csr.moveToFirst();
            archivedId = csr.getString(0);
        }
        closeCursor(csr);
        return archivedId;
    }

    /**
     * THIS METHOD IS USED TO GET THE LAST AIRCHIVED ID BY USING CHAT PK ID
     *
     * @param chatPkId - CHATPKID
     * @return LATEST ARCHIVED ID
     */
    public String getLastArchiveIdByChatPKId(int chatPkId) {

        // Returns "" when the chat has no archived message, and null only when there is no active
        // user. The chat key is taken as an int.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String archiveId = "";
        String whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != '' AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(chatPkId), String.valueOf(activeUserID)};
        String columns[] = {FIELD_IM_MSG_ARCHIVEID};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder, limit);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            archiveId = cursor.getString(0);
        }
        closeCursor(cursor);
        return archiveId;
    }

    /**
     * THIS METHOD RETRIVES THE LAST MESSGAE BASED ON CHAT ID
     *
     * @param chatPkId - CHATPKID
     * @return MESSAGE
     */
    public ZKMessageImpl getLastMessageByChatId(long chatPkId, boolean skipDeleteStatus) {

        // Reads the newest row of the chat by creationTS in full, whatever its state or sender;
        // null when the chat is empty.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(chatPkId), String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";

        String limit = "1";
        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder, limit);
        ZKMessageImpl message = null;
        if (csr != null && csr.getCount() > 0) {
            csr.moveToFirst();
            message = readMessageFromCursor(csr);
        }
        closeCursor(csr);
        return message;
    }

    /**
     * THIS METHOD IS USED FOR GETTING THE LATEST MESSAGE TIMESTAMP FROM DATABASE
     *
     * @param chatPkId - CHATPKID
     * @return TIMESTAMP
     */
    public long getLastMessageTimeByChatId(long chatPkId) {

        // Returns 0 when the chat is empty or its newest creationTS is empty, and -1 when there is
        // no active user. Long.parseLong throws NumberFormatException if the stored text is not an
        // integer, and nothing here catches it.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return -1;
        }

        long lastMessageTime = 0;
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(chatPkId), String.valueOf(activeUserID)};
        String columns[] = {FIELD_IM_MSG_CREATIONTS};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder, limit);
        if (csr != null && csr.getCount() > 0) {
            csr.moveToFirst();
            String creationTsStr = csr.getString(0);
            if (!TextUtils.isEmpty(creationTsStr)) {
                lastMessageTime = Long.parseLong(creationTsStr);
            }
        }
        closeCursor(csr);
        return lastMessageTime;
    }

    /**
     * THIS METHOD IS USED FOR GETTING THE LATEST RECEIVED MESSAGE FROM MESSAGE TABLE
     *
     * @param chatPkId - CHATPKID
     * @return MESSAGE
     */
    public ZKMessage getLastReceivedMessageByChatId(long chatPkId) {

        // Reads the newest message from others in the chat whose state is still Received.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_SENDERTYPE + " = ? AND "
                + FIELD_IM_MSG_STATE + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                SenderType.Others.ordinal() + "",
                MessageState.Received.ordinal() + "",
                String.valueOf(activeUserID)
        };
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";
        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder, limit);
        ZKMessageImpl message = null;
        if (csr != null) {
            if (csr.getCount() > 0) {
                csr.moveToFirst();
                message = readMessageFromCursor(csr);
            }
            closeCursor(csr);
        }
        return message;
    }

    /**
     * THIS METHOD IS USED TO RETRIVE THE LAST SUCCESSFUL ARCHIVED ID FROM MESSAGE TABLE
     *
     * @return ARCHIVED ID
     */
    public String getLatestArchiveId() {
        // Delegates with count 1. The null checks cover no active user and an empty result, where
        // slot 0 stays null.
        BriefMessageInfo[] result = getLatestArchiveId(1);
        if (result == null || result.length != 1 || result[0] == null) {
            return null;
        }
        return result[0].archiveId;
    }

    /**
     * THIS METHOD IS USED FOR RETRIVE THE BRIEFMESSAGE INFO FROM DATABSE BASED ON COUNT
     *
     * @param count - TO BE FETCHED MESAGE COUNT
     * @return MESSAGE INFO
     */
    public BriefMessageInfo[] getLatestArchiveId(int count) {

        // Across all chats of the user, takes the newest count rows that have a non-empty archive
        // id. The array has count slots filled from index 0, so with count 5 and 3 matches, slots
        // 3 and 4 stay null. The null projection is required because readBriefChatInfo reads by
        // fixed position.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        final String whereClause = FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != '' AND " + FIELD_USER_ID + " = ?";
        final String[] values = new String[]{String.valueOf(activeUserID)};
        final String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, values,
                null, null, sortOrder, String.valueOf(count));
        BriefMessageInfo[] briefInfos = new BriefMessageInfo[count];
        if (csr != null && csr.getCount() > 0) {
            csr.moveToFirst();
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                briefInfos[i] = readBriefChatInfo(csr);
            }

        }
        closeCursor(csr);
        return briefInfos;
    }

    /**
     * THIS METHOD IS USED FOR GETTING THE LATEST ARCHIVED ID OF THE CHAT FROM MESSAGE TABLE
     *
     * @param chatPkId - CHATPKID
     * @return ARCHIVED ID
     */
    public String getLatestArchivedIDUsingChatId(long chatPkId) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String archivedId = null;
        String[] columns = {FIELD_IM_MSG_ARCHIVEID};
        // Binding "" excludes empty archive ids; the result is the chat's newest archive id, or
        // null when none exists.
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_ARCHIVEID
                + " IS NOT NULL AND " + FIELD_IM_MSG_ARCHIVEID + " != ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {
                String.valueOf(chatPkId),
                "",
                String.valueOf(activeUserID)
        };
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";

        Cursor result = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder, limit);
        if (result == null) {
            return archivedId;
        }
        if (result.getCount() > 0) {
            result.moveToFirst();
            archivedId = result.getString(0);
        }
        result.close();
        return archivedId;
    }

    /**
     * THIS METHOD IS USED FOR GETTING THE LATEST ARCHIVED ID FROM MESSAGE TABLE
     *
     * @param chatPkId       - CHATPKID
     * @param archivedIDInDB - ARCHIVED ID
     * @return ARCHIVED ID
     */
    public String getLatestArchivedIDUsingChatId(long chatPkId, String archivedIDInDB) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String archivedId = null;
        // The upper bound is the creation time of archivedIDInDB. When that archive id is not
        // stored, getCretedTimeStampForArchivedId returns the current time, so every archived
        // message up to now qualifies.
        String timeStamp = getCretedTimeStampForArchivedId(archivedIDInDB);
        String[] columns = {FIELD_IM_MSG_ARCHIVEID};
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_ARCHIVEID
                + " IS NOT NULL AND " + FIELD_IM_MSG_ARCHIVEID + " != ? AND "
                + FIELD_IM_MSG_CREATIONTS + " <= ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {
                (String.valueOf(chatPkId)),
                "''",
                timeStamp,
                String.valueOf(activeUserID)
        };
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = "1";

        Cursor result = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder, limit);
        if (result == null) {
            return archivedId;
        }
        if (result.getCount() > 0) {
            result.moveToFirst();
            archivedId = result.getString(0);
        }
        result.close();
        return archivedId;
    }

    /**
     * THIS METHOD IS USED TO RETRIVE THE LATEST MESSAGES BASED ON CHAT PK ID
     *
     * @param chatPkId   - CHAT PKID
     * @param lastCount  - TO BE FETCHED MESSAGE COUNT
     * @param senderType - SENDER TYPE FILTER, OR NULL FOR ALL
     * @return MESSAGE LIST
     */
    public ArrayList<ZKMessage> getLatestMessages(long chatPkId, int lastCount, SenderType senderType) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = "";
        String whereArgs[];

        // A null senderType drops the sender filter. Rows come newest first and, unlike
        // getMessageByChatId(long, long, int), are not reversed; lastCount becomes the SQL LIMIT.
        if (senderType == null) {
            whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
            whereArgs = new String[]{String.valueOf(chatPkId), String.valueOf(activeUserID)};
        } else {
            whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_SENDERTYPE + " = ? AND " + FIELD_USER_ID + " = ?";
            whereArgs = new String[]{
                    String.valueOf(chatPkId),
                    senderType.ordinal() + "",
                    String.valueOf(activeUserID)
            };
        }

        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        String limit = lastCount + "";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder, limit);
        ArrayList<ZKMessage> messages = new ArrayList<ZKMessage>();
        if (csr != null && csr.getCount() > 0) {
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                messages.add(readMessageFromCursor(csr));
            }
        }
        closeCursor(csr);
        return messages;
    }

    /**
     * THIS METHOD IS USED TO RETRIVE THE LATEST ARCHIVED MESSAGES WITH SENDERTYPE == OTHERS
     *
     * @param limit - TO BE FETCHED MESSAGE COUNT
     * @return BRIEF MESSAGE INFO
     */
    public BriefMessageInfo[] getLatestOthersArchiveId(int limit) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND " + FIELD_IM_MSG_ARCHIVEID + " != '' AND "
                + FIELD_IM_MSG_SENDERTYPE + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] values = {
                String.valueOf(SenderType.Others.ordinal()),
                String.valueOf(activeUserID)
        };
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, values, null, null, sortOrder, String.valueOf(limit));
        // Like getLatestArchiveId(int) but only for messages from others; slots of the limit-sized
        // array beyond the rows found stay null.
        BriefMessageInfo briefInfos[] = new BriefMessageInfo[limit];
        if (csr != null && csr.getCount() > 0) {
            csr.moveToFirst();
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                briefInfos[i] = readBriefChatInfo(csr);
            }
        }
        closeCursor(csr);
        return briefInfos;
    }

    /**
     * THIS METHOD RETRIVES THE MESSAGES BASD ON CHAT PKID AND INITIELE LIMIT
     *
     * @param chatPkId - CHATPKID
     * @param offset   - OFF SETTIONG
     * @param limit    - COUNT
     * @return MESSAGE LIST
     */
    public ArrayList<ZKMessage> getMessageByChatId(long chatPkId, long offset, int limit) {

        // A first page (offset 0) starts a new listing, so the sender cache is emptied before
        // reading.
        if (offset == 0) {
            messageZKParticipantCache.clear();
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(chatPkId), String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        // SQLite reads "offset,limit" as skip offset rows, then take up to limit. Example: offset
        // 20 and limit 20 over the newest-first order give the 21st to 40th messages counted from
        // the newest.
        String limitStr = offset + "," + limit;
        ArrayList<ZKMessage> messages = new ArrayList<ZKMessage>();
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder, limitStr);
        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                messages.add(readMessageFromCursor(cursor));
            }
            closeCursor(cursor);
            // The page was fetched newest first; reversing it makes each page read oldest to
            // newest.
            if (messages != null && messages.size() > 1) {
                Collections.reverse(messages);
            }
        }
        return messages;
    }

    /**
     * THIS METHOD RETRIVE THE MESSAGE CURSOR FOR BASED FILTERING ON CHATPKID AND ATTATCHMNETTYPE
     *
     * @param chatPkId        - CHATPKID
     * @param attachmentTypes - ATTATCHMENTYPE
     * @return MESSAGE CURSOR
     */
    public Cursor getMessageByChatIdAndAttatchmentType(long chatPkId,
                                                       AttachmentType[] attachmentTypes) {

        // No active-user check is made, and the caller owns the returned cursor and must close it.
        final long activeUserID = UserDao.getInstance().getActiveUserId();

        StringBuilder buffer = new StringBuilder();

        buffer.append(FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?");
        String[] whereValues = {String.valueOf(chatPkId), String.valueOf(activeUserID)};
        if (attachmentTypes != null) {
            for (int i = 0; i < attachmentTypes.length; i++) {
                AttachmentType attachmentType = attachmentTypes[i];
                // Attachment ordinals are concatenated as quoted literals rather than bound, and
                // ORed inside one pair of parentheses. Example: types with ordinals 1 and 3 add "
                // AND (attachType ='1' OR attachType ='3')". A null or empty array adds no
                // condition, so every message of the chat is returned.
                buffer.append((i == 0 ? " AND (" : " OR ") + FIELD_IM_MSG_ATTACHTYPE + " ='"
                        + attachmentType.ordinal() + "'");
            }
            if (attachmentTypes.length > 0) {
                buffer.append(")");
            }
        }
        String whereClause = buffer.toString();
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";

        return ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereValues, null, null, sortOrder);
    }

    /**
     * THIS METHOD IS USED FOR RETRIVING THE MESSAGE OBJECT  BASED ON MESSAGEID
     *
     * @param msgID - MESSAGEID
     * @return MESSAGE
     */
    public ZKMessageImpl getMessageById(String msgID) {
        // Returns null for an empty id, no active user or no row. The first matching row is read
        // in full, including a contact lookup for the sender.
        if (TextUtils.isEmpty(msgID)) {
            return null;
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }
        ZKMessageImpl message = null;
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(msgID), String.valueOf(activeUserID)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, null);
        if (cursor == null) {
            return message;
        }

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            message = readMessageFromCursor(cursor);
        }
        cursor.close();
        return message;
    }

    /**
     * THIS METHOD IS USED FOR RETRIVING THE MESSAGE OBJECT BASED ON MESSAGEID FOR MESSAGE STATUS UPDATE
     *
     * @param msgID - MESSAGEID
     * @return MESSAGE
     */
    public ZKMessageImpl getMessageByIdForStatusUpdate(String msgID) {
        // Reads only id, body, chat, msgId, state, sender type, message type and creation time. It
        // skips the sender contact lookup and the attachment and location parsing that
        // readMessageFromCursor performs.
        if (TextUtils.isEmpty(msgID)) {
            return null;
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        ZKMessageImpl message = null;
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(msgID), String.valueOf(activeUserID)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, null);
        if (cursor == null) {
            return message;
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            message = new ZKMessageImpl();
            message.setId(cursor.getInt(FIELD_IM_MSG_PK_ID_INDEX));
            message.setBody(cursor.getString(FIELD_IM_MSG_BODY_INDEX));
            message.setChatId(cursor.getLong(FIELD_IM_MSG_CHAT_INDEX));
            message.setMsgId(cursor.getString(FIELD_IM_MSG_MSGID_INDEX));
            message.setState(convertMessageState(cursor.getInt(FIELD_IM_MSG_STATE_INDEX)));

            int typeOrdinal = cursor.getInt(FIELD_IM_MSG_SENDERTYPE_INDEX);
            // The sender type ordinal indexes values() without a range check, so a number outside
            // the enum throws ArrayIndexOutOfBoundsException.
            message.setSenderType(SenderType.values()[typeOrdinal]);

            typeOrdinal = cursor.getInt(FIELD_IM_MSG_TYPE_INDEX);
            typeOrdinal = ((typeOrdinal >= 0) && (ZKMessage.MessageType.values().length >= typeOrdinal)) ? typeOrdinal
                    : 0;
            message.setMessageType(ZKMessage.MessageType.values()[typeOrdinal]);

            String creationTS = cursor.getString(FIELD_IM_MSG_CREATIONTS_INDEX);
            if (!TextUtils.isEmpty(creationTS)) {
                message.setCreationTimestamp(Long.parseLong(creationTS));
            }
        }
        cursor.close();
        return message;
    }

    /**
     * THIS METHOD IS USED FOR RETRING THE MESSAGE OBJECT USING THE PK ID
     *
     * @param id - PK ID
     * @return MESSAGE
     */
    public ZKMessageImpl getMessageByPkId(long id) {
        // A negative id returns null without querying.
        if (id < 0) {
            return null;
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        ZKMessageImpl message = null;
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(id), String.valueOf(activeUserID)};

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, null);
        if (cursor == null) {
            return message;
        }

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            message = readMessageFromCursor(cursor);
        }
        cursor.close();
        return message;
    }

    /**
     * THIUS METHOD RETURNS THE MESSAGEID USING ARCHIVED ID
     *
     * @param archivedID - ARCHIVED ID
     * @return MESSAGEID
     */
    public String getMessageIdUsingArchivedID(String archivedID) {

        // Returns null with no active user or no row; deleteMessageByArchivedId uses it as its
        // first step.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String[] columns = {FIELD_IM_MSG_MSGID};
        String whereClause = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {archivedID, String.valueOf(activeUserID)};
        Cursor result = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, null);
        if (result == null) {
            return null;
        }

        String messageId = null;

        if (result.getCount() > 0) {
            result.moveToFirst();
            messageId = result.getString(0);
        }
        result.close();
        return messageId;
    }

    /**
     * THIS METHOD RETRIVES THE MESSAGEID USING PK ID
     *
     * @param id - PK ID
     * @return MESSAGEID
     */
    public String getMessageIdUsingPK(long id) {

        // Returns the msgID stored under the given _id, or null with no active user or no row.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String[] columns = {FIELD_IM_MSG_MSGID};
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";

        String whereArgs[] = {
                String.valueOf(id),
                String.valueOf(activeUserID)
        };

        Cursor result = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, null);
        if (result == null) {
            return null;
        }

        String messageId = null;
        if (result.getCount() > 0) {
            result.moveToFirst();
            messageId = result.getString(0);
        }
        result.close();
        return messageId;
    }

    /**
     * THIS METHOD IS USED TO RETRIVE THE MESSAGE STATUS BASED ON MSG ID
     *
     * @param msgId - MESSAGEID
     * @return MESSAGE STATE
     */
    public MessageState getMessageStateByMsgId(String msgId) {

        if (TextUtils.isEmpty(msgId)) {
            return null;
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        MessageState state = null;
        String[] columns = {FIELD_IM_MSG_STATE};
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String values[] = {msgId, String.valueOf(activeUserID)};
        String limit = "1";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, values, null, null, null, limit);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int stateOrdinal = cursor.getInt(0);
                    // Unlike convertMessageState, the stored number indexes MessageState.values()
                    // directly. A negative value leaves null, and a number past the enum's end
                    // throws ArrayIndexOutOfBoundsException, which the catch prints, so null is
                    // returned.
                    if (stateOrdinal >= 0) {
                        state = MessageState.values()[stateOrdinal];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeCursor(cursor);
        return state;
    }

    /**
     * THIS METOD IS USED FOR GETTING THE MESSAGEID USING ATTACHMENT NAME
     *
     * @param attachmentName - ATTACHMENT NAME
     * @return MESSAGEID
     */
    public String getMsgIdUsingAttachmentName(String attachmentName) {

        // Returns "" when no row matches, and null only when there is no active user.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        String messageId = "";
        String[] columns = {FIELD_IM_MSG_MSGID};
        String whereClause = FIELD_IM_MSG_ATTACHURL + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {attachmentName, String.valueOf(activeUserID)};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            messageId = cursor.getString(0);
        }
        closeCursor(cursor);
        return messageId;
    }

    /**
     * THIS METHOD IS USED FOR RETRIVE THE NEXT ARCHIVED ID OF THE CHAT AFTER THE GIVEN ARCHIVED ID
     *
     * @param chatPkId   - CHATPKID
     * @param archivedId - ARCHIVED ID
     * @return ARCHIVED ID
     */
    public String getNextArchiveIdByChatPKIdAndArchiveId(int chatPkId, String archivedId) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        // Archive ids are compared as text with >, and of the later ones the one with the earliest
        // creationTS is returned; "" when there is none.
        String whereClause = FIELD_IM_MSG_CHAT + " =? AND " + FIELD_IM_MSG_ARCHIVEID + " IS NOT NULL AND "
                + FIELD_IM_MSG_ARCHIVEID + " != '' AND " + FIELD_IM_MSG_ARCHIVEID + " > ? AND "
                + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(chatPkId), String.valueOf(archivedId), String.valueOf(activeUserID)};
        String columns[] = {FIELD_IM_MSG_ARCHIVEID};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";
        String limit = "1";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder, limit);
        String archiveId = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            archiveId = cursor.getString(0);
        }
        closeCursor(cursor);
        return archiveId;
    }

    /**
     * THIS METHOD IS USED FOR RETRIVE THE NON READ MESSAGES BASED ON CHATID AND CREATION TIME STAMP
     *
     * @param chatPkId      - CHATPKID
     * @param creationTime - CREATED TIMESTAMP
     * @return MESSAGEID
     */
    public ArrayList<String> getNonReadMessageBefore(long chatPkId, String creationTime) {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return null;
        }

        // State < Read's ordinal picks the user's own messages whose stored state number is below
        // Read's. In convertMessageState's numbering those are Sending, Sent and Delivered.
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " < ? AND "
                + FIELD_IM_MSG_CREATIONTS + " <= ? AND " + FIELD_IM_MSG_SENDERTYPE + " = ? AND "
                + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                MessageState.Read.ordinal() + "",
                creationTime,
                SenderType.Self.ordinal() + "",
                String.valueOf(activeUserID)};
        String[] columns = {FIELD_IM_MSG_MSGID};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";

        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, sortOrder);
        ArrayList<String> msgIds = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                msgIds.add(cursor.getString(0));
            }
        }
        closeCursor(cursor);
        return msgIds;
    }

    /**
     * THIS METHOD IS USED FOR RETRIVE THE MESSAGE PK ID USING ARCHIVED ID
     *
     * @param archiveId - ARCHIVED ID
     * @return PKID
     */
    public long getPKIdUsingArchiveId(String archiveId) {
        // An empty id returns -1 without querying; createNewMessage relies on this for messages
        // that have no archive id yet.
        if (TextUtils.isEmpty(archiveId)) {
            return -1;
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return -1;
        }

        String[] columns = {FIELD_IM_MSG_PK_ID};
        String whereClause = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {archiveId, String.valueOf(activeUserID)};

        Cursor result = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, null);
        long id = -1;
        if (result != null && result.getCount() > 0) {
            result.moveToFirst();
            id = result.getLong(0);
        }
        closeCursor(result);
        return id;
    }

    /**
     * THIS METHOD RETRIVE THE PK ID BY USING MESSAGEID FROM MESSAGE TABLE
     *
     * @param msgId - MESSAGEID
     * @return PKID
     */
    public long getPKIdUsingMsgId(String msgId) {

        // Returns -1 with no active user or no row; otherwise the _id of the first row with that
        // msgID.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return -1;
        }

        long id = -1;
        String[] columns = {FIELD_IM_MSG_PK_ID};
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {msgId, String.valueOf(activeUserID)};
        Cursor pksCursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, columns, whereClause, whereArgs, null, null, null);
        if (pksCursor != null && pksCursor.getCount() > 0) {
            pksCursor.moveToFirst();
            id = pksCursor.getLong(0);
        }
        closeCursor(pksCursor);
        return id;
    }

    /**
     * THIS METHOD INSERT THE BULKS OF MESSAGES FROM DOWNLOAD ARCHIVE MESSAGES
     *
     * @param messages - MESSAGE LIST
     */
    public void insertBulkMessage(ArrayList<ZKArchiveMessage> messages) {
        // Writes a batch of archive messages in one transaction. A null list returns at once, and
        // no active user writes nothing.
        if (messages == null) {
            return;
        }

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        // Set only after beginTransaction returns, so the finally block ends a transaction only if
        // one was started.
        boolean inTransaction = false;
        try {
            ZKIMDataManager.getInstance().getDatabase().beginTransaction();
            inTransaction = true;
            for (int i = 0; i < messages.size(); i++) {
                ZKArchiveMessage message = messages.get(i);
                // Entries that are null or have no msgId are skipped. The rest are inserted
                // directly, without the msgId and archiveID lookups that createNewMessage
                // performs.
                if (message == null || TextUtils.isEmpty(message.getMsgId())) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(FIELD_USER_ID, activeUserID);
                values.put(FIELD_IM_MSG_ARCHIVEID, message.getArchiveID());
                values.put(FIELD_IM_MSG_MSGID, message.getMsgId());
                values.put(FIELD_IM_MSG_CHAT, message.getChatId());
                values.put(FIELD_IM_MSG_BODY, message.getBody());
                if (!TextUtils.isEmpty(message.getCustomField1())) {
                    values.put(FIELD_IM_MSG_CUSTOM_FIELD1, message.getCustomField1());
                }
                values.put(FIELD_IM_MSG_SENDERTYPE, message.getSenderTypeInt());
                values.put(FIELD_IM_MSG_STATE, message.getStateInt());
                values.put(FIELD_IM_MSG_EDIT_STATE, message.getEditedState());
                if (!TextUtils.isEmpty(message.getSenderStr())) {
                    values.put(FIELD_IM_MSG_SENDER, message.getSenderStr());
                }
                values.put(FIELD_IM_MSG_CREATIONTS, String.valueOf(message.getCreationTimestamp()));
                values.put(FIELD_IM_MSG_EXPIRYTS, String.valueOf(message.getExpiryTimestamp()));
                values.put(FIELD_IM_MSG_VALIDITYTS, String.valueOf(message.getValidityTimestamp()));
                // The attachment type arrives as a string; empty means NONE, anything else goes
                // through AttachmentType.fromValue.
                AttachmentType attachmentType = AttachmentType.NONE;
                if (!TextUtils.isEmpty(message.getAttachType())) {
                    attachmentType = AttachmentType.fromValue(message.getAttachType());
                }

                // For NONE, the given attachment name is kept as is. For any other type, an empty
                // name falls back to the msgId. Example: a message with an attachment and no name
                // is stored with attachURL equal to its msgId.
                String attachName = (attachmentType == AttachmentType.NONE) ? message
                        .getAttachmentName() : (TextUtils.isEmpty(message.getAttachmentName())) ? message
                        .getMsgId() : message.getAttachmentName();
                values.put(FIELD_IM_MSG_ATTACHURL, attachName);
                values.put(FIELD_IM_MSG_ATTACHTYPE, attachmentType.ordinal());
                // Every bulk row starts as not downloaded.
                values.put(FIELD_IM_MSG_ISDOWNLOADED, 0);
                values.put(FIELD_IM_MSG_READBEGINTS, message.getReadBeginTimestamp());
                values.put(FIELD_IM_MSG_VALIDFOR, message.getValidFor());
                values.put(FIELD_IM_MSG_DELIVERYTS, message.getDeliveryTimestamp());
                values.put(FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME, message.getEncryptionAlgorithmName());
                // Location values are written as strings, matching the TEXT columns that
                // readMessageFromCursor parses.
                values.put(FIELD_IM_MSG_LAT, String.valueOf(message.getLatitude()));
                values.put(FIELD_IM_MSG_LON, String.valueOf(message.getLongitude()));
                values.put(FIELD_IM_MSG_HORIZONTAL_ACCURACY, message.getAccuracy());
                values.put(FIELD_IM_MSG_ALTITUDE, message.getAltitude());
                values.put(FIELD_IM_MSG_VERTICAL_ACCURACY, message.getVerticalAccuracy());

                // Inserted through the same database object that began the transaction.
                ZKIMDataManager.getInstance().getDatabase().insert(TABLE_IM_MSG_DAO, null, values);
            }
            // Marked successful only after the whole loop finishes. An exception is printed and
            // skips this call, so endTransaction then rolls back every row of the batch.
            ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inTransaction) {
                ZKIMDataManager.getInstance().getDatabase().endTransaction();
            }
        }
    }

    /**
     * THIS METHOD IS USED TO CHECK THE ARCHIVE ID IS ALREADY EXIST IN MESSAGE TABLE OR NOT
     *
     * @param archivedId - ARCHIVED ID
     * @return EXIST STATUS
     */
    public boolean isAlreadyArchiveIdExists(String archivedId) {

        // Returns false with no active user; otherwise true when at least one row has that archive
        // id.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return false;
        }

        boolean flag = false;
        String whereClause = FIELD_IM_MSG_ARCHIVEID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(archivedId), String.valueOf(activeUserID)};

        Cursor pksCursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, null);
        if (pksCursor == null) {
            return flag;
        }

        if (pksCursor.getCount() > 0) {
            flag = true;
        }
        pksCursor.close();
        return flag;
    }

    /**
     * THIS METHOD IS USED FOR CHECKING THE MESSAGEID IS ALREADY EXIST OR NOT
     *
     * @param msgId - MESSAGEID
     * @return EXIST STATUS
     */
    public boolean isAlreadyExists(String msgId) {

        // Returns false with no active user; otherwise true when at least one row has that msgID.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return false;
        }

        boolean flag = false;
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(msgId), String.valueOf(activeUserID)};
        Cursor pksCursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, null);
        if (pksCursor == null) {
            return flag;
        }

        if (pksCursor.getCount() > 0) {
            flag = true;
        }
        pksCursor.close();
        return flag;
    }

    /**
     * THIS METHOD IS USED TO GETTING THE MESSAGE DOWNLOAD STATE BY USING PKID FROM MESSAGE TABLE
     *
     * @param pkID - PK ID
     * @return DOWNLOAD STATUS
     */
    public boolean isDownloaded(long pkID) {

        // Reads position 14 of the full row and treats only 1 as downloaded; a missing row gives
        // false.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return false;
        }

        boolean isDownloaded = false;
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(pkID), String.valueOf(activeUserID)};
        final String LIMIT = "1";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, null, LIMIT);
        if (csr != null && csr.getCount() > 0) {
            csr.moveToFirst();
            isDownloaded = csr.getInt(FIELD_IM_MSG_ISDOWNLOADED_INDEX) == 1;
        }
        closeCursor(csr);
        return isDownloaded;
    }

    /**
     * THIS METHOD IS USED FOR GETTING THE MESSASGE UPLOAD STATE BY USING THE PKID
     *
     * @param pkID - PK ID
     * @return UPLOAD STATE
     */
    public boolean isUploaded(long pkID) {

        // Reads position 20 of the full row and treats only 1 as uploaded; a missing row gives
        // false.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return false;
        }

        boolean isUploaded = false;
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(pkID), String.valueOf(activeUserID)};
        final String LIMIT = "1";

        Cursor csr = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, null, LIMIT);
        if (csr != null && csr.getCount() > 0) {
            csr.moveToFirst();
            isUploaded = csr.getInt(FIELD_IM_MSG_IS_UPLOADED_INDEX) == 1;
        }
        closeCursor(csr);
        return isUploaded;
    }

    /**
     * THIS METHOD IS USED FOR RETRIVE THR IM MESSAGE INFO FROM CURSOR
     *
     * @param cursor - MESSAGE CURSOR
     * @return MESSAGE INFO
     */
    public BriefMessageInfo readBriefChatInfo(Cursor cursor) {
        // Copies six fields by fixed position and does no contact lookup, which makes it lighter
        // than readMessageFromCursor.
        BriefMessageInfo messageInfo = new BriefMessageInfo();
        // The _INDEX positions hold only for a cursor that includes all columns.
        final int state = cursor.getInt(FIELD_IM_MSG_STATE_INDEX);
        messageInfo.pkId = cursor.getLong(FIELD_IM_MSG_PK_ID_INDEX);
        messageInfo.messageId = cursor.getString(FIELD_IM_MSG_MSGID_INDEX);
        messageInfo.state = convertMessageState(state);
        messageInfo.archiveId = cursor.getString(FIELD_IM_MSG_ARCHIVEID_INDEX);
        messageInfo.chatId = cursor.getLong(FIELD_IM_MSG_CHAT_INDEX);
        messageInfo.sender = cursor.getString(FIELD_IM_MSG_SENDER_INDEX);
        return messageInfo;
    }

    /**
     * THIS METHOD READS THE MESSAGE FROM THE CURSOR WITHOUT USING THE PARTICIPANT CACHE
     */
    public ZKMessageImpl readMessageFromCursor(Cursor cursor) {
        return readMessageFromCursor(cursor, false);
    }

    /**
     * Sweeps every chat of the active user: Sending messages created at or before now minus five
     * minutes become Failed. updateSendingMessageStateToFailure applies the same rule to a single
     * chat.
     */
    public void updateAllSendingMessageAsFailureBeforeCutOff() {

        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }
        long cutoffTime = System.currentTimeMillis() - 300000L;
        String whereClause = FIELD_IM_MSG_STATE + " = ? AND " + FIELD_IM_MSG_CREATIONTS
                + " <= ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {
                MessageState.Sending.ordinal() + "",
                String.valueOf(cutoffTime),
                String.valueOf(activeUserID)
        };
        ContentValues values = new ContentValues();
        values.put(FIELD_IM_MSG_STATE, MessageState.Failed.ordinal());
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }

    /**
     * THIS METHOD IS USED TO UPDATE THE MESSAGE CREATED TIME STAMP
     *
     * @param pkId      - PK ID
     * @param createdTS - CREATED TIMESTAMP
     */
    public void updateCreatedTime(long pkId, long createdTS) {

        // The long is written into the TEXT creationTS column, where SQLite stores it as text, so
        // it sorts alongside the other stored timestamps.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(pkId), String.valueOf(activeUserID)};
        values.put(FIELD_IM_MSG_CREATIONTS, createdTS);
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }

    /**
     * @param msgId
     * @param messageState
     */
    public void updateDeleteMessage(String msgId, int messageState, String archiveId) {
        // Passes a null body, so only the state changes.
        updateDeleteMessage(msgId, null, messageState, archiveId);
    }

    /**
     * UPDATING THE DOWNLOAD MESSAGESTATE
     *
     * @param msgId  - MESSAGE ID
     * @param isDownloaded - DOWNLOADSTATE
     */
    public void updateDownloadState(String msgId, boolean isDownloaded) {
        // Resolves the row by msgId first; an unknown msgId yields -1, and the update by _id then
        // targets -1.
        long pkId = getPKIdUsingMsgId(msgId);
        updateDownloadState(pkId, isDownloaded);
    }

    /**
     * @param msgId
     * @param messageEditState
     * @param archivedID
     */
    public void updateEditedMessage(String msgId, int messageEditState, String archivedID) {
        // Passes a null body, so only the edit state and, when non-empty, the archive id are
        // written.
        updateEditedMessage(msgId, null, messageEditState, archivedID);
    }

    /**
     * @param msgId        - MESSAGEID
     * @param messageState - MESSAGE STATE
     */
    public void updateMessage(String msgId, int messageState) {
        // An empty archive id makes updateMessage write only the state.
        updateMessage(msgId, messageState, "");
    }

    /**
     * THIS METHOD IS USED FOR UPDATING THE MESSAGESTATUS FOR INCOMING AND OUTGOING MESSAGE STATUS
     *
     * @param msgStatusDone - MESSAGE STATE DONE OR NOT
     * @param statusNumber  - STATUS
     */
    public boolean updateMessageStatus(String statusNumber, String participantId, ZKMessageImpl message,
                                    int messageStatus, String updatedTime, boolean msgStatusDone) {

        // Returns false with no active user; otherwise returns whether the message state was
        // changed.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return false;
        }

        // Each call records a status row for statusNumber first, so the count below already
        // includes it.
        IMMessageStatusDAO.getInstance().insertMessageStatus(message.getMessageId(), "", statusNumber,
                messageStatus, updatedTime);
        if (!msgStatusDone) {
            // The user's own number with a "+" prefix is matched case-insensitively against the
            // chat's participants so the user is left out of the expected total. Example: 4
            // participants including the user give a total of 3; once 3 status rows in this state
            // exist, the message is done.
            String userNum = "+" + ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
            List<Participant> participants = IMChatDAO.getInstance().getChat(participantId).getParticipants();
            boolean isContains = false;
            for (int i = 0; i < participants.size(); i++) {
                Participant participant = participants.get(i);
                if (participant.getMobileNumber().equalsIgnoreCase(userNum)) {
                    isContains = true;
                    break;
                }
            }
            int total = participants.size();
            if (isContains) {
                total = total - 1;
            }
            // Counts the status rows stored for this message in messageStatus, to compare with the
            // number of other participants.
            int count = IMMessageStatusDAO.getInstance().getTotalMessageStatus(message.getMessageId(),
                    messageStatus);
            if (total == count) {
                msgStatusDone = true;
            }
        }
        // Only a completed status changes the stored state, the in-memory message and observers.
        // Otherwise the status row alone is kept and false is returned.
        if (msgStatusDone) {
            updateMessage(message.getMessageId(), messageStatus);
            message.setState(convertMessageState(messageStatus));
            // Notify the suscribed observers about the update in the Message
            // in the UI
            IMChangesNotifier.getInstance().notifyChatDataObservers(message);
        }
        return  msgStatusDone;
    }

    /**
     * THIS METHOD IS USED FOR UPDATING THE MSG "CREATED" STATE OF SENDING AND UPLOADING STATE
     *
     * @param chatPkId - CHATPKID
     */
    public void updateMsgCreatedBeforeCutoffTime(long chatPkId) {
        // Sending failures are swept before upload failures; the two passes touch different
        // states, Sending and AttachmentLoading.
        updateSendingMessageStateToFailure(chatPkId);
        updateUploadingMessageState(chatPkId);
    }

    /**
     * @param msgID
     * @param readBeginTs
     */
    public void updateReadMessage(long msgID, long readBeginTs) {

        // msgID here is the _id primary key, not the msgID column.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(msgID), String.valueOf(activeUserID)};
        values.put(FIELD_IM_MSG_READBEGINTS, readBeginTs);

        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }

    /**
     * THIS METHOD IS USED FOR SENDING THE ALL MSGID'S READ INFO IN SINGLE CHAT CONVERSATION
     *
     * @param chatPkId  - CHATPKID
     * @param archiveId - ARCHIVED ID
     * @param chatId    - CHAT ID
     */
    public void updateReadStatus(long chatPkId, String archiveId, String chatId, String timeStamp) {

        // Marks as Read each message from others in the chat that is still Received and created
        // strictly before the given archive's message. Each call passes msgStatusDone true, so no
        // participant count is needed. An unknown archive id makes the bound the current time.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        String creationTimeStampItem = getCretedTimeStampForArchivedId(archiveId);
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " = ? AND "
                + FIELD_IM_MSG_CREATIONTS + " < ? AND " + FIELD_IM_MSG_SENDERTYPE + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                MessageState.Received.ordinal() + "",
                creationTimeStampItem,
                SenderType.Others.ordinal() + "",
                String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
        if (cursor != null) {
            // Rows are read into objects and the cursor closed before any update, because
            // updateMessageStatus writes to this same table and queries other tables.
            ArrayList<ZKMessageImpl> messages = new ArrayList<ZKMessageImpl>();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                messages.add(readMessageFromCursor(cursor));
            }
            cursor.close();
            for (int i = 0; i < messages.size(); i++) {
                ZKMessageImpl message = messages.get(i);
                ZKLog.d(TAG, " Body " + message.getBody());
                ZKLog.d(TAG, " MessageId " + message.getMessageId());
                ZKLog.d(TAG, " Statte " + message.getState());
                // An empty status number is stored for each of these read statuses.
                updateMessageStatus("", chatId, message,
                        MessageState.Read.ordinal(), timeStamp, true);
            }
        }

    }

    /**
     * THIS METHOD IS USED FOR SENDING THE MSGID READ INFO IN CHAT GROUP CONVERSATION
     *
     * @param senderTypeOrdinal - SENDER TYPE
     * @param number            - PARTICIPANT NUMBER
     * @param previousMessageId - PREVIOUS MESSAGE ID
     * @param timestamp         - TIMESTAMP
     */
    public void updateReadStatusForGroupChat(int senderTypeOrdinal, String number,
                                             String previousMessageId, String timestamp) {
        // Finds the chat and creation time of previousMessageId, then walks every message of the
        // given sender type created at or before it, newest first.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }
        String creationTime = getCreatedTimeStampForMsgId(previousMessageId);
        long chatPkId = getChatIdUsingMessageId(previousMessageId);
        String participantId = IMChatDAO.getInstance().getChatIdByPK(chatPkId);
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_CREATIONTS + " <= ? AND "
                + FIELD_IM_MSG_SENDERTYPE + " = ? AND " + FIELD_USER_ID + " = ?";

        String whereArgs[] = {
                String.valueOf(chatPkId),
                creationTime,
                senderTypeOrdinal + "",
                String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
        if (cursor != null) {
            ArrayList<ZKMessageImpl> messages = new ArrayList<ZKMessageImpl>();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                messages.add(readMessageFromCursor(cursor));
            }
            cursor.close();
            for (int i = 0; i < messages.size(); i++) {
                ZKMessageImpl message = messages.get(i);
                // The Delivered row is stored once against previousMessageId for number. After the
                // first iteration inserts it, the existence check stops further inserts.
                if (!IMMessageStatusDAO.getInstance().isStateAlreadyExists(previousMessageId,
                        number, MessageState.Delivered.ordinal())) {
                    IMMessageStatusDAO.getInstance().insertMessageStatus(previousMessageId, "", number,
                            MessageState.Delivered.ordinal(), timestamp);
                }
                // false makes updateMessageStatus compare Read status rows with the participant
                // count, so a message becomes Read only once every other participant has a Read
                // row for it.
                updateMessageStatus(number, participantId, message, MessageState.Read.ordinal(),
                        timestamp, false);
            }
        }

    }

    /**
     * @param previousMessageStatus
     * @param senderTypeOrdinal
     * @param number
     * @param previousMessageId
     * @param timestamp
     */
    public void updateReadStatusInSender(int previousMessageStatus, int senderTypeOrdinal,
                                         String number, String previousMessageId, String timestamp) {
        // Like updateReadStatusForGroupChat but limited to messages still in
        // previousMessageStatus. Each call is forced with true, so every matching message becomes
        // Read at once.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        String creationTime = getCreatedTimeStampForMsgId(previousMessageId);
        long chatPkId = getChatIdUsingMessageId(previousMessageId);
        String participantId = IMChatDAO.getInstance().getChatIdByPK(chatPkId);
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_IM_MSG_STATE + " = ? AND "
                + FIELD_IM_MSG_CREATIONTS + " <= ? AND " + FIELD_IM_MSG_SENDERTYPE + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {
                String.valueOf(chatPkId),
                previousMessageStatus + "",
                creationTime,
                senderTypeOrdinal + "",
                String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " DESC";
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder);
        if (cursor != null) {
            ArrayList<ZKMessageImpl> messages = new ArrayList<ZKMessageImpl>();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                messages.add(readMessageFromCursor(cursor));
            }
            cursor.close();
            for (int i = 0; i < messages.size(); i++) {
                ZKMessageImpl message = messages.get(i);
                updateMessageStatus(number, participantId, message, MessageState.Read.ordinal(),
                        timestamp, true);
            }
        }
    }

    /**
     * THIS METHOD IS USED FOR UPDATE THE MESSAGE UPLOAD STATE IN TABLE
     *
     * @param msgID      - PK ID
     * @param isUploaded
     */
    public void updateUploadstate(long msgID, boolean isUploaded) {
        // msgID is the _id primary key; the flag is stored as 1 or 0.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(msgID), String.valueOf(activeUserID)};
        values.put(FIELD_IM_MSG_IS_UPLOADED, isUploaded ? 1 : 0);
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }

    /**
     * THIS METHOD RETURN THE CURSOR OF THE LAST MESSAGES OF THE CHAT
     *
     * @param chatPkId - CHATPKID
     * @param limit
     */
    public Cursor getMessageByChatId(long chatPkId, int limit) {
        // Returns an open cursor holding the last limit messages of the chat, oldest first, by
        // counting the chat's messages and skipping the rest. Example: 50 messages and limit 20
        // build "30,50", which skips 30 and leaves the newest 20. With 10 messages the skip would
        // be negative, so it becomes "0,10".
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        // With no active user the count is 0, so the limit becomes "0,0" and the cursor has no
        // rows.
        int chatCount = getChatCount(chatPkId);
        String whereClause = FIELD_IM_MSG_CHAT + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(chatPkId), String.valueOf(activeUserID)};
        String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";
        String limitStr = (chatCount - limit) + "," + chatCount;
        if ((chatCount - limit) < 0) {
            limitStr = "0," + chatCount;
        }
        return ZKIMDataManager.getInstance().query(TABLE_IM_MSG_DAO, null, whereClause, whereArgs, null, null, sortOrder, limitStr);
    }

    /**
     * THIS HELPER METHOD RETURN THE MESSAGE OBJECT FROM CURSOR
     *
     * @param cursor
     * @param isSearch - WHETHER THE SENDER PARTICIPANT IS TAKEN FROM THE CACHE
     * @return MESSAGE
     */
    public ZKMessageImpl readMessageFromCursor(Cursor cursor, boolean isSearch) {
        // Expects a cursor positioned on a row fetched with all columns, since every field is read
        // by its fixed _INDEX position.
        ZKMessageImpl message = new ZKMessageImpl();
        message.setId(cursor.getInt(FIELD_IM_MSG_PK_ID_INDEX));
        String archiveId = cursor.getString(FIELD_IM_MSG_ARCHIVEID_INDEX);
        message.setArchiveId(archiveId);
        message.setBody(cursor.getString(FIELD_IM_MSG_BODY_INDEX));
        message.setChatId(cursor.getLong(FIELD_IM_MSG_CHAT_INDEX));
        message.setMsgId(cursor.getString(FIELD_IM_MSG_MSGID_INDEX));
        message.setState(convertMessageState(cursor.getInt(FIELD_IM_MSG_STATE_INDEX)));
        int typeOrdinal = cursor.getInt(FIELD_IM_MSG_SENDERTYPE_INDEX);
        // A negative stored edit state becomes 0 before indexing MessageContentState.values().
        int stateOrdinal = cursor.getInt(FIELD_IM_MSG_EDIT_STATE_INDEX);
        stateOrdinal = ((stateOrdinal >= 0) && (ZKMessage.MessageContentState.values().length >= stateOrdinal)) ? stateOrdinal : 0;
        message.setMessageContentState(ZKMessage.MessageContentState.values()[stateOrdinal]);

        message.setSenderType(SenderType.values()[typeOrdinal]);

        int validFor = cursor.getInt(FIELD_IM_MSG_VALIDFOR_INDEX);
        message.setValidFor(validFor);

        typeOrdinal = cursor.getInt(FIELD_IM_MSG_TYPE_INDEX);
        typeOrdinal = ((typeOrdinal >= 0) && (ZKMessage.MessageType.values().length >= typeOrdinal)) ? typeOrdinal
                : 0;
        message.setMessageType(ZKMessage.MessageType.values()[typeOrdinal]);

        String attachmentEncName = cursor.getString(FIELD_IM_MSG_ATTACH_ENC_ALGO_NAME_INDEX);
        message.setEncryptionAlgorithmName(attachmentEncName);

        String customField1 = cursor.getString(FIELD_IM_MSG_CUSTOM_FIELD1_INDEX);
        message.setCustomField1(customField1);

        // A readBeginTS that is empty or shorter than two characters, such as "0", becomes 0;
        // longer text is parsed as a long.
        String readTimeStamp = cursor.getString(FIELD_IM_MSG_READBEGINTS_INDEX);
        if (!TextUtils.isEmpty(readTimeStamp)) {
            if (readTimeStamp.length() > 1) {
                message.setReadBeginTimestamp(Long.parseLong(readTimeStamp));
            } else {
                message.setReadBeginTimestamp(0);
            }
        } else {
            message.setReadBeginTimestamp(0);
        }

        String creationTS = cursor.getString(FIELD_IM_MSG_CREATIONTS_INDEX);
        if (!TextUtils.isEmpty(creationTS)) {
            message.setCreationTimestamp(Long.parseLong(creationTS));
        }

        // Text that is not an integer is parsed as a double and truncated. Example: "1.5E3" fails
        // parseLong and yields 1500.
        String deliveryTS = cursor.getString(FIELD_IM_MSG_DELIVERYTS_INDEX);
        if (!TextUtils.isEmpty(deliveryTS)) {
            long deliveryTSValue = 0;
            try {
                deliveryTSValue = Long.parseLong(deliveryTS);
            } catch (NumberFormatException nfe) {
                deliveryTSValue = (long) Double.parseDouble(deliveryTS);
            }
            message.setDeliveryTimestamp(deliveryTSValue);
        }

        String expiryTS = cursor.getString(FIELD_IM_MSG_EXPIRYTS_INDEX);
        if (!TextUtils.isEmpty(expiryTS)) {
            message.setExpiryTimestamp(Long.parseLong(expiryTS));
        }

        String validityTS = cursor.getString(FIELD_IM_MSG_VALIDITYTS_INDEX);
        if (!TextUtils.isEmpty(validityTS)) {
            message.setValidityTimestamp(Long.parseLong(validityTS));
        }

        // With isSearch, a cached Participant still alive is reused. A cleared soft reference or a
        // missing entry triggers getParticipant and stores a fresh entry. Without isSearch, every
        // row does its own contact lookup. An empty sender leaves the message without one.
        String sender = cursor.getString(FIELD_IM_MSG_SENDER_INDEX);
        if (!TextUtils.isEmpty(sender)) {
            if (isSearch) {
                SoftReference<Participant> cachedReference = messageZKParticipantCache.get(sender);
                if (cachedReference != null) {
                    Participant user = cachedReference.get();
                    if (user != null) {
                        message.setSender(user);
                    } else {
                        user = IMMessageDAO.getParticipant(sender);
                        SoftReference<Participant> softRef = new SoftReference<Participant>(user);
                        messageZKParticipantCache.put(sender, softRef);
                        message.setSender(user);
                    }
                } else {
                    Participant Participant = getParticipant(sender);
                    messageZKParticipantCache.put(sender, new SoftReference<Participant>(Participant));
                    message.setSender(Participant);
                }
            } else {
                message.setSender(getParticipant(sender));
            }
        }

        // A negative stored attachment type becomes 0, the first AttachmentType constant.
        typeOrdinal = cursor.getInt(FIELD_IM_MSG_ATTACHTYPE_INDEX);
        typeOrdinal = (typeOrdinal >= 0) ? typeOrdinal : 0;
        message.setAttachmentType(AttachmentType.values()[typeOrdinal]);
        message.setAttachmentName(cursor.getString(FIELD_IM_MSG_ATTACHURL_INDEX));

        String longitude = cursor.getString(FIELD_IM_MSG_LON_INDEX);
        String latitude = cursor.getString(FIELD_IM_MSG_LAT_INDEX);
        String horizontalAccuracy = cursor.getString(FIELD_IM_MSG_HORIZONTAL_ACCURACY_INDEX);
        String verticalAccuracy = cursor.getString(FIELD_IM_MSG_VERTICAL_ACCURACY_INDEX);
        String altitude = cursor.getString(FIELD_IM_MSG_ALTITUDE_INDEX);

        // Empty or null location text becomes 0; anything else must parse as a double.
        message.setLatitude(TextUtils.isEmpty(latitude) ? 0 : Double.parseDouble(latitude));
        message.setLongitude(TextUtils.isEmpty(longitude) ? 0 : Double.parseDouble(longitude));
        message.setAccuracy(TextUtils.isEmpty(horizontalAccuracy) ? 0 : Double
                .parseDouble(horizontalAccuracy));
        message.setVerticalAccuracy(TextUtils.isEmpty(verticalAccuracy) ? 0 : Double
                .parseDouble(verticalAccuracy));
        message.setAltitude(TextUtils.isEmpty(altitude) ? 0 : Double.parseDouble(altitude));
        return message;
    }

    /**
     * THIS METHOD IS USED FOR UPDATING THE MESSAGE STATE AND BODY IN MESSAGE TABLE
     *
     * @param msgId       - MSGID
     * @param messageBody - MESSAGEBODY
     */
    public void updateDeleteMessage(String msgId, String messageBody, int messageState, String archiveId) {
        // Always sets the state, and sets the body only when a non-empty one is given. A SQLCipher
        // SQLException from the update is printed and swallowed.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(msgId), String.valueOf(activeUserID)};
        if (!TextUtils.isEmpty(messageBody)) {
            values.put(FIELD_IM_MSG_BODY, messageBody);
        }
        values.put(FIELD_IM_MSG_STATE, messageState);
        try {
            ZKIMDataManager.getInstance()
                    .update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * THIS METHOD IS USED TO UPDATE THE MESSAGE DOWNLOAD STAUTE BY USING PKID
     *
     * @param pkId         - PK ID
     * @param isDownloaded - DWONLAOD STATUS
     */
    public void updateDownloadState(long pkId, boolean isDownloaded) {

        // Stores the flag as 1 or 0 on the row with that _id.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String whereClause = FIELD_IM_MSG_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(pkId), String.valueOf(activeUserID)};
        values.put(FIELD_IM_MSG_ISDOWNLOADED, isDownloaded ? 1 : 0);
        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }

    /**
     * THIS METHOD IS USED FOR UPDATE THE EDITED MESSAGE IN MESSGAE TABLE
     *
     * @param msgId        - MESSAGEID
     * @param messageBody  - MESSAGEBODY
     * @param messageState - MESSAGE EDIT STATE
     */
    public void updateEditedMessage(String msgId, String messageBody, int messageState, String archiveID) {
        // Body and archive id are written only when non-empty. The edit state always goes to
        // editState and leaves the delivery state column untouched.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(msgId), String.valueOf(activeUserID)};
        if (!TextUtils.isEmpty(messageBody)) {
            values.put(FIELD_IM_MSG_BODY, messageBody);
        }
        if (!TextUtils.isEmpty(archiveID)) {
            values.put(FIELD_IM_MSG_ARCHIVEID, archiveID);
        }
        values.put(FIELD_IM_MSG_EDIT_STATE, messageState);
        try {
            ZKIMDataManager.getInstance()
                    .update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * THIS METHOD IS USED FOR UPDATING THE STATUS BY USING MESSAGE ID AND MESSAGE STATE
     *
     * @param msgId    - MSGDID
     * @param newState - NEW MESSAGE STATE
     */
    public void updateMessage(String msgId, int newState, String archivedID) {
        // The archive id is stored only together with a change to Sent, so other state changes
        // never overwrite it. Example: (id, Sent ordinal, "a1") sets both, while (id, Delivered
        // ordinal, "a1") sets only the state.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(msgId), String.valueOf(activeUserID)};
        values.put(FIELD_IM_MSG_STATE, newState);
        if (!TextUtils.isEmpty(archivedID)) {
            if (newState == MessageState.Sent.ordinal()) {
                values.put(FIELD_IM_MSG_ARCHIVEID, archivedID);
            }
        }

        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }

    /**
     * THIS METHOD IS USED FOR UPDATING THE STATUS AND CREATED TIMESTAMP BY USING MESSAGE ID
     *
     * @param msgId     - MSGDID
     * @param newState  - NEW MESSAGE STATE
     * @param timeStamp - CREATED TIMESTAMP
     */
    public void updateMessage(String msgId, int newState, String archivedID, String timeStamp) {
        // Also overwrites creationTS with the given string, which moves the message within every
        // creationTS-ordered query and the cutoff checks.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String whereClause = FIELD_IM_MSG_MSGID + " = ? AND " + FIELD_USER_ID + " = ?";
        String whereArgs[] = {String.valueOf(msgId), String.valueOf(activeUserID)};
        values.put(FIELD_IM_MSG_STATE, newState);
        values.put(FIELD_IM_MSG_CREATIONTS, timeStamp);
        if (!TextUtils.isEmpty(archivedID)) {
            if (newState == MessageState.Sent.ordinal()) {
                values.put(FIELD_IM_MSG_ARCHIVEID, archivedID);
            }
        }

        ZKIMDataManager.getInstance().update(TABLE_IM_MSG_DAO, values, whereClause, whereArgs);
    }

    /**
     * THIS METHOD IS USED TO GETTING THE LIST OF MESSAGES, EITHER OF THE CHAT OR, IF A START TIME
     * IS GIVEN, THOSE OUTSIDE THE CHAT CREATED BETWEEN START AND END TIME
     *
     * @param chatPKId     - CHATPKID
     * @param startTime    - START TIME
     * @param endTime      - END TIME
     * @param activeUserID - USER ID
     * @return MESSAGE LIST
     */
    public List<ZKMessageImpl> getAllMessageInListByChatId(long chatPKId, long startTime, long endTime,
                                                        long activeUserID) {
        // activeUserID is passed in rather than read from UserDao. A positive startTime switches
        // to messages of every other chat (chat != chatPKId) created between startTime and endTime
        // inclusive, where an endTime of 0 or less means now. Otherwise all messages of chatPKId
        // are read. Returns null when no rows match.
        if (activeUserID == -1) {
            return null;
        }

        Cursor cursor = null;
        messageZKParticipantCache.clear();
        if (startTime > 0) {
            messageZKParticipantCache.clear();
            if (endTime <= 0) {
                endTime = System.currentTimeMillis();
            }
            StringBuilder buffer = new StringBuilder();
            buffer.append(FIELD_IM_MSG_CHAT + " !=? AND " + FIELD_IM_MSG_CREATIONTS + " >= ? AND " +
                    FIELD_IM_MSG_CREATIONTS + " <= ? AND " + FIELD_USER_ID + " = ?");
            String[] whereValues = {String.valueOf(chatPKId), String.valueOf(startTime), String.valueOf(endTime),
                    String.valueOf(activeUserID)};
            String whereClause = buffer.toString();
            String sortOrder = FIELD_IM_MSG_CREATIONTS + " ASC";
            cursor = ZKIMDataManager.getInstance()
                    .query(TABLE_IM_MSG_DAO, null, whereClause, whereValues, null, null, sortOrder);
        } else {
            cursor = getAllMessageByChatId(chatPKId);
        }

        try {
            if (cursor != null && cursor.getCount() > 0) {
                List<ZKMessageImpl> messages = new ArrayList<>();
                while (cursor.moveToNext()) {
                    messages.add(readMessageFromCursor(cursor));
                }
                return messages;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * CLASS TO HOLD THE MESSAGE INFO FRON IM TABEL
     */
    public static class BriefMessageInfo {
        /**
         * Filled by readBriefChatInfo from a full row; the fields are public and unchecked.
         */
        public long pkId;
        public String messageId;
        /**
         * Starts as Sent; readBriefChatInfo overwrites it through convertMessageState.
         */
        public MessageState state = MessageState.Sent;
        public String archiveId;
        public long chatId;
        public String sender;
    }
}
