/*
 * Keeps a per-user table of contact connections in the shared SDK database, reached through
 * ZKSDKDataManager. Most instance methods first ask UserDao.getActiveUserId for the owner id and
 * then build parameterized where-clauses on that id plus a number or a contact id. Reads turn rows
 * into FreephooConnection objects through innerReadConnectionFromCursor. Writes of a full row go
 * through insertOrUpdateConnection, which uses isAlreadyExists to choose between insert and
 * update. The static helpers take a database handle directly instead of going through
 * ZKSDKDataManager, and supply the create statement and the column additions.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stores contact connections in zalteria_connections. Apart from deleteAllFreephooConnections, every
 * read and write is limited to rows whose user_id is the active user's primary key from UserDao.
 * With no active user, these methods do nothing or return empty or null.
 */
public class ZalteriaConnectionDAO {

    private static final String TAG = ZalteriaConnectionDAO.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * Public so the create statement and the static ALTER helpers, and any caller, use the same
     * table name.
     */
    public static final String TABLE_FREEPHOOCON = "zalteria_connections";

    private static final String FIELD_FREEPHOOCON_CONTACTID = "people_id";

    private static final String FIELD_FREEPHOOCON_FID = "zalteria_user_id";

    private static final String FIELD_FREEPHOOCON_OTHERCAPABILITIES = "otherCapabilities";

    private static final String FIELD_FREEPHOOCON_SAMERESELLER_CAPS = "isSameReseller";

    private static final String FIELD_FREEPHOOCON_NUMBER = "number";

    private static final String FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME = "profileImage";

    /**
     * Holds the owning user's primary key from the user table, not the connection's own id, which
     * is stored in zalteria_user_id.
     */
    public static final String FIELD_USER_ID = "user_id";

    public static final int FIELD_USER_ID_INDEX = 2;

    /**
     * Used for full-row reads and leaves out user_id, so a returned connection carries no owner.
     * Order does not matter, because innerReadConnectionFromCursor looks columns up by name.
     */
    private static final String[] PROJECTION_FREEPHOOCON_ALL = new String[] {
            FIELD_FREEPHOOCON_CONTACTID,
            FIELD_FREEPHOOCON_FID,
            FIELD_FREEPHOOCON_NUMBER,
            FIELD_FREEPHOOCON_SAMERESELLER_CAPS,
            FIELD_FREEPHOOCON_OTHERCAPABILITIES,
                    FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME
            };

    /**
     * Written to isSameReseller by insertConnectionOfSameReseller and
     * updateConnectionAsSameReseller. The same-reseller readers treat any value above zero as set.
     */
    private static final int FULL_CAPABILITY_VALUE = 3;

    /**
     * The table has no primary key or unique constraint, so one row per number, contact id and
     * user exists only because insertOrUpdateConnection checks before it inserts.
     */
    private static final String QUERY_FREEPHOOCON_CREATE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_FREEPHOOCON + " (" +
            FIELD_FREEPHOOCON_CONTACTID + " INTEGER," +
            FIELD_FREEPHOOCON_FID + " INTEGER," +
            FIELD_FREEPHOOCON_NUMBER + " VARCHAR," +
            FIELD_FREEPHOOCON_SAMERESELLER_CAPS + " INTEGER," +
            FIELD_FREEPHOOCON_OTHERCAPABILITIES + " INTEGER," +
            FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME + " VARCHAR, " +
            FIELD_USER_ID + " INTEGER" +
            ");";

    private static ZalteriaConnectionDAO mInstance = null;

    private ZalteriaConnectionDAO() {
    }

