/*
 * Links contacts to profiles in a table whose rows each hold a profile id, a contact id and the
 * active user's id, so each user account sees only its own links. Every instance method first asks
 * UserDao for the active user id. When that id is -1, the method does nothing, returns false or
 * returns an empty list. insertContactInProfile uses the private overloads to clear the contact's
 * existing links before inserting, so through this path a contact keeps one profile per user. The
 * static methods supply the create statement and add the user column with ALTER TABLE.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

/**
 * DAO class to manage the relationship between contact and profiles
 */
public class ProfileContactRelDAO {
    private static final String TAG = "[SDK_IM] -" + ProfileContactRelDAO.class.getSimpleName();
    public static ProfileContactRelDAO mInstance;

    private static final boolean DBG = false;

    public static final String TABLE_PROFILE_CONTACT_REL_TABLE = "profile_contact_rel_table_v1";

    public static final String FIELD_PROFILE_CONTACT_REL_ID = "_id";

    public static final String FIELD_PROFILE_CONTACT_REL_PROFILE_ID = "profile_id";
    /**
     * Positions 1 and 2 hold for queries with a null projection, since the table is created with
     * _id, profile_id, contact_id and user_id in that order.
     */
    public static final int FIELD_PROFILE_CONTACT_REL_PROFILE_INDEX = 1;
    public static final String FIELD_PROFILE_CONTACT_REL_CONTACT_ID = "contact_id";
    public static final int FIELD_PROFILE_CONTACT_REL_CONTACT_ID_INDEX = 2;
    public static final String FIELD_USER_ID = "user_id";
    public static final int FIELD_USER_ID_INDEX = 2;

    /**
     * The table name is written here as a literal and must stay equal to
     * TABLE_PROFILE_CONTACT_REL_TABLE, which every query and the ALTER statement use.
     */
    public static final String SQL_CREATE_PROFILE_CONTACT_REL_TABLE =
            "CREATE TABLE IF NOT EXISTS profile_contact_rel_table_v1(" + " "
                    + FIELD_PROFILE_CONTACT_REL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FIELD_PROFILE_CONTACT_REL_PROFILE_ID + " INTEGER, "
                    + FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " INTEGER, " + FIELD_USER_ID
                    + " INTEGER" + " )";

    private ProfileContactRelDAO() {
    }

    public static ProfileContactRelDAO getInstance() {
        if (null == mInstance) {
            synchronized (ProfileContactRelDAO.class) {
                if (null == mInstance) {
                    mInstance = new ProfileContactRelDAO();
                }
            }
        }

        return mInstance;
    }

