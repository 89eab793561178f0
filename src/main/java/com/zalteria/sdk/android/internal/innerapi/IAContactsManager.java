package com.zalteria.sdk.android.internal.innerapi;

import android.database.Cursor;

import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.ContactsManager;

import java.util.ArrayList;

/**
 * Interface to provide contact handling SDK operations.
 * <p/>
 * Operations for creating, editing and removing contact entries
 * are provided with this interface.
 */
public interface IAContactsManager {

    /**
     * Class that provides statistics about the number of contacts in a given country
     */
    public static class TopCountry {
        /**
         * Plain mutable holder with public fields. Values are stored exactly as passed, with no
         * validation of the country code or the count.
         */
        public String countryCode;
        public int contactCount;
        public TopCountry(String countryCode, int contactCount) {
            this.countryCode = countryCode;
            this.contactCount = contactCount;
        }
    }

    /**
     * Create a new contact group
     *
     * @param newGroupName
     * @return new group id, -1 if failed
     */
    public long createContactList(String newGroupName);

    /**
     * Add Phone Number To Voicemail ContactList
     *
     * @param subItem ZKSubItemInContactGroup entity
     * @return Boolean indicates whether this operation success
     */
    public boolean addIdentifierToContactList(ZKSubItemInContactGroup subItem);

    /**
     * Read the row id of the first item in the specified contact group that matches the given criteria.
     *
     * @param contactId
     * @param contactListId        group to search in
     * @param carefulOperation     is careful operation or not
     * @return rowId of the first item that matches all above parameters criteria
     */
    public long readRowIdOfFirstMatchedItemInContactGroup(long contactId, long contactListId, String voipCallNumber, boolean carefulOperation);

    /**
     * Remove contact group
     *
     * @param groupId
     * @return Boolean indicates whether this operation success
     */
    public boolean removeContactGroup(long groupId);

    /**
     * Remove the specified contact entry
     *
     * @param rowId of the contact entry to be removed from its contact group
     */
    public void removeRowFromContactGroup(long rowId);

    /**
     * Remove ALL CONTACT GROUPS
     *
     * @return
     */
    public int removeAllContactGroups();

    /**
     * Fetch ALL CONTACT GROUPS
     *
     * @return ArrayList<ZKContactGroup>
     */
    public ArrayList<ZKContactGroup> getAllContactLists();

    /**
     * Count the contacts in the specified group.
     *
     * @param contactListId
     * @return the number of contacts in the specified list.
     */
    public int getNoOfContactsInList(long contactListId);

    /**
     * Get all the contacts form the specified group.
     *
     * @param contactListId
     * @return Cursor
     */
    public Cursor getAllContactsInList(long contactListId);

    /**
     * Get a list of all the groups that the specified contact belongs to
     *
     * @param contactId
     * @return ArrayList<ZKContactGroup>
     */
    public ArrayList<ZKContactGroup> getListsForContact(int contactId);

    /**
     * Queries all contacts with mobile phone numbers that are actually already saved as
     * identifiers but are not managed yet by the SDK. This does not include any of the Vyke numbers
     * screened from the contacts list
     *
     * @return a Cursor with all profile contacts that are not already managed by SDK.
     */
    public Cursor queryFreeIdentifiersAsContacts();

    /**
     * Queries all the contacts on the local device that have at least one phone number added
     * Contacts that are managed by Vyke will not be fetch in this query of contacts
     *
     * @return a Cursor with all the contacts that have mobile numbers
     */
    public Cursor queryMobileNumberContacts(ContactsManager.ContactFilter filter);

    /**
     * Same as the single-argument overload plus a search string that narrows the returned Cursor.
     */
    public Cursor queryMobileNumberContacts(ContactsManager.ContactFilter filter, String query);
    /**
     * Queries all the contacts connected to the local device that HAVE FAKE NUMBERS managed by Vyke
     *
     * @return a Cursor with all profile contacts connected to the local device
     */
    public Cursor queryAllProfileContacts(String regionCode);

    /**
     * Queries all the international contacts connected to the local device that have been
     * saved in the Vyke repository
     *
     * @return a Cursor with all international contacts connected to the local device
     */
    public Cursor queryInternationalContacts();

    /**
     * Search-string overload of queryInternationalContacts. Like the other Cursor queries here,
     * the returned Cursor belongs to the caller, who must close it.
     */
    public Cursor queryInternationalContacts(String query);

    /**
     * Takes only a search string; unlike queryMobileNumberContacts there is no ContactFilter
     * parameter.
     */
    public Cursor querySameResellerContacts(String query);

    /**
     * Returns TopCountry entries that pair a country code with its contact count.
     */
    public ArrayList<TopCountry> queryTopCountries();

    /**
     * Classifies a number into the CallController.PhoneNumberType enum.
     */
    public CallController.PhoneNumberType getPhoneNumberType(String phoneNumber);

    /**
     * Overloaded by contact id and by phone number. Use this one when only the contact row is
     * known and the number is not.
     */
    public boolean isSameReseller(long contactID);

    public boolean isSameReseller(String phoneNumber);

    /**
     * Below are methods that provide ways to read contacts and/or contact list data
     * from a cursor generated from this interface's contact queries.
     */

    /**
     * Reads {@link ZKIntlContact} or {@link Contact} equivalent
     * object for the contact row pointed by the cursor.
     *
     * @param cursor
     * @return
     */
    public ZKIntlContact readIntlContactFromCursor(Cursor cursor);

    /**
     * Util method that reads a {@link ZKSubItemInContactGroup} object from a cursor
     *
     * @param cursor
     * @return
     */
    public ZKSubItemInContactGroup readGroupSubItemFromCursor(final Cursor cursor);

    /**
     * Pairs with toLeadingPlusFormat below; the two convert a number between bare and leading-plus
     * form.
     */
    public String toBareFormat(String phoneNumbwe);

    public String toLeadingPlusFormat(String phoneNumber);

    /**
     * Returns a boolean success flag, in the same way as removeContactGroup and
     * addIdentifierToContactList.
     */
    public boolean updateContactGroupName(long groupId, String newGroupName);
}
