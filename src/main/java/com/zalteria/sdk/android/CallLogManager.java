/*
 * Declares the call-log store's operations. Value-returning methods read, count, delete or query
 * directly. Methods that return nothing report their result through CallLogCallback or the shared
 * Callbacks interfaces. Cursors returned by queryCallLogs are turned into CallLog objects with
 * readCallLogFromCursor.
 */
package com.zalteria.sdk.android;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The CallLogManager is responsible
 * to manage the call logs' collection.
 */
public interface CallLogManager {

    /**
     * Interface definition for a callback
     * to be invoked once a call log has been added
     */
    interface CallLogCallback {
        /**
         * Called on success
         */
        void onSuccess(CallLog callLog);

        /**
         * Called on receiving error
         */

        void onError(int errorCode, String errorMsg);
    }

    /**
     * All three add methods are deprecated. This is the only one that takes an explicit timestamp
     * in milliseconds, and the only one that hands back a CallLog as its return value instead of
     * through a listener.
     */
    @Deprecated
    CallLog addCallLog(String phoneNumber, CallLog.CallType callType, CallController.DestinationType destinationType,
                                long contactId, int callDuration, long profileId, long timeInMillis);

    @Deprecated
    void addCallLogInBackground(String phoneNumber, CallLog.CallType callType, CallController.DestinationType destinationType,
                                long contactId, int callDuration, long profileId, CallLogCallback listener);

    /**
     * Same as the overload above but without a profileId argument.
     */
    @Deprecated
    void addCallLogInBackground(String phoneNumber, CallLog.CallType callType, CallController.DestinationType destinationType,
                                long contactId, int callDuration, CallLogCallback listener);

    void getSubLogsOfCallLogInBackground(long callLogId, Callbacks.ListCallback<SubCallLog> listCallback);

    void deleteCallLog(CallLog callLog);

    void deleteAllCallLogsInBackground(Callbacks.IntCallback listener);

    void markAsSeen(long callLogId);

    int deleteAllCallLogs();

    CallLog getLastCallLog();

    CallLog getCallLogById(long recentsId);

    Cursor queryCallLogs();

    Cursor queryCallLogs(int maxRecentsAllowed);

    List<SubCallLog> getSubLogsOfCallLog(long callLogId);

    CallLog readCallLogFromCursor(Cursor cursor);

    ArrayList<CallLog> getAllUnseenMissedCallLogs();

    int getTotalUnseenCallLogs();

    CallLog getCallLogByIntent(Intent intent);
}
