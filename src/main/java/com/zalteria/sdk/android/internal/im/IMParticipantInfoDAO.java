/*
 * Stores each chat participant's affiliation in the participant_info table, one row per chat id
 * and participant name, and sends every query, insert, update and delete through ZKIMDataManager.
 * Rows are matched on the pair of chat id and participant, with the chat id bound as its decimal
 * string; addOrUpdateParticipant first checks for a row with isParticipantExists and then updates
 * or inserts. The affiliation is kept as the ordinal of Participant.ChatAffiliation and turned
 * back into the enum when read. The CREATE TABLE text is handed out through
 * createParticipantInfoTable for the database set-up to run.
 */
package com.zalteria.sdk.android.internal.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.zalteria.sdk.android.Participant;

public class IMParticipantInfoDAO {

    private static final String   TAG = "[SDK_IM] -" + IMParticipantInfoDAO.class.getSimpleName();
    private static final boolean DBG = false;

    // Group Chat Participants Info table
    public static final String TABLE_IM_PARTICIPANT_INFO_TABLE = "participant_info";
    public static final String FIELD_IM_PARTICIPANT_INFO_PK_ID = BaseColumns._ID;
    private static final int 	FIELD_IM_PARTICIPANT_INFO_PK_ID_INDEX = 0;
    public static final String FIELD_IM_CHAT_ID = "chat_id";
    private static final int 	FIELD_IM_CHAT_ID_INDEX = 1;
    public static final String FIELD_IM_PARTICIPANT = "participant";
    private static final int 	FIELD_IM_PARTICIPANT_INDEX = 2;
    public static final String FIELD_IM_PARTICIPANT_AFFILIATION = "participant_affiliation";
    private static final int 	FIELD_IM_PARTICIPANT_AFFILIATION_INDEX = 3;

    /**
     * IF NOT EXISTS lets the statement run on every database open without failing once the table
     * exists. The schema has no unique constraint on chat_id plus participant, so one row per pair
     * depends on addOrUpdateParticipant checking before it inserts.
     */
    private static final String SQL_CREATE_PARTICIPANT_INFO_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_IM_PARTICIPANT_INFO_TABLE + " ( "
                    + FIELD_IM_PARTICIPANT_INFO_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FIELD_IM_CHAT_ID + " INTEGER, "
                    + FIELD_IM_PARTICIPANT + " TEXT, "
                    + FIELD_IM_PARTICIPANT_AFFILIATION + " INTEGER)";

    // Singleton helper
    public static IMParticipantInfoDAO mInstance;
    private IMParticipantInfoDAO() {
    }
    /**
     * Creates the instance on first call, without locking; the DAO keeps no state of its own.
     */
    public static IMParticipantInfoDAO getInstance() {
        if (null == mInstance) {
            mInstance = new IMParticipantInfoDAO();
        }
        return mInstance;
    }

    /**
     * For an existing row, only the affiliation column is rewritten. For a new row, all three
     * columns are inserted and AUTOINCREMENT assigns the _id. For example, chat 42 with
     * participant "bob" becomes the selection "chat_id =? AND participant =?" with the arguments
     * "42" and "bob".
     */
    public void addOrUpdateParticipant(long chatId, String participant, int affiliation) {
        ContentValues mInitialValues = new ContentValues();
        if (isParticipantExists(chatId, participant)) {
            String chatIdStr = String.valueOf(chatId);
            String selection = FIELD_IM_CHAT_ID + " =?" + " AND " + FIELD_IM_PARTICIPANT + " =?";
            String[] selectionArgs = new String[] {chatIdStr, participant};
            mInitialValues.put(FIELD_IM_PARTICIPANT_AFFILIATION, affiliation);
            ZKIMDataManager.getInstance().update(TABLE_IM_PARTICIPANT_INFO_TABLE, mInitialValues, selection, selectionArgs);
        } else {
            mInitialValues.put(FIELD_IM_CHAT_ID, chatId);
            mInitialValues.put(FIELD_IM_PARTICIPANT, participant);
            mInitialValues.put(FIELD_IM_PARTICIPANT_AFFILIATION, affiliation);
            ZKIMDataManager.getInstance().insert(TABLE_IM_PARTICIPANT_INFO_TABLE, null, mInitialValues);
        }
    }

