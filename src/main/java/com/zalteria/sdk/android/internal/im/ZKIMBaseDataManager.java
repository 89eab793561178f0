/*
 * Defines the shared storage layer for IM data. Two open-helper classes, one over platform SQLite
 * and one over SQLCipher, build the same chat, message, message status and participant tables with
 * their indexes. Both bring older files up to DATABASE_VERSION by running numbered steps in
 * ascending order. Subclasses call createTable to open the encrypted file through the SQLCipher
 * helper, which stores the handle in mDatabase, and getDatabase then hands that handle out.
 * ZKIMDataManager uses the plain helper to bring an unencrypted file to the current schema before
 * exporting it.
 */
package com.zalteria.sdk.android.internal.im;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The DataManager is responsible for database operation.
 */
public abstract class ZKIMBaseDataManager {
    private static final boolean DBG = false;
    /**
     * The tag takes the subclass's simple name, so log lines from this base class read as
     * ZKIMDataManager.
     */
    private static final String TAG = ZKIMDataManager.class.getSimpleName();

    /**
     * Both helpers receive this number. When it is raised, each helper calls onUpgrade with the
     * stored version on the next open. onCreate must build the full current schema, because a
     * brand-new file never passes through onUpgrade.
     */
    protected static final int DATABASE_VERSION = 21;
    /**
     * Stays null until createTable runs, and the subclass's query wrappers dereference it
     * directly.
     */
    protected SQLiteDatabase mDatabase = null;

    protected static class DatabaseWrapper extends SQLiteOpenHelper {
        public DatabaseWrapper(Context context , String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            // The tables are created before the indexes because each CREATE INDEX names a table
            // that must already exist.
            db.execSQL(IMChatDAO.createChatTable());
            db.execSQL(IMMessageDAO.createMessageTable());
            db.execSQL(IMMessageStatusDAO.createMessageStatusTbl());
            db.execSQL(IMParticipantInfoDAO.createParticipantInfoTable());

            db.execSQL("CREATE INDEX IF NOT EXISTS MessageIdx ON Message(msgID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS message_status_idx ON message_status(msgID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS ChatIdx ON Chat(chatID);");
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are independent ifs, not else-ifs. A file at version 3 therefore skips
            // this step and then runs every guarded step from 4 through 21, in the order written.
            if (oldVersion < 2) {
                IMMessageDAO.addReadBeginTSAndValidForField(db);
            }
           
           if (oldVersion < 4) {
                IMMessageDAO.addDeliveryTSField(db);
            }
            
            if (oldVersion < 5) {
                IMMessageDAO.addAttachmentEncAlgoName(db);
            }
            
            if (oldVersion < 6) {
                IMMessageDAO.addIsUploadedField(db);
            }
            if (oldVersion < 7) {
                IMMessageDAO.addLocationInfos(db);
            }
            
            if (oldVersion < 8) {
                IMMessageDAO.addCustomField1(db);
            }

            // The message status table is created here only for files below 10. Newer files
            // already have it from onCreate or from this step on an earlier upgrade.
            if (oldVersion < 10) {
                db.execSQL(IMMessageStatusDAO.createMessageStatusTbl());
            }
            
            if (oldVersion < 11) {
                IMChatDAO.addProfileIdAndChatType(db);
            }
            
            if (oldVersion < 12) {
                IMChatDAO.addAvatarRelatedFields(db);
            }
            
            if (oldVersion < 13) {
                IMChatDAO.addFetchStateField(db);
            }
            // This flag is set for files below 14 and consumed only after the version 19 user id
            // step. The chat state update therefore runs after all columns through version 19 have
            // been added.
            boolean loadMembership = false;
            if (oldVersion < 14) {
                loadMembership = true;
                db.execSQL(IMParticipantInfoDAO.createParticipantInfoTable());
                // Records the current time in milliseconds under first_install_time_key, as part
                // of the same step that creates the participant table.
                SettingsManager.getInstance().saveString("first_install_time_key", String.valueOf(System.currentTimeMillis()));
            }
           
            if (oldVersion < 15) {
            	IMMessageDAO.addEditStateField(db);
            }
            
            if (oldVersion < 16) {
            	IMMessageDAO.addMessageType(db);
            }
            
            if (oldVersion < 17) {
            	IMChatDAO.addChatArchiveIdField(db);
            }
            
            if (oldVersion < 18) {
            	IMChatDAO.addIsPrivateChatField(db);
            }
            
            if (oldVersion < 19) {
            	// The active user id is read once and passed to all three DAO upgrade calls, for
            	// the chat, message and message status tables.
            	long activeUserID = UserDao.getInstance().getActiveUserId();
            	IMChatDAO.addUserId(db, activeUserID);
            	IMMessageDAO.addUserId(db, activeUserID);
            	IMMessageStatusDAO.addUserId(db, activeUserID);
            }

            if(loadMembership){
                IMChatDAO.updateAllChatStateToReady(db);
            }

            if (oldVersion < 20) {
                IMChatDAO.addJoinedAndActivatedField(db);
            }

            if (oldVersion < 21) {
                IMChatDAO.addChatUser(db);
                IMMessageDAO.addUserJIDFields(db);
            }
        }
    }
    
    /**
     * Mirrors the plain helper's schema over SQLCipher, but its upgrade steps start at 15. An
     * unencrypted file is first brought to DATABASE_VERSION by DatabaseWrapper inside
     * ZKIMDataManager and only then exported. Its encrypted copy therefore arrives already
     * upgraded.
     */
    protected static class EncDatabaseWrapper extends net.sqlcipher.database.SQLiteOpenHelper {
        protected EncDatabaseWrapper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(IMChatDAO.createChatTable());
            db.execSQL(IMMessageDAO.createMessageTable());
            db.execSQL(IMMessageStatusDAO.createMessageStatusTbl());
            db.execSQL(IMParticipantInfoDAO.createParticipantInfoTable());

            db.execSQL("CREATE INDEX IF NOT EXISTS MessageIdx ON Message(msgID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS message_status_idx ON message_status(msgID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS ChatIdx ON Chat(chatID);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Same cumulative pattern as the plain helper: a file at version 16 runs steps 17
            // through 21 in order.
            if (oldVersion < 15) {
                IMMessageDAO.addEditStateField(db);
            }

            if (oldVersion < 16) {
                IMMessageDAO.addMessageType(db);
            }

            if (oldVersion < 17) {
                IMChatDAO.addChatArchiveIdField(db);
            }

            if (oldVersion < 18) {
                IMChatDAO.addIsPrivateChatField(db);
            }
            
            if (oldVersion < 19) {
                long activeUserID = UserDao.getInstance().getActiveUserId();
                IMChatDAO.addUserId(db, activeUserID);
                IMMessageDAO.addUserId(db, activeUserID);
                IMMessageStatusDAO.addUserId(db, activeUserID);
            }

            if (oldVersion < 20) {
                IMChatDAO.addJoinedAndActivatedField(db);
            }

            if (oldVersion < 21) {
                IMChatDAO.addChatUser(db);
                IMMessageDAO.addUserJIDFields(db);
            }
        }
        
    }
    
    /**
     * getWritableDatabase with the password creates the file through onCreate if it is absent, or
     * runs onUpgrade if it is older, before returning. The handle replaces mDatabase, which every
     * subclass wrapper uses.
     */
    protected void createTable(final Context context, String databaseName, String password) {
        mDatabase = new EncDatabaseWrapper(context, databaseName).getWritableDatabase(password);
    }
    
    /**
     * 
     * @return the database object.
     */
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }
}
