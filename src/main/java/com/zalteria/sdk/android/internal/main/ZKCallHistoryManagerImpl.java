/*
 * Implements the SDK call log interface by delegating storage to CallLogDAO and CallSubLogDAO. New
 * entries go through addCallLogV2, which resolves a display name from the address book when the
 * dialed text converts to leading-plus form, fills a CallLog and hands it to the DAO to insert or
 * update. Three deprecated add overloads only fill in defaults and forward along a chain that ends
 * in addCallLogV2. The delete-all and sub-log background methods each run their work on a new
 * thread and report through the callback on that thread.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.CallController.DestinationType;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.CallLog.CallType;
import com.zalteria.sdk.android.CallLogManager;
import com.zalteria.sdk.android.CallLogManager.CallLogCallback;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.SubCallLog;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.CallLogUtils;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;
import com.zalteria.sdk.android.internal.main.dao.CallSubLogDAO;

import java.util.ArrayList;
import java.util.List;

public class ZKCallHistoryManagerImpl implements CallLogManager {
    private static final String TAG = ZKCallHistoryManagerImpl.class.getSimpleName();
    private static final boolean DBG = false;

    private static ZKCallHistoryManagerImpl mInstance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static ZKCallHistoryManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ZKCallHistoryManagerImpl();
        }
        return mInstance;
    }

    @Deprecated
    public CallLog addCallLog(String dialedValue, CallType logType,
                              DestinationType destinationType,
                              long timestamp, int lastDuration, long contactId, long identifierId,
                              long profileId) {
        // Fills markAsRead with false and callId with CallLogUtils.getLastCallId() before
        // forwarding.
        return addCallLog(dialedValue, logType, destinationType, timestamp, lastDuration, contactId,
                          identifierId, profileId, false, CallLogUtils.getLastCallId());
    }

    @Override
    @Deprecated
    public CallLog addCallLog(String dialedValue, CallType logType, DestinationType destinationType,
                              long timestamp, int durationInSeconds, long contactId, long identifierId) {
        // Forwards with profileId -1, which then passes through the ten-argument form and picks up
        // its defaults.
        return addCallLog(dialedValue, logType, destinationType, timestamp, durationInSeconds,
                          contactId, identifierId, -1L);
    }

    @Deprecated
    public CallLog addCallLog(String dialedValue, CallType logType,
                              DestinationType destinationType,
                              long timestamp, int lastDuration, long contactId, long identifierId,
                              long profileId, boolean markAsRead, String callId) {
        return addCallLogV2(dialedValue, logType, destinationType, timestamp, lastDuration, contactId,
                            identifierId, profileId, markAsRead, callId);
    }

    /**
     * dialedValue must be non-null, since contains is called on it. The display name defaults to
     * the dialed text.
     */
    public CallLog addCallLogV2(String dialedValue, CallType logType,
                                DestinationType destinationType,
                                long timestamp, int lastDuration, long contactId, long identifierId,
                                long profileId, boolean markAsRead, String callId) {

        CallLog callLog = new CallLog();
        String displayName = dialedValue;
        // try to find a contact for this number
        String normalizedNumber = ZKPhoneNumberUtil.toLeadingPlusFormat(dialedValue);

        // Values containing "Unknown" skip contact matching, and their normalized value stays
        // whatever the leading-plus conversion returned, which may be null.
        if (!dialedValue.contains("Unknown")) {
            // If conversion fails, the dialed text doubles as the normalized value and no contact
            // search runs.
            if (normalizedNumber == null) {
                // the dialed value itself is used as the normalized value
                normalizedNumber = dialedValue;
                displayName = dialedValue;
            } else {
                // Only the first returned contact is considered, and its name replaces the dialed
                // text only when that name is non-empty.
                List<Contact> contacts = ZalteriaSDK.getContactsManager()
                                               .getContactsMatchingPhoneNumber(normalizedNumber);
                if (contacts != null && contacts.size() > 0) {
                    Contact bestMatchedOne = contacts.get(0);
                    if (!TextUtils.isEmpty(bestMatchedOne.getDisplayName())) {
                        displayName = bestMatchedOne.getDisplayName();
                    }
                }
            }
        }

        // contactId and identifierId come from the caller, not from the contact match above.
        callLog.setContactId(contactId);
        callLog.setIdentifierId(identifierId);
        callLog.setCallType(logType);
        callLog.setConference(false);
        callLog.setDestinationType(destinationType);
        callLog.setDisplayName(displayName);
        callLog.setValue(dialedValue);
        callLog.setNormalizedValue(normalizedNumber);
        callLog.setTimestamp(timestamp);
        callLog.setLastDuration(lastDuration);
        // A new entry starts with one sub log, sub log id 0, and no conference flag.
        callLog.setSubCallLogCount(1);
        callLog.setLastSubCallLogId(0L);
        callLog.setProfileId(profileId);
        callLog.setCallId(callId);

        // A result of -1 makes this method return null; any other value is stored as the call log
        // id.
        long callLogId = CallLogDAO.getInstance().updateOrInsertCallLogs(callLog, markAsRead);
        if (callLogId != -1L) {
            callLog.setCallLogId(callLogId);
            return callLog;
        } else {
            return null;
        }
    }

    @Override
    public int deleteAllCallLogs() {
        return CallLogDAO.getInstance().deleteAllCallLogs();
    }

    @Override
    public void deleteAllCallLogsInBackground(final Callbacks.IntCallback callback) {
        // A null callback returns at once, and nothing is deleted.
        if (callback == null) {
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = deleteAllCallLogs();
                // A negative count reports INTERNAL_ERROR with its standard message, while zero
                // counts as success. Both callbacks run on the worker thread, not on the caller's
                // thread.
                if (count >= 0) {
                    callback.onSuccess(count);
                } else {
                    callback.onError(ErrorCodes.INTERNAL_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.INTERNAL_ERROR));
                }
            }
        });
        thread.start();
    }

    @Override
    public void deleteCallLog(CallLog callLog) {
        CallLogDAO.getInstance().deleteCallLog(callLog);
    }

    @Override
    public void getSubLogsOfCallLogInBackground(final long callLogId,
            final Callbacks.ListCallback<SubCallLog> callback) {
        // A null callback means the query is never run.
        if (callback == null) {
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<SubCallLog> subCallLogs = getSubLogsOfCallLog(callLogId);
                // A null DAO result becomes an empty list, so the callback always receives a list
                // and onError is never called here.
                if (subCallLogs == null) {
                    subCallLogs = new ArrayList<SubCallLog>(0);
                }
                callback.onSuccess(subCallLogs);
            }
        }, "query call sub logs");
        thread.start();
    }

    @Override
    public ArrayList<CallLog> getAllUnseenMissedCallLogs() {
        return CallLogDAO.getInstance().getAllUnseenMissedCallLogs();
    }

    @Override
    public CallLog getCallLogById(long callLogId) {
        return CallLogDAO.getInstance().getCallLog(callLogId);
    }

    @Override
    public CallLog getCallLogByIntent(Intent intent) {
        // Reads the "call_log_index" extra. A missing extra gives -1, which returns null without
        // touching the database, and a null intent throws NullPointerException.
        long callLogId = intent.getLongExtra("call_log_index", -1);
        CallLog callLog = null;
        if (callLogId != -1) {
            callLog = getCallLogById(callLogId);
        }

        return callLog;
    }

    @Override
    public CallLog getLastCallLog() {
        return CallLogDAO.getInstance().getLatestCall();
    }

    @Override
    public List<SubCallLog> getSubLogsOfCallLog(long callLogId) {
        // A fresh CallSubLogDAO is built on each call, unlike the shared CallLogDAO instance.
        CallSubLogDAO callLogDAO = new CallSubLogDAO();
        return callLogDAO.getSubCallLogForCallLogId(callLogId);
    }

    @Override
    public int getTotalUnseenCallLogs() {
        return CallLogDAO.getInstance().getTotalUnseenLogs();
    }

    @Override
    public void markAsSeen(long callLogId) {
        CallLogDAO.getInstance().updateLogAsSeen(callLogId);
    }

    @Override
    public Cursor queryCallLogs() {
        // Passes -1 as the count, where the other overload passes the caller's value.
        return CallLogDAO.getInstance().getCallLogsCursor(-1);
    }

    @Override
    public Cursor queryCallLogs(int count) {
        return CallLogDAO.getInstance().getCallLogsCursor(count);
    }

    @Override
    public CallLog readCallLogFromCursor(Cursor cursor) {
        // A null cursor gives null; otherwise the DAO reads from the cursor as the caller has
        // positioned it.
        if (cursor == null) {
            return null;
        }
        return CallLogDAO.getInstance().readCallLogFromCursor(cursor);
    }

    @Override
    @Deprecated
    public void addCallLogInBackground(final String dialedValue, final CallType callType,
            final com.zalteria.sdk.android.CallController.DestinationType destinationType,
            final long startTime, final int lastDuration, final long profileId,
            final CallLogCallback callback) {
    }

    @Override
    @Deprecated
    public void addCallLogInBackground(final String dialedValue, final CallType callType,
            final com.zalteria.sdk.android.CallController.DestinationType destinationType,
            final long startTime, final int lastDuration, final CallLogCallback callback) {
    }
}