    /**
     * Projects only the affiliation column, so the value is read at index 0 of the first matching
     * row. With no row or a null cursor, the default is None. The stored integer is used directly
     * as an index into ChatAffiliation.values(), so it must be an ordinal written by
     * addOrUpdateParticipant.
     */
    public Participant.ChatAffiliation getChatAffiliation(long chatId, String participant) {
        String chatIdStr = String.valueOf(chatId);

        String selection = FIELD_IM_CHAT_ID + " =?" + " AND " + FIELD_IM_PARTICIPANT + " =?";
        String[] selectionArgs = new String[]{chatIdStr, participant};
        String[] columns = new String[] {FIELD_IM_PARTICIPANT_AFFILIATION};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_PARTICIPANT_INFO_TABLE, columns, selection, selectionArgs, null, null, null);
        int affliation = Participant.ChatAffiliation.None.ordinal();
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            affliation = cursor.getInt(0);
        }
        Participant.ChatAffiliation result = Participant.ChatAffiliation.values()[affliation];
        closeCursor(cursor);
        return result;
    }

    /**
     * Returns true when at least one row matches the chat and participant; moving to the first row
     * does not affect the result.
     */
    public boolean isParticipantExists(long chatId, String participant) {
        String chatIdStr = String.valueOf(chatId);

        String selection = FIELD_IM_CHAT_ID + " =?" + " AND " + FIELD_IM_PARTICIPANT + " =?";
        String[] selectionArgs = new String[]{chatIdStr, participant};
        String[] columns = new String[] {BaseColumns._ID};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_PARTICIPANT_INFO_TABLE, columns, selection, selectionArgs, null, null, null);
        boolean result = false;
        if (null != cursor && cursor.getCount() > 0) {
            result = true;
            cursor.moveToFirst();
        }
        closeCursor(cursor);
        return result;

    }

    /**
     * Returns true when the chat has any participant row at all, whatever the name.
     */
    public boolean isParticipantExistsForChat(long chatId) {
        String chatIdStr = String.valueOf(chatId);

        String selection = FIELD_IM_CHAT_ID + " =?";
        String[] selectionArgs = new String[]{chatIdStr};
        String[] columns = new String[] {BaseColumns._ID};
        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_PARTICIPANT_INFO_TABLE, columns, selection, selectionArgs, null, null, null);
        boolean result = false;
        if (null != cursor && cursor.getCount() > 0) {
            result = true;
        }
        closeCursor(cursor);
        return result;

    }

    /**
     * Deletes every row for the pair and returns true only if at least one was removed, so calling
     * it for an absent participant returns false.
     */
    public boolean removeParticipant(long chatId, String participant) {
        String chatIdStr = String.valueOf(chatId);

        String selection = FIELD_IM_CHAT_ID + " =?" + " AND " + FIELD_IM_PARTICIPANT + " =?";
        String[] selectionArgs = new String[]{chatIdStr, participant};
        int deleteCount = ZKIMDataManager.getInstance().delete(TABLE_IM_PARTICIPANT_INFO_TABLE, selection, selectionArgs);

        return !(deleteCount <= 0);
    }

    // Help function to close cursor
    private void closeCursor(Cursor cursor) {
        // Accepts null and swallows any exception from close, so the query methods can call it
        // without checks after reading.
        if (null != cursor) {
            try{
                cursor.close();
            }catch (Exception e) {
            }
        }
    }


    /**
     * Get sql create participant info table statement
     * @return sql statement
     */
    static String createParticipantInfoTable() {
        return SQL_CREATE_PARTICIPANT_INFO_TABLE;
    }

}
