/*
 * Keeps a local cache of the device address book in step with the server and starts sync runs on a
 * worker thread. getInstance registers a content observer on the contacts URI once contact
 * permission is present. A contacts change, a foreground event, a push message or forceSync leads
 * to fireChecking, which checks the network and a busy flag kept in SettingsManager, then runs
 * backgroundJob. backgroundJob reads every phone number, reconciles contact-group entries, picks
 * the numbers not yet cached, uploads them in batches, reads back connection data per batch,
 * caches each successful batch and finally notifies listeners.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.AddressBookContactsDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupIdentifiersTable;
import com.zalteria.sdk.android.internal.main.dao.SubItemInContactGroupEx;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.AddressbookContact;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ContactsSyncManager {

    private static final String TAG = "ContactsSyncManager";

    private static final boolean DBG = false;

    /**
     * Created eagerly, so getInstance never returns null; the same object also serves as LOCK.
     */
    private static final ContactsSyncManager mInstance = new ContactsSyncManager();

    private static final String IS_CONTACT_SYNCING = "is_contact_syncing";

    /**
     * Because LOCK is the singleton itself, the synchronized blocks in subscribe and unsubscribe
     * hold the instance monitor.
     */
    private static final Object LOCK = mInstance;

    // one day
    private static final long SUPPRESSION_LENGTH = 86400000L;

    // two minutes
    private static final long FAILURE_RETRY_LENGTH = 120000L;

    /**
     * Batch size for the delta split in backgroundJob; see the split loop for the exact batch
     * lengths it produces.
     */
    private static final int MAX_NO_CONTACT_SYNC = 2000;

    /**
     * In-process throttle for backgroundJob; -1 means no run yet, and
     * prepareForCompleteContactSync sets 0, and neither value triggers the 15-second skip because
     * that check needs a positive value.
     */
    private static long lastSyncTime = -1;

    /**
     * Volatile so the unlocked null check in subscribeContactsChangeEventIfNeeded sees an observer
     * published by another thread.
     */
    private volatile AddressBookContentObserver mContactsChangesObserver;

    private ContactsSyncManager() {
        // Do nothing
    }

    private void backgroundJob(boolean isForceInitSync) {
        // Example: a non-forced run 10 s after the previous start returns at once, while one 20 s
        // after it proceeds; forced runs are never skipped.
        if (!isForceInitSync && lastSyncTime > 0 && (System.currentTimeMillis() - lastSyncTime) < 15000) {
            return;
        }
        // Stamped before the work starts, so the 15-second window counts from the start of the
        // previous run, not its end.
        lastSyncTime = System.currentTimeMillis();

        if (isForceInitSync) {
            // Emptying the cache first makes every current number a delta, so the whole address
            // book is uploaded again.
            deletePhoneBookContactsCacheToDB();
        }

        ContactsTempStatics.getInstance().rootStart = System.currentTimeMillis();

        ContactsTempStatics.getInstance().readAllStart = System.currentTimeMillis();
        // If this list is null or empty, the delta is empty and nothing below the delta check
        // runs, so numbers.size() is only reached with a non-empty list.
        ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> numbers = NativeContactsAccessHelper.getUnsortedContactPhoneNumbers();
        ContactsTempStatics.getInstance().readAllEnd = System.currentTimeMillis();

        ContactsTempStatics.getInstance().conGrpUpdateStart = System.currentTimeMillis();
        // Group entries are reconciled against the full list, not the delta, so renamed or deleted
        // numbers are caught even if nothing new was added.
        updateContactGroupsDataIfNeeded(numbers);
        ContactsTempStatics.getInstance().conGrpUpdateEnd = System.currentTimeMillis();

        ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> retValue = getDeltaCachedContact(numbers);

        if (retValue != null && retValue.size() > 0) {
            // True when nothing in the address book was already cached, for example after the
            // cache was emptied.
            boolean isInitSync = (numbers.size() == retValue.size()) ? true : false;

            // split delta contact to one or multiply data
            ArrayList<ArrayList<NativeContactsAccessHelper.ContactPhoneNumber>> multiplyContacts = new ArrayList<ArrayList<NativeContactsAccessHelper.ContactPhoneNumber>>();
            ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> contactsItem = new ArrayList<NativeContactsAccessHelper.ContactPhoneNumber>();
            for (int i = 0; i < retValue.size(); i++) {
                contactsItem.add(retValue.get(i));

                // A batch closes after the element at index 2000, 4000 and so on; with 4500 deltas
                // the batches hold 2001, 2000 and 499 entries.
                if ((i % MAX_NO_CONTACT_SYNC) == 0 && (i != 0)) {
                    multiplyContacts.add(contactsItem);
                    contactsItem = new ArrayList<NativeContactsAccessHelper.ContactPhoneNumber>();
                }
            }
            if (contactsItem.size() > 0) {
                multiplyContacts.add(contactsItem);
            }

            // doing upload finally
            if (multiplyContacts.size() > 0) {
                if (isInitSync) {
                    // When every number is new, the cached rows match none of them, so they are
                    // removed before the fresh batches are stored.
                    deletePhoneBookContactsCacheToDB();
                }
                int j = 0;
                // for FES
                for (j = 0; j < multiplyContacts.size(); j++) {
                    final ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> addressbook = multiplyContacts.get(j);
                    // A batch is cached only if the upload returns a non-negative value and the
                    // connection read succeeds; a failed batch stays out of the cache, so the next
                    // run sees it as delta again.
                    if ((new FESHelperForUploadContacts()).doUpload(addressbook) >= 0) {
                        if ((new FESHelperForReadConnections()).execute(addressbook)) {
                            ContactsTempStatics.getInstance().savingStart = System.currentTimeMillis();
                            updatePhoneBookContactsCacheToDB(addressbook);
                            ContactsTempStatics.getInstance().savingEnd = System.currentTimeMillis();
                        }
                    }
                }
                // Runs once after all batches, whether or not each batch succeeded.
                ContactsSameConnectionsProvider.updateCache();
                ContactsChangesNotifier.getInstance().notifyObservers();
            }

            // rootEnd is only recorded when there was a delta to process.
            ContactsTempStatics.getInstance().rootEnd = System.currentTimeMillis();
        }
    }

    private void deletePhoneBookContactsCacheToDB() {
        AddressBookContactsDAO dao = AddressBookContactsDAO.getInstance();
        dao.deleteAllAddressbookContacts();
    }

    /**
     * Entry point for every trigger; it never syncs while offline, and the busy flag plus the
     * last-sync timestamp decide whether a new worker starts.
     */
    private void fireChecking(final boolean isForceInitSync) {
        if (!NetworkUtility.isNetworkConnected(ZalteriaSDK.getContext())) {
            return;
        }
        boolean isBusy = SettingsManager.getInstance().fetchBoolean(
                IS_CONTACT_SYNCING);
        // Proceeds when forced, when no run is flagged, or when the last recorded sync is at least
        // two minutes old, so a flag that stays true only blocks checks until that gap passes.
        if (isForceInitSync || (!isBusy) || hasReachAboveThreadhold()) {
        } else {
            return;
        }
        // Set on the calling thread before the worker starts, so a call that follows sees the run
        // as busy.
        SettingsManager.getInstance().commitBoolean(IS_CONTACT_SYNCING, true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                ContactsSyncManager.this.backgroundJob(isForceInitSync);
                // The timestamp is only advanced if the device is still online after the job; it
                // feeds the two-minute retry check.
                if (NetworkUtility.isNetworkConnected(ZalteriaSDK.getContext())) {
                    long timestamp = System.currentTimeMillis();
                    SettingsManager.getInstance().setLastContactSyncTimestamp(timestamp);
                }
                // Cleared after backgroundJob returns; if backgroundJob throws, this line is not
                // reached and later calls wait for the two-minute gap.
                SettingsManager.getInstance().commitBoolean(IS_CONTACT_SYNCING,
                        false);
            }
        }, "CtxCheckingThread").start();
    }

    /**
     * A number counts as new when its contact id has no cached rows or none of that contact's
     * cached numbers equals it. Example: contact 7 cached with "123" and now holding "123" and
     * "456" yields only "456". A number that is empty under a cached contact is always returned,
     * because the match requires a non-empty value.
     */
    private ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> getDeltaCachedContact(ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> contactsFromAddressBook) {
        ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> delta = new ArrayList<NativeContactsAccessHelper.ContactPhoneNumber>();
        if (contactsFromAddressBook == null || contactsFromAddressBook.size() == 0) {
            return delta;
        }

        HashMap<Long, ArrayList<AddressbookContact>> contactsFromDb;

        AddressBookContactsDAO dao = AddressBookContactsDAO.getInstance();

        long startReadTime = System.currentTimeMillis();
        contactsFromDb = dao.getAllAddressbookContactsInHashTable();
        long endReadTime = System.currentTimeMillis();

        ZKLog.i(TAG, "Read 1: " + (endReadTime - startReadTime));

        if (contactsFromDb == null || contactsFromDb.size() == 0) {
            delta.addAll(contactsFromAddressBook);
            return delta;
        }

        for (NativeContactsAccessHelper.ContactPhoneNumber contactBuffer : contactsFromAddressBook) {
            ArrayList<AddressbookContact> contactInfoFromCache = contactsFromDb.get(contactBuffer.contactId);
            if (contactInfoFromCache == null) {
                delta.add(contactBuffer);
                continue;
            }
            boolean found = false;
            for (AddressbookContact contact : contactInfoFromCache) {
                if (!TextUtils.isEmpty(contactBuffer.phoneNumber)
                        && contactBuffer.phoneNumber
                                .equals(contact.number)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                delta.add(contactBuffer);
            }
        }

        return delta;
    }

    /**
     * Each call retries observer registration, so if contact permission is granted later, the next
     * getInstance registers it.
     */
    public static ContactsSyncManager getInstance() {
        mInstance.subscribeContactsChangeEventIfNeeded();

        return mInstance;
    }

    /**
     * Uses the absolute gap, so a stored timestamp in the future also counts by its distance from
     * now.
     */
    private boolean hasReachAboveThreadhold() {
        long lastTimestamp = SettingsManager.getInstance()
                .getLastContactSyncTimestamp();
        long gap = Math.abs(System.currentTimeMillis() - lastTimestamp);

        return (gap >= FAILURE_RETRY_LENGTH);
    }

    /**
     * Same gap test as the two-minute check, but against one day.
     */
    private boolean hasReachPeriodicCheckThreadhold() {
        long lastTimestamp = SettingsManager.getInstance()
                .getLastContactSyncTimestamp();
        long gap = Math.abs(System.currentTimeMillis() - lastTimestamp);

        return (gap >= SUPPRESSION_LENGTH);
    }

    /**
     * Changes seen while the app is in the background start no check.
     */
    private void onChangeEventFromAndroidContacts() {
        // to check is there any new contact
        if (InnerZalteriaSDK.isAppInForeground()) {
            fireChecking(false);
        }
    }

    private void subscribeContactsChangeEventIfNeeded() {
        // The outer check skips the lock once registered; the inner check under LOCK stops two
        // threads from both registering. Without permission nothing is registered and a later call
        // tries again.
        if (mContactsChangesObserver == null) {
            synchronized (LOCK) {
                final Context context = ZalteriaSDK.getContext();

                if (PermissionHelper.hasContactWRPermission(context)) {
                    if (mContactsChangesObserver == null) {
                        mContactsChangesObserver = new AddressBookContentObserver();
                        // notifyForDescendants is false, so only changes reported on the Contacts
                        // URI itself are delivered.
                        context.getContentResolver()
                                .registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                                        false,
                                        mContactsChangesObserver);
                    }
                }
            }
        }
    }

    /**
     * Setting the field to null lets a later getInstance register a new observer.
     */
    private void unSubscribeContactsChangeEvent() {
        synchronized (LOCK) {
            if (mContactsChangesObserver != null) {
                ZalteriaSDK.getContext().getContentResolver()
                        .unregisterContentObserver(mContactsChangesObserver);
                mContactsChangesObserver = null;
            }
        }
    }

    /**
     * Reconciles stored group entries, keyed by phone-number id, with the current address book:
     * entries whose id vanished are removed, and entries whose number or name changed are
     * rewritten. A null list counts as empty; with no stored entries nothing happens; an empty
     * address book removes every entry.
     */
    private void updateContactGroupsDataIfNeeded(final ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> rawData) {
        ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> realData = rawData;

        if (realData == null) {
            realData = new ArrayList<NativeContactsAccessHelper.ContactPhoneNumber>(0);
        }

        final ContactGroupIdentifiersTable cgiTable = ContactGroupIdentifiersTable.getInstance();
        final ArrayList<SubItemInContactGroupEx> itemsBefore = cgiTable.getAllEntriesEx();

        if (itemsBefore.size() == 0) {
            return;
        }

        // optimized for clear all data
        if (realData.size() == 0) {
            cgiTable.removeAllEntries();
            return;
        }

        final HashMap<Long, NativeContactsAccessHelper.ContactPhoneNumber> dataCache;
        dataCache = new HashMap<Long, NativeContactsAccessHelper.ContactPhoneNumber>(realData.size());
        for (NativeContactsAccessHelper.ContactPhoneNumber cacheItem : realData) {
            // If two numbers share a phoneNumId, the later one in the list wins.
            dataCache.put(cacheItem.phoneNumId, cacheItem);
        }

        final ArrayList<SubItemInContactGroupEx> items2Remove;
        items2Remove = new ArrayList<SubItemInContactGroupEx>(16);
        final ArrayList<SubItemInContactGroupEx> items2Update;
        items2Update = new ArrayList<SubItemInContactGroupEx>(16);

        for (final SubItemInContactGroupEx oitem : itemsBefore) {
            final NativeContactsAccessHelper.ContactPhoneNumber valueInCache;
            valueInCache = dataCache.get(oitem.getContactNumberId());

            boolean needRemove = false;
            if (valueInCache == null) {
                needRemove = true;
            }

            if (needRemove) {
                items2Remove.add(oitem);
            } else {
                // check whether need update
                if (!TextUtils.equals(oitem.getNumber(), valueInCache.phoneNumber)
                        || !TextUtils.equals(oitem.getName(), valueInCache.contactName)) {
                    // The stored entry object is changed in place and the same object is passed on
                    // for the update.
                    oitem.setNumber(valueInCache.phoneNumber);

                    oitem.setName(valueInCache.contactName);

                    items2Update.add(oitem);
                }
            }
        }

        if (items2Remove.size() > 0 || items2Update.size() > 0) {
            // Removals and updates go to the table in a single call, and only when there is
            // something to write.
            cgiTable.updateEntries(items2Remove, items2Update);
        }
    }

    private void updatePhoneBookContactsCacheToDB(ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> phonesContact) {
        AddressBookContactsDAO dao = AddressBookContactsDAO.getInstance();
        // Null or empty input writes nothing.
        if (phonesContact != null && phonesContact.size() > 0) {
            dao.insertContactsFromPhoneAddressBook(phonesContact);
        }
    }

    // Starts a contact check when a user is logged in
    public void forceSync(boolean hasCleanContact) {
        if (SettingsManager.getInstance().hasUserLoggedIn()) {
            fireChecking(hasCleanContact);
        }
    }

    public void onGoForeground() {
        forceSync(false);
    }

    public void onGotCustomizedPushMessage() {
        // to check is there any new contact
        if (InnerZalteriaSDK.isAppInForeground()) {
            fireChecking(false);
        }
    }

    /**
     * Resets the throttle and busy flag and empties the cache, so the next run treats every number
     * as new and takes the full-upload path.
     */
    public void prepareForCompleteContactSync() {
        lastSyncTime = 0;
        SettingsManager.getInstance().commitBoolean(IS_CONTACT_SYNCING,
                false);
        AddressBookContactsDAO dao = AddressBookContactsDAO.getInstance();
        dao.deleteAllAddressbookContacts();
    }

    /**
     * Built with no Handler, so onChange runs on the thread that delivers the notification rather
     * than on a looper.
     */
    public class AddressBookContentObserver extends ContentObserver {

        public AddressBookContentObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // clear all cached data
            final Timer timer = new Timer();

            // Each change schedules a fresh one-shot Timer one second later; the task cancels its
            // own timer so that timer's thread ends. Several changes within a second give several
            // tasks, which the busy flag and 15-second throttle then limit.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    // onChangeEventFromAndroidContacts only starts a worker and returns, so the
                    // cache clearing below runs alongside that worker.
                    ContactsSyncManager.this.onChangeEventFromAndroidContacts();

                    InternationalContactsProvider.clearCacheData();
                    ZKAddressBookAccessor.clearContactsCache();
                    ZKChatImpl.clearParticipantsCache();

                    ZKIMManagerImpl.getInstance().updateChatName();
                }

            }, 1000);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true makes changes written by this process trigger onChange as well.
            return true;
        }
    }
}
