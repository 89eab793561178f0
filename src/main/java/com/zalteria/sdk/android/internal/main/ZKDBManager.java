/*
 * Every method forwards its arguments unchanged to the one SQLiteDatabase handle and returns that
 * handle's own result, so row counts, row ids and cursors mean exactly what SQLiteDatabase says
 * they mean.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the plain-SQLite data managers. The subclass opens the database and stores the handle
 * in mDatabase; the methods below hand each call on to it.
 */
public abstract class ZKDBManager {

    /**
     * Null until a subclass assigns it; each method below dereferences it, so a call made before
     * then throws NullPointerException.
     */
    protected SQLiteDatabase mDatabase = null;

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Returns the number of rows removed; a null whereClause removes every row of the table.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        // Returns the new row's id, or -1 when SQLiteDatabase reports an error.
        return mDatabase.insert(table, nullColumnHack, values);
    }

    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy) {
        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Same query with a LIMIT clause, such as "1", for callers needing only the first rows.
     */
    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns the number of rows changed, 0 when none match whereClause.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }
}
