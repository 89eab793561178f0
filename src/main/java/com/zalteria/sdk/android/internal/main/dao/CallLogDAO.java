package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

/**
 * Data Access Object for performing various operations on the call logs.
 */
public class CallLogDAO {
    private static final String TAG = CallLogDAO.class.getSimpleName();
    private static final boolean DBG = false;
    private static CallLogDAO mInstance = null;

    /** Table name for storing call logs */
    public final static String TABLE_CALL_LOGS = "call_logs";

    /** Call Log column name for the base ID */
    public final static String FIELD_CALL_LOG_BASE_ID = "_id";
    /** Call Log column name for the contact ID */
    public final static String FIELD_CALL_LOG_CONTACT_ID = "contact_id";
    /** Call Log column name for the identifier ID */
    public final static String FIELD_CALL_LOG_IDENTIFIER_ID = "identifier_id";
    /** Call Log column name for type of call */
    public final static String FIELD_CALL_LOG_TYPE = "type";
    /** Call Log column name for the conference call log */
    public final static String FIELD_CALL_LOG_IS_CONFERENCE = "is_conference";
    /** Call Log column name for the destination type */
    public final static String FIELD_CALL_LOG_DESTINATION_TYPE = "destination_type";
    /** Call Log column name for the display name */
    public final static String FIELD_CALL_LOG_DISPLAY_NAME = "display_name";
    /** Call Log column name for the value */
    public final static String FIELD_CALL_LOG_VALUE = "value";
    /** Call Log column name for the normalized value */
    public final static String FIELD_CALL_LOG_NORMALIZED_VALUE = "normalized_value";
    /** Call Log column name for the timestamp */
    public final static String FIELD_CALL_LOG_TIMESTAMP = "timestamp";
    /** Call Log column name for the duration of last call */
    public final static String FIELD_CALL_LOG_LAST_DURATION = "last_duration";
    /** Call Log column name for number of sub logs. */
    public final static String FIELD_CALL_LOG_NUMBER_OF_SUB_LOG = "num_of_sub_call";
    /** Call Log column name for last sub log id. */
    public final static String FIELD_CALL_LOG_LAST_SUB_LOG = "last_sub_log";
    /** Call Log column name for the if the missed calls are seen or not */
    public final static String FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS = "num_unseen_missed_call";
    /** Call Log column name for the profile ID */
    public final static String FIELD_CALL_LOG_PROFILE_ID = "profile_id";
    /** Call Log column name for the user ID */
    public final static String FIELD_USER_ID = "user_id";

    /** Call Logs table column index for the base ID */
    public final static int IDX_CALL_LOG_ID = 0;
    /** Call Logs table column index for the contact ID */
    public final static int IDX_CALL_LOG_CONTACT_ID = 1;
    /** Call Logs table column index for the identifier ID */
    public final static int IDX_CALL_LOG_IDENTIFIER_ID = 2;
    /** Call Logs table column index for type of call */
    public final static int IDX_CALL_LOG_TYPE = 3;
    /** Call Logs table column index for the conference call log */
    public final static int IDX_CALL_LOG_IS_CONFERENCE = 4;
    /** Call Logs table column index for the destination type */
    public final static int IDX_CALL_LOG_DESTINATION_TYPE = 5;
    /** Call Logs table column index for the display name */
    public final static int IDX_CALL_LOG_DISPLAY_NAME = 6;
    /** Call Logs table column index for the value */
    public final static int IDX_CALL_LOG_VALUE = 7;
    /** Call Logs table column index for the normalized value */
    public final static int IDX_CALL_LOG_NORMALIZED_VALUE = 8;
    /** Call Logs table column index for the timestamp */
    public final static int IDX_CALL_LOG_TIMESTAMP = 9;
    /** Call Logs table column index for the duration of last call */
    public final static int IDX_CALL_LOG_LAST_DURATION = 10;
    /** Call Logs table column index for number of sub logs. */
    public final static int IDX_CALL_LOG_NUMBER_OF_SUB_LOG = 11;
    /** Call Logs table column index for last sub log id. */
    public final static int IDX_CALL_LOG_LAST_SUB_LOG = 12;
    /** Call Logs table column index for the if the missed calls are seen or not */
    public final static int IDX_CALL_LOG_UNSEEN_MISSED_CALL = 13;
    /** Call Logs table column index for the profile ID */
    public final static int IDX_CALL_LOG_PROFILE_ID = 14;
    /** Call Logs table column index for the user ID */
    public final static int IDX_USER_ID = 15;

