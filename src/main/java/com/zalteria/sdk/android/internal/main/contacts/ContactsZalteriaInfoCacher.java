/*
 * Holds in-memory sets of contact ids and phone numbers that belong to connections, loaded lazily
 * from ZalteriaConnectionDAO and updated from sync results. The sets are never changed in place:
 * each writer builds a new set and swaps the volatile reference, so lookups read the current
 * reference without locking. Writers that derive new sets from the current ones hold LOCK, and
 * mHasCache says whether the sets have been loaded; cleanCache resets it so the next lookup
 * reloads from the database.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;

import java.util.HashSet;
import java.util.List;

public class ContactsZalteriaInfoCacher {

    private static final Object LOCK = new Object();

    private static volatile HashSet<Long> mZalteriaConnectionPeopleIds = new HashSet<Long>();

    private static volatile HashSet<String> mZalteriaConnectionPhoneNumbers = new HashSet<String>();

    private static volatile boolean mHasCache = false;

    /**
     * Takes no lock; the next lookup sees mHasCache false and reloads from the database.
     */
    public static void cleanCache() {
        mZalteriaConnectionPeopleIds = new HashSet<Long>();
        mZalteriaConnectionPhoneNumbers = new HashSet<String>();
        mHasCache = false;
    }

    /**
     * Callers hold LOCK. Both sets are assigned before mHasCache becomes true, so a reader that
     * sees the flag set also sees the new sets.
     */
    private static void doReadCacheFromDB() {
        ZalteriaConnectionDAO dao = ZalteriaConnectionDAO.getInstance();

        List<FreephooConnection> connections = dao.getAllFreephooConnections();

        final HashSet<Long> ids = new HashSet<Long>();
        final HashSet<String> phoneNumbers = new HashSet<String>(connections.size());

        for (FreephooConnection connection : connections) {
            ids.add((long) connection.contactId);
            phoneNumbers.add(connection.number);
        }

        mZalteriaConnectionPeopleIds = ids;
        mZalteriaConnectionPhoneNumbers = phoneNumbers;

        mHasCache = true;
    }

    public static void forceReadCacheFromDB() {
        synchronized (LOCK) {
            doReadCacheFromDB();
        }
    }

    public static boolean isPeopleZalteriaUser(long contactId) {
        readCacheFromDBIfNeeded();

        HashSet<Long> idsVal = mZalteriaConnectionPeopleIds;
        return (idsVal != null && idsVal.contains(contactId));
    }

    public static boolean isPhoneNumberZalteriaUser(String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }

        // Strips one leading '+', so "+4912345" is looked up as "4912345".
        String normalized = (phoneNumber.startsWith("+")) ? phoneNumber.substring(1) : phoneNumber;

        readCacheFromDBIfNeeded();

        HashSet<String> phonoVal = mZalteriaConnectionPhoneNumbers;
        return (phonoVal != null && phonoVal.contains(normalized));
    }

    /**
     * Double-checked load: the unlocked test avoids the lock once loaded, and the locked test
     * stops a second database read.
     */
    private static void readCacheFromDBIfNeeded() {
        if (!mHasCache) {
            synchronized (LOCK) {
                if (!mHasCache) {
                    doReadCacheFromDB();
                }
            }
        }
    }

    /**
     * Copies, removes and republishes, so readers holding the old set are unaffected.
     */
    public static void removeContactId(long contactId) {
        synchronized (LOCK) {
            HashSet<Long> tempSet = new HashSet<Long>(mZalteriaConnectionPeopleIds);

            tempSet.remove(contactId);
            mZalteriaConnectionPeopleIds = tempSet;
        }
    }

    /**
     * Matches the string exactly, with no '+' stripping.
     */
    public static void removeNumber(String phoneNumber) {
        synchronized (LOCK) {
            HashSet<String> tempSet = new HashSet<String>(mZalteriaConnectionPhoneNumbers);

            tempSet.remove(phoneNumber);
            mZalteriaConnectionPhoneNumbers = tempSet;
        }
    }

    /**
     * Overwrites both sets without the lock and marks them loaded, so no database read follows;
     * null or empty input leaves both sets empty.
     */
    public static void replaceZalteriaConnectionsData(List<NativeContactsAccessHelper.ContactPhoneNumber> connections) {
        HashSet<Long> ids;
        HashSet<String> phoneNumbers;

        if (connections == null || connections.size() == 0) {
            ids = new HashSet<Long>(0);
            phoneNumbers = new HashSet<String>(0);
        } else {
            ids = new HashSet<Long>(connections.size());
            phoneNumbers = new HashSet<String>(connections.size());

            for (NativeContactsAccessHelper.ContactPhoneNumber number : connections) {
                ids.add(number.contactId);
                phoneNumbers.add(number.normalizedBarePhoneNumber);
            }
        }

        mZalteriaConnectionPeopleIds = ids;
        mZalteriaConnectionPhoneNumbers = phoneNumbers;

        mHasCache = true;
    }

    /**
     * Merges rather than replaces: the new sets are built outside the lock, then, under LOCK, the
     * database load happens first if needed and the union is published. Example: cached ids {1, 2}
     * plus connections with ids {2, 3} gives {1, 2, 3}.
     */
    public static void updateZalteriaConnectionsData(List<NativeContactsAccessHelper.ContactPhoneNumber> connections) {
        HashSet<Long> myIds;
        HashSet<String> myPhoneNumbers;

        if (connections == null || connections.size() == 0) {
            myIds = new HashSet<Long>(0);
            myPhoneNumbers = new HashSet<String>(0);
        } else {
            myIds = new HashSet<Long>(connections.size());
            myPhoneNumbers = new HashSet<String>(connections.size());

            for (NativeContactsAccessHelper.ContactPhoneNumber number : connections) {
                myIds.add(number.contactId);
                myPhoneNumbers.add(number.normalizedBarePhoneNumber);
            }
        }

        synchronized (LOCK) {
            readCacheFromDBIfNeeded();

            HashSet<Long> newIds = new HashSet<Long>(mZalteriaConnectionPeopleIds);
            newIds.addAll(myIds);
            HashSet<String> newPhoneNumbers = new HashSet<String>(mZalteriaConnectionPhoneNumbers);
            newPhoneNumbers.addAll(myPhoneNumbers);

            mZalteriaConnectionPeopleIds = newIds;
            mZalteriaConnectionPhoneNumbers = newPhoneNumbers;

            mHasCache = true;
        }
    }
}
