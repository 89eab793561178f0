package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalteria.sdk.android.AccountInfo;
import com.zalteria.sdk.android.internal.innerapi.model.User;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class deals with operations needed for the {@link User}
 */
public class UserDao {

    /**
     * Log tag.
     */
    private static final String TAG = "[PROFILE] -" + UserDao.class.getSimpleName();

    /**
     * Debug flag.
     */
    private static final boolean DBG = false;

    /**
     * User table name.
     */
    private static final String TABLE_USER = "zk_user";

    /**
     * User primary key column name.
     */
    private static final String FIELD_USER_PK_ID = "_id";

    /**
     * User primary key column index.
     */
    private static final int FIELD_USER_PK_ID_INDEX = 0;

    /**
     * Domain name column name.
     */
    private static final String FIELD_DOMAIN_NAME = "domain_name";

    /**
     * Domain name column index.
     */
    private static final int FIELD_DOMAIN_NAME_INDEX = 1;

    /**
     * Domain User column name.
     */
    private static final String FIELD_DOMAIN_USER_NAME = "domain_user_name";

    /**
     * Domain User column index.
     */
    private static final int FIELD_DOMAIN_USER_NAME_INDEX = 2;

    /**
     * Domain password column name.
     */
    private static final String FIELD_DOMAIN_PASSWORD = "domain_password";

    /**
     * Domain password column index.
     */
    private static final int FIELD_DOMAIN_PASSWORD_INDEX = 3;

    /**
     * User column name.
     */
    private static final String FIELD_USER = "user";

    /**
     * User column index.
     */
    private static final int FIELD_USER_INDEX = 4;

    /**
     * Last archive id column name.
     */
    private static final String FIELD_LAST_ARCHIVE_ID = "last_archive_id";

    /**
     * Last Archive id column index.
     */
    private static final int FIELD_LAST_ARCHIVE_ID_INDEX = 6;

    /**
     * Customer Id column name.
     */
    private static final String FIELD_CUSTOMER_ID = "customer_id";

    /**
     * Customer Id column index.
     */
    private static final int FIELD_CUSTOMER_ID_INDEX = 5;

    /**
     * State column name.
     */
    private static final String FIELD_STATE = "state";

    /**
     * State column index.
     */
    private static final int FIELD_STATE_INDEX = 7;

    /**
     * First login time field
     */
    private static final String FIELD_FIRST_LOGIN_TIME = "first_login_time";

    /**
     * First login time field index
     */
    private static final int FIELD_FIRST_LOGIN_TIME_INDEX = 7;

    /**
     * Create table string
     */
    private static final String SQL_CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_USER + " ( "
            + FIELD_USER_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FIELD_DOMAIN_NAME + " TEXT, "
            + FIELD_DOMAIN_USER_NAME + " TEXT, "
            + FIELD_DOMAIN_PASSWORD + " TEXT, "
            + FIELD_USER + " TEXT, "
            + FIELD_CUSTOMER_ID + " TEXT, "
            + FIELD_LAST_ARCHIVE_ID + " TEXT, "
            + FIELD_STATE + " INTEGER DEFAULT 0);";

    /**
     * Instance for this class.
     */
    private static UserDao mInstance = null;

    /**
     * Cached userId of currently active user.
     */
    private static long cachedUserId = -1;

    /**
     * State value of the active user.
     */
    public static final String ACTIVE_USER = "1";

    /**
     * Private Constructor, as the class has static reference {@link #getInstance}.
     * method should be used to get this class references.
     */
    private UserDao() {
    }

    /**
     * Clears cached userId.
     */
    private void clearCachedUserId() {
        cachedUserId = -1;
    }

