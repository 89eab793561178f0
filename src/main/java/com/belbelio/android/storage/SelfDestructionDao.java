/*
 * Records when each self-destructing message was viewed, in a table that DatabaseManager's helper
 * creates through getCreateTableSql. The first getViewedTime lookup for a message inserts a row
 * with time 0, updateViewedTime stores the real time later, and deleteByMsgId removes the row.
 */
package com.belbelio.android.storage;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Dao storing when self-destructing messages were viewed.
 */
public class SelfDestructionDao {

    /** Table name */
    public static final String TABLE_NAME = "self_destruction_table";
    public static final String COLUMN_ID = "_id";
    /**
     * Indices follow the column order in getCreateTableSql and hold only for queries that request
     * all columns.
     */
    private static final int ID_INDEX = 0;
    public static final String COLUMN_MSG_ID = "msg_id";
    private static final int MSG_ID_INDEX = 1;
    public static final String COLUMN_VIEWED_TIME = "viewed_time";
    private static final int VIEWED_TIME_INDEX = 2;

    public long insertRecord(long msgId) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_MSG_ID, msgId);
        values.put(COLUMN_VIEWED_TIME, 0);
        DatabaseManager db = DatabaseManager.getInstance();
        return db.insertRow(TABLE_NAME, null, values);
    }

    /**
     * Returns 0 both for a message never seen before and for one whose row exists but has not been
     * updated, because the miss branch inserts a row with time 0.
     */
    public long getViewedTime(long msgId){
        long viewedTime = 0;
        DatabaseManager db = DatabaseManager.getInstance();
        String columns[] = null;
        String selection = COLUMN_MSG_ID + " =?";
        String[] selectionArgs = new String[]{String.valueOf(msgId)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        // Limits the read to one row; if a message has duplicate rows, no orderBy fixes which one
        // comes first.
        String limit = "1";

        Cursor cursor = db.queryRowsWithLimit(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            viewedTime = cursor.getLong(VIEWED_TIME_INDEX);
        }else{
            // The insert happens as a side effect of the lookup, so later updateViewedTime calls
            // find a row to change.
            insertRecord(msgId);
        }

        if (cursor != null){
            cursor.close();
        }
        return viewedTime;
    }

    public int getRecordCount(){
        DatabaseManager db = DatabaseManager.getInstance();
        int count = 0;
        Cursor cursor = db.queryRows(TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null){
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public int deleteByMsgId(long msgId){
        DatabaseManager db = DatabaseManager.getInstance();
        String whereClause = COLUMN_MSG_ID + " = ?";
        String whereArgs[] = {msgId + ""};
        return db.delete(TABLE_NAME, whereClause, whereArgs);
    }

    public void updateViewedTime(long msgId, long viewedTime){
        ContentValues values = new ContentValues();
        DatabaseManager db = DatabaseManager.getInstance();
        String whereClause = COLUMN_MSG_ID + " =?";
        String[] whereArgs = new String[]{String.valueOf(msgId)};
        values.put(COLUMN_VIEWED_TIME, viewedTime);
        // Updates nothing when no row exists for the message, for example if getViewedTime was
        // never called for it.
        db.updateRows(TABLE_NAME, values, whereClause, whereArgs);
    }

    public static String getCreateTableSql(){
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (")
                .append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(COLUMN_MSG_ID).append(" INTEGER, ")
                .append(COLUMN_VIEWED_TIME).append(" INTEGER")
                .append(");");
        return builder.toString();
    }

}
