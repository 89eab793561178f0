/*
 * The active user's linked contact ids are read from the SDK database into a set, then the address
 * book cursor, full or filtered, is walked and each row whose id is in that set is copied into an
 * in-memory MatrixCursor. The source cursor is closed before returning, so the result does not
 * depend on it. A missing permission, no active user, no linked ids or a null address book cursor
 * each give an empty cursor.
 */
package com.zalteria.sdk.android.internal.profile;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.dao.ProfileContactRelDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;

import java.util.HashSet;

/**
 * Address book contacts that the active user has tied to one of their profiles (virtual numbers)
 * in profile_contact_rel_table_v1.
 */
public class ProfileContactsProvider {

    /**
     * Never returns null. A null or empty constraint lists every profile contact, otherwise only
     * those whose name matches it. Rows have the PROJECTION_CONTACTS_SUMMARY columns.
     */
    public static Cursor getProfileContacts(String constraint) {
        // Built first so every early exit returns the same empty cursor with the expected columns.
        MatrixCursor result = new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY);
        if (!PermissionHelper.hasContactReadPermission(ZalteriaSDK.getContext())) {
            return result;
        }
        // Read before the address book, so a user with no linked contacts skips that query
        // entirely.
        HashSet<Long> contactIds = getProfileContactIds();
        if (contactIds.isEmpty()) {
            return result;
        }
        ContactAccessor accessor = ZKAddressBookAccessor.getContactAccessor();
        // Both cursors put the id, name and lookup key at positions 0, 1 and 2, which the loop
        // below reads.
        Cursor contacts = TextUtils.isEmpty(constraint) ? accessor.getAllContacts()
                : accessor.getContactsByConstraint(constraint);
        if (contacts == null) {
            return result;
        }
        while (contacts.moveToNext()) {
            long contactId = contacts.getLong(0);
            if (contactIds.contains(contactId)) {
                // The ids live in the SDK database and not in the contacts provider, so the join
                // is done here; with linked ids {5, 9} and address book ids 3, 5, 7, only the row
                // for 5 is copied.
                result.addRow(new Object[] { contactId, contacts.getString(1), contacts.getString(2) });
            }
        }
        contacts.close();
        return result;
    }

    private static HashSet<Long> getProfileContactIds() {
        HashSet<Long> ids = new HashSet<Long>();
        // -1 means no active user, which yields an empty set.
        long userId = UserDao.getInstance().getActiveUserId();
        if (userId == -1) {
            return ids;
        }
        // Only the contact id column is fetched; the HashSet merges duplicate rows and makes each
        // membership test in the loop above cheap.
        Cursor cursor = ZKSDKDataManager.getInstance().query(
                ProfileContactRelDAO.TABLE_PROFILE_CONTACT_REL_TABLE,
                new String[] { ProfileContactRelDAO.FIELD_PROFILE_CONTACT_REL_CONTACT_ID },
                ProfileContactRelDAO.FIELD_USER_ID + " = ?", new String[] { String.valueOf(userId) },
                null, null, null);
        if (cursor == null) {
            return ids;
        }
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }
}
