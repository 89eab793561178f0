/*
 * Finds missed calls in the device call log that have no matching entry in the SDK's sub call log
 * and adds them as missed call history entries. syncMissedCall runs on a new thread and uses a
 * class-level flag so only one sync runs at a time. It asks CallLogUtils for missed calls; the
 * callback clears the flag and walks the records. A record is skipped when a sub call log with the
 * same timestamp has the same number. Calls older than the app's first install time are stored as
 * already shown and do not trigger the in-app broadcast. sendMissedCallBroadcast builds that
 * broadcast, adding number details only when a number is given.
 */
package com.zalteria.sdk.android.internal.main.telephony.controller;

import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.SubCallLog;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.CallLogUtils;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.CallSubLogDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.model.CallRecord;

import java.util.ArrayList;

public class MissedCallSyncManager {

    protected static final boolean DBG = false;

    protected static final String TAG = "[SDK]" + " -" + MissedCallSyncManager.class.getSimpleName();

    private static MissedCallSyncManager mInstance = null;

    /**
     * True from the start of a sync until the CallLogUtils callback runs; volatile so the
     * callback's reset is seen by the next starting thread.
     */
    private static volatile boolean mIsContactSyncing = false;

    private MissedCallSyncManager() {
    }

    public static MissedCallSyncManager getInstance() {
        if (null == mInstance) {
            mInstance = new MissedCallSyncManager();
        }
        return mInstance;
    }

    /**
     * No number is passed, so the intent carries only the action and the broadcast type.
     */
    public void sendMissedCallBroadcast() {
        sendMissedCallBroadcast(null, CallController.DestinationType.UNKNOWN, -1L);
    }

    /**
     * API to try sync missed calls if any present in device call log and not shown in our app.
     */
    public void syncMissedCall() {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                // Check and set happen under one lock, so two threads starting together cannot
                // both pass; a sync started while one is running returns at once.
                synchronized (MissedCallSyncManager.class) {
                    if (mIsContactSyncing) {
                        return;
                    }

                    mIsContactSyncing = true;
                }
                // Read once before the query, so every record in this batch is compared against
                // the same install time.
                final long appInstalledTime = InnerZalteriaSDK.getFirstInstallTime();

                CallLogUtils.getMissedCallsInBackground(ZalteriaSDK.getContext(), new AccountService.MissedCallsCallback() {
                    @Override
                    public void onResult(int result, ArrayList<CallRecord> missedCalls) {
                        // Cleared before anything else, even when the list is null, so a later
                        // sync can start.
                        mIsContactSyncing = false;
                        if (null == missedCalls) {
                            return;
                        }

                        CallSubLogDAO dao = new CallSubLogDAO();
                        boolean showBadgeCount = false;
                        for(int i = 0; i < missedCalls.size(); i++) {
                            CallRecord record = missedCalls.get(i);
                            // Records without a phone number are skipped, since both the duplicate
                            // match and the new entry use it.
                            if (TextUtils.isEmpty(record.phoneNumber)) {
                                continue;
                            }
                            boolean skipCallLog = false;
                            // Sub call logs are looked up by exact timestamp; null entries in the
                            // result are passed over.
                            ArrayList<SubCallLog> log = dao.getSubCallLogForTimestamp(record.timestamp);
                            if (null != log && log.size() > 0) {
                                // skip this call log if a sub call log with the same number exists.
                                for (int j = 0; j < log.size(); j++) {
                                    SubCallLog subLog = log.get(j);
                                    if (subLog == null) {
                                        continue;
                                    }
                                    // The match ignores case, and the loop keeps going after a
                                    // match, which leaves the result unchanged.
                                    if (record.phoneNumber.equalsIgnoreCase(subLog.getIdentifierValue())) {
                                        skipCallLog = true;
                                    }
                                }
                            }

                            if (!skipCallLog) {
                                // call log is not present in our database, so adding the same
                                boolean alreadyShown = (appInstalledTime > record.timestamp);
                                if (!alreadyShown) {
                                    showBadgeCount = true;
                                }

                                ProfileDAO profileDAO = ProfileDAO.getInstance();
                                // An entry is added only when a profile is found with an id of 0
                                // or more; otherwise the record is dropped, though it may already
                                // have turned the badge on.
                                Profile p = profileDAO.getProfileForPhoneNumber(record.profileNumber);
                                if (null != p && p.getId() >= 0) {
                                    // A SIM profile gives destination FREE; any other profile
                                    // gives MOBILE.
                                    CallController.DestinationType callType = p.isSimProfile() ?
                                            CallController.DestinationType.FREE : CallController.DestinationType.MOBILE;
                                    // alreadyShown is passed through, so calls older than the
                                    // install are stored marked as shown.
                                    ZKCallHistoryManagerImpl.getInstance().addCallLogV2(record.phoneNumber,
                                            CallLog.CallType.MISSED, callType, record.timestamp, 0, 0L,
                                            -1L, p.getId(), alreadyShown, record.callId);
                                }
                            }
                        }

                        // At most one broadcast goes out per batch, and only while the app is not
                        // in the foreground.
                        if (showBadgeCount) {
                            if (!InnerZalteriaSDK.isAppInForeground()) {
                                sendMissedCallBroadcast();
                            }
                        }
                    }
                });
            }
        });
        task.start();
    }

    public void sendMissedCallBroadcast(String number, CallController.DestinationType destinationType, long index) {
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        // The cast picks the Parcelable overload of putExtra; it throws ClassCastException if the
        // enum constant is not Parcelable.
        intent.putExtra("broadcastType", (Parcelable) BroadcastConstants.BroadcastType.MissedCall);
        // For a null or empty number, destinationType and index are never read; with a number set,
        // a null destinationType throws NullPointerException.
        if (!TextUtils.isEmpty(number)) {
            intent.putExtra("phoneNumber", number);
            intent.putExtra("call_destination_type", destinationType.getValue());

            intent.putExtra("call_log_index", index);
        }
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getContext(), intent);
    }
}
