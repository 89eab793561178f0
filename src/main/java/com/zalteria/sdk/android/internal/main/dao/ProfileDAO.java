/*
 * Stores and reads phone profile rows in a SQLite table, limiting every row read and write to the
 * user id from UserDao's active user and doing nothing, or returning an empty list or null, when
 * that id is -1. All queries and writes go through the ZKSDKDataManager singleton.
 * readProfileFromCursor turns full rows into ZKProfileImpl objects by reading columns at fixed
 * positions, so it depends on the column order of the CREATE TABLE statement. The isActive flag is
 * set from two places: setActiveProfile makes one profile active and deactivates the others, while
 * deletes and SIM inserts call setSimProfileAsActive. Availability and voice mail settings are
 * stored as enum ordinals and read back with values()[ordinal].
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.profile.ZKProfileImpl;

import java.util.ArrayList;

/*
 *  This class is responsible for Inserting/Deleting/Updating of Profile properties.
 */
public class ProfileDAO {

    private static final String TABLE_PROFILE_DAO = "Profile";

    /**
     * Column that ties each profile row to a user; every WHERE clause in this class pairs its own
     * condition with "user_id = ?" bound to the active user id.
     */
    public static final String FIELD_USER_ID = "user_id";

    public static final int FIELD_USER_ID_INDEX = 2;

    private static final String FIELD_PROFILE_ID = "id";

    private static final String FIELD_PROFILE_NAME = "profileName";

    private static final String FIELD_PROFILE_PK_ID = "_id";

    private static final String FIELD_PROFILE_ISACTIVE = "isActive";

    private static final String FIELD_PROFILE_EXPIRY_DATE = "expiryDate";

    private static final String FIELD_PROFILE_ACTIVATION_DATE = "activationDate";

    private static final String FIELD_PROFILE_CALL_BADGE_COUNT = "callBadgeCount";

    private static final String FIELD_PROFILE_MUTE_NOTIFICATION = "muteNotifications";

    private static final String FIELD_PROFILE_IS_SIM_PROFILE = "isSIMProfile";

    private static final String FIELD_PROFILE_IM_BADGE_COUNT = "imBadgeCount";

    private static final String FIELD_PROFILE_SMS_BADGE_COUNT = "smsBadgeCount";

    private static final String FIELD_PROFILE_PHONE_NUMBER = "phoneNumber";

    private static final String FIELD_PROFILE_VOICE_MAIL_BADGE_COUNT = "voicemailBadgeCount";

    private static final String FIELD_PROFILE_PROFILE_IMAGE_SERVER_PATH = "profileImageServerPath";

    private static final String FIELD_PROFILE_STATUS = "profile_status";

    private static final String FIELD_PROFILE_IS_SYNCED_WITH_SERVER = "isSyncedWithServer";

    private static final String FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED = "isProfileImageDownloaded";

    private static final String FIELD_PROFILE_IMAGE_LOCAL_PATH = "profileImageLocalPath";

    private static final String FIELD_PROFILE_COUNTRY = "country";

    private static final String FIELD_PROFILE_CITY = "city";

    private static final String FIELD_PROFILE_STATE = "state";

    private static final String FIELD_PROFILE_IS_FREE = "is_free_vn";

    private final static String FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH = "voiceMailLocalPath";

    private final static String FIELD_PROFILE_VOICE_MAIL_SETTINGS = "voiceMailSettings";

    private static final String FIELD_PROFILE_PROFILE_STATE = "profile_state";

