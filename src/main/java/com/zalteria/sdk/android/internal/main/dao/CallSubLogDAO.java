package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.SubCallLog;

import java.util.ArrayList;

/**
 * DAO for call sub logs.
 */
public class CallSubLogDAO {

    public static final String TAG = "CallSubLogDAO";
    private static final boolean DBG = false;

    public static final String TABLE_CALL_SUB_LOGS = "call_sub_logs";

    // Table Field Info
    public static final String FIELD_SUB_CALL_LOG_BASEID_ID = BaseColumns._ID;
    /**
     * Each *_INDEX constant is that column's position in SQL_CREATE_CALL_LOGS_TABLE.
     * readSublogFromCursor reads columns by these positions, so they hold only for queries with a
     * null projection over this column order.
     */
    public static final int FIELD_SUB_CALL_LOG_BASEID_ID_INDEX = 0;

    public static final String FIELD_CALL_LOG_ID = "call_log_id";
    public static final int FIELD_CALL_LOG_ID_INDEX = 1;

    public static final String FIELD_CALL_LOG_VALUE = "phone_number";
    public static final int FIELD_CALL_LOG_VALUE_INDEX = 2;

    public static final String FIELD_DURATION = "duration";
    public static final int FIELD_DURATION_INDEX = 3;

    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final int FIELD_TIMESTAMP_INDEX = 4;

    public static final String FIELD_CALL_ID = "call_id";
    public static final int FIELD_CALL_ID_INDEX = 5;

    public static final String FIELD_USER_ID = "user_id";
    public static final int FIELD_USER_ID_INDEX = 6;

    public static final String SQL_CREATE_CALL_LOGS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_CALL_SUB_LOGS +
                    "( " + FIELD_SUB_CALL_LOG_BASEID_ID +   " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FIELD_CALL_LOG_ID +       " INTEGER, " +
                    FIELD_CALL_LOG_VALUE +    " VARCHAR, " +
                    FIELD_DURATION +    " INTEGER, " +
                    FIELD_TIMESTAMP +   " INTEGER, " +
                    FIELD_CALL_ID + " VARCHAR," +
                    FIELD_USER_ID + " INTEGER" +
                    " )";

    /**
     * This method would return create table string to be used for creating table.
     * @return String to be used for create table.
     */
    public static String createCallSubLogTable() {
        return SQL_CREATE_CALL_LOGS_TABLE;
    }

