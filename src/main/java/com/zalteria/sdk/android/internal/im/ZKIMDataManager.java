/*
 * Provides one process-wide ZKIMDataManager that owns the encrypted IM database and forwards
 * insert, query, update, delete and raw SQL calls to it. On the first getInstance, the constructor
 * looks for a plain per-user database and exports it into an encrypted per-user file with
 * SQLCipher, then deletes the plain file. It then renames any per-user encrypted file to a fixed
 * name and opens that file through the base class. The password comes from ZKConfigHelper and
 * falls back to the trimmed domain name from WebApiClientV2. clearInstance and clearDBInstance
 * drop the singleton, so the next getInstance builds a new one.
 */
package com.zalteria.sdk.android.internal.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IASettings;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.io.File;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * The DataManager is responsible for database operation. A singleton
 * implementation is used.
 */
public class ZKIMDataManager extends ZKIMBaseDataManager {

	private static final String TAG = "ZKIMDataManager";
	private static final boolean DBG = false;

	private static final String PREFIX = "zkim_";
	private static final String ENC_PREFIX = "enc_zkim_";
	private static final String EXTENTION_NAME = ".db";
	
	/**
	 * singleton instance of the DataManager class
	 */
	private static volatile ZKIMDataManager mInstance = null;

	private ZKIMDataManager(final Context context) {
		if (mDatabase == null) {
			String oldDBName = getDatabaseName(false);
			// databaseList gives the file names in the app's database directory. A null oldDBName,
			// which happens when there is no customer id, never matches, so no migration runs in
			// that case.
			String[] dbList = context.databaseList();
			boolean hasOldDataBase = false;
			if (dbList != null) {
				for (int i = 0; i < dbList.length; ++i) {
					if (oldDBName != null && oldDBName.equalsIgnoreCase(dbList[i])) {
						hasOldDataBase = true;
						break;
					}
				}
			}
			// SQLCipher's native libraries must be loaded before any of its databases is opened
			// below.
			SQLiteDatabase.loadLibs(context);
			String dbPassword = ZKConfigHelper.getInstance().getDBPassword();
			if (TextUtils.isEmpty(dbPassword)) {
				dbPassword = WebApiClientV2.getTrimDomainName();
			}

			// migrate the old plain database into an encrypted one
			if (hasOldDataBase) {
				// The encrypted target uses the per-user encrypted name, which changeDBName later
				// renames to the fixed name.
				File tempDB = context.getDatabasePath(getDatabaseName(true));
				// Opening the file through the plain helper runs its onUpgrade, so the old file
				// reaches DATABASE_VERSION before export. The handle is closed right away and the
				// file is reopened through SQLCipher further down.
				android.database.sqlite.SQLiteDatabase oldDB = new DatabaseWrapper(context, oldDBName)
						.getWritableDatabase();
				oldDB.close();
				File oldDBFile = context.getDatabasePath(getDatabaseName(false));

				SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase
						.openDatabase(tempDB.getAbsolutePath(), dbPassword,
								null,
								net.sqlcipher.database.SQLiteDatabase.NO_LOCALIZED_COLLATORS
										| net.sqlcipher.database.SQLiteDatabase.CREATE_IF_NECESSARY,
								new SQLiteDatabaseHook() {
									@Override
									public void preKey(SQLiteDatabase database) {
									}

									@Override
									public void postKey(SQLiteDatabase database) {
										// cipher_migrate runs after the key is applied to the
										// target file, which was opened with CREATE_IF_NECESSARY.
										database.rawExecSQL("PRAGMA cipher_migrate;");
									}
								});
				try {
					// If android_metadata is absent from the target, the exception is printed and
					// migration continues.
					db.rawExecSQL("drop table android_metadata;");
				} catch (Exception e) {
					e.printStackTrace();
				}
				db.close();

				SQLiteDatabase plainDb = net.sqlcipher.database.SQLiteDatabase
						.openDatabase(oldDBFile.getAbsolutePath(), "", null,
								net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
				try {
					// The encrypted file is attached under the password, sqlcipher_export copies
					// the plain file's schema and rows into it, and the file is detached before
					// the plain handle closes.
					plainDb.rawExecSQL(String
							.format("ATTACH DATABASE '%s' AS 'encrypted' KEY '%s';",
									tempDB.getAbsolutePath(), dbPassword));
					plainDb.rawExecSQL("SELECT sqlcipher_export('encrypted');");
					plainDb.rawExecSQL("DETACH DATABASE encrypted;");

					// The schema version is read from the plain file and written onto the
					// encrypted copy. The helper opened later then compares DATABASE_VERSION
					// against the real version instead of treating the file as new.
					int version = plainDb.getVersion();
					plainDb.close();

					plainDb = net.sqlcipher.database.SQLiteDatabase
							.openDatabase(
									tempDB.getAbsolutePath(),
									dbPassword,
									null,
									net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
					plainDb.setVersion(version);
					// The plain file is deleted only after the export and the version copy
					// succeed. If any statement above throws, the finally block still closes the
					// handle and the exception propagates out of the constructor.
					oldDBFile.delete();
				} finally {
					// Closes whichever handle plainDb holds at this point, which on success is the
					// reopened encrypted one.
					plainDb.close();
				}
			}
			
			// The rename must come before createTable, which opens only the fixed name. Without
			// it, a migrated or existing per-user file would be left aside and a fresh database
			// built through onCreate.
			changeDBName(context, dbPassword);
			
			createTable(context, getNewDataBaseName(), dbPassword);
		}
	}

	/**
	 * Moves the per-user encrypted file to the fixed name when it exists. With no customer id,
	 * getDatabaseName returns null and nothing is renamed.
	 */
	private void changeDBName(Context context, String dbPassword) {
		String[] dbList = context.databaseList();
		String oldDBName = getDatabaseName(true);
		boolean hasOldDataBase = false;
		if (dbList != null) {
			for (int i = 0; i < dbList.length; ++i) {
				if (oldDBName != null && oldDBName.equalsIgnoreCase(dbList[i])) {
					hasOldDataBase = true;
					break;
				}
			}
		}
		
		if (hasOldDataBase) {
	        File oldDBFile = context.getDatabasePath(oldDBName);
	        File newDBFile = context.getDatabasePath(getNewDataBaseName());
	        
	        oldDBFile.renameTo(newDBFile);
		}
	}

	private static String getNewDataBaseName() {
		return ENC_PREFIX + "IMDatabase" + EXTENTION_NAME;
	}

	/**
	 * Removes the instance.
	 */
	public static void clearDBInstance() {
		// Only drops the reference and leaves the database files in place, so the next getInstance
		// runs the constructor and reopens them.
		mInstance = null;
	}

	/**
	 * Deletes the user's databases and removes the instance.
	 */
	public static void clearInstance() {
		// Runs under the same class lock that getInstance uses to construct, so no new manager can
		// be built between the two deletes and the reset.
		synchronized (ZKIMDataManager.class) {
			ZalteriaSDK.getContext().deleteDatabase(getDatabaseName(true));
			ZalteriaSDK.getContext().deleteDatabase(getDatabaseName(false));
			mInstance = null;
		}
	}

	/**
	 * used to generate the database name based on the customer id. For each user
	 * different db is created.
	 */
	private static String getDatabaseName(boolean isEnc) {
		// Returns null when there is no customer id. Otherwise the prefix picks the plain or
		// encrypted variant, and the MD5 of the id gives each customer a separate file name.
		String username = IASettings.getCustomerId();
		if (TextUtils.isEmpty(username)) {
			return null;
		}
		return (isEnc ? ENC_PREFIX : PREFIX) + SimpleCrypto.md5(username) + EXTENTION_NAME;
	}

	/**
	 * used to return the instance of the database manager for modifying data
	 * inside the class.
	 */
	public static ZKIMDataManager getInstance() {
		// Double-checked locking. The volatile field makes a fully constructed instance visible to
		// other threads, and the second check stops two threads that both passed the first check
		// from each constructing one.
		if (mInstance == null) {
			synchronized (ZKIMDataManager.class) {
				if (mInstance == null) {
					mInstance = new ZKIMDataManager(ZalteriaSDK.getContext());
				}
			}
		}
		return mInstance;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDatabase.delete(table, whereClause, whereArgs);
	}

	/**
	 * Forwards to the two-argument overload with null bind arguments.
	 */
	public void execSQL(String sql) throws SQLException {
		execSQL(sql, null);
	}

	public long insert(String table, String nullColumnHack,
			ContentValues values) {
		return mDatabase.insert(table, null, values);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return mDatabase.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDatabase.rawQuery(sql, selectionArgs);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return mDatabase.update(table, values, whereClause, whereArgs);
	}

	public void execSQL(String sql, Object[] bindArgs) {
	   mDatabase.execSQL(sql, bindArgs);
	}
	
	/**
	 * Same as the seven-argument query but passes a limit clause through to mDatabase.
	 */
	public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {

        return mDatabase.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
	}
}
