package com.zalteria.sdk.android.internal.block;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.dao.UserDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the blocked_users table. A row is found by number plus user_id, and its state column
 * holds an IMManager.BlockState ordinal.
 */
public class BlockUserDAO {

    private static final boolean DBG = false;
    
    private static final String TAG = "BlockUserDAO";

    /**
     * Singleton instance.
     */
    private static BlockUserDAO mInstance = null;

    private BlockUserDAO() {
        // Do nothing
    }

    // BLOCK USERS
    private static final String TABLE_BLOCK_USERS = "blocked_users";

    private static final String FIELD_BLOCK_USERS__BASE_ID = "_id";

    private static final String FIELD_BLOCK_USERS__NUMBER = "number";

    private static final String FIELD_BLOCK_USERS__STATE = "state";

    private static final String FIELD_BLOCK_USERS__ARCHIVE_ID = "archive_id";

    public static final String FIELD_USER_ID = "user_id";

    // CREATE BLOCK USERS TABLE
    private static final String SQL_CREATE_BLOCK_USERS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_BLOCK_USERS + "( " + FIELD_BLOCK_USERS__BASE_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_BLOCK_USERS__NUMBER + " VCHAR, "
            + FIELD_BLOCK_USERS__STATE + " INTEGER, " + FIELD_BLOCK_USERS__ARCHIVE_ID
            + " VCHAR," + FIELD_USER_ID + " INTEGER" + " )";
    
    /*
    *  Add user_id field for user
    */
   public static void addUserId(SQLiteDatabase sqlDatabase, long userid) {
       // ALTER TABLE throws SQLiteException when the column already exists, and that exception is
       // swallowed. This makes the call safe to repeat, and the update below then runs only on the
       // call that actually added the column.
       try {
           sqlDatabase.execSQL("ALTER TABLE " + TABLE_BLOCK_USERS + " ADD "
                   + FIELD_USER_ID + " INTEGER");
           // Always migrate old userid to be current
           ContentValues initialValues = new ContentValues();
           initialValues.put(FIELD_USER_ID, userid);
           // A null where clause updates every row, so all rows stored before the column existed
           // are assigned to userid.
           sqlDatabase.update(TABLE_BLOCK_USERS, initialValues, null, null);
       } catch (SQLiteException e) {
           // Don't care the error
       }
   }

    /*
     * Closes the cursor.
     * 
     * @param cursor
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

    /*
     * Gets the instance of dao.
     * 
     * @return BlockUserDAO
     */
    public static BlockUserDAO getInstance() {
        // Do locking
        if (mInstance == null) {
            synchronized (BlockUserDAO.class) {
                if (mInstance == null) {
                    mInstance = new BlockUserDAO();
                }
            }
        }
        return mInstance;
    }

    /*
     * Gets the last stored state for the number of the given user.
     * 
     * @return state, or -1 if not found
     */
    private int getLastStateForNumber(String number, long userId) {
        Cursor cursor = null;
        // -1 means there is no row for this number and user. Stored states are ordinals, so they
        // are 0 or above.
        int state = -1;

        // WHERE arguments.
        final String selection = FIELD_BLOCK_USERS__NUMBER + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        final String[] selectionArgs = new String[] {number, String.valueOf(userId)};

        // SELECT object.
        final String[] projection = new String[] {
            FIELD_BLOCK_USERS__STATE
        };

        cursor = ZKSDKDataManager.getInstance().query(TABLE_BLOCK_USERS, projection, selection,
                selectionArgs, null, null, null);

        // If several rows match, only the first one's state is used.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            state = cursor.getInt(0);
        }