    /**
     * The column order here sets the positions that the *_INDEX constants and
     * readProfileFromCursor rely on: _id is 0, id is 1, and so on up to voiceMailLocalPath at 24
     * and user_id last at 25. Inserting or reordering a column here shifts every later index. IF
     * NOT EXISTS makes running this statement against an existing database a no-op.
     */
    private static final String SQL_CREATE_PROFILE_TABLE = "CREATE TABLE " + "IF NOT EXISTS "
            + TABLE_PROFILE_DAO + " ( " + FIELD_PROFILE_PK_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_PROFILE_ID + " TEXT, "
            + FIELD_PROFILE_NAME + " TEXT, " + FIELD_PROFILE_ISACTIVE + " INTEGER, "
            + FIELD_PROFILE_EXPIRY_DATE + " TEXT, " + FIELD_PROFILE_ACTIVATION_DATE + " TEXT, "
            + FIELD_PROFILE_CALL_BADGE_COUNT + " INTEGER, " + FIELD_PROFILE_MUTE_NOTIFICATION
            + " INTEGER, " + FIELD_PROFILE_IS_SIM_PROFILE + " INTEGER, "
            + FIELD_PROFILE_IM_BADGE_COUNT + " INTEGER, " + FIELD_PROFILE_VOICE_MAIL_BADGE_COUNT
            + " INTEGER, " + FIELD_PROFILE_SMS_BADGE_COUNT + " INTEGER, "
            + FIELD_PROFILE_PHONE_NUMBER + " TEXT, "
            + FIELD_PROFILE_PROFILE_IMAGE_SERVER_PATH + " TEXT, "
            + FIELD_PROFILE_IS_SYNCED_WITH_SERVER + " INTEGER, "
            + FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED + " INTEGER, "
            + FIELD_PROFILE_IMAGE_LOCAL_PATH + " TEXT, " + FIELD_PROFILE_PROFILE_STATE + " INTEGER, "
            + FIELD_PROFILE_STATUS + " INTEGER, " + FIELD_PROFILE_COUNTRY + " TEXT, "
            + FIELD_PROFILE_CITY + " TEXT, " + FIELD_PROFILE_STATE + " TEXT, "
            + FIELD_PROFILE_IS_FREE + " INTEGER, " + FIELD_PROFILE_VOICE_MAIL_SETTINGS + " INTEGER, "
            + FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH + " VARCHAR," + FIELD_USER_ID + " INTEGER" +" );";

    /**
     * Cursor positions for a full-row query, meaning a null projection, which returns the columns
     * in CREATE TABLE order. These are only valid for cursors from such queries, not for queries
     * that select a narrower column list.
     */
    private static final int FIELD_PROFILE_ID_INDEX = 1;

    private static final int FIELD_PROFILE_PK_ID_INDEX = 0;

    private static final int FIELD_PROFILE_IS_SIM_PROFILE_INDEX = 8;

    private static final int FIELD_PROFILE_ISACTIVE_INDEX = 3;

    private static final int FIELD_PROFILE_EXPIRY_DATE_INDEX = 4;

    private static final int FIELD_PROFILE_NAME_INDEX = 2;

    /**
     * phoneNumber follows twelve earlier columns (_id, id, profileName, isActive, expiryDate,
     * activationDate, three badge counts, muteNotifications, isSIMProfile, smsBadgeCount), so it
     * sits at position 12.
     */
    private static final int FIELD_PROFILE_PHONE_NUMBER_INDEX = 12;

    private static final int FIELD_PROFILE_IMAGE_LOCAL_PATH_INDEX = 16;

    private static final int FIELD_PROFILE_COUNTRY_INDEX = 19;

    private static final int FIELD_PROFILE_CITY_INDEX = 20;

    private static final int FIELD_PROFILE_STATE_INDEX = 21;

    /**
     * profile_status comes right after profile_state (17) in the schema, so it sits at position
     * 18. Country, city and state follow at 19 to 21.
     */
    private static final int FIELD_PROFILE_STATUS_INDEX = 18;

    private static final int FIELD_PROFILE_VOICE_MAIL_SETTINGS_INDEX = 23;

    /**
     * voiceMailLocalPath is the second-to-last column, after is_free_vn (22) and voiceMailSettings
     * (23). user_id follows it at 25.
     */
    private static final int FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH_INDEX = 24;

    private final static String TAG = "[" + "PROFILE" + "]" + " -"
            + ProfileDAO.class.getSimpleName();

    private final static boolean DBG = false;

