/*
 * Tests contact sync against a local backend, using a fake address book served by a content
 * provider registered under the contacts authority. The first test signs up a friend and leaves a
 * second number unregistered. After a sync it checks the registered-user cache and the address
 * book uploaded to the server, then sends an invitation and checks that the server recorded it.
 * The second test seeds a stored connection for a contact whose number is not registered. It then
 * checks that a sync removes that contact from both the cache and the connection database.
 * Phonebook rows are static and shared by both tests, so phonebook() refills them each time.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import backend.Backend;

import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncManagerTest {

    /** the phone's address book: rows of (phone id, contact id, name, number) */
    public static class Phonebook extends ContentProvider {
        /**
         * The rows are static because Robolectric creates the provider instance itself, so tests
         * can only reach its data through class state.
         */
        static final List<Object[]> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        /** the columns asked for (each number a mobile one, and its own normalized form), of one contact when asked so */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // These column names are in the same order as the fields of a row, so a column's index
            // in this list is also its slot in the row.
            List<String> all = List.of("_id", "contact_id", "display_name", "data1");
            // A null projection asks for all four columns.
            String[] columns = projection != null ? projection : all.toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            // Any URI other than the phone data URI gets an empty cursor that still has the
            // requested columns.
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) return cursor;
            for (Object[] row : rows) {
                // Only the exact selection "contact_id = ?" filters rows, by comparing args[0]
                // with the contact id as text (for example "11"). Any other selection is ignored,
                // and every row is returned.
                if ("contact_id = ?".equals(selection) && !String.valueOf(row[1]).equals(args[0])) continue;
                Object[] values = new Object[columns.length];
                // Every number is reported as a mobile number, and its normalized form is the raw
                // number itself. A requested column not in the list is left null.
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i].equals(ContactsContract.CommonDataKinds.Phone.TYPE)) values[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                    else if (columns[i].equals(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)) values[i] = row[3];
                    else if (all.contains(columns[i])) values[i] = row[all.indexOf(columns[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * The provider is read-only: its type, insert, delete and update methods do nothing.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** an address book of "Friend" (contact 11) and a second contact (12), readable by the app */
    private static void phonebook(String friend, String secondName, String second) {
        // The rows are cleared first; otherwise rows from the previous test would remain in the
        // shared list.
        Phonebook.rows.clear();
        Phonebook.rows.add(new Object[] {1L, 11L, "Friend", friend});
        Phonebook.rows.add(new Object[] {2L, 12L, secondName, second});
        // Registering under ContactsContract.AUTHORITY sends resolver queries for contacts to
        // Phonebook.
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        // This grants READ_CONTACTS to the test application, so that reading the address book is
        // permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void syncsTheAddressBookLearnsWhichContactsAreRegisteredAndInvitesTheOthers() {
        Backend server = LocalBackend.startSdk();
        // friend has an account before the sync; stranger is only a number with no account.
        String friend = LocalBackend.signUp(), stranger = LocalBackend.newNumber();
        phonebook(friend, "Stranger", stranger);
        // The account whose server state is checked below is this last sign-up, made after the
        // phonebook was set.
        String me = LocalBackend.signUp();

        ZalteriaSDK.getContactsManager().forceSyncContact();
        // The sync runs asynchronously, so the test waits until the friend's number is known as
        // registered.
        eventually(() -> ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(friend));
        assertTrue(ContactsZalteriaInfoCacher.isPeopleZalteriaUser(11L));
        assertFalse(ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(stranger));
        assertFalse(ContactsZalteriaInfoCacher.isPeopleZalteriaUser(12L));
        // The numbers are compared without their first character, matching the digits-only form
        // the server stores.
        assertTrue(((List<?>) server.account(me).get("addressBook")).containsAll(List.of(friend.substring(1), stranger.substring(1))));

        InnerAPI.getAccountManager().sendInvitationToPhoneNumbers(Collections.singletonList(stranger));
        // The invitation is recorded on the server asynchronously, so the test polls for it.
        eventually(() -> ((List<?>) server.account(me).get("invited")).contains(stranger.substring(1)));
    }

    @Test
    public void aContactNoLongerRegisteredLosesItsNumberFromTheConnections() {
        LocalBackend.startSdk();
        // former never signs up, so a lookup of registered users will not return it.
        String friend = LocalBackend.signUp(), former = LocalBackend.newNumber();
        phonebook(friend, "Former", former);
        LocalBackend.signUp();
        // an earlier sync found the second contact registered
        ZalteriaConnectionDAO.getInstance().insertOrUpdateConnection(12L, 0, former.substring(1), 1, 0, "");
        // The cache is reloaded from the database so that it reflects the connection just
        // inserted.
        ContactsZalteriaInfoCacher.forceReadCacheFromDB();
        // This confirms the starting point: before the sync, the cache still treats former as
        // registered.
        assertTrue(ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(former));

        ZalteriaSDK.getContactsManager().forceSyncContact();
        // its stored connection is deleted after it leaves the cache
        eventually(() -> ZalteriaConnectionDAO.getInstance().getAllFreephooConnections().stream().noneMatch(c -> c.contactId == 12));
        // After the sync, the contact and its number are no longer treated as registered.
        assertFalse(ContactsZalteriaInfoCacher.isPeopleZalteriaUser(12L));
        assertFalse(ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(former));
    }
}
