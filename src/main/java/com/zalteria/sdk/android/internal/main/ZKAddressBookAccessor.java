/*
 * Reads the device address book through the Android contacts provider and turns rows into SDK
 * Contact and ContactIdentifier objects. Name and contact lookups by number go through the
 * PhoneLookup filter URI, identifier lists come from the Phone data table, and contact lists come
 * from a lazily created ContactAccessor or from ContactsFreeConnectionsProvider, depending on the
 * ContactFilter. Each stored number becomes an identifier with a leading-plus form, a country
 * code, and Zalteria and same-reseller flags taken from the cacher and provider classes. Contacts
 * matched by phone number are kept in a static map keyed by number until clearContactsCache drops
 * it. Where a method checks contacts permission, a missing grant yields null, an empty string or
 * an empty list instead of a query.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.zalteria.sdk.android.CallController.PhoneNumberType;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.ContactsManager.ContactFilter;
import com.zalteria.sdk.android.PhoneNumber;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil.PhoneNumberDetailInfo;
import com.zalteria.sdk.android.internal.main.contacts.ContactsFreeConnectionsProvider;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSameConnectionsProvider;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessorImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZKAddressBookAccessor {
    private static final String TAG = ZKAddressBookAccessor.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * Created by getContactAccessor on first use and then reused for every accessor-based query.
     */
    private static ContactAccessor sInstance;

    /**
     * Maps a phone number string, either as passed in or in leading-plus form, to the contacts it
     * matched. Empty results are stored too, so repeated misses skip the provider. It stays null
     * until the first store and is reset to null by clearContactsCache.
     */
    private static HashMap<String, List<Contact>> mContactsCache;

    /**
     * Builds the accessor from ZalteriaSDK's context on the first call, so that context must be
     * available by then; later calls return the same instance.
     */
    public static ContactAccessor getContactAccessor() {
        if (sInstance == null) {
            Context context = ZalteriaSDK.getContext();
            sInstance = new ContactAccessorImpl(context);
        }
        return sInstance;
    }

    /**
     * One shared empty list is returned for every empty result and is also stored in the cache, so
     * all of those callers receive the same object.
     */
    private static final List<Contact> EMPTY_LIST_OF_CONTACTS = new ArrayList<Contact>(0);

    /**
     * Drops the whole map rather than emptying it. The next store builds a fresh map, and until
     * then every lookup misses.
     */
    public static void clearContactsCache() {
        mContactsCache = null;
    }

    /**
     * Builds a new PhoneNumber for one stored number. The value keeps the text exactly as stored,
     * and the result is never null, even for text that doesn't parse.
     */
    public static PhoneNumber generatePhoneNumberIdentifier(long contactId,
            final String originalNumber,
            int labelType) {
        final PhoneNumber identifier = new PhoneNumber();
        PhoneNumberDetailInfo detailInfo = new PhoneNumberDetailInfo();
        ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(originalNumber, detailInfo);
        // Unparsable entries still produce an identifier so they appear in the contact's list.
        // They are typed UNKNOWN, never flagged as Zalteria or same reseller, and take the account's
        // own country.
        if (!detailInfo.isValid) { // invalid numbers such as "T-Mobile"
            identifier.setContactId(contactId);
            identifier.setZalteria(false);
            identifier.setType(ContactIdentifier.IdentifierType.UNKNOWN);
            identifier.setSameReseller(false);
            identifier.setValue(originalNumber);
            identifier.setLabelType(labelType);
            identifier.setNormalizedNumber(originalNumber);
            identifier.setCountryISO(SettingsManager.getInstance().getIsoCode());
            return identifier;
        }

        String completedPhoneNumber = detailInfo.phoneNumber;
        String countryISO = null;

        // With exactly one candidate country, that one is used. Otherwise the completed number is
        // asked for its own country, and the first candidate from the parse is kept only when that
        // comes back empty. For example, a number valid in several regions that
        // getCountryFromPhoneNumber pins to one region gets that region, not the first candidate.
        if (detailInfo.countOfPotentialCountryISO == 1) {
            countryISO = detailInfo.countryISO;
        } else {
            String countryIsoOfPhoneNumber = ZKPhoneNumberUtil.getCountryFromPhoneNumber(
                    completedPhoneNumber, false);
            if (!TextUtils.isEmpty(countryIsoOfPhoneNumber)) {
                countryISO = countryIsoOfPhoneNumber;
            } else {
                countryISO = detailInfo.countryISO; // use the first one
            }
        }
        // Zalteria and reseller flags are looked up by the completed leading-plus number, not by the
        // stored text.
        boolean isZalteriaUser = ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(
                                  completedPhoneNumber);
        boolean isSameReseller = ContactsSameConnectionsProvider.isSameResellerNumbers(
                                     completedPhoneNumber);
        identifier.setContactId(contactId);
        identifier.setZalteria(isZalteriaUser);
        identifier.setType(ContactIdentifier.IdentifierType.PHONE_NUMBER);
        identifier.setSameReseller(isSameReseller);
        identifier.setValue(originalNumber);
        identifier.setLabelType(labelType);
        identifier.setNormalizedNumber(completedPhoneNumber);
        identifier.setCountryISO(countryISO);
        return identifier;
    }

    /**
     * Returns null for an empty key or when the map doesn't exist yet, and callers treat that as a
     * miss. A stored empty list counts as a hit.
     */
    private static List<Contact> getContactFromCache(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        if (mContactsCache == null) {
            return null;
        }

        return mContactsCache.get(number);
    }

    /**
     * @warning will query ContentProvider locally. It will block the thread which
     * invokes this method. you had better run this method on a seperate thread
     *
     * @return the contact name for the phoneNumber. return empty name for invalid
     */
    public static String getContactNameForPhoneNumber(String phoneNumber) {

        // Empty input, no read/write contacts permission, a null cursor and a cursor with no rows
        // all give the empty string; no exception is raised for them.
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        if (!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getContext())) {
            return "";
        }

        final String[] projection = new String[]
        {
            ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        // When several contacts match, the ascending localized sort makes the alphabetically first
        // display name the one returned.
        final String sortOrder = ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                             Uri.encode(phoneNumber));
        Cursor cur = ZalteriaSDK.getContext().getContentResolver().query(personUri, projection, null,
                null, sortOrder);

        if (cur == null) {
            return "";
        }

        if (cur.getCount() == 0) {
            cur.close();
            return "";
        }

        String contactName = "";
        if (cur.moveToFirst()) {
            contactName = cur.getString(0);
        }
        cur.close();
        return contactName;
    }

    /**
     * Same as the two-argument form with a null filter, so for ContactFilter.All it lists every
     * contact.
     */
    public static Cursor getContactsCursor(ContactFilter type) {
        return getContactsCursor(type, null);
    }

    /**
     * Goes straight to the accessor with no permission check and no cache, unlike
     * getContactsCursor.
     */
    public static Cursor getContactsCursorByConstraint(String filterString) {
        return getContactAccessor().getContactsByConstraint(filterString);
    }

    /**
     * Finds contacts whose numbers match the given one, checking the cache first and otherwise
     * querying PhoneLookup with the leading-plus form. Results are stored under the raw input and,
     * when it differs, under the leading-plus form too, so a later call with either string hits
     * the cache. For empty input or without read permission, the shared empty list is returned and
     * nothing is cached.
     */
    public static List<Contact> getContactsMatchingPhoneNumber(String phoneNumber) {

        if (TextUtils.isEmpty(phoneNumber)) {
            return EMPTY_LIST_OF_CONTACTS;
        }
        if (!PermissionHelper.hasContactReadPermission(ZalteriaSDK.getContext())) {
            return EMPTY_LIST_OF_CONTACTS;
        }

        // try to get it from cache
        final List<Contact> fromCache = getContactFromCache(phoneNumber);
        if (fromCache != null) {
            return fromCache;
        }

        // cache miss, query the database
        String insuranceNumber = ZKPhoneNumberUtil.toLeadingPlusFormat(phoneNumber);
        // When the number can't be converted to leading-plus form, the raw input is used for the
        // lookup, and no second cache key arises.
        if (insuranceNumber == null) {
            insuranceNumber = phoneNumber;
        }

        final String[] projection = new String[] {
                                        ContactsContract.PhoneLookup._ID,
                                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                                        ContactsContract.PhoneLookup.LOOKUP_KEY
                                    };
        final String sortOrder = ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        final List<Contact> contactsList = new ArrayList<Contact>();
        try {
            // yes, here we lookup with insuranceNumber to leverage the
            // auto-format supported in ContentProvider
            Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                                 Uri.encode(insuranceNumber));
            Cursor cur = ZalteriaSDK.getContext().getContentResolver().query(personUri, projection, null,
                    null, sortOrder);

            // A null or empty cursor caches the empty result under the raw key only.
            if (cur == null) {
                putContactToCache(phoneNumber, EMPTY_LIST_OF_CONTACTS);
                return EMPTY_LIST_OF_CONTACTS;
            }
            if (cur.getCount() == 0) {
                cur.close();
                putContactToCache(phoneNumber, EMPTY_LIST_OF_CONTACTS);
                return EMPTY_LIST_OF_CONTACTS;
            }

            // Rows whose conversion yields null are skipped. readContactFromCursor reads columns
            // by position, which is why the projection lists id, display name and lookup key in
            // that order.
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    Contact temp = readContactFromCursor(cur);
                    if (temp != null) {
                        contactsList.add(temp);
                    }
                    cur.moveToNext();
                }
            }
            cur.close();
        } catch (final Exception e) {
            return contactsList;
        }
        putContactToCache(phoneNumber, contactsList);
        if (insuranceNumber != null && !phoneNumber.equals(insuranceNumber)) {
            putContactToCache(insuranceNumber, contactsList);
        }
        return contactsList;
    }

    /**
     * Returns the contacts from getContactsCursor that pass the filter and have at least one
     * identifier classed as MOBILE, as rows of id, display name and lookup key. The returned
     * cursor is never null: it is empty when there are no source rows or none qualify. The source
     * cursor is closed here.
     */
    public static Cursor getContactsWithMobileNumberCursor(final ContactFilter filterType,
            final String filterString) {
        MobileNumberMatrixCursor retCursor = new MobileNumberMatrixCursor(
            ContactAccessor.PROJECTION_CONTACTS_SUMMARY);
        Cursor contactsCursor = getContactsCursor(filterType, filterString);
        if (contactsCursor == null) {
            return retCursor;
        }

        if (contactsCursor.getCount() == 0) {
            contactsCursor.close();
            return retCursor;
        }

        // Filter All sends every contact to the mobile check. ZKUser sends only contacts flagged
        // as Zalteria users.
        boolean addAllContacts = (filterType == ContactFilter.All);

        if (contactsCursor.moveToFirst()) {
            ContactsManager contactsManager = ZalteriaSDK.getContactsManager();
            // A continue inside this do-while still runs moveToNext in the loop condition, so
            // skipped rows don't stall the loop.
            do {
                Contact temp = contactsManager.readContactFromCursor(contactsCursor);
                if (temp == null) {
                    continue;
                }
                // For ZKUser the flag must be set, and for any filter other than ZKUser and All
                // the flag must be clear. For All this value is ignored.
                boolean isZalteriaUser =
                    (filterType == ContactFilter.ZKUser) ? temp.isZalteriaUser() : (!temp.isZalteriaUser());
                if (addAllContacts || isZalteriaUser) {
                    // check whether contains mobile number
                    final List<ContactIdentifier> identifiers =
                        ZKContactsManagerImpl.getInstance().readIdentifiersOfContact(temp);
                    if (identifiers == null) {
                        continue;
                    }

                    boolean hasValidMobileNumber = false;
                    // The scan stops at the first MOBILE identifier, and each identifier is
                    // classed from its stored value rather than its normalized form.
                    for (int i = 0; i < identifiers.size(); ++i) {
                        ContactIdentifier identifier = identifiers.get(i);
                        if (identifier != null) {
                            PhoneNumberType type = ZKPhoneNumberUtil.getPhoneNumberType(
                                                       identifier.getValue());
                            if (type == PhoneNumberType.MOBILE) {
                                hasValidMobileNumber = true;
                                break;
                            }
                        }
                    }
                    if (hasValidMobileNumber) {
                        // Values must follow the column order of PROJECTION_CONTACTS_SUMMARY,
                        // because MatrixCursor maps row values to columns by position.
                        retCursor.addRow(new Object[]
                        {
                            temp.getContactId(), temp.getDisplayName(), temp.getLookupKey()
                        });
                    }
                }
            } while (contactsCursor.moveToNext());
        }
        contactsCursor.close();
        return retCursor;
    }

    /**
     * query all items in the phone table in system contacts list
     */
    public static Cursor getCursorForAllNumbers(String filterText) {
        Context context = ZalteriaSDK.getContext();
        // Returns null, not an empty cursor, without read/write permission. Callers own the
        // returned cursor and must close it.
        if (!PermissionHelper.hasContactWRPermission(context)) {
            return null;
        }
        String selection = null;
        String[] selectionArgs = null;
        if (null != filterText) {
            filterText = filterText.trim();
            // A filter that is blank after trimming means no selection. Otherwise the uppercased
            // name is matched by GLOB against the uppercased filter wrapped in wildcards, so "ann
            // " becomes "*ANN*" and matches any name containing ann regardless of ASCII letter
            // case.
            if (!TextUtils.isEmpty(filterText)) {
                selection = "UPPER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") GLOB ?";
                selectionArgs = new String[] {
                    "*" + filterText.toUpperCase() + "*"
                };
            }
        }
        // A null projection returns every column of the Phone table.
        Cursor result = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            selection, selectionArgs,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        return result;

    }

    public static Cursor getFavoriteContactsCursor() {
        return getContactAccessor().getFavoriteContacts();
    }

    /**
     * Counts phone rows per parsed country code across the whole address book, skipping empty and
     * unparsable numbers. For three valid numbers, two parsed to one region and one to another,
     * the map holds counts 2 and 1. Unlike generatePhoneNumberIdentifier, this always uses the
     * first candidate country, even when several are possible.
     */
    public static Map<String, Integer> getTopCountriesMap() {
        // One detail object is reused for every row, and each row's fields are read right after
        // that row's own parse call.
        PhoneNumberDetailInfo detailInfo = new PhoneNumberDetailInfo();
        Cursor cursor = getCursorForAllNumbers(null);
        Map<String, Integer> map = new HashMap<String, Integer>();
        // getCursorForAllNumbers gives null without permission, which yields an empty map.
        if (cursor == null) {
            return map;
        }
        while (cursor.moveToNext()) {
            String phoneNumber = cursor.getString(cursor
                                                  .getColumnIndex(CommonDataKinds.Phone.NUMBER));
            if (TextUtils.isEmpty(phoneNumber)) {
                continue;
            }

            ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(phoneNumber, detailInfo);
            if (!detailInfo.isValid) { // to exclude invalid numbers
                continue;
            }
            String regionCode = detailInfo.countryISO;
            Integer countObject = map.get(regionCode);
            if (countObject == null) {
                countObject = 1;
            } else {
                countObject = countObject + 1;
            }
            map.put(regionCode, countObject);
        }
        cursor.close();
        ZKLog.d(TAG, "regionCode count : " + map.toString());
        return map;
    }

    /**
     * Ignores a null key or a null list, and creates the map on first use with an initial capacity
     * of 400.
     */
    private static void putContactToCache(String number, List<Contact> contact) {
        if (number == null || contact == null) {
            return;
        }
        if (mContactsCache == null) {
            mContactsCache = new HashMap<String, List<Contact>>(400);
        }
        mContactsCache.put(number, contact);
    }

    /**
     * @return the contact with the given id, or null if it can't be read
     */
    public static Contact readContactByContactId(long contactId) {
        // Needs read/write permission. Returns null without it, for a null cursor, or when the
        // cursor has no first row.
        if (!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getContext())) {
            return null;
        }
        final Cursor curPerson = getContactAccessor().getContact(contactId);

        if (curPerson == null) {
            return null;
        }
        Contact contact = null;
        if (curPerson.moveToFirst()) { // cursor may has not been moved
            contact = readContactFromCursor(curPerson);
        }
        curPerson.close();
        return contact;
    }

    /**
     * if you won't check the passed cursor whether is null, you just can call
     * this method to get the curContact
     *
     * @return the current contact instance when giving a cursor whose
     * moveToFirst/moveToNext had been called. the curretn person will be
     * returned. if cursor is null or cursor is out of bounds, null will
     * be returned.
     */
    public static Contact readContactFromCursor(Cursor curPerson) {
        if (curPerson == null) {
            return null;
        }
        // Reads columns by position (0 as id, 1 as display name, 2 as lookup key), so the cursor's
        // projection must start with those three in that order.
        Contact contact = new Contact();
        long id = curPerson.getLong(0);
        String displayName = curPerson.getString(1);
        String lookupKey = curPerson.getString(2);
        // One lookup by contact id fills both the Zalteria flag and the same-reseller flag.
        boolean isZalteriaUser = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(id);
        contact.setContactId(id);
        contact.setDisplayName(displayName);
        contact.setLookupKey(lookupKey);
        contact.setZalteriaUser(isZalteriaUser);
        contact.setSameReseller(isZalteriaUser);
        return contact;
    }

    /**
     * A null contact gives an empty list instead of a lookup.
     */
    public static List<ContactIdentifier> readIdentifiersOfContact(Contact person) {
        if (person == null) {
            return new ArrayList<ContactIdentifier>(0);
        }
        return readIdentifiersOfContact(person.getContactId());
    }

    /**
     * Returns null without read permission. NonZKUser asks the connections provider with false,
     * while ZKUser and ZKSameReseller share the call with true. All uses the accessor, listing
     * everything when the filter is null and matching by constraint otherwise. A null type throws
     * NullPointerException from the enum switch, and the caller owns and closes the cursor.
     */
    public static Cursor getContactsCursor(ContactFilter type, String filterValue) {
        if (!PermissionHelper.hasContactReadPermission(ZalteriaSDK.getContext())) {
            return null;
        }
        Cursor result = null;
        switch (type) {
            case NonZKUser:
                result = ContactsFreeConnectionsProvider.getZarrkConnectionsCursor(false, filterValue);
                break;
            case ZKUser:
            case ZKSameReseller:
                result = ContactsFreeConnectionsProvider.getZarrkConnectionsCursor(true, filterValue);
                break;
            case All:
                ContactAccessor contactAccessor = getContactAccessor();
                if(null == filterValue) {
                    result = contactAccessor.getAllContacts();
                } else {
                    result = contactAccessor.getContactsByConstraint(filterValue);
                }
                break;
            default:
                throw new RuntimeException("Please check parameter");
        }
        return result;
    }

    /**
     * Lists a contact's phone identifiers from the Phone data table, one for each distinct
     * normalized number, each tagged with its Phone row id. Without read/write permission, or when
     * the cursor is null, the list is empty.
     */
    public static List<ContactIdentifier> readIdentifiersOfContact(long personId) {
        if (!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getContext())) {
            return new ArrayList<ContactIdentifier>(0);
        }
        ContentResolver cr = ZalteriaSDK.getContext().getContentResolver();

        final List<ContactIdentifier> identifiers = new ArrayList<ContactIdentifier>();

        final String[] projection = new String[]
        {
            CommonDataKinds.Phone._ID,
            CommonDataKinds.Phone.NUMBER,
            CommonDataKinds.Phone.TYPE,
            CommonDataKinds.Phone.NORMALIZED_NUMBER
        };
        final Cursor phoneCursor =
            cr.query(CommonDataKinds.Phone.CONTENT_URI,
                     projection, CommonDataKinds.Phone.CONTACT_ID + " = ?",
                     new String[]
                     {
                         String.valueOf(personId)
                     },
                     null);

        if (phoneCursor == null) {
            return identifiers;
        }
        if (phoneCursor.moveToFirst()) {
            // Multi-numbers persons may have duplicated numbers
            List<String> existedNumbers = new ArrayList<>();
            while (!phoneCursor.isAfterLast()) {
                long identifierId = phoneCursor.getLong(phoneCursor.getColumnIndex(CommonDataKinds.Phone._ID));
                final String number = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                final int labelType = phoneCursor.getInt(phoneCursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
                String normalizedNumber = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NORMALIZED_NUMBER));
                // Rows with an empty provider-normalized number are never deduplicated. A row is
                // skipped only when an earlier row had the same non-empty normalized value, so two
                // rows normalized to the same number yield one identifier, built from the first
                // row.
                if (!TextUtils.isEmpty(normalizedNumber)) {
                    int index = existedNumbers.indexOf(normalizedNumber);
                    if (index >= 0) {
                        // The cursor must advance before continue, or the while loop would read
                        // the same row forever.
                        phoneCursor.moveToNext();
                        continue;
                    } else {
                        existedNumbers.add(normalizedNumber);
                    }
                }
                final ContactIdentifier identifier = generatePhoneNumberIdentifier(personId, number, labelType);
                if (identifier != null) {
                    // The identifier id is the Phone row _ID, so it points at the specific data
                    // row rather than at the contact.
                    identifier.setIdentifierId(identifierId);
                    identifiers.add(identifier);
                }
                phoneCursor.moveToNext();
            }
        }
        phoneCursor.close();
        return identifiers;
    }

    private static class MobileNumberMatrixCursor extends MatrixCursor {
        public MobileNumberMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }
}