    /**
     * This method helps in closing the {@link Cursor}, which is used.
     *
     * @param cursor - {@link Cursor}.
     */
    private void closeCursor(final Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a singleton instance of {@link UserDao} class.
     *
     * @return {UserDao} instance.
     */
    public static UserDao getInstance() {
        if (mInstance == null) {
            synchronized (UserDao.class) {
                if (mInstance == null) {
                    mInstance = new UserDao();
                }
            }
        }
        return mInstance;
    }

    /**
     * Does nothing; the parameters are ignored and no row is touched.
     */
    public void updateSipXmppCredentials(final String customerId, final String xmppUsername,
                                         final String xmppPassword) {
    }

    /**
     * Checks if the passed User {@link User} is already exists or not.
     *
     * @param newUser - new user, which need to be check.
     * @return {true} if the user is exists else {false}
     */
    private boolean isUserExists(final User newUser) {
        // A user matches only when all four of user, domain name, domain user name and customer id
        // are equal. The password and state play no part.
        boolean isExists = false;
        Cursor cursor = null;
        try {
            String[] args = new String[]{
                    newUser.user,
                    newUser.domainName,
                    newUser.domainUserName,
                    newUser.customerId
            };
            String selection = FIELD_USER + " = ?" + " AND " + FIELD_DOMAIN_NAME + " = ?" +
                    " AND " + FIELD_DOMAIN_USER_NAME + " = ?" + " AND " + FIELD_CUSTOMER_ID + " = ?";
            cursor = ZKSDKDataManager.getInstance().query(TABLE_USER, null, selection, args, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }
        } catch (Exception e) {
            isExists = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    private void updateLastArchiveIdInSetting() {
        // Copies the last_archive_id stored for the now active user into the helper's setting.
        // logoutCurrentAccount saved that value when the user signed out.
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(getActiveUserColumnValue(FIELD_LAST_ARCHIVE_ID));
    }

    /**
     * Adds a new user {@link User} to the user database.
     *
     * @param newUser - {@link User} which needs to be added to database.
     * @return {true} if user is added else {false} on an failure.
     */
    public boolean addNewUser(final User newUser) {
        if (newUser == null) {
            return false;
        }

        // An existing user is switched back to state 1 and its stored password is refreshed. No
        // new row is added.
        if (isUserExists(newUser)) {
            ContentValues values = new ContentValues();
            values.put(FIELD_STATE, 1);
            values.put(FIELD_DOMAIN_PASSWORD, newUser.domainPassword);

            String where = FIELD_USER + " = ?" + " AND " + FIELD_DOMAIN_NAME + " = ?" +
                    " AND " + FIELD_DOMAIN_USER_NAME + " = ?" + " AND " +
                    FIELD_CUSTOMER_ID + " = ?";
            String[] whereArgs = new String[]{
                    newUser.user,
                    newUser.domainName,
                    newUser.domainUserName,
                    newUser.customerId
            };
            // update returns the number of rows changed, so "> 0" means at least one matching row
            // was reactivated.
            long rowId = ZKSDKDataManager.getInstance().update(TABLE_USER, values, where, whereArgs);
            // Runs whether or not the update changed a row. It must follow the update, because it
            // reads from the row whose state is 1.
            updateLastArchiveIdInSetting();
            return rowId > 0;
        } else {
            ContentValues values = new ContentValues();
            values.put(FIELD_DOMAIN_NAME, newUser.domainName);
            values.put(FIELD_DOMAIN_USER_NAME, newUser.domainUserName);
            values.put(FIELD_DOMAIN_PASSWORD, newUser.domainPassword);
            values.put(FIELD_USER, newUser.user);
            values.put(FIELD_CUSTOMER_ID, newUser.customerId);
            values.put(FIELD_STATE, 1);

            // A new row has no last_archive_id, so the archive setting is left alone on this path.
            // insert returns -1 on failure, hence "> 0".
            long rowId = ZKSDKDataManager.getInstance().insert(TABLE_USER, null, values);
            return rowId > 0;
        }
    }

    /**
     * Inserts the given user as the active user into the user table of the given database.
     *
     * @param database - database to insert into.
     * @param newUser - {@link User} details of the user.
     * @return row id of the inserted row, or -1 on failure.
     */
    public long addUserIdInLegacyAccount(final SQLiteDatabase database, final User newUser) {
        // Writes straight through the given database, not through ZKSDKDataManager. There is no
        // existence check, so calling this twice adds two active rows.
        ContentValues values = new ContentValues();
        values.put(FIELD_DOMAIN_NAME, newUser.domainName);
        values.put(FIELD_DOMAIN_USER_NAME, newUser.domainUserName);
        values.put(FIELD_DOMAIN_PASSWORD, newUser.domainPassword);
        values.put(FIELD_USER, newUser.user);
        values.put(FIELD_CUSTOMER_ID, newUser.customerId);
        values.put(FIELD_STATE, 1);
        return database.insert(TABLE_USER, null, values);
    }

    /**
     * Method to get the active signed in {@link AccountInfo}.
     *
     * @return {@link AccountInfo}
     */
    public AccountInfo getActiveSignedUser() {
        AccountInfo accountInfo = null;
        // Any row with state 1 counts. If several match, the first one the cursor returns is used,
        // with no ordering.
        String selection = FIELD_STATE + " = ?";
        String[] args = new String[]{
                String.valueOf(1)
        };

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_USER, null, selection, args, null,
                null, null, null);
        List<AccountInfo> accountInfoList = new ArrayList<AccountInfo>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                accountInfo = new AccountInfo();
                // The indexes assume a null projection (every column) in the order of
                // SQL_CREATE_USER_TABLE: _id 0, domain_name 1, domain_user_name 2, domain_password
                // 3, user 4, customer_id 5, last_archive_id 6, state 7.
                accountInfo.customerId = cursor.getString(FIELD_CUSTOMER_ID_INDEX);
                accountInfo.domainName = cursor.getString(FIELD_DOMAIN_NAME_INDEX);
                accountInfo.domainUserName = cursor.getString(FIELD_DOMAIN_USER_NAME_INDEX);
                accountInfo.domainPassword = cursor.getString(FIELD_DOMAIN_PASSWORD_INDEX);
                accountInfo.userName = cursor.getString(FIELD_USER_INDEX);
                accountInfo.state = cursor.getInt(FIELD_STATE_INDEX);
            }

            closeCursor(cursor);
        }
        // Returns null when no row has state 1.
        return accountInfo;
    }

