/*
 * Keeps one SQLiteDatabase open per signed-in customer, named from the customer id that IASettings
 * reports. DAO classes reach it through thin wrappers around query, insert, update, delete and raw
 * queries. getInstance opens it on first use, and resetInstance drops the singleton so the next
 * call reopens by the current id. The nested helper creates the self-destruction and purchase
 * tables, and adds the purchase table when upgrading from a version below 3.
 */
package com.belbelio.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IASettings;

public class DatabaseManager {

    private static final String USER_DB_PREFIX = "zk_user_";
    private static final String DB_SUFFIX = ".db";
    private static final String TEMP_DB_NAME = "zk_userTempUse"+DB_SUFFIX;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, passing their stored
     * version.
     */
    private static final int DB_VERSION = 3;

    protected SQLiteDatabase database;
    private boolean switchAllowed;

    private static volatile DatabaseManager instance;

    private DatabaseManager(Context context) {
        if (this.database == null) {
            String dbName = getDatabaseName();

            // If getDatabaseName returns null, SQLiteOpenHelper opens an in-memory database, so
            // nothing is persisted until a customer id exists.
            DatabaseHelper dbHelper = new DatabaseHelper(context, dbName);
            this.database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Only clears the reference; the next getInstance builds a new manager and derives the file
     * name again.
     */
    public static void resetInstance(){
        synchronized(DatabaseManager.class){
            instance = null;
        }
    }

    /**
     * Example: customer id 42 gives zk_user_42.db, while an empty or null id gives null.
     */
    private String getDatabaseName() {
        String customerId = IASettings.getCustomerId();
        if (TextUtils.isEmpty(customerId)) {
            return null;
        }
        return USER_DB_PREFIX + customerId + DB_SUFFIX;
    }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(ZalteriaSDK.getContext());
                }
            }
        }

        return instance;
    }

    public int delete(String tableName, String selection, String[] selectionArgs) {
        return database.delete(tableName, selection, selectionArgs);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void switchUser(String newCustomerId) {
        if (!switchAllowed) {
            return;
        }
        // Cleared before the switch, so a repeated call returns immediately.
        switchAllowed = false;
        Context context = ZalteriaSDK.getContext();
        // The new file name comes from getDatabaseName, that is, from the customer id IASettings
        // holds at call time.
        DatabaseHelper helper = new DatabaseHelper(context, getDatabaseName());
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteDatabase oldDb = database;
        // The field points at the new open database before the old one is closed. The temporary
        // database file is deleted only when an old handle existed.
        database = db;
        if (oldDb != null) {
            if (oldDb.isOpen()) {
                oldDb.close();
            }
            context.deleteDatabase(getTempDatabaseName());
        }
    }

    private String getTempDatabaseName() {
        return TEMP_DB_NAME;
    }

    public long insertRow(String tableName, String nullColumnHack, ContentValues values) {
        return database.insert(tableName, null, values);
    }

    public Cursor queryRows(String tableName, String columns[], String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor queryRowsWithLimit(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor executeRawQuery(String query, String[] selectionArgs){
        return database.rawQuery(query, selectionArgs);
    }

    public int updateRows(String tableName, ContentValues contentValues, String selection, String[] selectionArgs) {
        return database.update(tableName, contentValues, selection, selectionArgs);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name){
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SelfDestructionDao.getCreateTableSql());
            db.execSQL(PurchaseDao.CREATE_TABLE_SQL);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // Covers upgrades from versions 1 and 2; CREATE TABLE IF NOT EXISTS keeps the
            // statement harmless if the table is already there.
            if( oldVersion < 3 ) {
                db.execSQL( PurchaseDao.CREATE_TABLE_SQL );
            }
        }
    }
}
