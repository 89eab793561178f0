/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose AAR cannot load on this JVM. Every
 * call is handed on to android.database.sqlite.SQLiteDatabase (Robolectric's SQLite). The key is
 * accepted and not applied, so the files are plain SQLite. SQLCipher-only SQL (ATTACH ... KEY,
 * sqlcipher_export) is not translated and fails; PRAGMA key / cipher_migrate are no-ops.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import net.sqlcipher.SQLException;

import java.util.function.Supplier;

/** SQLCipher's database handle over a platform SQLiteDatabase. */
public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY =
            android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    public static final int NO_LOCALIZED_COLLATORS =
            android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** SQLCipher loads its native library here; the platform SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory,
            int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    /** Opens the file; the hook's preKey and postKey run where the key would be applied. */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory,
            int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase db = call(() -> new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags)));
        if (hook != null) {
            hook.preKey(db);
            hook.postKey(db);
        }
        return db;
    }

    /** Runs one statement of any kind and discards any rows it returns. */
    public void rawExecSQL(String sql) {
        call(() -> {
            Cursor c = mDb.rawQuery(sql, null);
            c.moveToFirst();
            c.close();
            return null;
        });
    }

    public void execSQL(String sql) {
        call(() -> {
            mDb.execSQL(sql);
            return null;
        });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        call(() -> {
            if (bindArgs == null) {
                mDb.execSQL(sql);
            } else {
                mDb.execSQL(sql, bindArgs);
            }
            return null;
        });
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return call(() -> mDb.insert(table, nullColumnHack, values));
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return call(() -> mDb.insertOrThrow(table, nullColumnHack, values));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return call(() -> mDb.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return call(() -> mDb.delete(table, whereClause, whereArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return call(() -> mDb.query(table, columns, selection, selectionArgs, groupBy, having,
                orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return call(() -> mDb.query(table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return call(() -> mDb.rawQuery(sql, selectionArgs));
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public void close() {
        mDb.close();
    }

    /** Runs a platform call, rethrowing its SQL errors as net.sqlcipher.SQLException. */
    private static <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