    /**
     * Adds the profileImage column with an empty-string default, so existing rows read back as
     * empty rather than null. Unlike addUserId, nothing is caught here, so an SQLiteException from
     * ALTER TABLE reaches the caller, for example when the column already exists.
     */
    public static void addProfileImageToTablet(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + TABLE_FREEPHOOCON + " ADD "
                + FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME + " VARCHAR DEFAULT ''");
    }

    /**
     * Adds the user_id column and then gives every existing row the passed userId, since the
     * update has no where-clause. Rows made before per-user scoping then become visible to that
     * user. If ALTER TABLE throws, the exception is swallowed and the update is skipped, so
     * existing rows are not reassigned.
     */
    public static void addUserId(final SQLiteDatabase database, long userId) {
        try {
            database.execSQL("ALTER TABLE " + TABLE_FREEPHOOCON + " ADD "
                    + FIELD_USER_ID + " INTEGER");

            ContentValues values = new ContentValues();
            values.put(FIELD_USER_ID, userId);
            database.update(TABLE_FREEPHOOCON, values, null, null);
        } catch (SQLiteException ex) {
        }
    }

    private void closeCursor(final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Creates the single shared instance on first use. The second null check inside the lock stops
     * two threads that both saw null from each building an instance.
     */
    public static ZalteriaConnectionDAO getInstance() {
        if (mInstance == null) {
            synchronized (ZalteriaConnectionDAO.class) {
                if (mInstance == null) {
                    mInstance = new ZalteriaConnectionDAO();
                }
            }
        }
        return mInstance;
    }

    /**
     * Copies the current row into ContentValues so that fields are read by column name. Any
     * projection that contains these columns works, and a column absent from the cursor comes back
     * as null. A new object is built on every call.
     */
    private FreephooConnection innerReadConnectionFromCursor(final Cursor cursor) {
        FreephooConnection friend = new FreephooConnection();
        ContentValues localFriendValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, localFriendValues);
        friend.contactId = localFriendValues.getAsInteger(FIELD_FREEPHOOCON_CONTACTID);
        friend.freephooId = localFriendValues.getAsInteger(FIELD_FREEPHOOCON_FID);
        friend.number = localFriendValues.getAsString(FIELD_FREEPHOOCON_NUMBER);
        friend.sameReseller =
                localFriendValues.getAsInteger(FIELD_FREEPHOOCON_SAMERESELLER_CAPS);
        friend.otherCapabilities =
                localFriendValues.getAsInteger(FIELD_FREEPHOOCON_OTHERCAPABILITIES);
        friend.profileImage = localFriendValues.getAsString(FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME);
        return friend;
    }

    /**
     * Returns true only when some row matches all of number, contactId and userId. For example,
     * number "555", contact 7 and user 2 look for number='555' AND people_id='7' AND user_id='2'.
     * An empty number or a failed query gives false, which makes insertOrUpdateConnection insert.
     */
    private boolean isAlreadyExists(final String number, long contactId, long userId) {
        boolean result = true;
        Cursor cursor = null;
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        try {
            String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ?" + " AND " +
                    FIELD_FREEPHOOCON_CONTACTID + " = ?" + " AND " +
                    FIELD_USER_ID + " = ?";
            String[] whereArgs = new String[] {
                    number,
                    String.valueOf(contactId),
                    String.valueOf(userId)
            };
            String[] projection = new String[] {
                    FIELD_FREEPHOOCON_CONTACTID
            };
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            cursor = database.query(TABLE_FREEPHOOCON,
                    projection,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null);
            // A null cursor or zero matching rows means the connection does not exist yet.
            if (cursor == null || cursor.getCount() <= 0) {
                result = false;
            } else {
                cursor.close();
            }
        } catch (SQLException e) {
            result = false;
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Ignores user_id, so the rows of every user are removed. The return value is the number of
     * rows SQLite deleted.
     */
    public int deleteAllFreephooConnections() {
        int affects = ZKSDKDataManager.getInstance().getDatabase()
                .delete(TABLE_FREEPHOOCON, null, null);
        return affects;
    }

    public void deleteContact(long contactId) {
        // -1 is the value used for "no contact", so nothing is deleted.
        if (contactId == -1) {
            return;
        }
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return;
        }
        String whereStr = FIELD_FREEPHOOCON_CONTACTID + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] {
                String.valueOf(contactId),
                String.valueOf(userId)
        };
        // Removes every row of this contact for the active user, whatever number each row holds.
        ZKSDKDataManager.getInstance().getDatabase().delete(TABLE_FREEPHOOCON, whereStr, whereArgs);
    }

    public void deleteNumberFromSameReseller(final String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return;
        }
        String whereStr = FIELD_FREEPHOOCON_NUMBER + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] {
                number,
                String.valueOf(userId)
        };
        // Deletes by number alone within the active user's rows, whatever the row's isSameReseller
        // value or contact id.
        ZKSDKDataManager.getInstance().getDatabase().delete(TABLE_FREEPHOOCON, whereStr, whereArgs);
    }

    public List<FreephooConnection> getAllFreephooConnections() {
        Cursor cursor = null;
        List<FreephooConnection> freephooConnections = new ArrayList<FreephooConnection>();
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return freephooConnections;
        }
        try {
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            String whereStr = FIELD_USER_ID + " = ?";
            String[] whereArgs = new String[] {
                    String.valueOf(userId)
            };
            // No ORDER BY is given, so the list follows whatever order SQLite returns.
            cursor = database.query(TABLE_FREEPHOOCON, PROJECTION_FREEPHOOCON_ALL, whereStr,
                    whereArgs, null, null, null);
            if (cursor == null) {
                return freephooConnections;
            }
            // moveToFirst returns false on an empty result, so the list stays empty without
            // entering the loop.
            if (cursor.moveToFirst()) {
                do {
                    FreephooConnection friend = innerReadConnectionFromCursor(cursor);
                    if (friend != null) {
                        freephooConnections.add(friend);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
        } finally {
            closeCursor(cursor);
        }
        return freephooConnections;
    }

    /**
     * Collects the contact ids of rows whose isSameReseller is above zero. The set merges a
     * contact that has several numbers. For example, rows (7,"555",3), (7,"556",3) and (8,"557",0)
     * give {7}.
     */
    public HashSet<Long> getAllSameResellerContactId() {
        HashSet<Long> list = new HashSet<Long>();
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return list;
        }
        try {
            String whereStr = FIELD_USER_ID + " = ?";
            String[] whereArgs = new String[] {
                    String.valueOf(userId)
            };
            String[] projection = new String[] {
                    FIELD_FREEPHOOCON_CONTACTID,
                    FIELD_FREEPHOOCON_SAMERESELLER_CAPS
            };
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            Cursor cursor = database.query(TABLE_FREEPHOOCON,
                    projection,
                    whereStr,
                    whereArgs,
                    null,
                    null,
                    null);
            int count = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                // Indices follow the local projection: 0 is the contact id and 1 is
                // isSameReseller.
                int sameReseller = cursor.getInt(1);
                if (sameReseller > 0) {
                    long contactId = cursor.getLong(0);
                    list.add(contactId);
                }
            }
            cursor.close();
        } catch (SQLException e) {
        }
        return list;
    }

    /**
     * Works like getAllSameResellerContactId but collects numbers, so a number shared by several
     * contacts appears once.
     */
    public HashSet<String> getAllSameResellerPhoneNumbers() {
        HashSet<String> list = new HashSet<String>();
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return list;
        }
        try {
            String whereStr = FIELD_USER_ID + " = ?";
            String[] whereArgs = new String[] {
                    String.valueOf(userId)
            };
            String[] projection = new String[] {
                    FIELD_FREEPHOOCON_NUMBER,
                    FIELD_FREEPHOOCON_SAMERESELLER_CAPS
            };
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            Cursor cursor = database
                    .query(TABLE_FREEPHOOCON,
                            projection,
                            whereStr,
                            whereArgs,
                            null,
                            null,
                            null);
            int count = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                // Index 1 is isSameReseller and index 0 is the number, as set by the projection
                // above.
                int sameReseller = cursor.getInt(1);
                if (sameReseller > 0) {
                    String number = cursor.getString(0);
                    list.add(number);
                }
            }
            cursor.close();
        } catch (SQLException e) {
        }
        return list;
    }

    /**
     * Returns only the first row for this number under the active user. Several contacts can share
     * a number, and with no ORDER BY, which one comes first is not fixed.
     */
    public FreephooConnection getConnectionByPhoneNumber(final String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return null;
        }
        FreephooConnection connection = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
            String whereStr = FIELD_FREEPHOOCON_NUMBER + " = ?" + " AND " +
                    FIELD_USER_ID + " = ?";
            String[] whereArgs = new String[] {
                    number,
                    String.valueOf(userId)
            };
            cursor = database.query(TABLE_FREEPHOOCON,
                    PROJECTION_FREEPHOOCON_ALL,
                    whereStr,
                    whereArgs,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                connection = innerReadConnectionFromCursor(cursor);
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return connection;
    }

    /**
     * Looks up a contact's row under the active user, but returns it only when both profileImage
     * and number are non-empty.
     */
    public FreephooConnection getFreeZalteriaConnection(long contactId) {
        if (contactId == -1) {
            return null;
        }
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return null;
        }

        FreephooConnection friend = null;
        Cursor cursor = null;
        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        String whereClause = FIELD_FREEPHOOCON_CONTACTID + " = ?" + " AND " +
                FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] {
                String.valueOf(contactId),
                String.valueOf(userId)
        };
        try {
            cursor = database.query(TABLE_FREEPHOOCON, PROJECTION_FREEPHOOCON_ALL, whereClause,
                    whereArgs,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                friend = innerReadConnectionFromCursor(cursor);
            }
        } catch (SQLException e) {
            friend = null;
        } finally {
            closeCursor(cursor);
        }
        // A row that exists but has no image or no number is reported as null here.
        // getConnectionByPhoneNumber would still return such a row.
        if (friend == null || TextUtils.isEmpty(friend.profileImage) ||
                TextUtils.isEmpty(friend.number)) {
            return null;
        }
        return friend;
    }

    /**
     * Returns null when there is no contact id, no active user, no row, or the row lacks an image
     * or a number.
     */
    public String getProfileImage(long contactId) {
        FreephooConnection connection = getFreeZalteriaConnection(contactId);
        if (connection == null) {
            return null;
        }
        if (TextUtils.isEmpty(connection.profileImage)) {
            return null;
        }
        return connection.profileImage;
    }

    /**
     * Any negative contact id is rejected here, while the other methods reject only -1.
     */
    public void insertConnectionOfSameReseller(final long contactId, final String number) {
        if (contactId < 0 || TextUtils.isEmpty(number)) {
            return;
        }
        // Stores zalteria user id 0, no other capabilities and no image. Because an empty image is
        // not written, an existing row keeps its image.
        insertOrUpdateConnection(contactId, 0, number,
                FULL_CAPABILITY_VALUE,
                0, null);
    }

    /**
     * userId here is the value stored in zalteria_user_id. The owning user always comes from
     * UserDao.getActiveUserId().
     */
    public void insertOrUpdateConnection(long contactId,
            int userId, String number, int sameReseller, int otherCapabilities, String profileImage) {
        UserDao userDao = UserDao.getInstance();
        // This is the owner key written to user_id. The userId parameter goes into
        // zalteria_user_id instead.
        long currentUserId = userDao.getActiveUserId();
        if (currentUserId == -1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FIELD_FREEPHOOCON_FID, userId);
        values.put(FIELD_FREEPHOOCON_SAMERESELLER_CAPS, sameReseller);
        values.put(FIELD_FREEPHOOCON_OTHERCAPABILITIES, otherCapabilities);

        // An empty image is left out of the values. An update then keeps the stored image, and a
        // new row gets the column's default.
        if (!TextUtils.isEmpty(profileImage)) {
            values.put(FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME, profileImage);
        }
        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        // Number, contact id and owner are added only for an insert. On update they are the
        // where-key, so they stay unchanged.
        if (!isAlreadyExists(number, contactId, currentUserId)) {
            values.put(FIELD_FREEPHOOCON_NUMBER, number);
            values.put(FIELD_FREEPHOOCON_CONTACTID, contactId);
            values.put(FIELD_USER_ID, currentUserId);
            database.insert(TABLE_FREEPHOOCON, null, values);
        } else {
            // For contact 7, number "555" and active user 2, only that row's zalteria_user_id,
            // isSameReseller, otherCapabilities and, when given, image change.
            String whereClause = FIELD_FREEPHOOCON_NUMBER + "= ?" + " AND " +
                    FIELD_FREEPHOOCON_CONTACTID + " = ?" + " AND " +
                    FIELD_USER_ID + " = ?";
            String[] whereArgs = new String[] {
                    number,
                    String.valueOf(contactId),
                    String.valueOf(currentUserId)
            };
            database.update(TABLE_FREEPHOOCON, values, whereClause, whereArgs);
        }
    }

    /**
     * Marks every row of the active user with this number, across all contacts. If no row matches,
     * nothing is created and the update changes zero rows.
     */
    public void updateConnectionAsSameReseller(final String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return;
        }
        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        String whereClause = FIELD_FREEPHOOCON_NUMBER + " = ?" + " AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] { number, String.valueOf(userId) };
        ContentValues values = new ContentValues();
        values.put(FIELD_FREEPHOOCON_SAMERESELLER_CAPS, FULL_CAPABILITY_VALUE);
        database.update(TABLE_FREEPHOOCON, values, whereClause, whereArgs);
    }

    /**
     * imageName is written as given, null or empty included, unlike insertOrUpdateConnection,
     * which skips empty images. Every contact sharing the number under the active user gets the
     * same image.
     */
    public void updateProfileImage(final String number, final String imageName) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        UserDao userDao = UserDao.getInstance();
        long userId = userDao.getActiveUserId();
        if (userId == -1) {
            return;
        }
        SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
        String whereClause =
                FIELD_FREEPHOOCON_NUMBER + " = ?" + " AND " +
                        FIELD_USER_ID + " = ?";
        String[] whereArgs = new String[] { number, String.valueOf(userId) };
        ContentValues values = new ContentValues();
        values.put(FIELD_FREEPHOOCON_PROFILE_IMAGE_NAME, imageName);
        database.update(TABLE_FREEPHOOCON, values, whereClause, whereArgs);
    }

    /**
     * Uses CREATE TABLE IF NOT EXISTS, so running it on a database that already has the table
     * leaves that table unchanged.
     */
    public static String getCreateTableString() {
        return QUERY_FREEPHOOCON_CREATE;
    }
}