    /**
     * Matches on all three columns, so it answers whether this exact profile link exists for the
     * active user, not whether the contact has any profile.
     */
    public boolean isContactExists(long profileId, long contactId) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return false;
        }
        String whereClause = FIELD_PROFILE_CONTACT_REL_PROFILE_ID + " = ? AND "
                + FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        Cursor query = null;
        String[] whereArgs =
                {String.valueOf(profileId), String.valueOf(contactId), String.valueOf(userId)};
        // Any exception from the query is reported as false. The finally block closes the cursor
        // on every exit, including the early return of true.
        try {
            query = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_CONTACT_REL_TABLE, null,
                    whereClause, whereArgs, null, null, null);
            if (null != query) {
                if (query.getCount() > 0) {
                    return true;
                }
            }
        } catch (Exception exception) {
        } finally {
            if (null != query) {
                query.close();
            }
        }
        return false;
    }

    /**
     * Private overload without the profile filter: it is true when the contact is linked to any
     * profile under the active user.
     */
    private boolean isContactExists(long contactId) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return false;
        }
        String whereClause =
                FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        Cursor query = null;
        String[] whereArgs = {String.valueOf(contactId), String.valueOf(userId)};
        try {
            query = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_CONTACT_REL_TABLE, null,
                    whereClause, whereArgs, null, null, null);
            if (null != query) {
                if (query.getCount() > 0) {
                    return true;
                }
            }
        } catch (Exception exception) {
        } finally {
            if (null != query) {
                query.close();
            }
        }
        return false;
    }

    /**
     * Insert into the tables
     */
    public void insertContactInProfile(long profileId, long contactId) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }
        // Clearing the contact's links first means a new profile replaces the old row, and calling
        // twice with the same pair leaves one row, not two.
        if (isContactExists(contactId)) {
            deleteContactFromProfile(contactId);
        }
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_CONTACT_REL_PROFILE_ID, profileId);
        values.put(FIELD_PROFILE_CONTACT_REL_CONTACT_ID, contactId);
        // The row is tagged with the active user id, so only queries made while that user is
        // active will find it.
        values.put(FIELD_USER_ID, userId);

        ZKSDKDataManager.getInstance().insert(TABLE_PROFILE_CONTACT_REL_TABLE, null, values);
    }

    /**
     * Deletes the details from tables
     */
    public void deleteContactFromProfile(long profileId, long contactId) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }
        // Only the link to this profile is removed; links to other profiles and rows of other
        // users stay.
        String whereClause = FIELD_PROFILE_CONTACT_REL_PROFILE_ID + " = ? AND "
                + FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ? AND " + FIELD_USER_ID + " = ?";

        String[] whereArgs =
                {String.valueOf(profileId), String.valueOf(contactId), String.valueOf(userId)};

        ZKSDKDataManager.getInstance().delete(TABLE_PROFILE_CONTACT_REL_TABLE, whereClause,
                whereArgs);
    }

    /**
     * Deletes every profile relation of the contact for the active user
     */
    private void deleteContactFromProfile(long contactId) {
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return;
        }
        String whereClause =
                FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ? AND " + FIELD_USER_ID + " = ?";
        String[] whereArgs = {String.valueOf(contactId), String.valueOf(userId)};

        ZKSDKDataManager.getInstance().delete(TABLE_PROFILE_CONTACT_REL_TABLE, whereClause,
                whereArgs);
    }

    /**
     * get the profiles for the contact id
     */
    public ArrayList<Long> getProfilesForContactId(long contactId) {
        ArrayList<Long> profileIds = new ArrayList<Long>();
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return profileIds;
        }
        String whereClause = FIELD_PROFILE_CONTACT_REL_CONTACT_ID + " = ? AND " + FIELD_USER_ID
                + " = ?";
        String[] selectionArgs = {String.valueOf(contactId), String.valueOf(userId)};
        final Cursor profileContactRels = ZKSDKDataManager.getInstance().query(
                TABLE_PROFILE_CONTACT_REL_TABLE, null, whereClause, selectionArgs, null, null,
                null);
        if (null != profileContactRels) {
            if (profileContactRels.getCount() > 0) {
                profileContactRels.moveToFirst();
                for (int index = 0; index < profileContactRels.getCount(); index++) {
                    profileContactRels.moveToPosition(index);
                    // Each matching row adds its profile id, read at index 1 from the full-column
                    // cursor, in cursor order.
                    profileIds.add(profileContactRels
                            .getLong(FIELD_PROFILE_CONTACT_REL_PROFILE_INDEX));
                }
            }
        }
        // Runs for any non-null cursor, including one with zero rows.
        if (null != profileContactRels) {
            profileContactRels.close();
        }
        return profileIds;
    }

    public static String createProfileContactRelTable() {
        return SQL_CREATE_PROFILE_CONTACT_REL_TABLE;
    }

    public static void addUserId(SQLiteDatabase db){
        // The column is added as INTEGER with no default, so rows that existed before hold a null
        // user_id, and no query here that filters on user_id matches them.
        String sql = "ALTER TABLE " + TABLE_PROFILE_CONTACT_REL_TABLE + " ADD " + ProfileContactRelDAO.FIELD_USER_ID + " INTEGER";
        try {
            // On a table made by SQL_CREATE_PROFILE_CONTACT_REL_TABLE, which already has user_id,
            // execSQL throws, and the catch leaves that table as it is.
            db.execSQL(sql);
        } catch (SQLiteException ex) {
            // column already exists
        }
    }
}