    /**
     * This method provide the user value of active signed in {@link User}.
     *
     * @return {@link User#user} String value , which is unique across the entire table.
     */
    public String getActiveUser() {
        return getActiveUserColumnValue(FIELD_USER);
    }

    /**
     * This method provide the id value of active signed in {@link User}.
     *
     * @return primary key of the active user, or -1 if there is none.
     */
    public Long getActiveUserId() {
        // -1 means "not cached". The cache is static and shared by every caller. Only
        // logoutCurrentAccount resets it, so the first id read is returned until then.
        if (cachedUserId != -1) {
            return cachedUserId;
        }
        String userId = getActiveUserColumnValue(FIELD_USER_PK_ID);
        // The digit check keeps parseLong from throwing on a non-numeric value. An empty or null
        // value, meaning no active user, gives -1 and leaves the cache unset.
        if ((!TextUtils.isEmpty(userId)) && TextUtils.isDigitsOnly(userId)) {
            cachedUserId = Long.parseLong(userId);
            return cachedUserId;
        }
        else {
            return -1L;
        }
    }

    /**
     * This method provides the requested column value of active signed in user.
     *
     * @param columnName - Column name, whose value needs to be provided.
     * @return column value of requested field.
     */
    private String getActiveUserColumnValue(final String columnName) {

        // Selects by state = "1". If more than one row is active, the value comes from whichever
        // row the cursor returns first.
        String[] args = new String[]{ACTIVE_USER};
        String[] projection = {columnName};
        Cursor cursor = null;
        String columnValue = null;
        try {
            String selection = FIELD_STATE + " = ?";
            cursor = ZKSDKDataManager.getInstance().query(TABLE_USER, projection, selection, args,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                columnValue = cursor.getString(0);
                // The cursor is closed here and set to null so the finally block does not close it
                // a second time.
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            // Returns null both when no user is active and when the query fails. Callers cannot
            // tell the two apart.
            columnValue = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columnValue;
    }

    /**
     * Gets all the signed in users.
     *
     * @return {@link ArrayList} of {@link AccountInfo}.
     */
    public ArrayList<AccountInfo> getAllSignedInUsers() {
        ArrayList<AccountInfo> accountInfoList = new ArrayList<AccountInfo>();
        // Despite the name, every row is returned, whatever its state. The column indexes rely on
        // the full-row projection, in table order.
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_USER, null, null, null, null, null,
                null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            for (int index = 0; index < count; index++) {
                cursor.moveToPosition(index);
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.customerId = cursor.getString(FIELD_CUSTOMER_ID_INDEX);
                accountInfo.domainName = cursor.getString(FIELD_DOMAIN_NAME_INDEX);
                accountInfo.domainUserName = cursor.getString(FIELD_DOMAIN_USER_NAME_INDEX);
                accountInfo.domainPassword = cursor.getString(FIELD_DOMAIN_PASSWORD_INDEX);
                accountInfo.userName = cursor.getString(FIELD_USER_INDEX);
                accountInfo.state = cursor.getInt(FIELD_STATE_INDEX);

                accountInfoList.add(accountInfo);
            }
            closeCursor(cursor);
        }
        return accountInfoList;
    }

    /**
     * Method helps to check whether a user is logged in or not.
     *
     * @return boolean value, if user is logged in then true else false.
     */
    public boolean isUserLoggedIn() {
        boolean isLoggedIn = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            // Every row counts and state is not filtered. A user whose state was set to 0 at
            // logout still makes this return true.
            cursor = database.query(TABLE_USER, null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isLoggedIn = true;
                }
            }
        } catch (SQLException e) {
            isLoggedIn = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isLoggedIn;
    }

    /**
     * Logs out the current account.
     * <pre>
     * 1. User state is set to inactive.
     * 2. The latest archive id is stored in the table for the logged out user.
     * 3. The cached user id is cleared.
     * </pre>
     */
    public void logoutCurrentAccount() {
        // Must run before clearCachedUserId, which would otherwise force a fresh lookup by state.
        // With no active user this is -1, and the update below matches no row.
        long userId = getActiveUserId();

        ContentValues values = new ContentValues();
        values.put(FIELD_STATE, 0);
        // Storing the current archive id here lets addNewUser restore it through
        // updateLastArchiveIdInSetting when the same user signs in again.
        values.put(FIELD_LAST_ARCHIVE_ID, LatestArchiveIdHelper.readLatestArchiveId());
        String whereClause = FIELD_USER_PK_ID + " = ?";
        String args[] = new String[] { String.valueOf(userId) };
        ZKSDKDataManager.getInstance().update(TABLE_USER, values, whereClause, args);
        clearCachedUserId();
    }

    /**
     * This method generate the create table query for {@link User} model and returns it to the caller as a {@link
     * java.lang.String}
     */
    public static String getCreateUserTableQuery() {
        // "IF NOT EXISTS" makes this harmless on an existing table, but it never adds columns to a
        // table created earlier with fewer of them.
        return SQL_CREATE_USER_TABLE;
    }
}
