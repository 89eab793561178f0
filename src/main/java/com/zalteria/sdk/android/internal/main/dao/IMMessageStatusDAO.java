/*
 * Records per-recipient delivery and read states of chat messages in the message_status table, one
 * row per message, sender and state, each stamped with the active user's id from UserDao. Every
 * method that reads the active user stops early with -1, false, nothing or an empty list when that
 * id is -1. The bulk methods write through ZKIMDataManager's database inside one transaction. For
 * group chats they count the stored Delivered or Read rows against the participant count to decide
 * when IMMessageDAO should update the message itself. The static addUserId overloads migrate an
 * older table by adding the user column and stamping existing rows.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.internal.common.util.MessageDump;
import com.zalteria.sdk.android.internal.im.ZKArchiveMessage;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.im.ZKMessageStatusHandler;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.model.MessageRecord;
import com.zalteria.sdk.android.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class IMMessageStatusDAO {
    /**
     * Each *_INDEX constant is the column's position in the CREATE TABLE order below.
     * readStatusFromCursor reads by position from queries that select all columns, so the two must
     * stay in step.
     */
    private static final String FIELD_STATUS_ID = "_id";
    private static final int FIELD_STATUS_ID_INDEX = 0;

    private static final String FIELD_STATUS_MSG_ID = "msgID";
    private static final int FIELD_STATUS_MSG_ID_INDEX = 1;

    private static final String FIELD_STATUS_ARCHIVE_ID = "archiveID";
    private static final int FIELD_STATUS_ARCHIVE_ID_INDEX = 2;

    private static final String FIELD_STATUS_SENDER = "sender";
    private static final int FIELD_STATUS_SENDER_INDEX = 3;

    private static final String FIELD_STATUS_STATE = "state";
    private static final int FIELD_STATUS_STATE_INDEX = 4;

    private static final String FIELD_STATUS_TIMESTAMP = "stateTS";
    private static final int FIELD_STATUS_TIMESTAMP_INDEX = 5;

    /**
     * Public so other DAOs can refer to the column. Index 6 also holds for migrated tables,
     * because addUserId's ALTER TABLE appends the column after the other six.
     */
    public static final String FIELD_USER_ID = "user_id";
    public static final int FIELD_USER_ID_INDEX = 6;

    private static final String TABLE_MSG_STATUS = "message_status";

    /**
     * IF NOT EXISTS makes the statement harmless to run on a database that already has the table.
     */
    private static final String SQL_CREATE_MSG_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS "


            + TABLE_MSG_STATUS
            + "( " + FIELD_STATUS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " //Index = 0
            + FIELD_STATUS_MSG_ID + " VARCHAR, " //Index = 1
            + FIELD_STATUS_ARCHIVE_ID + " VARCHAR, " //Index = 2
            + FIELD_STATUS_SENDER + " VARCHAR, " //Index = 3
            + FIELD_STATUS_STATE + " INTEGER, " //Index = 4
            + FIELD_STATUS_TIMESTAMP + " VARCHAR, "  //Index = 5
            + FIELD_USER_ID + " INTEGER )"; // Index = 6


    /**
     * Created on the first getInstance call and reused after that; the object holds no state of
     * its own.
     */
    private static IMMessageStatusDAO mInstance;


    private static final boolean DBG = false;

    private IMMessageStatusDAO() {
    }


    /**
     * Returns the DDL string only; the caller runs it against its own database.
     */
    public static String createMessageStatusTbl() {

        return SQL_CREATE_MSG_STATUS_TABLE;
    }


    private static final String TAG = "[SDK_IM] -" + IMMessageStatusDAO.class.getSimpleName();

    public static IMMessageStatusDAO getInstance() {

        if (mInstance == null) {
            mInstance = new IMMessageStatusDAO();
        }

        return mInstance;
    }

    /**
     * Builds the row for the given values but leaves out user_id, which each caller adds. The
     * results of this and of the other DAO lookups depend on no field of this class.
     */
    private ContentValues getValues(String msgId, String archiveId, String sender, int status,
                                    String timeStamp) {

        ContentValues values = new ContentValues();


        values.put(FIELD_STATUS_MSG_ID, msgId);
        values.put(FIELD_STATUS_ARCHIVE_ID, archiveId);
        values.put(FIELD_STATUS_SENDER, sender);
        values.put(FIELD_STATUS_STATE, status);
        // A null or empty timestamp becomes the current time in milliseconds, as a decimal string,
        // so every row built here has a parseable stateTS.
        if (TextUtils.isEmpty(timeStamp))
            values.put(FIELD_STATUS_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        else
            values.put(FIELD_STATUS_TIMESTAMP, timeStamp);


        return values;
    }


    /**
     * Maps the cursor's current row to a MessageRecord. It returns null when the stored timestamp
     * is empty, and callers then skip that row.
     */
    private MessageRecord readStatusFromCursor(Cursor cursor) {
        if (cursor == null) return null;

        MessageRecord record = new MessageRecord();

        record.setArchiveId(cursor.getString(FIELD_STATUS_ARCHIVE_ID_INDEX));
        record.setNumericId(cursor.getLong(FIELD_STATUS_ID_INDEX));
        record.setMessageId(cursor.getString(FIELD_STATUS_MSG_ID_INDEX));
        // The stored integer is turned back into a state by IMMessageDAO, so the number written
        // here must be a state ordinal that IMMessageDAO understands.
        record.setMessageState(IMMessageDAO.convertMessageState(cursor.getInt(FIELD_STATUS_STATE_INDEX)));
        // Checked before parsing so an empty stateTS yields null rather than a
        // NumberFormatException. A non-numeric string would still throw from Long.parseLong.
        if (TextUtils.isEmpty(cursor.getString(FIELD_STATUS_TIMESTAMP_INDEX)))
            return null;
        record.setTimestamp(Long.parseLong(cursor.getString(FIELD_STATUS_TIMESTAMP_INDEX)));
        String sender = cursor.getString(FIELD_STATUS_SENDER_INDEX);
  
       
        // Senders are stored without a leading plus sign. One is added here before IMMessageDAO
        // resolves the participant, so a stored "15551234" is looked up as "+15551234".
        if (!TextUtils.isEmpty(sender)) {
        	sender="+"+sender;
            record.setSender(IMMessageDAO.getParticipant(sender));
        } else {
            record.setSender(null);
        }
        return record;
    }

    /**
     * Stores status rows for archived messages. A message whose sender type is 1 gets two rows:
     * Sent at its creation time, then Received at the current time. Any other message gets a
     * single row with its own state and creation time.
     */
    public void bulkInsertStatus(ArrayList<ZKArchiveMessage> messageHandler) {

        // With no active user (-1), nothing is written and no transaction is opened.
        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return;
        }

        // Wraps all inserts in one transaction, so many rows are written in a single commit
        // instead of one commit per row.
        ZKIMDataManager.getInstance().getDatabase().beginTransaction();
        for (int i = 0; i < messageHandler.size(); i++) {
            ZKArchiveMessage message = messageHandler.get(i);
            // Sender type 1 takes the two-row path. The comparison is on the raw integer the
            // message reports.
            if (message.getSenderTypeInt() == 1) {
                ContentValues values = getValues(message.getMsgId(),
                        message.getArchiveID(), message.getSenderStr(),
                        ZKMessage.MessageState.Sent.ordinal(),
                        String.valueOf(message.getCreationTimestamp()));
                //updating the userID so that it is known as to which user the message status belong to
                values.put(FIELD_USER_ID, userID);

                ZKIMDataManager.getInstance().getDatabase()
                        .insert(TABLE_MSG_STATUS, null, values);


                // The same ContentValues is reused after the first insert, so the Received row has
                // the same message, archive, sender and user as the Sent row; only state and
                // timestamp change.
                values.put(FIELD_STATUS_STATE,
                        ZKMessage.MessageState.Received.ordinal());
                values.put(FIELD_STATUS_TIMESTAMP,
                        String.valueOf(System.currentTimeMillis()));
                ZKIMDataManager.getInstance().getDatabase()
                        .insert(TABLE_MSG_STATUS, null, values);
            } else {
                // Other sender types are stored once, with the state carried by the archive
                // message.
                ContentValues values = getValues(message.getMsgId(),
                        message.getArchiveID(), message.getSenderStr(),
                        message.getStateInt(),
                        String.valueOf(message.getCreationTimestamp()));
                //updating the userID so that it is known as to which user the message status belong to
                values.put(FIELD_USER_ID, userID);
                ZKIMDataManager.getInstance().getDatabase()
                        .insert(TABLE_MSG_STATUS, null, values);

            }

        }
        ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        ZKIMDataManager.getInstance().getDatabase().endTransaction();

    }

    /**
     * Applies a batch of incoming status updates. For each one it finds the chat and whether it is
     * a group, then handles three cases. Group Delivered is inserted and may complete the message.
     * Read is spread over earlier messages in the chat. Every other case is inserted as a plain
     * row.
     */
    public void bulkInsertStatusHandler(ArrayList<ZKMessageStatusHandler> messageHandler) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return;
        }

        // The finally block always ends the transaction. If any step throws,
        // setTransactionSuccessful is never reached and the whole batch is rolled back.
        ZKIMDataManager.getInstance().getDatabase().beginTransaction();
        try {
        boolean isGroup = false;
        long chatId = -1;
        // Used only as a set of keys made of message id, sender and status. It stops one call from
        // inserting the same group Read row twice when several handlers in the batch cover the
        // same earlier messages.
        HashMap<String, String> msgId = new HashMap<String, String>();
        // The registered number of the local account, used below to tell whether the local user is
        // listed among the group's participants.
        String sender=ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
        for (int i = 0; i < messageHandler.size(); i++) {
            ZKMessageStatusHandler messageHandlerObj = messageHandler.get(i);
            ContentValues values = getValues(messageHandlerObj.getMsgId(),
                    messageHandlerObj.getArchiveId(),
                    messageHandlerObj.getSender(),
                    messageHandlerObj.getStatus(),
                    messageHandlerObj.getTimestamp());
            //updating the userID so that it is known as to which user the message status belong to
            values.put(FIELD_USER_ID, userID);
            // The chat id comes from MessageDump's cache when it has one for this message, and
            // otherwise from IMMessageDAO. In the same way, the group flag comes from MessageDump
            // unless it returns null, in which case IMChatDAO is asked. Both branches set chatId
            // and isGroup on every pass, so no value carries over from the previous handler.
            if (MessageDump.getInstance().getChatId(messageHandlerObj.getMsgId()) == null) {
                chatId = IMMessageDAO.getInstance().getChatIdUsingMessageId(messageHandlerObj.getMsgId());
                if (MessageDump.getInstance().isGroupChat(chatId) == null) {
                    isGroup = IMChatDAO.getInstance().isGroupChat(chatId);
                } else {
                    isGroup = MessageDump.getInstance().isGroupChat(chatId);
                }
            } else {
                chatId = MessageDump.getInstance().getChatId(messageHandlerObj.getMsgId());
                if (MessageDump.getInstance().isGroupChat(chatId) == null) {
                    isGroup = IMChatDAO.getInstance().isGroupChat(chatId);
                } else {
                    isGroup = MessageDump.getInstance().isGroupChat(chatId);
                }
            }

            // Group Delivered is inserted first, so the count taken below includes this row.
            if (messageHandlerObj.getStatus() == ZKMessage.MessageState.Delivered.ordinal() && isGroup) {
                ZKIMDataManager.getInstance().getDatabase()
                        .insert(TABLE_MSG_STATUS, null, values);
                // Participant numbers carry a leading plus sign while the registered number does
                // not, so "+" is added before the case-insensitive comparison.
                boolean selfAsMember = false;
                String senderPhNo = "+" + sender;
                ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
                List<Participant> participants = chat.getParticipants();
                for (int k = 0; k <participants.size(); k++) {
                    if (participants.get(k).getMobileNumber().equalsIgnoreCase(senderPhNo)) {
                        selfAsMember = true;
                        break;
                    }
                }
                // The local user never reports delivery to itself, so it is left out of the
                // expected count. Example: 5 participants including the local user gives
                // totalUsers 4.
                int totalUsers = participants.size();
                if (selfAsMember) {
                    totalUsers--;
                }
                // Counts Delivered rows for this message under the active user. That count
                // includes rows left by earlier batches.
                int total = getTotalMessageStatus(messageHandlerObj.getMsgId(), ZKMessage.MessageState.Delivered.ordinal());
                // The message is marked Delivered only when the count equals the expected number
                // exactly. In the example above, that is the call that inserts the fourth row, and
                // a fifth row would not trigger it again.
                if (total == totalUsers) {
                    IMMessageDAO.getInstance().updateMessage(messageHandlerObj.getMsgId(),
                            messageHandlerObj.getStatus(), messageHandlerObj.getArchiveId(),
                            messageHandlerObj.getTimestamp());
                }

            } else if (messageHandlerObj.getStatus() == ZKMessage.MessageState.Read.ordinal()) {
                // In a one-to-one chat, a Read receipt covers every earlier message that
                // getDeliveryStatusBefore returns for the chat, up to the creation time of the
                // message that was read.
                if (!isGroup) {
                    String messageCreateTimeStamp = IMMessageDAO.getInstance().
                            getCreatedTimeStampForMsgId(messageHandlerObj.getMsgId());
                    // The timestamp is looked up by message id in IMMessageDAO. A null or empty
                    // list means nothing is updated or inserted.
                    ArrayList<String> ids = IMMessageDAO.getInstance().getDeliveryStatusBefore(chatId, messageCreateTimeStamp);
                    if(ids != null && ids.size() > 0) {
                        for(int j = 0;j<ids.size();j++){
                            String messageId=ids.get(j);
                            // The shared values object is given each earlier message's id in turn.
                            // One Read row is inserted per returned id, and the handler's own id
                            // is stored only if the list contains it.
                            values.put(FIELD_STATUS_MSG_ID,messageId);
                            IMMessageDAO.getInstance().updateMessage(messageId,
                                    messageHandlerObj.getStatus(), messageHandlerObj.getArchiveId(),
                                    messageHandlerObj.getTimestamp());
                            ZKIMDataManager.getInstance().getDatabase()
                                    .insert(TABLE_MSG_STATUS, null, values);
                        }
                    }
                } else {
                    // In a group, Read is recorded per member, for earlier messages that
                    // getNonReadMessageBefore returns.
                    String messageCreateTimeStamp = IMMessageDAO.getInstance().
                            getCreatedTimeStampForMsgId(messageHandlerObj.getMsgId());
                    // ids is used without a null check here, so this branch expects a list,
                    // possibly empty.
                    ArrayList<String> ids = IMMessageDAO.getInstance().getNonReadMessageBefore(chatId, messageCreateTimeStamp);
                    ArrayList<String> updateIds=new ArrayList<String>();
                    for(int k=0;k<ids.size();k++){
                        String messageId=ids.get(k);
                        // A Read row is added only for messages where this sender already has a
                        // Delivered row. Read is never recorded ahead of delivery for that member.
                        if(isStateAlreadyExists(messageId, messageHandlerObj.getSender(), ZKMessage.MessageState.Delivered.ordinal())){
                            // The key concatenates message id, sender and status, for example "m7"
                            // + "s" + status. Entries added by earlier handlers in this batch are
                            // skipped.
                            if(!msgId.containsKey(messageId+messageHandlerObj.getSender()+messageHandlerObj.getStatus())){
                                updateIds.add(messageId);
                            }
                        }
                    }
                    for(int j=0;j<updateIds.size();j++){
                        String msgid=updateIds.get(j);
                        values.put(FIELD_STATUS_MSG_ID, msgid);
                        // The key is recorded before the insert, so later handlers in the same
                        // batch skip this message for this sender.
                        msgId.put(msgid+messageHandlerObj.getSender()+messageHandlerObj.getStatus(), msgid+messageHandlerObj.getSender()+messageHandlerObj.getStatus());
                        ZKIMDataManager.getInstance().getDatabase()
                                .insert(TABLE_MSG_STATUS, null, values);


                        //If this is last read status received message status should be updated.
                    }
                    // Same participant count as the Delivered case, but only when the chat can be
                    // loaded. A null chat means no message state is updated.
                    boolean selfAsMember = false;
                    String senderPhNo = "+" + sender;
                    ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
                    if(chat != null) {

                        List<Participant> participants = chat.getParticipants();
                        for (int k = 0; k < participants.size(); k++) {
                            if (participants.get(k).getMobileNumber().equalsIgnoreCase(senderPhNo)) {
                                selfAsMember = true;
                                break;
                            }
                        }
                        int totalUsers = participants.size();
                        if (selfAsMember) {
                            totalUsers--;
                        }
                        // Only the Read rows of the handler's own message id are counted, not
                        // those of each earlier message.
                        int total = getTotalMessageStatus(messageHandlerObj.getMsgId(), ZKMessage.MessageState.Read.ordinal());
                        // When every other member has read the message, all the earlier unread
                        // messages found above are set to Read, not just the current one.
                        if (total == totalUsers) {
                            //updating all the messages
                            for (int l = 0; l < ids.size(); l++) {
                                String msgid = ids.get(l);
                                IMMessageDAO.getInstance().updateMessage(msgid,
                                        messageHandlerObj.getStatus(), messageHandlerObj.getArchiveId(),
                                        messageHandlerObj.getTimestamp());
                            }
                        }
                    }
                }
            } else {
                // For a one-to-one chat whose message MessageDump reports as deleted, the message
                // state is updated directly. The status row is still inserted on the next step for
                // every message in this branch, group or not.
                if ((!isGroup) && MessageDump.getInstance().isDeletedMessages(messageHandlerObj.getMsgId())) {
                    // update the message status if the message is deleted from dump
                    IMMessageDAO.getInstance().updateMessage(messageHandlerObj.getMsgId(),
                            messageHandlerObj.getStatus(), messageHandlerObj.getArchiveId(),
                            messageHandlerObj.getTimestamp());
                }
                ZKIMDataManager.getInstance().getDatabase()
                        .insert(TABLE_MSG_STATUS, null, values);
            }
        }
        ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        } finally {
        ZKIMDataManager.getInstance().getDatabase().endTransaction();
        }

    }

    /**
     * Import path that inserts one row per handler exactly as given. It runs no group or Read
     * handling and no duplicate check.
     */
    public void bulkInsertStatusHandlerWhileImport(ArrayList<ZKMessageStatusHandler> messageHandler, boolean isGroup, long chatId) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return;
        }
        // beginTransaction is inside the try block. Any exception is caught and its stack trace
        // printed, so the caller receives no error from this method.
        try{
        ZKIMDataManager.getInstance().getDatabase().beginTransaction();
        for (int i = 0; i < messageHandler.size(); i++) {
            ZKMessageStatusHandler messageHandlerObj = messageHandler.get(i);
            ContentValues values = getValues(messageHandlerObj.getMsgId(),
                    messageHandlerObj.getArchiveId(),
                    messageHandlerObj.getSender(),
                    messageHandlerObj.getStatus(),
                    messageHandlerObj.getTimestamp());
            //updating the userID so that it is known as to which user the message status belong to
            values.put(FIELD_USER_ID, userID);
            ZKIMDataManager.getInstance().getDatabase()
                    .insert(TABLE_MSG_STATUS, null, values);
        }
        ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        ZKIMDataManager.getInstance().getDatabase().endTransaction();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Import version of bulkInsertStatusHandler. The chat id and group flag come from the caller
     * and apply to every handler in the batch, instead of being looked up per message. The
     * deleted-message update for other states is not applied.
     */
    public void bulkupdateStatusHandlerWhileImport(ArrayList<ZKMessageStatusHandler> messageHandler, boolean isGroup, long chatId) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return;
        }

        ZKIMDataManager.getInstance().getDatabase().beginTransaction();
        try {
        HashMap<String, String> msgId = new HashMap<String, String>();
        String sender=ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
        for (int i = 0; i < messageHandler.size(); i++) {
            ZKMessageStatusHandler messageHandlerObj = messageHandler.get(i);
            ContentValues values = getValues(messageHandlerObj.getMsgId(),
                    messageHandlerObj.getArchiveId(),
                    messageHandlerObj.getSender(),
                    messageHandlerObj.getStatus(),
                    messageHandlerObj.getTimestamp());
            //updating the userID so that it is known as to which user the message status belong to
            values.put(FIELD_USER_ID, userID);


            // Same rule as the live path: the Delivered row is inserted first, then the count is
            // compared with the participants, excluding the local user.
            if (messageHandlerObj.getStatus() == ZKMessage.MessageState.Delivered.ordinal() && isGroup) {
                ZKIMDataManager.getInstance().getDatabase()
                        .insert(TABLE_MSG_STATUS, null, values);
                boolean selfAsMember = false;
                String senderPhNo = "+" + sender;
                ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
                List<Participant> participants = chat.getParticipants();
                for (int k = 0; k < participants.size(); k++) {
                    if (participants.get(k).getMobileNumber().equalsIgnoreCase(senderPhNo)) {
                        selfAsMember = true;
                        break;
                    }
                }
                int totalUsers = participants.size();
                if (selfAsMember) {
                    totalUsers--;
                }
                int total = getTotalMessageStatus(messageHandlerObj.getMsgId(), ZKMessage.MessageState.Delivered.ordinal());
                if (total == totalUsers) {
                    IMMessageDAO.getInstance().updateMessage(messageHandlerObj.getMsgId(),
                            messageHandlerObj.getStatus(), messageHandlerObj.getArchiveId(),
                            messageHandlerObj.getTimestamp());
                }

            } else if (messageHandlerObj.getStatus() == ZKMessage.MessageState.Read.ordinal()) {
                // One-to-one Read spreads to earlier delivered messages, with one Read row per
                // returned id, as in bulkInsertStatusHandler.
                if (!isGroup) {
                    String messageCreateTimeStamp = IMMessageDAO.getInstance().
                            getCreatedTimeStampForMsgId(messageHandlerObj.getMsgId());
                    ArrayList<String> ids = IMMessageDAO.getInstance().getDeliveryStatusBefore(chatId, messageCreateTimeStamp);
                    if(ids != null && ids.size() > 0) {
                        for(int j = 0;j<ids.size();j++){
                            String messageId=ids.get(j);
                            values.put(FIELD_STATUS_MSG_ID,messageId);
                            IMMessageDAO.getInstance().updateMessage(messageId,
                                    messageHandlerObj.getStatus(), messageHandlerObj.getArchiveId(),
                                    messageHandlerObj.getTimestamp());
                            ZKIMDataManager.getInstance().getDatabase()
                                    .insert(TABLE_MSG_STATUS, null, values);
                        }
                    }
                } else {
                    // Group Read uses the same Delivered-before-Read filter and batch key set as
                    // the live path.
                    String messageCreateTimeStamp = IMMessageDAO.getInstance().
                            getCreatedTimeStampForMsgId(messageHandlerObj.getMsgId());
                    ArrayList<String> ids = IMMessageDAO.getInstance().getNonReadMessageBefore(chatId, messageCreateTimeStamp);
                    ArrayList<String> updateIds=new ArrayList<String>();
                    for(int k=0;k<ids.size();k++){
                        String messageId=ids.get(k);
                        if(isStateAlreadyExists(messageId, messageHandlerObj.getSender(), ZKMessage.MessageState.Delivered.ordinal())){
                            if(!msgId.containsKey(messageId+messageHandlerObj.getSender()+messageHandlerObj.getStatus())){
                                updateIds.add(messageId);
                            }
                        }
                    }
                    for(int j=0;j<updateIds.size();j++){
                        String messageId=updateIds.get(j);
                        values.put(FIELD_STATUS_MSG_ID, messageId);
                        msgId.put(messageId+messageHandlerObj.getSender()+messageHandlerObj.getStatus(), messageId+messageHandlerObj.getSender()+messageHandlerObj.getStatus());
                        ZKIMDataManager.getInstance().getDatabase()
                                .insert(TABLE_MSG_STATUS, null, values);
                        //If this is last read status received message status should be updated.
                    }
                    // Here the chat from getChatById is used without a null check, so this path
                    // expects the caller's chatId to name an existing chat.
                    boolean selfAsMember = false;
                    String senderPhNo = "+" + sender;
                    ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
                    List<Participant> participants = chat.getParticipants();
                    for (int k = 0; k < participants.size(); k++) {
                        if (participants.get(k).getMobileNumber().equalsIgnoreCase(senderPhNo)) {
                            selfAsMember = true;
                            break;
                        }
                    }
                    int totalUsers = participants.size();
                    if (selfAsMember) {
                        totalUsers--;
                    }
                    // Only the handler's own message is counted; when it equals the expected
                    // member count, every message in ids is set to Read.
                    int total = getTotalMessageStatus(messageHandlerObj.getMsgId(), ZKMessage.MessageState.Read.ordinal());
                    if (total == totalUsers) {
                        //updating all the messages
                        for (int l = 0; l < ids.size(); l++) {
                            String msgid = ids.get(l);
                            IMMessageDAO.getInstance().updateMessage(msgid,
                                    messageHandlerObj.getStatus(), messageHandlerObj.getArchiveId(),
                                    messageHandlerObj.getTimestamp());
                        }
                    }
                }
            } else {
                // All other states, including Delivered in a one-to-one chat, become a single
                // plain row.
                ZKIMDataManager.getInstance().getDatabase()
                        .insert(TABLE_MSG_STATUS, null, values);
            }
        }
        ZKIMDataManager.getInstance().getDatabase().setTransactionSuccessful();
        } finally {
        ZKIMDataManager.getInstance().getDatabase().endTransaction();
        }

    }

    /**
     * Removes only the active user's rows. Rows of other users stored in the same table stay.
     */
    void deleteAllMessageStatus(){

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return;
        }

        String sWhere = FIELD_USER_ID + " = ?";

        String[] sArgs = {String.valueOf(userID)};

        ZKIMDataManager.getInstance().delete(TABLE_MSG_STATUS, sWhere, sArgs);
    }

    /**
     * Returns the number of rows deleted for this message under the active user, which is 0 when
     * none match, or -1 when there is no active user.
     */
    public int deleteStatus(String messageId) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return -1;
        }

        String sWhere = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] sArgs = {messageId, String.valueOf(userID)};

        return ZKIMDataManager.getInstance().delete(TABLE_MSG_STATUS, sWhere, sArgs);
    }


    /**
     * Returns how many rows match message, state and active user. It returns 0 when the query
     * gives no cursor, and -1 when there is no active user.
     */
    public int getTotalMessageStatus(String messageId, int status) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return -1;
        }

        int totalCount = 0;

        String sWhere = FIELD_STATUS_MSG_ID + " =? AND " + FIELD_STATUS_STATE + " = ? AND "
                + FIELD_USER_ID + " = ?";

        String[] sArgs = {messageId, String.valueOf(status), String.valueOf(userID)};

        Cursor cursor = ZKIMDataManager.getInstance()
                .query(TABLE_MSG_STATUS, null, sWhere, sArgs, null,
                        null, null);

        if (cursor != null) {

            // Only the row count is used, so the cursor is closed without reading any row.
            totalCount = cursor.getCount();

            cursor.close();
        }

        return totalCount;
    }

    /**
     * Inserts one row unless the same message, sender and state already exist. It returns the new
     * row id, or -1 for a duplicate or for no active user, so callers cannot tell those two cases
     * apart.
     */
    public long insertMessageStatus(String msgId, String archiveId, String sender, int status, String timeStamp) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return -1;
        }

        // This duplicate check is a separate query before the insert, not a database constraint.
        if (isStateAlreadyExists(msgId, sender, status)) {
            return -1;
        }
        long id = 0;
        // values are bound, not concatenated into the statement
        ContentValues values = new ContentValues();
        values.put(FIELD_STATUS_MSG_ID, msgId);
        values.put(FIELD_STATUS_ARCHIVE_ID, archiveId);
        values.put(FIELD_STATUS_SENDER, sender);
        values.put(FIELD_STATUS_STATE, status);
        values.put(FIELD_USER_ID, userID);
        values.put(FIELD_STATUS_TIMESTAMP, timeStamp);
        // The timestamp is stored as given; unlike getValues, an empty value is not replaced with
        // the current time. insertOrThrow raises an exception on failure instead of returning -1.
        id = ZKIMDataManager.getInstance()
                .getDatabase().insertOrThrow(TABLE_MSG_STATUS, null, values);
        return id;

    }

    /**
     * Records two states for the same message and sender in one statement, inserting only those
     * not already stored. It returns without writing when both already exist.
     */
    public void insertTwoMessageStatus(String msgId, String archiveId, String sender, int status, String timeStamp, int state) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return;
        }

        // Both checks run before any write, so the statement built below contains one or two value
        // rows.
        boolean isStatusAleadyExits = isStateAlreadyExists(msgId, sender, status);
        boolean isStateExists = isStateAlreadyExists(msgId, sender, state);
        if (isStatusAleadyExits && isStateExists) {
            return;
        }

        // Column order here is msgID, archiveID, sender, state, user_id, stateTS, and each group
        // of bind arguments below follows that order.
        StringBuilder builder = new StringBuilder("INSERT INTO ");
        builder.append(TABLE_MSG_STATUS);
        builder.append(" (");
        builder.append(FIELD_STATUS_MSG_ID);
        builder.append(", ");
        builder.append(FIELD_STATUS_ARCHIVE_ID);
        builder.append(", ");
        builder.append(FIELD_STATUS_SENDER);
        builder.append(", ");
        builder.append(FIELD_STATUS_STATE);
        builder.append(", ");
        builder.append(FIELD_USER_ID);
        builder.append(", ");
        builder.append(FIELD_STATUS_TIMESTAMP);
        builder.append(" )");
        builder.append(" VALUES ( ");
        // one set of bound values per inserted row
        ArrayList<Object> bindArgs = new ArrayList<Object>();
        // The first row, for status, is written only when it is missing.
        if (!isStatusAleadyExits) {
            builder.append("?, ?, ?, ?, ?, ? )");
            bindArgs.add(msgId);
            bindArgs.add(archiveId);
            bindArgs.add(sender);
            bindArgs.add(status);
            bindArgs.add(userID);
            bindArgs.add(timeStamp);

            // When both rows are needed, a separator is appended before the second group. Neither
            // missing gives "VALUES ( ?,?,?,?,?,? ),( ?,?,?,?,?,? ) " with 12 arguments.
            if (!isStateExists)
                builder.append(",( ");
        }

        // When only state is missing, this is the sole row: "VALUES ( ?,?,?,?,?,? ) " with 6
        // arguments.
        if (!isStateExists) {
            builder.append("?, ?, ?, ?, ?, ? ) ");
            bindArgs.add(msgId);
            bindArgs.add(archiveId);
            bindArgs.add(sender);
            bindArgs.add(state);
            bindArgs.add(userID);
            bindArgs.add(timeStamp);
        }

        // The number of placeholders always equals the number of bindArgs, since each row adds six
        // of each.
        ZKIMDataManager.getInstance()
                .getDatabase().execSQL(builder.toString(), bindArgs.toArray());
    }

    /**
     * Returns this message's status rows whose sender is either the given sender or the local
     * account's registered number, for the active user. Rows with an empty timestamp are left out.
     */
    public ArrayList<ChatMessage> getAllStatusForMessageId(String messageId, String sender) {

        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return list;
        }

        // The OR is in parentheses so that the message and user conditions apply to both sender
        // alternatives.
        String sWhere = FIELD_STATUS_MSG_ID + " = ? AND (" + FIELD_STATUS_SENDER + " = ? OR "
                + FIELD_STATUS_SENDER + " = ? ) AND " + FIELD_USER_ID + " = ?";


        // The registered number is matched as stored, without the plus sign that
        // readStatusFromCursor adds when reading.
        String[] sArgs = {messageId, sender, ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber(),
                String.valueOf(userID)};


        Cursor cursor = ZKIMDataManager.getInstance()
                .query(TABLE_MSG_STATUS, null, sWhere, sArgs, null,
                        null, null);

        if (cursor != null) {

            int total = cursor.getCount();

            for (int i = 0; i < total; i++) {
                cursor.moveToPosition(i);

                // Rows are read by index from 0 to getCount()-1. A null record, from an empty
                // timestamp, is skipped rather than ending the loop.
                MessageRecord record = readStatusFromCursor(cursor);
                if (record != null)
                    list.add(record);
            }
            cursor.close();
        }

        return list;

    }

    /**
     * Like the overload above but with every sender, so it returns all status rows this active
     * user has for the message.
     */
    public ArrayList<ChatMessage> getAllStatusForMessageId(String messageId) {

        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return list;
        }

        String sWhere = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] sArgs = {messageId, String.valueOf(userID)};

        Cursor cursor = ZKIMDataManager.getInstance()
                .query(TABLE_MSG_STATUS, null, sWhere, sArgs, null,
                        null, null);

        if (cursor != null) {

            int total = cursor.getCount();

            for (int i = 0; i < total; i++) {
                cursor.moveToPosition(i);

                MessageRecord record = readStatusFromCursor(cursor);
                if (record != null)
                    list.add(record);
            }
            cursor.close();
        }

        return list;

    }

    /**
     * The user id is passed in instead of taken from UserDao, so rows of a user other than the
     * active one can be read. A userId of -1 gives an empty list.
     */
    public ArrayList<MessageRecord> getStatusForMessageId(String messageId, long userId) {

        ArrayList<MessageRecord> list = new ArrayList<MessageRecord>();

        if (userId == -1) {
            // not a valid user
            return list;
        }

        String sWhere = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] sArgs = {messageId, String.valueOf(userId)};


        Cursor cursor = ZKIMDataManager.getInstance()
                .query(TABLE_MSG_STATUS, null, sWhere, sArgs, null,
                        null, null);

        if (cursor != null) {

            int total = cursor.getCount();

            for (int i = 0; i < total; i++) {
                cursor.moveToPosition(i);

                MessageRecord record = readStatusFromCursor(cursor);
                if (record != null) {

                    list.add(record);
                }
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Returns true when at least one row matches message, sender, state and active user. It
     * returns false when there is no active user, even if matching rows exist.
     */
    public boolean isStateAlreadyExists(String msgId, String sender, int state) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return false;
        }

        boolean isStateAlreadyExists = false;

        String sWhere = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_STATUS_SENDER + " = ? AND "
                + FIELD_STATUS_STATE + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] sArgs = {msgId, sender, String.valueOf(state), String.valueOf(userID)};


        Cursor cursor = ZKIMDataManager.getInstance()
                .query(TABLE_MSG_STATUS, null, sWhere, sArgs, null,
                        null, null);
        // A null cursor counts as no match.
        if (cursor != null && cursor.getCount() > 0) {
            isStateAlreadyExists = true;
        }

        if (cursor != null) cursor.close();

        return isStateAlreadyExists;
    }


    /**
     * Overwrites the state and timestamp of every row of this message for the active user, so rows
     * that held different states or senders all end with the same state and the current time.
     */
    public void updateMessageStatus(String messageId, int state) {

        long userID = UserDao.getInstance().getActiveUserId();

        if (userID == -1) {
            // not a valid user
            return;
        }

        String sWhere = FIELD_STATUS_MSG_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] sArgs = {messageId, String.valueOf(userID)};

        ContentValues values = new ContentValues();
        // The message id is written back unchanged, since the WHERE clause already limits the
        // update to rows with this id.
        values.put(FIELD_STATUS_MSG_ID, messageId);
        values.put(FIELD_STATUS_STATE, state);
        values.put(FIELD_STATUS_TIMESTAMP, "" + System.currentTimeMillis());
        ZKIMDataManager.getInstance().update(TABLE_MSG_STATUS, values, sWhere, sArgs);
    }

    /**
     * Migration for the SQLCipher database. It adds the user_id column and assigns userId to every
     * existing row.
     */
    public static void addUserId(SQLiteDatabase db, long userId) {

        try {
            db.execSQL("ALTER TABLE " + TABLE_MSG_STATUS + " ADD " + FIELD_USER_ID + " INTEGER");

            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, userId);

            // A null WHERE updates all rows, which is only correct right after the column has been
            // added and before rows of other users exist.
            db.update(TABLE_MSG_STATUS, values, null, null);

        } catch (net.sqlcipher.database.SQLiteException e) { /* do nothing */ }
    }

    /**
     * Same migration for the platform SQLite database. If the column already exists, ALTER TABLE
     * throws, the exception is ignored and the update is skipped, so running it again leaves
     * existing rows as they are.
     */
    public static void addUserId(android.database.sqlite.SQLiteDatabase db, long userId) {

        try {
            db.execSQL("ALTER TABLE " + TABLE_MSG_STATUS + " ADD " + FIELD_USER_ID + " INTEGER");

            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, userId);

            db.update(TABLE_MSG_STATUS, values, null, null);

        } catch (SQLiteException e) { /* do nothing */ }
    }

}
