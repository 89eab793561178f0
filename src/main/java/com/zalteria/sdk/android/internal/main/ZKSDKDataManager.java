/*
 * Owns the SDK's single SQLite database file and its schema. initDataBase must run once with a
 * Context before getInstance, which otherwise throws. The constructor opens a writable database
 * through the nested SQLiteOpenHelper and keeps it in the inherited mDatabase field. The helper
 * builds every table on a fresh install. On upgrade it applies, in ascending order, each step
 * whose version is above the stored one, so a device several versions behind replays all the steps
 * in between.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.internal.block.BlockUserDAO;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.innerapi.model.User;
import com.zalteria.sdk.android.internal.main.dao.AddressBookContactsDAO;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;
import com.zalteria.sdk.android.internal.main.dao.CallSubLogDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupIdentifiersTable;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupTable;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.DestinationRatesDAO;
import com.zalteria.sdk.android.internal.main.dao.PendingInvitationItemDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileContactRelDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;

public class ZKSDKDataManager extends ZKDBManager {

    /**
     * File name and schema version handed to SQLiteOpenHelper; raising the version makes Android
     * call onUpgrade with the old number on the next open.
     */
    private static final String DATABASE_NAME = "sdk_data.db";
    private static final int DATABASE_VERSION = 21;
    private static ZKSDKDataManager mInstance;

    private ZKSDKDataManager(Context application) {
        // getWritableDatabase is the call that triggers onCreate or onUpgrade; a database already
        // held in the inherited field is reused instead.
        if (mDatabase == null) {
            mDatabase = new DatabaseWrapper(application).getWritableDatabase();
        }
    }

    public static ZKSDKDataManager getInstance() {
        // Fails fast because no Context is available here to create the instance.
        if (null == mInstance) {
            throw new RuntimeException("Must run initDataBase(Application application) " +
                    "before an instance can be obtained");
        }
        return mInstance;
    }

    public static void initDataBase(Context application) {
        // Later calls are ignored, so only the first Context given is used to open the database.
        if (mInstance == null) {
            mInstance = new ZKSDKDataManager(application);
        }
    }

    private static class DatabaseWrapper extends SQLiteOpenHelper {

        public DatabaseWrapper(Context application) {
            super(application, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CallLogDAO.createCallLogTable());
            db.execSQL(DestinationRatesDAO.createDestinationRatesTable());
            db.execSQL(ContactGroupTable.createContactGroupTable());
            db.execSQL(ZalteriaConnectionDAO.getCreateTableString());
            db.execSQL(CallSubLogDAO.createCallSubLogTable());
            db.execSQL(ContactGroupIdentifiersTable.getCreateTableString());
            db.execSQL(PendingInvitationItemDAO.createPendingInvitationTable());
            db.execSQL(ContactImageQueueDAO.getInstance().getCreateImageQueueTable());
            db.execSQL(BlockUserDAO.createBlockUserTable());
            db.execSQL(UserDao.getCreateUserTableQuery());
            db.execSQL(ProfileDAO.getCreateProfileTableQuery());
            db.execSQL(ProfileContactRelDAO.createProfileContactRelTable());
            db.execSQL(AddressBookContactsDAO.getCreateTableString());
            db.execSQL(ProfileContactRelDAO.createProfileContactRelTable());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                db.execSQL(ContactGroupTable.createContactGroupTable());
                db.execSQL(ContactGroupIdentifiersTable.getCreateTableString());
            }
            if (oldVersion < 4) {
                // Dropping and recreating gives the table its current definition; any rows it held
                // are lost.
                db.execSQL("DROP TABLE IF EXISTS contact_group_identifiers");
                db.execSQL(ContactGroupIdentifiersTable.getCreateTableString());
            }
            if (oldVersion < 5) {
                db.execSQL(ZalteriaConnectionDAO.getCreateTableString());
                db.execSQL(AddressBookContactsDAO.getCreateTableString());
            }
            if (oldVersion < 8) {
                db.execSQL(CallSubLogDAO.createCallSubLogTable());
            }
            if (oldVersion < 9) {
                db.execSQL(ContactGroupIdentifiersTable.getCreateTableString());
                db.execSQL("DROP TABLE IF EXISTS contact_group_contacts");
            }
            if (oldVersion < 10) {
                // Old tables are removed and the sub-log table is rebuilt empty before being
                // filled from call_logs below.
                db.execSQL("DROP TABLE IF EXISTS contacts");
                db.execSQL("DROP TABLE IF EXISTS raw_contacts");
                db.execSQL("DROP TABLE IF EXISTS identifiers");
                db.execSQL("DROP TABLE IF EXISTS call_sub_logs");
                db.execSQL(CallSubLogDAO.createCallSubLogTable());
                // copy every existing call log into the recreated sub-log table
                Cursor c = db.query("call_logs", null, null, null, null, null, null);
                CallLogDAO callLogDAO = CallLogDAO.getInstance();
                if (c != null) {
                    // Rows are visited by position from 0 to getCount() - 1, and each call log
                    // yields exactly one sub-log row; for example, three call logs give three
                    // sub-log rows. The cursor is closed only after the loop.
                    for (int i = 0; i < c.getCount(); i++) {
                        c.moveToPosition(i);
                        CallLog callLog = callLogDAO.readCallLogFromCursor(c);
                        ContentValues values = new ContentValues();
                        values.put("call_log_id", Long.valueOf(callLog.getCallLogId()));
                        values.put("phone_number", callLog.getValue());
                        values.put("timestamp", Long.valueOf(callLog.getTimestamp()));
                        values.put("duration", Integer.valueOf(callLog.getLastDuration()));
                        db.insert("call_sub_logs", null, values);
                    }
                    c.close();
                }
            }
            if (oldVersion < 11) {
                db.execSQL("DROP TABLE IF EXISTS zalteria_connections");
                db.execSQL(ZalteriaConnectionDAO.getCreateTableString());
            }
            if (oldVersion < 12) {
                // The where clause "1" matches every row, so this empties the table but keeps its
                // structure.
                db.delete("zalteria_connections", "1", null);

            }
            if (oldVersion < 13) {
                CallLogDAO.addUnSeenLogField(db);
            }
            if (oldVersion < 14) {
                db.execSQL(PendingInvitationItemDAO.createPendingInvitationTable());
            }
            if (oldVersion < 15) {
                CallLogDAO.addProfileId(db);
            }
            if (oldVersion < 16) {
                // Uses the db handle being upgraded, because on the first open the manager's own
                // field is set only after getWritableDatabase returns.
                AddressBookContactsDAO.getInstance().deleteAllAddressbookContacts(db);
            }
            if (oldVersion < 17) {
                ZalteriaConnectionDAO.addProfileImageToTablet(db);
                db.execSQL(ContactImageQueueDAO.getInstance().getCreateImageQueueTable());
            }
            if (oldVersion < 18) {
                CallSubLogDAO.addCallId(db);
            }
            if (oldVersion < 19) {
                db.execSQL(BlockUserDAO.createBlockUserTable());
            }
            if (oldVersion < 20) {
                // The user table is created before the legacy user is added. That user is built
                // from stored config and settings values, and the id returned for it is handed to
                // each table's addUserId step along with the same db.
                db.execSQL(UserDao.getCreateUserTableQuery());
                db.execSQL(ProfileDAO.getCreateProfileTableQuery());
                db.execSQL(AddressBookContactsDAO.getCreateTableString());
                User user = new User();
                user.domainName = ZKConfigHelper.getInstance().getDomainName();
                user.domainUserName = ZKConfigHelper.getInstance().getUserName();
                user.domainPassword = ZKConfigHelper.getInstance().getPassword();
                SettingsManager manager = SettingsManager.getInstance();
                user.user = manager.getCustomerId();
                user.customerId = manager.getUsername();
                user.userToken = manager.getUserToken();
                long userId = UserDao.getInstance().addUserIdInLegacyAccount(db, user);
                CallLogDAO.addUserId(db, userId);
                DestinationRatesDAO.addUserId(db, userId);
                BlockUserDAO.addUserId(db, userId);
                ContactGroupTable.addUserId(db, userId);
                ZalteriaConnectionDAO.addUserId(db, userId);
                CallSubLogDAO.addUserId(db, userId);
                ContactGroupIdentifiersTable.addUserId(db, userId);
                ContactImageQueueDAO.addUserId(db, userId);
            }

            if (oldVersion < 21) {
                // Adds the profile-contact relation table for databases older than version 21.
                db.execSQL(ProfileContactRelDAO.createProfileContactRelTable());
            }
        }
    }
}