    /**
     * Call logs are read with a null projection and fixed IDX_* positions, so this column order
     * must match IDX_CALL_LOG_ID (0) through IDX_USER_ID (15). VCHAR columns get text affinity in
     * SQLite because the type name contains "CHAR".
     */
    private final static String SQL_CREATE_CALL_LOGS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CALL_LOGS + "( "
            + FIELD_CALL_LOG_BASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_CALL_LOG_CONTACT_ID
            + " INTEGER, " + FIELD_CALL_LOG_IDENTIFIER_ID + " INTEGER, " + FIELD_CALL_LOG_TYPE + " INTEGER, "
            + FIELD_CALL_LOG_IS_CONFERENCE + " INTEGER, " + FIELD_CALL_LOG_DESTINATION_TYPE + " INTEGER, "
            + FIELD_CALL_LOG_DISPLAY_NAME + " VCHAR, " + FIELD_CALL_LOG_VALUE + " VCHAR, "
            + FIELD_CALL_LOG_NORMALIZED_VALUE + " VCHAR, " + FIELD_CALL_LOG_TIMESTAMP + " INTEGER, "
            + FIELD_CALL_LOG_LAST_DURATION + " INTEGER, " + FIELD_CALL_LOG_NUMBER_OF_SUB_LOG + " INTEGER, "
            + FIELD_CALL_LOG_LAST_SUB_LOG + " INTEGER, " + FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " INTEGER, "
            + FIELD_CALL_LOG_PROFILE_ID + " INTEGER," + FIELD_USER_ID + " INTEGER)";

    /**
     * Returns the DDL for creating the call logs table.
     *
     * @return string
     */
    public static String createCallLogTable() {
        return SQL_CREATE_CALL_LOGS_TABLE;
    }