        closeCursor(cursor);
        return state;
    }

    /**
     * Inserts the block state for given number into the database.
     * 
     * @param number
     * @param state
     * @param archiveId
     * @param userId
     * 
     * @return Long Value
     */
    private long insert(String number, int state, String archiveId, long userId) {

        // Set k/v.
        final ContentValues valuesToInsert = new ContentValues();
        valuesToInsert.put(FIELD_BLOCK_USERS__NUMBER, number);
        valuesToInsert.put(FIELD_BLOCK_USERS__STATE, state);
        valuesToInsert.put(FIELD_BLOCK_USERS__ARCHIVE_ID, archiveId);
        valuesToInsert.put(FIELD_USER_ID, userId);

        // Insert into database.
        try {
            // Whatever ZKSDKDataManager.insert returns is passed on. An exception becomes -1.
            final long insertId = ZKSDKDataManager.getInstance().insert(TABLE_BLOCK_USERS, null, valuesToInsert);
            return insertId;
        } catch (Exception e) {
            // Nothing
        }

        return -1;
    }

    /**
     * Updates blocked state for number.
     * 
     * @param number
     * @param state
     * @param archiveId
     * 
     */
    private void update(String number, int state, String archiveId, long userId) {
        // WHERE arguments.
        final String selection = FIELD_BLOCK_USERS__NUMBER + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        final String[] selectionArgs = new String[] {number, String.valueOf(userId)
        };

        // Set k/v.
        final ContentValues valuesToInsert = new ContentValues();
        // Number and user_id are left as they are. The archive id is always overwritten, even with
        // null.
        valuesToInsert.put(FIELD_BLOCK_USERS__STATE, state);
        valuesToInsert.put(FIELD_BLOCK_USERS__ARCHIVE_ID, archiveId);

        // Update database.
        ZKSDKDataManager.getInstance().update(TABLE_BLOCK_USERS, valuesToInsert, selection,
                selectionArgs);
    }

    /*
     * Gets all numbers which are blocked.
     * 
     * @return list of numbers
     */
    public List<String> getAllNumbers() {
        
        // -1 means there is no active user, and the caller gets an empty list.
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        final List<String> allBlockedNumbers = new ArrayList<String>();
        if (activeUserID == -1) {
            return allBlockedNumbers;
        }

        Cursor cursor = null;

        // WHERE arguments.
        final String selection = FIELD_USER_ID + " = ? AND ( " + FIELD_BLOCK_USERS__STATE
                + " = ? OR " + FIELD_BLOCK_USERS__STATE + " = ? )";
        final String[] selectionArgs = new String[] {
                String.valueOf(activeUserID),
                String.valueOf(IMManager.BlockState.Blocked.ordinal()),
                String.valueOf(IMManager.BlockState.UnBlocking.ordinal())
        };

        // SELECT object.
        final String[] projection = new String[] {
            FIELD_BLOCK_USERS__NUMBER
        };

        cursor = ZKSDKDataManager.getInstance().query(TABLE_BLOCK_USERS, projection, selection,
                selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int index = 0; index < cursor.getCount(); index++) {
                // Get the cursor at the given position.
                cursor.moveToPosition(index);

                // Numbers are returned with a leading "+", so a stored "123" comes back as "+123".
                // getAllNumbersByState returns the stored text unchanged.
                String blocked = "+" + cursor.getString(0);
                allBlockedNumbers.add(blocked);
            }
        }

        closeCursor(cursor);
        return allBlockedNumbers;
    }

    /*
     * Gets all numbers of particular blocked state.
     * 
     * @param state
     * 
     * @return list of numbers
     */
    public List<String> getAllNumbersByState(IMManager.BlockState state) {
        
        final long activeUserID = UserDao.getInstance().getActiveUserId();
        final List<String> allBlockedNumbers = new ArrayList<String>();
        if (activeUserID == -1) {
            return allBlockedNumbers;
        }

        Cursor cursor = null;

        // WHERE arguments.
        final String selection = FIELD_BLOCK_USERS__STATE + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        final String[] selectionArgs = new String[] {
            String.valueOf(state.ordinal()), String.valueOf(activeUserID)
        };

        // SELECT object.
        final String[] projection = new String[] {
            FIELD_BLOCK_USERS__NUMBER
        };

        cursor = ZKSDKDataManager.getInstance().query(TABLE_BLOCK_USERS, projection, selection,
                selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int index = 0; index < cursor.getCount(); index++) {
                // Get the cursor at the given position.
                cursor.moveToPosition(index);

                String blocked = cursor.getString(0);
                allBlockedNumbers.add(blocked);
            }
        }

        closeCursor(cursor);
        return allBlockedNumbers;
    }

    /**
     * Inserts or updates the block number with state for given number into the database.
     * 
     * @param number
     * @param state
     * @param archiveId
     * 
     * @return Long Value
     * 
     */
    public long insertOrUpdateBlockUser(String number, int state, String archiveId) {
        long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return -1;
        }

        // An empty number or a negative state is rejected before any lookup.
        if (TextUtils.isEmpty(number)) {
            return -1;
        }

        if (state < 0) {
            return -1;
        }

        // Return values: the insert result for a new row, 1 when an existing row changes state,
        // and -1 when the state stays the same or the input is rejected.
        int lastState = getLastStateForNumber(number, activeUserID);

        // State not found
        if (lastState < 0) {
            // Number not found

            if (state == IMManager.BlockState.UnBlocking.ordinal()) {
                // Check state for callee, if that is not found then it's unblocked
                return -1;
            }

            return insert(number, state, archiveId, activeUserID);
        }

        // If the same state comes again, it needs to be ignored
        if (lastState == state) {

            // Unless there is archive id, not necessary to update
            if (!TextUtils.isEmpty(archiveId)) {
                update(number, state, archiveId, activeUserID);
            }

            return -1;
        }

        // If number is already blocked and on successful block again comes

        if (lastState == IMManager.BlockState.Blocked.ordinal()
                && state == IMManager.BlockState.Blocking.ordinal()) {
            return -1;
        }

        update(number, state, archiveId, activeUserID);
        return 1;
    }

    /**
     * Gives the blocked state.
     * 
     * @param number
     *            number for which state is needed
     * @return boolean Value, true - if blocked false - if unblocked
     */
    public boolean isBlocked(String number) {
        // Only Blocked and Blocking count. A number in UnBlocking already reads as not blocked.
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return false;
        }

        Cursor cursor = null;
        boolean isBlocked = false;

        // WHERE arguments.
        final String selection = FIELD_USER_ID + " = ?" + " AND " + FIELD_BLOCK_USERS__NUMBER
                + " = ?" + " AND " + "( " + FIELD_BLOCK_USERS__STATE + " = ? OR "
                + FIELD_BLOCK_USERS__STATE + " = ? )";
        final String[] selectionArgs = new String[] {
                String.valueOf(activeUserID), number,
                String.valueOf(IMManager.BlockState.Blocked.ordinal()),
                String.valueOf(IMManager.BlockState.Blocking.ordinal())
        };

        // SELECT object.
        final String[] projection = new String[] {
            FIELD_BLOCK_USERS__BASE_ID
        };

        cursor = ZKSDKDataManager.getInstance().query(TABLE_BLOCK_USERS, projection, selection,
                selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            isBlocked = true;
            cursor.moveToFirst();
        }

        closeCursor(cursor);

        return isBlocked;
    }

    /*
     * Unblocks all numbers.
     */
    public void unBlockAllUser() {
        // With no active user, nothing is deleted.
        long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        // WHERE arguments.
        final String selection = FIELD_USER_ID + " = ?";

        // Delete from database.
        ZKSDKDataManager.getInstance().delete(TABLE_BLOCK_USERS, selection,
                new String[] {String.valueOf(activeUserID)});
    }

    /*
     * UnBlock a particular number.
     * 
     * @param number
     */
    public void unBlockUser(String number) {
        long activeUserID = UserDao.getInstance().getActiveUserId();
        if (activeUserID == -1) {
            return;
        }

        // WHERE arguments.
        final String selection = FIELD_BLOCK_USERS__NUMBER + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        final String[] selectionArg = new String[] {
            number, String.valueOf(activeUserID)
        };

        ZKSDKDataManager.getInstance().delete(TABLE_BLOCK_USERS, selection, selectionArg);
    }

    /*
     * Gets the Create Block users table SQL Statement.
     * 
     * @return SQL Statement
     */
    public static String createBlockUserTable() {
        // IF NOT EXISTS makes this harmless to run again, but it never changes an existing table.
        // That is why addUserId adds the user_id column separately.
        return SQL_CREATE_BLOCK_USERS_TABLE;
    }
}
