package com.zalteria.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalteria.sdk.android.chat.query.ChatCriteriaFactory;
import com.zalteria.sdk.android.internal.block.BlockUserDAO;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.model.SipContainer;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.innerapi.model.User;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private static ClientConfig config() {
        ClientConfig.DomainConfig domain = new ClientConfig.DomainConfig("wantok", "vendor", "secret");
        domain.setBackendUrl("http://127.0.0.1:9");
        ClientConfig.StorageConfig storage = new ClientConfig.StorageConfig();
        storage.setFolderPath("Wantok");
        storage.setDbPassword("test-db-key");
        ClientConfig config = new ClientConfig(domain);
        config.setStorageConfig(storage);
        config.setImConfig(new ClientConfig.ImConfig());
        return config;
    }

    /** signs a user in the way ZKAccountManagerImpl does after validation */
    private static void addActiveUser() {
        addActiveUser("+61400000001");
    }

    /**
     * Writes the user row that login would write and checks that it took effect: addNewUser must
     * return true and getActiveUserId must not be -1, since the block and chat calls that follow
     * act for the active user.
     */
    private static void addActiveUser(String number) {
        User user = new User();
        user.domainName = "wantok";
        user.domainUserName = "vendor";
        user.domainPassword = "secret";
        user.customerId = "c-100";
        user.user = number;
        user.userToken = "{\"token\":\"t\"}";
        assertTrue(UserDao.getInstance().addNewUser(user));
        assertNotEquals(-1L, (long) UserDao.getInstance().getActiveUserId());
    }

    /**
     * Opens the file read-only and collects the names of its tables from sqlite_master.
     * try-with-resources closes the cursor before the finally block closes the database, and the
     * database is closed even if the query throws.
     */
    private static Set<String> tables(File db) {
        Set<String> names = new HashSet<>();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            database.close();
        }
        return names;
    }

    @Test
    public void startWithConfigCreatesTheSdkAndImDatabases() {
        ZalteriaSDK.startWithConfig(RuntimeEnvironment.getApplication(), config());
        Context sdk = ZalteriaSDK.getContext();

        // The SDK database already holds these five tables right after startWithConfig, before any
        // user exists.
        Set<String> sdkTables = tables(sdk.getDatabasePath("sdk_data.db"));
        for (String table : new String[] {"call_logs", "zk_user", "blocked_users", "Profile", "contact_group"}) {
            assertTrue(table + " in " + sdkTables, sdkTables.contains(table));
        }

        // the IM database opens on first use, as a chat query of a signed-in user does
        addActiveUser();
        // An empty one-to-one chat list is the expected result; what matters is that the query
        // opens the encrypted IM database file that is read next.
        assertTrue(ZalteriaSDK.getIMManager().getZKChatQuery()
                .where(ChatCriteriaFactory.oneToOneChats()).getList().isEmpty());
        Set<String> imTables = tables(sdk.getDatabasePath("enc_zkim_IMDatabase.db"));
        assertTrue(imTables.toString(), imTables.containsAll(java.util.Arrays.asList("Chat", "Message", "message_status")));
    }

    @Test
    public void blockedNumbersAreKeptPerActiveUser() {
        ZalteriaSDK.startWithConfig(RuntimeEnvironment.getApplication(), config());
        addActiveUser();

        BlockUserDAO blocked = BlockUserDAO.getInstance();
        // Numbers are passed without the plus sign, yet getAllNumbers lists them with it:
        // "61400000002" is blocked and shows up as "+61400000002".
        assertFalse(blocked.isBlocked("61400000002"));
        blocked.insertOrUpdateBlockUser("61400000002", IMManager.BlockState.Blocked.ordinal(), null);
        assertTrue(blocked.isBlocked("61400000002"));
        assertTrue(blocked.getAllNumbers().contains("+61400000002"));
        blocked.unBlockUser("61400000002");
        assertFalse(blocked.isBlocked("61400000002"));
    }

    @Test
    public void anotherUserOnTheDeviceNeitherSeesNorClearsTheFirstUsersBlocks() {
        // The first user blocks a number and logs out. The second user sees an empty list and
        // clears all of their own blocks. The first user then becomes active again and must still
        // have the block, so unBlockAllUser touched only the active user's rows.
        ZalteriaSDK.startWithConfig(RuntimeEnvironment.getApplication(), config());
        addActiveUser();
        BlockUserDAO blocked = BlockUserDAO.getInstance();
        blocked.insertOrUpdateBlockUser("61400000004", IMManager.BlockState.Blocked.ordinal(), null);
        UserDao.getInstance().logoutCurrentAccount();

        addActiveUser("+61400000003");
        assertTrue(blocked.getAllNumbers().toString(), blocked.getAllNumbers().isEmpty());
        blocked.unBlockAllUser();
        UserDao.getInstance().logoutCurrentAccount();

        addActiveUser();
        assertTrue(blocked.isBlocked("61400000004"));
    }

    /** after a login, the stored SIP and XMPP settings differ from ones that lack a key (the SIP ones equal themselves) */
    @Test
    public void storedContainersDifferFromOnesMissingAKey() {
        LocalBackend.startSdk();
        LocalBackend.signUp();
        SipContainer sip = SettingsManager.getInstance().retrieveSipContainer();
        HashMap<String, String> fewer = new HashMap<>(sip.getKeyValuePairs());
        // Only turnServer is dropped, so the two containers differ by exactly one key.
        fewer.remove(SipContainer.SipContainerEnum.turnServer.name());
        assertFalse(sip.equals(new SipContainer(fewer)));
        assertTrue(sip.equals(SettingsManager.getInstance().retrieveSipContainer()));
        XmppContainer xmpp = SettingsManager.getInstance().retrieveXmppContainer(), empty = new XmppContainer();
        // A container filled from an empty map stands for settings with every key missing.
        empty.updateValuesByMap(new HashMap<>());
        assertFalse(xmpp.equals(empty));
    }

    @Test
    public void chatCriteriaBuildTheirSql() {
        // toString gives the WHERE fragment. Only its pieces are checked here, not their order.
        String sql = ChatCriteriaFactory.byBadgeCount(CriteriaOperator.GREATER_THAN, 2)
                .and(ChatCriteriaFactory.groupChats()).toString();
        assertTrue(sql, sql.contains("badge") && sql.contains(">") && sql.contains("2"));
        assertTrue(sql, sql.contains("isGroupChat") && sql.toUpperCase().contains("AND"));
        String either = ChatCriteriaFactory.byChatId("a@x").or(ChatCriteriaFactory.byChatId("b@x")).toString();
        assertTrue(either, either.toUpperCase().contains(" OR "));
    }

    @Test
    public void chatCriteriaJoinedByOrAndThenAndSelectWhatTheyWereBuiltAs() {
        // (more than 2 unread or a group) and fewer than 5 unread
        String sql = ChatCriteriaFactory.byBadgeCount(CriteriaOperator.GREATER_THAN, 2)
                .or(ChatCriteriaFactory.groupChats())
                .and(ChatCriteriaFactory.byBadgeCount(CriteriaOperator.LESS_THAN, 5)).toString();
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Chat (badge INTEGER, isGroupChat INTEGER)");
        // Row by row: (3,0) passes badge>2 and badge<5; (9,1) is a group chat but fails badge<5;
        // (1,1) is a group chat with badge<5; (1,0) passes neither half of the OR. The expected
        // result {3/0, 1/1} holds only if the OR is grouped before the AND. Read as a OR (b AND
        // c), the SQL would also select 9/1.
        db.execSQL("INSERT INTO Chat VALUES (3, 0), (9, 1), (1, 1), (1, 0)");
        Set<String> chosen = new HashSet<>();
        try (Cursor chats = db.rawQuery("SELECT badge, isGroupChat FROM Chat WHERE " + sql, null)) {
            while (chats.moveToNext()) chosen.add(chats.getInt(0) + "/" + chats.getInt(1));
        }
        db.close();
        assertEquals(sql, Set.of("3/0", "1/1"), chosen);
    }

    @Test
    public void settingsAreStoredEncryptedAndReadBack() {
        ZalteriaSDK.startWithConfig(RuntimeEnvironment.getApplication(), config());
        // The token must read back unchanged, while the raw preference under "userToken" must be
        // non-empty and must not contain the plain text.
        SettingsManager.getInstance().setUserToken("token-123");
        assertEquals("token-123", SettingsManager.getInstance().getUserToken());
        String stored = ZalteriaSDK.getContext().getSharedPreferences("sdk_settings", Context.MODE_PRIVATE)
                .getString("userToken", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("token-123"));
    }

    @Test
    public void theNetworkMonitorStopsOnlyWhatItStarted() throws Exception {
        Field instance = ServiceNetworkMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object earlier = instance.get(null); // the shared monitor may still be registered with an earlier test's app
        // With the field cleared, getInstance builds a new monitor for this test's Application.
        instance.set(null, null);
        try {
            ServiceNetworkMonitor monitor = ServiceNetworkMonitor.getInstance(RuntimeEnvironment.getApplication());
            // Stopping before any start, then stopping twice after one start, must not throw; the
            // test has no assertion beyond that.
            monitor.stopMonitoring();
            monitor.startMonitoring();
            monitor.stopMonitoring();
            monitor.stopMonitoring();
        } finally {
            // Restores whatever monitor was there before, even when a call above throws.
            instance.set(null, earlier);
        }
    }
}