    /**
     * Upgrade step for older tables. A table created from SQL_CREATE_CALL_LOGS_TABLE already has
     * call_id, so the ALTER throws SQLiteException, which is ignored; this makes the call harmless
     * on any table. ALTER TABLE ADD appends at the end, so running this before addUserId keeps
     * call_id at position 5 and user_id at 6.
     */
    public static void addCallId(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_CALL_SUB_LOGS +
                    " ADD " + FIELD_CALL_ID + " VARCHAR");
        } catch (SQLiteException exception) {

        }
    }

    /**
     * Adds user_id and gives every existing row this userId, since the update has no where clause.
     * If the column already exists, the ALTER throws first and the update is skipped, so existing
     * rows keep their owner.
     */
    public static void addUserId(SQLiteDatabase db, long userId) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_CALL_SUB_LOGS +
                    " ADD " + FIELD_USER_ID + " INTEGER");

            ContentValues cv = new ContentValues();
            cv.put(FIELD_USER_ID, userId);
            db.update(TABLE_CALL_SUB_LOGS, cv, null, null);

        } catch (SQLiteException exception) {

        }
    }

    /**
     * This method would delete all the sub call logs of the active user from database.
     * @return number of rows deleted, or -1 if no user is active
     */
    public int deleteAllSubCallLogs() {
        long userId = UserDao.getInstance().getActiveUserId();
        // -1 tells "no active user" apart from 0, which means a user is active but had no rows.
        if(userId == -1) {
            return -1;
        }

        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(userId);

        return ZKSDKDataManager.getInstance().delete(
                TABLE_CALL_SUB_LOGS, FIELD_USER_ID + " = ?", whereArgs);
    }

    /**
     * This method would delete all the subcall logs for given call log id.
     * @param callLogId Call log id whose sublogs are to be deleted.
     */
    public void deleteSubCallLog(long callLogId) {
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return;
        }
        String[] whereArgs = new String[2];
        whereArgs[0] = String.valueOf(callLogId);
        whereArgs[1] = String.valueOf(userId);

        String whereClause = FIELD_CALL_LOG_ID + " =? AND " +
                            FIELD_USER_ID + " = ?";
        ZKSDKDataManager.getInstance().delete(TABLE_CALL_SUB_LOGS, whereClause, whereArgs);
    }

    /**
     * This method checks is callId is already present in table.
     * @param callId Call id which has to be checked for existing in call log table.
     * @return true if callId is present in table else false.
     */
    public boolean getCallIdAvailable(String callId) {
        // A null or empty id returns false without querying.
        if(TextUtils.isEmpty(callId)) {
            return false;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return false;
        }

        String where = FIELD_CALL_ID + "=? AND " +
                FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[2];
        whereArgs[0] = callId;
        whereArgs[1] = String.valueOf(userId);

        String[] projectionIn = new String[1];
        projectionIn[0] = FIELD_SUB_CALL_LOG_BASEID_ID;

        Cursor cursor = ZKSDKDataManager.getInstance().query(
                TABLE_CALL_SUB_LOGS, projectionIn, where, whereArgs, null, null, null);

        // A null cursor counts as "not present".
        if (null == cursor) {
            return false;
        }

        boolean isAvailable = false;
        int countIndex = cursor.getCount();

        if (countIndex > 0 && cursor.moveToFirst()) {
            isAvailable = true;
        }

        cursor.close();
        return isAvailable;
    }

    /**
     * This method would return all the subcall logs for given call log id.
     * @param callLogId Call log id for which sublogs rows are sought for.
     * @return ArrayList of SubCallLog which contains there call logs.
     */
    public ArrayList<SubCallLog> getSubCallLogForCallLogId(long callLogId) {
        // With no active user this returns null, while a null cursor or no match gives an empty
        // list; callers must handle both.
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return null;
        }

        ArrayList<SubCallLog> subCallLogs = new ArrayList<SubCallLog>();
        String whereClause = FIELD_CALL_LOG_ID + " =? AND " +
                            FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[2];
        whereArgs[0] = String.valueOf(callLogId);
        whereArgs[1] = String.valueOf(userId);

        // A null projection returns every column in table order, which readSublogFromCursor relies
        // on. Rows come newest first.
        Cursor cursor = ZKSDKDataManager.getInstance().query(
                TABLE_CALL_SUB_LOGS, null, whereClause, whereArgs, null, null,
                FIELD_TIMESTAMP + " DESC");

        if(cursor != null) {
            int countIndex = cursor.getCount();
            for (int index = 0; index < countIndex; index++) {
                cursor.moveToPosition(index);

                SubCallLog subLog = readSublogFromCursor(cursor);
                subCallLogs.add(subLog);
            }
            cursor.close();
        }

        return subCallLogs;
    }

    /**
     * This method would be used to get sub call logs at specific time.
     *
     * @param time Time in milliseconds for which sublogs are sought.
     * @return ArrayList of SubCallLog objects.
     */
    public ArrayList<SubCallLog> getSubCallLogForTimestamp(long time) {
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return null;
        }

        ArrayList<SubCallLog> subCallLogs = new ArrayList<SubCallLog>();
        // The timestamp must match exactly, in the same milliseconds passed to insertCallSubLog; a
        // time one millisecond off matches nothing.
        String whereClause = FIELD_TIMESTAMP + " =? AND " +
                            FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[2];
        whereArgs[0] = String.valueOf(time);
        whereArgs[1] = String.valueOf(userId);

        Cursor cursor = ZKSDKDataManager.getInstance().query(
                TABLE_CALL_SUB_LOGS, null, whereClause, whereArgs, null, null,
                FIELD_TIMESTAMP + " DESC");

        if(cursor != null) {
            int countIndex = cursor.getCount();
            for (int index = 0; index < countIndex; index++) {
                cursor.moveToPosition(index);

                SubCallLog subLog = readSublogFromCursor(cursor);
                subCallLogs.add(subLog);
            }
            cursor.close();
        }

        return subCallLogs;
    }

    /**
     * This method would be used to insert call log into the call log database.
     * @param callLogId call log id with which this call is associated
     * @param phone_number Number involved in the call
     * @param timestamp  Time in milliseconds when call was initiated.
     * @param duration  Duration of call.
     * @param callId Id of the call.
     * @return row id of the inserted row, or -1 for failure.
     */
    public long insertCallSubLog(long callLogId, String phone_number,
                                 long timestamp,int duration, String callId) {
        // Rows are always stamped with the active user so the per-user queries here can find them.
        // With no active user nothing is written.
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(CallSubLogDAO.FIELD_CALL_LOG_ID, callLogId);
        values.put(CallSubLogDAO.FIELD_CALL_LOG_VALUE, phone_number);
        values.put(CallSubLogDAO.FIELD_TIMESTAMP, timestamp);
        values.put(CallSubLogDAO.FIELD_DURATION, duration);
        // A null callId is stored as NULL, which getCallIdAvailable never matches.
        values.put(CallSubLogDAO.FIELD_CALL_ID, callId);
        values.put(CallSubLogDAO.FIELD_USER_ID, userId);

        long response = -1;
        // Any exception from the insert becomes the -1 failure result.
        try {
            response = ZKSDKDataManager.getInstance().insert(
                    TABLE_CALL_SUB_LOGS, null, values);
        } catch (Exception e) {
        }

        return response;
    }

    /**
     * This method would be used to read call logs from cursor.
     * @param cursor Input cursor pointing to particular field.
     * @return SubCallLog object containing fields which has been read.
     */
    public SubCallLog readSublogFromCursor(Cursor cursor) {
        // Reads only the first five columns; call_id and user_id are not copied. The caller must
        // have moved the cursor onto a row.
        SubCallLog subLog = new SubCallLog();
        subLog.setSubCallLogId(cursor.getLong(FIELD_SUB_CALL_LOG_BASEID_ID_INDEX));
        subLog.setCallLogId(cursor.getLong(FIELD_CALL_LOG_ID_INDEX));
        subLog.setIdentifierValue(cursor.getString(FIELD_CALL_LOG_VALUE_INDEX));
        subLog.setDuration(cursor.getInt(FIELD_DURATION_INDEX));
        subLog.setTimestamp(cursor.getLong(FIELD_TIMESTAMP_INDEX));

        return subLog;
    }
}
