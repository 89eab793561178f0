/*
 * Serves the public contacts API and the inner contacts API as one singleton facade. Each method
 * hands the work to the address-book accessor, the contact-group tables, the phone-number utility,
 * the profile image handler or a contacts provider. It adds only null checks, default filters,
 * result conversions and, for two queries, a background thread. Removing contact groups deletes
 * member rows before group rows. Contact-change callbacks all go through the one
 * ContactsChangesNotifier captured when the singleton is built.
 */
package com.zalteria.sdk.android.internal.main;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.innerapi.ZKIntlContact;
import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;
import com.zalteria.sdk.android.internal.main.contacts.ContactsChangesNotifier;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSameConnectionsProvider;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSyncManager;
import com.zalteria.sdk.android.internal.main.contacts.InternationalContactsProvider;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupIdentifiersTable;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupTable;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.profile.ContactAvatarSyncListener;
import com.zalteria.sdk.android.internal.profile.ProfileContactsProvider;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.CallEventListener;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.ContactIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZKContactsManagerImpl implements ContactsManager,
        IAContactsManager {
    private static final String TAG = "ZKContactsManagerImpl";
    private static final boolean DBG = false;

    private static ZKContactsManagerImpl mInstance = null;
    /**
     * Fetched once in the constructor, so register and unregister always act on the same notifier.
     */
    private ContactsChangesNotifier mContactsChangesNotifier;

    private ZKContactsManagerImpl () {
        mContactsChangesNotifier = ContactsChangesNotifier.getInstance();
    }

    /**
     * Creates the manager on first call and returns that same object afterwards.
     */
    public static ZKContactsManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ZKContactsManagerImpl();
        }
        return mInstance;
    }


    /**
     * Maps the table's numeric result to a boolean: only a value above zero counts as success.
     */
    @Override
    public boolean addIdentifierToContactList(
            ZKSubItemInContactGroup zaContactListItem) {
        return (ContactGroupIdentifiersTable.getInstance()
                .addContactIdInGroup(zaContactListItem) > 0);
    }

    @Override
    public long createContactList(String groupName) {
        // Returns whatever insertNewGroup returns for the new group name.
        return ContactGroupTable.getInstance()
                .insertNewGroup(groupName);
    }

    @Override
    public void forceSyncContact() {
        // Passes true to forceSync on the shared sync manager.
        ContactsSyncManager.getInstance().forceSync(true);
    }

    @Override
    public ArrayList<ZKContactGroup> getAllContactLists() {
        return ContactGroupTable.getInstance().getContactGroupList();
    }

    @Override
    public Cursor getAllContactsInList(long groupId) {
        return ContactGroupIdentifiersTable.getInstance()
                .getAllContactForGroupId(groupId);
    }

    /**
     * Uses the same ZKUser filter as queryAllFreeContacts, so both return the same kind of cursor.
     */
    public Cursor getAllInternationalContacts() {
        return ZKAddressBookAccessor.getContactsCursor(ContactFilter.ZKUser);
    }

    @Override
    public void getContactAvatar(final Contact contact,
            Callbacks.ResultCallback<Bitmap> callback) {
        // Passes false as the last argument, where getContactThumbnail passes true. The contact
        // must be non-null because getContactId is called on it directly.
        ProfileImageHandler.getInstance().getContactAvatar(callback,
                contact.getContactId(), false);
    }

    @Override
    public void getContactThumbnail(final Contact contact,
            final Callbacks.ResultCallback<Bitmap> callback) {
        ProfileImageHandler.getInstance().getContactAvatar(callback,
                contact.getContactId(), true);
    }

    @Override
    public List<Contact> getContactsMatchingPhoneNumber(String phoneNumber) {
        return ZKAddressBookAccessor.getContactsMatchingPhoneNumber(phoneNumber);
    }

    @Override
    public void getContactsMatchingPhoneNumberInBackground(
            final String phoneNumber, final Callbacks.ListCallback<Contact> callback) {
        // A null callback returns at once, without starting a thread or doing the lookup.
        if (callback == null) {
            return;
        }
        // The lookup runs on a new thread each call, and onSuccess is invoked on that thread
        // rather than on the caller's. If the lookup throws, onSuccess is never reached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Contact> phoneContacts = getContactsMatchingPhoneNumber(phoneNumber);
                callback.onSuccess(phoneContacts);
            }
        }).start();
    }

    @Override
    public String getCountryFromNormalizedPhoneNumber(String phoneNumber) {
        // A null number throws IllegalArgumentException, while an empty one returns null without
        // calling the region lookup.
        if (phoneNumber == null) {
            throw new IllegalArgumentException();
        }
        if (phoneNumber.length() == 0) {
            return null;
        }
        return ZKPhoneNumberUtil.getRegionCodeOfPhoneNumber(phoneNumber);
    }

    @Override
    public ArrayList<ZKContactGroup> getListsForContact(int id) {
        return ContactGroupTable.getInstance().getGroupsForContactId(id);
    }

    @Override
    public int getNoOfContactsInList(long groupId) {
        return ContactGroupIdentifiersTable.getInstance()
                .getNoOfContactsInList(groupId);
    }

    @Override
    public CallController.PhoneNumberType getPhoneNumberType(String number) {
        return ZKPhoneNumberUtil.getPhoneNumberType(number);
    }

    @Override
    public boolean isSameReseller(long contactId) {
        return (ContactsSameConnectionsProvider.isSameResellerContactId(contactId));
    }

    @Override
    public boolean isZalteriaContact(String phoneNumber) {
        // Converts the number to bare format before the same-reseller lookup. The String overload
        // of isSameReseller passes its argument through unchanged.
        return (ContactsSameConnectionsProvider
                .isSameResellerNumbers(ZKPhoneNumberUtil.toBareFormat(phoneNumber)));
    }

    @Override
    public Cursor queryAllFreeContacts() {
        return ZKAddressBookAccessor.getContactsCursor(ContactFilter.ZKUser);
    }

    @Override
    public Cursor queryAllProfileContacts(String mimeType) {
        return ProfileContactsProvider.getProfileContacts(mimeType);
    }

    @Override
    public Cursor queryContacts() {
        return ZKAddressBookAccessor.getContactsCursor(ContactFilter.All);
    }

    @Override
    public Cursor queryContactsMatchingName(String nameMatchingString) {
        return ZKAddressBookAccessor.getContactsCursorByConstraint(nameMatchingString);
    }

    @Override
    public void queryContactsMatchingNameInBackground(final String nameMatchingString,
            final Callbacks.ResultCallback<Cursor> callback) {
        // Same threading rules as the phone-number lookup: nothing happens for a null callback,
        // and onResult runs on the new thread.
        if (callback == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = queryContactsMatchingName(nameMatchingString);
                callback.onResult(cursor);
            }
        }).start();
    }

    @Override
    public Cursor queryFavoriteContacts() {
        return ZKAddressBookAccessor.getFavoriteContactsCursor();
    }

    @Override
    public Cursor queryFreeIdentifiersAsContacts() {
        return InternationalContactsProvider.getFreeContactInInternationalFormatForIM();
    }

    @Override
    public Cursor queryInternationalContacts() {
        // Delegates to the String overload with null, meaning no name constraint.
        return queryInternationalContacts(null);
    }

    @Override
    public Cursor queryMobileNumberContacts(ContactFilter contactFilter) {
        // A null filter becomes ContactFilter.All, and null is passed as the name constraint.
        return ZKAddressBookAccessor.getContactsWithMobileNumberCursor(
                (contactFilter == null) ? ContactFilter.All : contactFilter,
                null);
    }

    @Override
    public Cursor querySameResellerContacts(String nameMatchingString) {
        return ContactsSameConnectionsProvider.getSameConnectionsCursor(nameMatchingString);
    }

    @Override
    public ArrayList<TopCountry> queryTopCountries() {
        ArrayList<TopCountry> topCountryList = new ArrayList<TopCountry>();
        // Without contact permission it returns the empty list and never reads the address book.
        if(!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getContext())){
            return topCountryList;
        }

        Map<String, Integer> topCountryMap = ZKAddressBookAccessor.getTopCountriesMap();
        // Adds one TopCountry per map entry, in the map's iteration order.
        for (Map.Entry<String, Integer> entry : topCountryMap.entrySet()) {
            topCountryList.add(new TopCountry(entry.getKey(), entry.getValue()));
        }
        return topCountryList;
    }

    @Override
    public Contact readContactByContactId(long contactId) {
        return ZKAddressBookAccessor.readContactByContactId(contactId);
    }

    @Override
    public Contact readContactFromCursor(Cursor contactCursor) {
        return ZKAddressBookAccessor.readContactFromCursor(contactCursor);
    }

    @Override
    public ZKSubItemInContactGroup readGroupSubItemFromCursor(
            Cursor contactGroupListCursor) {
        // A null cursor returns null without reaching the table.
        if (contactGroupListCursor == null) {
            return null;
        }
        return ContactGroupIdentifiersTable.getInstance()
                .getGrouplistFromCursor(contactGroupListCursor);
    }

    @Override
    public List<ContactIdentifier> readIdentifiersOfContact(
            Contact contact) {
        return ZKAddressBookAccessor.readIdentifiersOfContact(contact);
    }

    @Override
    public ZKIntlContact readIntlContactFromCursor(Cursor intlContactCursor) {
        return InternationalContactsProvider.readIntlContactFromCursor(intlContactCursor);
    }

    @Override
    public long readRowIdOfFirstMatchedItemInContactGroup(long groudLocalId,
            long contactLocalId, String iid, boolean isZalteriaIdentifier) {
        return ContactGroupIdentifiersTable.getInstance().readIdOfMatchFirstRow(
                groudLocalId, contactLocalId, iid, isZalteriaIdentifier);
    }

    @Override
    public void registerAvatarUpdateListener(CallEventListener listener) {
        ContactAvatarSyncListener.getInstance()
                .registerAvatarUpdateListListener(listener);
    }

    @Override
    public void registerContactChangedCallback(ContactChangedCallback callback) {
        mContactsChangesNotifier.register(callback);
    }

    @Override
    public int removeAllContactGroups() {
        // Member rows are cleared before the groups. The return value is only the count reported
        // by removeAllContactGroups.
        ContactGroupIdentifiersTable.getInstance().removeAllEntries();
        return ContactGroupTable.getInstance().removeAllContactGroups();
    }

    @Override
    public boolean removeContactGroup(long groupId) {
        // Member rows of the group are deleted first. The result is true only when the group-row
        // removal reports more than zero rows.
        ContactGroupIdentifiersTable.getInstance()
                .removeEntriesInContactGroup(groupId);
        return ContactGroupTable.getInstance()
                .removeContactGroup(groupId) > 0;
    }

    @Override
    public void removeRowFromContactGroup(long groupId) {
        // Passes the given id unchanged to deleteContactGroupForContactId.
        ContactGroupIdentifiersTable.getInstance()
                .deleteContactGroupForContactId(groupId);
    }

    @Override
    public String toBareFormat(String number) {
        return ZKPhoneNumberUtil.toBareFormat(number);
    }

    @Override
    public String toLeadingPlusFormat(String number) {
        return ZKPhoneNumberUtil.toLeadingPlusFormat(number);
    }

    @Override
    public void unregisterAvatarUpdateListener(CallEventListener listener) {
        ContactAvatarSyncListener.getInstance()
                .unregisterAvatarUpdateListListener(listener);
    }

    @Override
    public void unregisterContactChangedCallback(
            ContactChangedCallback callback) {
        mContactsChangesNotifier.unregister(callback);
    }

    @Override
    public boolean updateContactGroupName(long groupId, String newName) {
        // The checks short-circuit, so the table is touched only for a positive id and a non-empty
        // name. For example, groupId 0 returns false at once, and so does an update that reports
        // zero rows.
        return ((groupId > 0) && !TextUtils.isEmpty(newName) && (ContactGroupTable
                .getInstance().updateGroupName(groupId, newName) > 0));
    }

    @Override
    public String getContactAvatar(Contact contact) {
        // Synchronous form: it returns the handler's string result directly, with the same
        // false/true flag split as the callback versions.
        return ProfileImageHandler.getInstance().getContactAvatar(
                contact.getContactId(), false);
    }

    @Override
    public String getContactThumbnail(Contact contact) {
        return ProfileImageHandler.getInstance().getContactAvatar(contact.getContactId(), true);
    }

    @Override
    public boolean isSameReseller(String peerId) {
        // Passes peerId unchanged, with no bare-format conversion.
        return ContactsSameConnectionsProvider.isSameResellerNumbers(peerId);
    }

    @Override
    public Cursor queryContacts(ContactFilter contactFilter) {
        // A null filter becomes ContactFilter.All.
        return ZKAddressBookAccessor.getContactsCursor(
                (contactFilter == null) ? ContactFilter.All : contactFilter);
    }

    @Override
    public Cursor queryContactsMatchingName(ContactFilter contactFilter,
            String nameMatchingString) {
        // Passes contactFilter through unchanged, with no null-to-All default as in the other
        // filter overloads.
        return ZKAddressBookAccessor.getContactsCursor(contactFilter, nameMatchingString);
    }

    @Override
    public Cursor queryInternationalContacts(String nameMatchingString) {
        return InternationalContactsProvider.query(nameMatchingString);
    }

    @Override
    public Cursor queryMobileNumberContacts(ContactFilter contactFilter,
            String nameMatchingString) {
        // A null filter becomes ContactFilter.All, and the name constraint is passed through as
        // given.
        return ZKAddressBookAccessor.getContactsWithMobileNumberCursor(
                (contactFilter == null) ? ContactFilter.All : contactFilter,
                nameMatchingString);
    }



}