    /**
     * Migration to support un seen log field old version.
     *
     * @param db
     *            {@link SQLiteDatabase} object of the current migration
     */
    public static void addUnSeenLogField(SQLiteDatabase db) {
        try {
            // ALTER TABLE ADD appends the column at the end of the table. On upgraded databases
            // the migrations must run in the order unseen count, profile id, user id for positions
            // 13, 14 and 15 to hold. An "already exists" failure is ignored.
            db.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " ADD " + FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " INTEGER");
        } catch (SQLiteException ignore) {
            /* ignored, e.g. when the column already exists */
        }
    }

    /**
     * Migration to support profile id for old version.
     *
     * @param db
     *            {@link SQLiteDatabase} object of the current migration
     */
    public static void addProfileId(SQLiteDatabase db) {
        try {
            // This column is appended after the unseen count column, which gives position
            // IDX_CALL_LOG_PROFILE_ID (14).
            db.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " ADD " + FIELD_CALL_LOG_PROFILE_ID + " INTEGER");
        } catch (SQLiteException ignore) {
            /* ignored, e.g. when the column already exists */
        }
    }

    /**
     * Migration to support user id for old version.
     *
     * @param db
     *            {@link SQLiteDatabase} object of the current migration
     */
    public static void addUserId(SQLiteDatabase db, long userId) {
        try {
            // If the column already exists, ALTER throws and the update below is skipped. Rows are
            // assigned to a user only on the run that actually adds the column.
            db.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " ADD " + FIELD_USER_ID + " INTEGER");
            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, userId);
            // The null where clause assigns every existing call log to the given user.
            db.update(TABLE_CALL_LOGS, values, null, null);
        } catch (SQLiteException ignore) {
            /* ignored, e.g. when the column already exists */
        }
    }

    private CallLogDAO() {
    }

    /**
     * Returns a single instance of {@link CallLogDAO}
     */
    public static CallLogDAO getInstance() {
        // The instance is created on first use. The check is repeated inside the lock so that only
        // one instance is ever created.
        if (mInstance == null) {
            synchronized (CallLogDAO.class) {
                if (mInstance == null) {
                    mInstance = new CallLogDAO();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns the most recently inserted call log of the active user, or null if there is none.
     */
    public CallLog getLatestCall() {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        CallLog callLog = null;
        String selection = FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(userId)};
        // Ordering by _id DESC with limit 1 picks the most recently inserted row, not the one with
        // the latest timestamp. A grouped row whose timestamp was updated is not necessarily the
        // latest by this order.
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, selection, selectionArgs, null, null,
                FIELD_CALL_LOG_BASE_ID + " DESC", "1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                callLog = ZKCallHistoryManagerImpl.getInstance().readCallLogFromCursor(cursor);
            }
            cursor.close();
        }
        return callLog;
    }

    /**
     * Reads all call logs of the active user, newest first. Returns null if there are none.
     */
    private CallLog[] getCallLogs() {
        // Rows are ordered newest timestamp first. With no rows the result is null, not an empty
        // array.
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        String selection = FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, selection, selectionArgs, null,
                null, FIELD_CALL_LOG_TIMESTAMP + " DESC");
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }
        CallLog[] callLogs = new CallLog[cursor.getCount()];
        for (int i = 0; i < callLogs.length; i++) {
            callLogs[i] = ZKCallHistoryManagerImpl.getInstance().readCallLogFromCursor(cursor);
            cursor.moveToNext();
        }
        return callLogs;
    }

    /**
     * Clear all the content in the call logs table
     *
     * @return count number of rows deleted
     */
    public int deleteAllCallLogs() {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        String whereClause = FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(userId)};
        int recordsDeleted = ZKSDKDataManager.getInstance().delete(TABLE_CALL_LOGS, whereClause, whereArgs);
        return recordsDeleted;
    }

    /**
     * Deletes the given call log record from the call logs table. Its sub call logs are deleted first.
     *
     * @param callLogRecord
     *            the call log to delete
     */
    public void deleteCallLog(CallLog callLogRecord) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        String whereClause = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(callLogRecord.getCallLogId()), String.valueOf(userId)};
        // The sub logs are deleted before their parent row, using the parent's call log id.
        new CallSubLogDAO().deleteSubCallLog(callLogRecord.getCallLogId());
        ZKSDKDataManager.getInstance().delete(TABLE_CALL_LOGS, whereClause, whereArgs);
    }

    /**
     * Returns the call log with the given id for the active user, or null if it is not found.
     *
     * @param callLogId
     *            id of the call log
     */
    public CallLog getCallLog(long callLogId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return null;
        }

        Cursor cursor = null;
        CallLog callLog = null;
        String selection = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(callLogId), String.valueOf(userId)};
        cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, selection, selectionArgs, null, null,
                FIELD_CALL_LOG_BASE_ID + " DESC", "1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                callLog = readCallLogFromCursor(cursor);
            }
            cursor.close();
        }
        return callLog;
    }

    /**
     * Returns a list of call log having un seen count > 0
     */
    public ArrayList<CallLog> getAllUnseenMissedCallLogs() {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return new ArrayList<CallLog>();
        }

        // The unseen threshold is a literal in the SQL, and only the user id is bound.
        String selection = FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " > 0" + " AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, selection, selectionArgs, null,
                null, FIELD_CALL_LOG_TIMESTAMP + " DESC");
        // A null cursor gives an empty list, the same as no matching rows.
        if (cursor == null) {
            return new ArrayList<CallLog>(0);
        }
        int count = cursor.getCount();

        ArrayList<CallLog> unseenCallLogs;
        if (count > 0) {
            cursor.moveToFirst();
            unseenCallLogs = new ArrayList<CallLog>(count);
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                CallLog log = readCallLogFromCursor(cursor);
                if (log != null) {
                    unseenCallLogs.add(log);
                }
            }
        } else {
            unseenCallLogs = new ArrayList<CallLog>(0);
        }
        cursor.close();
        return unseenCallLogs;
    }

    /**
     * Returns a Cursor that is positioned before the first call log item containing the call log history of the
     * active user.
     *
     * @param limit
     *            limit for query if you do not want to set limit send negative the method will get all call logs
     */
    public Cursor getCallLogsCursor(int limit) {
        // A negative limit means no LIMIT clause. A limit of 0 is passed as LIMIT 0, which returns
        // no rows.
        String[] selectionArgs = {String.valueOf(UserDao.getInstance().getActiveUserId().longValue())};
        Cursor cursor = null;
        if (limit < 0) {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, FIELD_USER_ID + " = ?", selectionArgs,
                    null, null, FIELD_CALL_LOG_TIMESTAMP + " DESC");
        } else {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, FIELD_USER_ID + " = ?", selectionArgs,
                    null, null, FIELD_CALL_LOG_TIMESTAMP + " DESC", "" + limit);
        }
        return cursor;
    }

    /**
     * Returns a call log read from the current row of the {@link Cursor} provided.
     *
     * @param cursor
     *            the cursor positioned on the row to read
     * @return {@link CallLog}
     */
    public CallLog readCallLogFromCursor(Cursor cursor) {
        // The cursor must hold all table columns in table order, as a null projection gives,
        // because every field is read by fixed IDX_* position. The user_id column is not read.
        CallLog callLog = new CallLog();
        long callLogId = cursor.getLong(CallLogDAO.IDX_CALL_LOG_ID);
        long contactId = cursor.getLong(CallLogDAO.IDX_CALL_LOG_CONTACT_ID);
        long identifierId = cursor.getLong(CallLogDAO.IDX_CALL_LOG_IDENTIFIER_ID);
        int typeVal = cursor.getInt(CallLogDAO.IDX_CALL_LOG_TYPE);
        // Any nonzero stored value counts as a conference call.
        boolean isConference = cursor.getInt(CallLogDAO.IDX_CALL_LOG_IS_CONFERENCE) != 0;
        int destinationTypeVal = cursor.getInt(CallLogDAO.IDX_CALL_LOG_DESTINATION_TYPE);
        String displayName = cursor.getString(CallLogDAO.IDX_CALL_LOG_DISPLAY_NAME);
        String value = cursor.getString(CallLogDAO.IDX_CALL_LOG_VALUE);
        String normalizedValue = cursor.getString(CallLogDAO.IDX_CALL_LOG_NORMALIZED_VALUE);
        long timeStamp = cursor.getLong(CallLogDAO.IDX_CALL_LOG_TIMESTAMP);
        int lastCallDuration = cursor.getInt(CallLogDAO.IDX_CALL_LOG_LAST_DURATION);
        int numberOfSubCall = cursor.getInt(CallLogDAO.IDX_CALL_LOG_NUMBER_OF_SUB_LOG);
        // Get the status of call log as seen or un seen
        int isUnseen = cursor.getInt(CallLogDAO.IDX_CALL_LOG_UNSEEN_MISSED_CALL);
        long profileId = cursor.getLong(CallLogDAO.IDX_CALL_LOG_PROFILE_ID);
        callLog.setCallLogId(callLogId);
        callLog.setContactId(contactId);
        callLog.setIdentifierId(identifierId);
        callLog.setCallType(CallLog.CallType.valueOf(typeVal));
        callLog.setConference(isConference);
        callLog.setDestinationType(CallController.DestinationType.valueOf(destinationTypeVal));
        callLog.setDisplayName(displayName);
        callLog.setValue(value);
        callLog.setNormalizedValue(normalizedValue);
        callLog.setTimestamp(timeStamp);
        callLog.setLastDuration(lastCallDuration);
        callLog.setSubCallLogCount(numberOfSubCall);
        // The last sub call log id is not read from the cursor and is set to 0
        callLog.setLastSubCallLogId(0);
        callLog.setUnseenCount(isUnseen);
        callLog.setProfileId(profileId);
        return callLog;
    }

    /**
     * Update status of the given call log as seen
     *
     * @param callLogId
     *            the call log item conversation is marked as seen.
     */
    public void updateLogAsSeen(long callLogId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String selection = null;
        String[] selectionArgs = null;
        // The unseen count is reset to 0, not decremented.
        values.put(FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS, 0);
        // If the ID is negative mark all the call logs as seen
        if (callLogId < 0) {
            selection = FIELD_USER_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(userId)};
        } else {
            selection = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_USER_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(callLogId), String.valueOf(userId)};
        }
        ZKSDKDataManager.getInstance().update(TABLE_CALL_LOGS, values, selection, selectionArgs);
    }

    /**
     * Update call logs time stamp as a last call time stamp and increase count for number if sub logs also update time
     * stamp for last sub log or insert the call log into the call logs table when the call id is different then last
     * call log call id. returns call log id in case of update and inserted row id, -1 if update failed
     *
     * @param callLog
     *            {@link CallLog} to be stored.
     * @param markLogAsSlient
     *            set true to mark this callLog from silent update mode. In case silent update mode call logs unseen
     *            count will be zero
     */
    public long updateOrInsertCallLogs(CallLog callLog, boolean markLogAsSlient) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        long logId = -1;
        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        // The read of the latest log, the update or insert, and the sub log insert all run in one
        // transaction. Any exception leaves the transaction unmarked, so endTransaction rolls
        // these changes back.
        database.beginTransaction();
        try {
            CallLog latestCallLog = getLatestCall();
            // A call is folded into the latest row only when the call type, destination type,
            // normalized value (compared case-insensitively) and profile id all match, and the
            // profile id is positive. A profile id of 0 or less always starts a new row. So does
            // any call that differs from the latest row, even if an older row would match.
            if (null != latestCallLog && latestCallLog.getCallType().equals(callLog.getCallType())
                    && latestCallLog.getDestinationType().equals(callLog.getDestinationType())
                    && latestCallLog.getNormalizedValue().equalsIgnoreCase(callLog.getNormalizedValue())
                    && latestCallLog.getProfileId() > 0
                    && callLog.getProfileId() == latestCallLog.getProfileId()) {

                // For example, if the latest row has 2 sub logs and 1 unseen call, a non-silent
                // missed call makes it 3 and 2.
                int subCallCount = latestCallLog.getSubCallLogCount();
                ++subCallCount;
                int unseenLogCount = latestCallLog.getUnseenCount();
                if ((CallLog.CallType.MISSED == callLog.getCallType()) && !markLogAsSlient) {
                    unseenLogCount++;
                }
                updateCallLog(subCallCount, latestCallLog.getCallLogId(), callLog.getTimestamp(),
                        markLogAsSlient ? 0 : unseenLogCount);
                logId = latestCallLog.getCallLogId();
            } else {
                logId = insertCallLog(callLog, markLogAsSlient);
                if (logId == -1) {
                    return -1;
                }
            }
            // A sub log is written for every call, whether it was grouped or newly inserted, under
            // the resulting log id.
            new CallSubLogDAO().insertCallSubLog(logId, callLog.getValue(), callLog.getTimestamp(),
                    callLog.getLastDuration(), callLog.getCallId());
            database.setTransactionSuccessful();
        } catch (Exception e) {
            logId = -1;
        } finally {
            database.endTransaction();
        }
        return logId;
    }

    /**
     * Update call log record in the call logs table pass by parameter
     *
     * @param subCallLogCount
     *            new number of sub call logs
     * @param callLogId
     *            id of the call log to update
     * @param timestamp
     *            new timestamp
     * @param numberOfUnseenLogCount
     *            new number of unseen missed calls
     */
    private void updateCallLog(int subCallLogCount, long callLogId, long timestamp, int numberOfUnseenLogCount) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        String whereClause = FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(callLogId), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_CALL_LOG_NUMBER_OF_SUB_LOG, subCallLogCount);
        // The row's timestamp is replaced with the newest call's, so timestamp-ordered queries
        // list the grouped row by its latest call.
        values.put(FIELD_CALL_LOG_TIMESTAMP, timestamp);
        values.put(FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS, numberOfUnseenLogCount);
        ZKSDKDataManager.getInstance().update(TABLE_CALL_LOGS, values, whereClause, whereArgs);
    }

    /**
     * Inserts the given call log record into the call logs table.
     *
     * @param callLogRecord
     *            this argument will save in database
     * @return inserted row id, -1 on failure
     */
    private long insertCallLog(CallLog callLogRecord, boolean isSilentUpdate) {
        if (callLogRecord == null) {
            return -1;
        }

        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }
        long rowId = -1;
        ContentValues values = new ContentValues();
        values.put(FIELD_CALL_LOG_CONTACT_ID, callLogRecord.getContactId());
        values.put(FIELD_CALL_LOG_IDENTIFIER_ID, callLogRecord.getIdentifierId());
        values.put(FIELD_CALL_LOG_TYPE, callLogRecord.getCallType().getValue());
        // The boolean is stored as an integer 1 or 0, which readCallLogFromCursor turns back into
        // a boolean with != 0.
        values.put(FIELD_CALL_LOG_IS_CONFERENCE, callLogRecord.isConference());
        values.put(FIELD_CALL_LOG_DESTINATION_TYPE, callLogRecord.getDestinationType().getValue());
        values.put(FIELD_CALL_LOG_DISPLAY_NAME, callLogRecord.getDisplayName());
        values.put(FIELD_CALL_LOG_VALUE, callLogRecord.getValue());
        values.put(FIELD_CALL_LOG_NORMALIZED_VALUE, callLogRecord.getNormalizedValue());
        values.put(FIELD_CALL_LOG_TIMESTAMP, callLogRecord.getTimestamp());
        values.put(FIELD_CALL_LOG_LAST_DURATION, callLogRecord.getLastDuration());
        values.put(FIELD_CALL_LOG_NUMBER_OF_SUB_LOG, callLogRecord.getSubCallLogCount());
        values.put(FIELD_CALL_LOG_LAST_SUB_LOG, callLogRecord.getLastSubCallLogId());
        values.put(FIELD_USER_ID, userId);
        // A new row starts with an unseen count of 1 only for a missed call that is not a silent
        // update. Otherwise it starts at 0.
        values.put(FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS,
                ((!isSilentUpdate) && (CallLog.CallType.MISSED == callLogRecord.getCallType())) ? 1 : 0);
        values.put(FIELD_CALL_LOG_PROFILE_ID, callLogRecord.getProfileId());
        try {
            rowId = ZKSDKDataManager.getInstance().insert(TABLE_CALL_LOGS, null, values);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return rowId;
    }

    /**
     * Returns a Cursor that is positioned before the first call log item containing call log history for the given
     * profile id available. This Cursor will be managed by the activity.
     *
     * @param profileId
     *            profile id of the contact for which the call logs
     * @param limit
     *            limit for query if you do not want to set limit send negative the method will get all call logs
     */
    public Cursor getCallLogsCursor(long profileId, int limit) {
        long userId = UserDao.getInstance().getActiveUserId();
        // Only rows of the given profile and the active user are selected. A negative limit
        // returns all of them.
        String selection = FIELD_CALL_LOG_PROFILE_ID + " =? AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(profileId), String.valueOf(userId)};
        Cursor cursor = null;
        if (limit < 0) {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, selection, selectionArgs, null, null,
                    FIELD_CALL_LOG_TIMESTAMP + " DESC");
        } else {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, null, selection, selectionArgs, null, null,
                    FIELD_CALL_LOG_TIMESTAMP + " DESC", "" + limit);
        }
        return cursor;
    }

    /**
     * Returns a count for all the unseen missed call logs.
     *
     * @return int count
     */
    public int getTotalUnseenLogs() {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            // With no active user this returns -1, while a null cursor returns 0.
            return -1;
        }

        int unreadLogs = 0;
        // An aggregate query returns one row even when no rows match. In that case SUM gives NULL,
        // as it does when every unseen count is NULL.
        String[] projection = {"SUM( " + FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " )"};
        String selection = FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, projection, selection, selectionArgs,
                null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    unreadLogs = cursor.getInt(0);
                }
            }
            cursor.close();
        } else {
            return 0;
        }
        return unreadLogs;
    }

    /**
     * Update status of the given call log as seen
     *
     * @param callLogId
     *            the call log item conversation is marked as seen.
     * @param profileId
     *            the profile id conversation is marked as seen or all logs for this profile will be marked as read in
     *            case callLogId < 0
     */
    public void updateLogAsSeen(long callLogId, long profileId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        String selection = null;
        String[] selectionArgs = null;
        values.put(FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS, 0);
        // If the ID is negative mark all the call logs as seen
        if (callLogId < 0) {
            selection = FIELD_CALL_LOG_PROFILE_ID + " = ?" + " AND " + FIELD_USER_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(profileId), String.valueOf(userId)};
        } else {
            selection =
                    FIELD_CALL_LOG_BASE_ID + " =? AND " + FIELD_CALL_LOG_PROFILE_ID + " = ?" + " AND " + FIELD_USER_ID
                            + " = ?";
            selectionArgs = new String[]{String.valueOf(callLogId), String.valueOf(profileId), String.valueOf(userId)};
        }
        ZKSDKDataManager.getInstance().update(TABLE_CALL_LOGS, values, selection, selectionArgs);
    }

    /**
     * Returns the sum of unseen missed calls of the active user for the given profile id.
     *
     * @param profileId
     *            id of the profile
     * @return int count, -1 if there is no active user
     */
    public int getTotalUnseenLogsForProfile(long profileId) {
        Long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return -1;
        }

        int unreadLogs = 0;
        String[] projection = {"SUM( " + FIELD_CALL_LOG_NUMBER_OF_UNSEEN_LOGS + " )"};
        // This works like getTotalUnseenLogs, with the sum limited to rows of the given profile.
        String selection = FIELD_CALL_LOG_PROFILE_ID + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(profileId), String.valueOf(userId)};
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_CALL_LOGS, projection, selection, selectionArgs,
                null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    unreadLogs = cursor.getInt(0);
                }
            }
            cursor.close();
        } else {
            return 0;
        }
        return unreadLogs;
    }
}