    /**
     * Lazily created single instance. The class keeps no per-instance state, so every caller of
     * getInstance shares the same stateless helper.
     */
    private static ProfileDAO mInstance = null;

    private ProfileDAO() {

    }

    /**
     * Adds the user_id column to a Profile table that lacks it. If the column already exists, the
     * ALTER fails with SQLiteException and the exception is swallowed, so calling this more than
     * once is harmless. An added column is appended last, which matches its position in the CREATE
     * statement.
     */
    public static void addUserId(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE "+TABLE_PROFILE_DAO+" ADD "+FIELD_USER_ID+" INTEGER";
            db.execSQL(sql);
        }catch (SQLiteException e){
        }

    }

    /**
     * Closes a cursor that may be null and ignores any exception from close, so callers can call
     * it on every path without their own checks.
     */
    private void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Double-checked creation: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads from each building one.
     */
    public static ProfileDAO getInstance() {
        if (mInstance == null) {
            synchronized (ProfileDAO.class) {
                if (mInstance == null) {
                    mInstance = new ProfileDAO();
                }
            }
        }
        return mInstance;
    }

    /**
     * Builds a ZKProfileImpl from the cursor's current row using the fixed column positions. The
     * cursor must come from a query with a null projection on this table. Columns such as the
     * badge counts, is_free_vn and profile_state are not read into the object.
     */
    private ZKProfileImpl readProfileFromCursor(Cursor cursor) {
        ZKProfileImpl zkProfileImpl = new ZKProfileImpl();
        zkProfileImpl.setId(cursor.getLong(FIELD_PROFILE_PK_ID_INDEX));
        zkProfileImpl.setProfileId(cursor.getString(FIELD_PROFILE_ID_INDEX));
        zkProfileImpl.setProfileNumber(cursor.getString(FIELD_PROFILE_PHONE_NUMBER_INDEX));
        zkProfileImpl.setProfileName(cursor.getString(FIELD_PROFILE_NAME_INDEX));
        zkProfileImpl.setExpire(cursor.getString(FIELD_PROFILE_EXPIRY_DATE_INDEX));
        // Boolean flags are stored as INTEGER and only the value 1 counts as true. A NULL column
        // reads as 0, so it gives false.
        zkProfileImpl.setSimProfile(cursor.getInt(FIELD_PROFILE_IS_SIM_PROFILE_INDEX) == 1);
        zkProfileImpl.setActive(cursor.getInt(FIELD_PROFILE_ISACTIVE_INDEX) == 1);
        zkProfileImpl.setCountry(cursor.getString(FIELD_PROFILE_COUNTRY_INDEX));
        zkProfileImpl.setCity(cursor.getString(FIELD_PROFILE_CITY_INDEX));
        zkProfileImpl.setState(cursor.getString(FIELD_PROFILE_STATE_INDEX));

        String local_path = cursor.getString(FIELD_PROFILE_IMAGE_LOCAL_PATH_INDEX);
        // The image URI is set only for a non-empty stored path, so a NULL or "" path leaves the
        // object's image unset. The primary key from the row is passed along with the path.
        if(!TextUtils.isEmpty(local_path)){
            zkProfileImpl.setProfileImageUri(local_path ,zkProfileImpl.getId());
        }

        int status = cursor.getInt(FIELD_PROFILE_STATUS_INDEX);
        // Negative stored values are clamped to the first constant; for example, -1 becomes 0 and
        // maps to values()[0]. The value must still be below the number of AvailabilityStatus
        // constants, or the array lookup throws ArrayIndexOutOfBoundsException.
        if(status < 0){
            status = 0;
        }
        zkProfileImpl.setAvailability(Profile.AvailabilityStatus.values()[status]);

        int voiceMailSetting = cursor.getInt(FIELD_PROFILE_VOICE_MAIL_SETTINGS_INDEX);
        // Same clamp as for availability: a negative setting maps to the first VoiceMailSetting
        // constant. Values written by this class are ordinals, or ordinal strings that SQLite's
        // INTEGER affinity stores as numbers.
        if(voiceMailSetting < 0){
            voiceMailSetting = 0;
        }
        zkProfileImpl.setVoiceMailSetting(Profile.VoiceMailSetting.values()[voiceMailSetting]);

        zkProfileImpl.setVoiceMailPath(cursor.getString(FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH_INDEX));

        return zkProfileImpl;
    }

    /**
     * Runs two updates for the active user: every row with isSIMProfile = 1 is set active, then
     * every row with isSIMProfile = 0 is set inactive. The same WHERE text is reused with the
     * first argument switched from 1 to 0. If the user has no SIM row, every row ends up inactive.
     */
    private void setSimProfileAsActive() {

        /* Make the SIM profiles active and all other profiles inactive */

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        // Both arguments are bound as strings; SQLite compares them with the INTEGER columns after
        // type affinity conversion.
        String where = FIELD_PROFILE_IS_SIM_PROFILE + " = ? AND " +FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                String.valueOf(1),String.valueOf(userId)
        };

        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_ISACTIVE, 1);

        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);

        ContentValues notActiveValues = new ContentValues();
        notActiveValues.put(FIELD_PROFILE_ISACTIVE, 0);

        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, notActiveValues, where, new String[] {
                String.valueOf(0),String.valueOf(userId)
        });

    }

    /**
     * Clears isActive on every row of the active user whose id differs from the given profile's
     * id. Rows with a NULL id are not matched, because "!=" against NULL is never true in SQL.
     */
    private void updateAllInActiveExceptProfile(Profile profile) {
        if (profile == null) {
            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        // new value for one column
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_ISACTIVE, 0);

        // every row of this user except the given profile
        String where = FIELD_PROFILE_ID + " != ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                profile.getProfileId() ,String.valueOf(userId)
        };

        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);
    }

    /**
     * Stores a new voice mail setting for the profile with the given profile id.
     * @param whereArg profile id
     * @param updatedColumn new voice mail setting value
     */
    private void updateField(String whereArg, String updatedColumn) {
        // new value for one column
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, updatedColumn);

        // Passes the values to the ContentValues overload, which matches the row by profile id and
        // active user.
        updateField(whereArg, values);
    }

    /**
     * A null profile is ignored. Otherwise the delete is done by the profile's id column through
     * deleteProfile(String).
     */
    public void deleteProfile(Profile profile) {

        if (profile == null) {
            return;
        }
        deleteProfile(profile.getProfileId());

    }
    
    /**
     * Deletes by the _id primary key instead of the id column. The SIM re-activation runs after
     * the delete, so the removed row plays no part in it, and it runs even when the deleted row
     * was not active.
     */
    public void deleteProfileById(long id) {

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        String where = FIELD_PROFILE_PK_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                String.valueOf(id),String.valueOf(userId)
        };

        ZKSDKDataManager.getInstance().delete(TABLE_PROFILE_DAO, where, whereArgs);
        setSimProfileAsActive();
    }

    /**
     * Returns every row of the active user whose isActive is 0, in whatever order the query gives,
     * since no ORDER BY is set. It returns an empty list when there is no active user or no
     * matching row.
     */
    public ArrayList<Profile> getAllInActiveProfile() {
        ArrayList<Profile> profiles = new ArrayList<Profile>();

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profiles;

        String selection = FIELD_PROFILE_ISACTIVE + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] selectionArgs = {
                "0",String.valueOf(userId)
        };

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, selection,
                selectionArgs, null, null, null);
        // moveToPosition(i) sets the row on each pass, so the loop reads rows 0 to getCount()-1. A
        // null cursor or zero rows skips the loop and the list stays empty.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ZKProfileImpl profile = readProfileFromCursor(cursor);
                profiles.add(profile);
            }
        }
        closeCursor(cursor);
        return profiles;
    }

    /**
     * Same scan as getAllInActiveProfile, but selects rows whose isSIMProfile is 0.
     */
    public ArrayList<Profile> getAllNonSimProfile() {
        ArrayList<Profile> profiles = new ArrayList<Profile>();

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profiles;

        String selection = FIELD_PROFILE_IS_SIM_PROFILE + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] selectionArgs = {
                "0",String.valueOf(userId)
        };

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, selection,
                selectionArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ZKProfileImpl profile = readProfileFromCursor(cursor);
                profiles.add(profile);
            }
        }
        closeCursor(cursor);
        return profiles;
    }

    /**
     * Loads every profile row of the active user.
     */
    public ArrayList<Profile> getAllProfile() {
        ArrayList<Profile> profiles = new ArrayList<Profile>();
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profiles;

        String where = FIELD_USER_ID+" = ?";
        String[] whereArgs = {String.valueOf(userId)};
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, where, whereArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ZKProfileImpl profile = readProfileFromCursor(cursor);
                profiles.add(profile);
            }
        }
        closeCursor(cursor);
        return profiles;
    }

    /**
     * Queries only the id column, so position 0 in the cursor is the id, not the _id key used by
     * readProfileFromCursor. The list may include null entries for rows whose id column is NULL.
     */
    public ArrayList<String> getAllProfileIds() {
        ArrayList<String> profileIds = new ArrayList<String>();
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profileIds;

        String where = FIELD_USER_ID+" = ?";
        String[] whereArgs = {String.valueOf(userId)};
        String[] columns = new String[] {
                FIELD_PROFILE_ID
        };
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, columns, where, whereArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String profileId = cursor.getString(0);
                profileIds.add(profileId);
            }
        }
        closeCursor(cursor);
        return profileIds;
    }

    /**
     * Returns the first row of the active user with isActive = 1. With several active rows, which
     * one comes first depends on the query's order. Any exception while reading is swallowed and
     * null is returned, and the cursor is closed in finally on every path.
     */
    public Profile getCurrentActiveProfile() {
        Profile profile = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profile;

        String where = FIELD_PROFILE_ISACTIVE + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = {
                "1",String.valueOf(userId)
        };

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, where,
                whereArgs, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                profile = readProfileFromCursor(cursor);
            }
        } catch (Exception e) {
        }finally {
            closeCursor(cursor);
        }
        return profile;

    }

    /**
     * Looks up the first profile of the active user whose stored phone number equals the argument
     * exactly, with no normalization of the number.
     */
    public Profile getProfileForPhoneNumber(String phonenumber) {
        Profile profile = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profile;

        String where = FIELD_PROFILE_PHONE_NUMBER + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = {
                phonenumber ,String.valueOf(userId)
        };

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, where,
                whereArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            profile = readProfileFromCursor(cursor);
        }

        closeCursor(cursor);
        return profile;
    }

    /**
     * Negative ids return null before any query, since the AUTOINCREMENT key starts at 1.
     */
    public Profile getProfileForProfilePkId(long id) {
        Profile profile = null;

        if (id < 0) {
            return profile;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profile;

        String where = FIELD_PROFILE_PK_ID + "  = ? AND "+FIELD_USER_ID+" = ?";

        String[] whereArgs = new String[] {
                String.valueOf(id),String.valueOf(userId)
        };

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, where,
                whereArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            profile = readProfileFromCursor(cursor);
        }
        closeCursor(cursor);
        return profile;

    }

    /**
     * A null or empty number returns null without a query. Otherwise only the id column is
     * selected and read at position 0.
     */
    public String getProfileIdForPhoneNumber(String phoneNumber) {

        String profileId = null;

        if (TextUtils.isEmpty(phoneNumber)) {
            return profileId;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profileId;

        String where = FIELD_PROFILE_PHONE_NUMBER + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = {
                phoneNumber, String.valueOf(userId)
        };
        String[] columns = new String[] {
                FIELD_PROFILE_ID
        };
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, columns, where,
                whereArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            profileId = cursor.getString(0);
        }
        closeCursor(cursor);
        return profileId;
    }

    /**
     * Return values differ by case: null when there is no active user, "" when no row matches, and
     * otherwise the stored name, which is itself null if the column is NULL.
     */
    public String getProfileNameByPkId(long primaryId) {

        String profileName = "";

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return null;

        String where = FIELD_PROFILE_PK_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                String.valueOf(primaryId),String.valueOf(userId)
        };

        String[] columns = new String[] {
                FIELD_PROFILE_NAME
        };

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, columns, where,
                whereArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            profileName = cursor.getString(0);
        }

        closeCursor(cursor);
        return profileName;
    }

    /**
     * Returns the first SIM-flagged profile of the active user, or null if there is none.
     */
    public Profile getSimProfile() {
        Profile profile = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return profile;

        String where = FIELD_PROFILE_IS_SIM_PROFILE + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = {
                "1",String.valueOf(userId)
        };

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, where,
                whereArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            profile = readProfileFromCursor(cursor);
        }

        closeCursor(cursor);
        return profile;
    }

    /**
     * Looks up a full profile by the id column for the active user. A query or read exception is
     * swallowed and null is returned, so callers cannot tell a failure from "not found".
     * insertProfile relies on this method for its duplicate check.
     */
    public Profile getZKProfileUsingProfileId(String profileId) {
        Cursor cursor = null;
        ZKProfileImpl zkprofile = null;
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return zkprofile;

        String where = FIELD_PROFILE_ID + "  = ? AND "+FIELD_USER_ID+" = ?";

        String[] whereArgs = new String[] {
                profileId,String.valueOf(userId) 
        };

        try{
            cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, where,
                        whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                zkprofile = readProfileFromCursor(cursor);
            }
        }catch(Exception e){
        }finally {

            closeCursor(cursor);
        }
        return zkprofile;
    }

    /**
     * Short form of insertProfile that passes false for freeVN and 0 for both voice mail
     * arguments.
     */
    public void insertProfile(String profileId, String phoneNumber, String profileName,
            String countryName, String stateName, String cityName,
            String expiryDate, boolean isSimProfile) {
        insertProfile(profileId, phoneNumber, profileName, countryName, stateName, cityName,expiryDate, isSimProfile, false ,0,0);
    }

    /**
     * Sets the given profile active first, then deactivates every other row of the user. If no row
     * has the profile's id, the first update changes nothing, but the second still clears all the
     * others, leaving no active profile.
     */
    public void setActiveProfile(Profile profile) {
        if (profile == null) {
            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        String where = FIELD_PROFILE_ID + " = ?  AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                profile.getProfileId(),String.valueOf(userId)
        };

        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_ISACTIVE, 1);

        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);

        /* All other thing should be made as inactive */
        updateAllInActiveExceptProfile(profile);
    }

    /**
     * Stores the enum's ordinal, which readProfileFromCursor maps back with values()[ordinal].
     * Reordering AvailabilityStatus constants would therefore change the meaning of stored rows.
     * status must be non-null.
     */
    public void updateAvailabilityStatus(long profilePkId, Profile.AvailabilityStatus status) {

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_STATUS, status.ordinal());
        String where = FIELD_PROFILE_PK_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                String.valueOf(profilePkId),String.valueOf(userId)
        };
        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);

    }

    /**
     * Sets the voice mail setting to the Custom ordinal, stored as numeric text, together with the
     * file path, matching the row by profile id. currentProfile must be non-null; the active-user
     * check happens inside updateField.
     */
    public void updateCustomVoiceMail(String filelocalpath, Profile currentProfile) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS,
                String.valueOf(Profile.VoiceMailSetting.Custom.ordinal()));
        contentValues.put(FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH, filelocalpath);
        /* Update the profile with new voice mail */
        updateField(currentProfile.getProfileId(), contentValues);
    }

    /**
     * Overwrites name, location, expiry, free flag, voice mail setting, status and phone number in
     * one update, keyed by the profile's id column. Null string arguments are written as NULL. The
     * two ints are stored as given, so callers must pass values that readProfileFromCursor can map
     * to enum constants.
     */
    public void updateProfile(Profile profile, String profileName, String country, 
        String state, String city, String expiryDate,boolean freeVn, int typeOfChangedVoicemails, int availabilityStatus,
        String profileNumber) {

        if (profile == null) {
            return;
            
        }

        final ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_NAME, profileName);
        values.put(FIELD_PROFILE_COUNTRY, country);
        values.put(FIELD_PROFILE_EXPIRY_DATE, expiryDate);
        values.put(FIELD_PROFILE_STATE, state);
        values.put(FIELD_PROFILE_CITY, city);
        values.put(FIELD_PROFILE_IS_FREE, freeVn ? 1 : 0);
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, typeOfChangedVoicemails);
        values.put(FIELD_PROFILE_STATUS, availabilityStatus);
        values.put(FIELD_PROFILE_PHONE_NUMBER, profileNumber);

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        final String where = FIELD_PROFILE_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        
        final String[] whereArgs = new String[] {
            profile.getProfileId(),String.valueOf(userId)
        };

        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);

    }


    /**
     * Matches by phone number, so every row of the active user with that number gets the new
     * expiry date. A null number becomes the text "null" through String.valueOf.
     */
    public void updateProfileExpiryDate(String profileNumber, String expiryDate) {
        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_EXPIRY_DATE, expiryDate);

        String where = FIELD_PROFILE_PHONE_NUMBER + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                String.valueOf(profileNumber),String.valueOf(userId)
        };
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);
    }

    /**
     * Keys the row by the _id primary key. A null localUri is ignored, so the stored path is never
     * cleared through this method.
     */
    public void updateProfileImage(long profilePkId, String localUri) {
        if (localUri == null) {
            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return ;

        String where = FIELD_PROFILE_PK_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                String.valueOf(profilePkId),String.valueOf(userId)
        };

        /*
         * Store the new image local path and mark the image as not
         * downloaded yet
         */
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_IMAGE_LOCAL_PATH, localUri);
        values.put(FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED, 0);
        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);
    }

    /**
     * Sets the image-downloaded flag to the given value for the row with this profile id. A null
     * id is ignored.
     */
    public void updateProfileImageSyncStatus(String profileId, int i) {
        if (profileId == null) {
            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;


        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED, i);
        String where = FIELD_PROFILE_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] { profileId ,String.valueOf(userId)};
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);

    }

    /**
     * Like updateProfileImage, but keyed by the id column and with the download flag supplied by
     * the caller instead of reset to 0.
     */
    public void updateProfileImageUsingProfileId(String profileId, String path, int downloadStatus) {

        if (path == null) {
            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        // new value for one column
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_IMAGE_LOCAL_PATH, path);
        values.put(FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED, downloadStatus);
        // which row to update, based on the ID
        String where = FIELD_PROFILE_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
            String.valueOf(profileId),String.valueOf(userId)
        };
        
        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);
    }
    

    /**
     * Despite its name, profileId here is matched against the _id primary key column, not the id
     * column.
     */
    public void updateProfileName(long profileId, String name) {

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_NAME, name);
        String where = FIELD_PROFILE_PK_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
                String.valueOf(profileId),String.valueOf(userId)
        };

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);
    }

    /**
     * Stores the file path and switches the setting to Custom for the row with this profile id. A
     * null path is ignored.
     */
    public void updateProfileVoiceMail(String profileUsingId, String filePath) {
        if (filePath == null) {
            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        // new value for one column
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH, filePath);
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS,
                String.valueOf(Profile.VoiceMailSetting.Custom.ordinal()));
        // which row to update, based on the ID
        String where = FIELD_PROFILE_ID + " = ? AND "+FIELD_USER_ID+" = ?";
        
        String[] whereArgs = new String[] {
           profileUsingId,String.valueOf(userId)
        };

        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);
    }

    /**
     * Stores the setting's ordinal as text through updateField; SQLite keeps it as an integer
     * because of the column's INTEGER affinity. Both arguments must be non-null.
     */
    public void updateVoiceMailSettings(Profile.VoiceMailSetting voiceMailSetting, Profile profile) {

        updateField(profile.getProfileId(), String.valueOf(voiceMailSetting.ordinal()));
    }

    /**
     * Deletes by the id column for the active user, then re-applies the SIM-active rule to the
     * remaining rows.
     */
    public void deleteProfile(String profileId) {

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        String where = FIELD_PROFILE_ID + " = ?  AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
           profileId,String.valueOf(userId)
        };

        ZKSDKDataManager.getInstance().delete(TABLE_PROFILE_DAO, where, whereArgs);
        setSimProfileAsActive();
    }

    /**
     * Does nothing when there is no active user or when the active user already has a row with
     * this profile id, so repeated inserts of one id keep the first row. New rows start inactive,
     * in the Created profile state, and carry the active user's id.
     */
    public void insertProfile(String profileId, String phoneNumber, String profileName,
            String country, String state, String city, String expiryDate, boolean isSimProfile,
            boolean freeVN, int voiceMailSetting, int typeOfChangedVoiceMail) {

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        if(getZKProfileUsingProfileId(profileId) != null ){
            return;
        }

        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_ID, profileId);
        values.put(FIELD_PROFILE_PHONE_NUMBER, phoneNumber);
        values.put(FIELD_PROFILE_NAME, profileName);
        values.put(FIELD_PROFILE_COUNTRY, country);
        values.put(FIELD_PROFILE_EXPIRY_DATE, expiryDate);
        values.put(FIELD_PROFILE_STATE, state);
        values.put(FIELD_PROFILE_CITY, city);
        values.put(FIELD_PROFILE_ISACTIVE, 0);
        values.put(FIELD_PROFILE_PROFILE_STATE, Profile.ProfileState.Created.ordinal());
        values.put(FIELD_PROFILE_IS_FREE, freeVN ? 1 : 0);
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, voiceMailSetting);
        values.put(FIELD_PROFILE_STATUS, 0);
        values.put(FIELD_USER_ID, userId);
        values.put(FIELD_PROFILE_STATUS, typeOfChangedVoiceMail);

        
        // Stored as 1 or 0 so that the "= 1" and "= 0" filters used by the SIM queries match.
        values.put(FIELD_PROFILE_IS_SIM_PROFILE, isSimProfile ? 1 : 0);

        ZKSDKDataManager.getInstance().insert(TABLE_PROFILE_DAO, null, values);

        // After a SIM insert, SIM rows become active and all non-SIM rows inactive. A non-SIM
        // insert leaves the existing active profile unchanged.
        if (isSimProfile) {
            /*
             * A newly inserted SIM profile is made the active one.
             */
            setSimProfileAsActive();
        }
    }

    /**
     * Shared update for the voice mail methods keyed by profile id. SQLite treats "==" the same as
     * "=", so the WHERE clause matches rows exactly as the other methods do.
     */
    private void updateField(String whereArg, ContentValues contentValues) {

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        // which row to update, based on the ID
        String where = FIELD_PROFILE_ID + " == ? AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
            whereArg,String.valueOf(userId)
        };

        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, contentValues, where, whereArgs);
    }

    /**
     * Same as the String overload, but matches the row by the _id primary key.
     */
    public void updateProfileVoiceMail(long profilePkId, String filePath) {

        if (filePath == null) {
            return;
        }

        long userId = UserDao.getInstance().getActiveUserId();
        if(userId == -1L) return;

        // new value for one column
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH, filePath);
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS,
                String.valueOf(Profile.VoiceMailSetting.Custom.ordinal()));
        // which row to update, based on the ID
        String where = FIELD_PROFILE_PK_ID + " = ?  AND "+FIELD_USER_ID+" = ?";
        String[] whereArgs = new String[] {
              String.valueOf(profilePkId),String.valueOf(userId)
        };

        // update operation
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, where, whereArgs);
    }

    /**
     * Returns the CREATE TABLE IF NOT EXISTS statement for the database setup code. It already
     * includes user_id, so addUserId is only needed for tables that lack that column.
     */
    public static String getCreateProfileTableQuery() {
        return SQL_CREATE_PROFILE_TABLE;
    }

}
