/*
 * Keeps shared call state for the SDK (the last call id and a video-call flag) in static fields
 * with plain getters and setters, and fetches missed calls from the web API on a new thread.
 * getMissedCallsInBackground returns at once, and the result arrives later through the callback.
 * The worker checks suppression, then the push token, then sends a request carrying the
 * last-modified value saved by the previous successful fetch. It drops entries whose call id
 * CallSubLogDAO already knows and saves a new last-modified value only after all entries parse.
 * The callback's first argument is either the number of new records or a code: 101 for a parse
 * failure, 104 for no response or a nonzero status.
 */
package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.text.TextUtils;

import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.internal.common.model.UserContainer;
import com.zalteria.sdk.android.internal.common.util.DateUtils;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.main.dao.CallSubLogDAO;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSuppressionHelper;
import com.zalteria.sdk.android.model.CallRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * CallLogUtils.java
 * Class for generic call related Utils
 *
 */
public class CallLogUtils {

    /** TAG for logging */
    protected static final String TAG = "[SDK] -" + CallLogUtils.class.getSimpleName();
    
    /** Debug state for this class */
    protected static final boolean DBG = false;

    /**
     * Static and shared by every caller, so whichever setLastCallId call runs last determines what
     * getLastCallId returns.
     */
    private static String mLastCallId;
    private static boolean mIsVideoCall = false;

    /** Returns the id of the last call. */
    public static String getLastCallId() {
        return mLastCallId;
    }

    /**
     * fetch missed call history in background
     *
     * @param exeCtx
     *            Instance of {@link android.content.Context}
     * @param callback
     *            Callback used to notify the result to caller
     * @return 0 if the fetch was started, 100 if the context is null
     */
    public static int getMissedCallsInBackground(final Context exeCtx, final AccountService.MissedCallsCallback callback) {
        // A null context returns 100 at once, so no thread starts and the callback is never
        // invoked.
        if (exeCtx == null) {
            return 100;
        }

        // The callback runs on this worker thread, not on the caller's thread, so a receiver that
        // touches UI must switch threads itself.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Suppression reports 0 with an empty list, the same result as a fetch that found
                // no new calls.
                if(MissedCallSuppressionHelper.getInstance().shouldSuppressMissedCall()) {

                    if(callback != null) {
                        callback.onResult(0, new ArrayList<CallRecord>(0));
                    }
                    return;
                }

                SettingsManager settings = SettingsManager.getInstance();
                String gcmToken = settings.getGcmRegistrationId();

                // Without a push registration token no request is sent, and the caller gets 0 with
                // an empty list.
                if (TextUtils.isEmpty(gcmToken)) {
                    ArrayList<CallRecord> callRecords = new ArrayList<>(0);
                    if (callback != null) {
                        callback.onResult(0, callRecords);
                    }
                    return;

                }

                UserContainer userInfo = settings.getUserContainer();

                WebApiClientV2 client = new WebApiClientV2();
                JSONObject feResponse = client.getMissedCall(userInfo, gcmToken, (SettingsManager.getInstance().fetchString("MISSED_CALL_LASTMODIFIED")));
                // A null response reports 104 with a null list.
                if (feResponse != null) {

                    // The timestamp is taken when the response arrives and stored only after the
                    // entries are parsed successfully. The numeric zone offset (e.g.
                    // +0100) comes from the Z pattern.
                    long currentTime = System.currentTimeMillis();
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

                    FEResponseParser parser = new FEResponseParser();
                    int statusCode = parser.getStatusCode(feResponse);
                    ArrayList<CallRecord> callRecords = new ArrayList<>();

                    // Any status other than 0 reports 104 with a null list, and the stored
                    // last-modified value stays as it was.
                    if (statusCode == 0) {

                        try {
                            JSONArray contentArray = parser.getContentArray(feResponse);
                            if (contentArray != null && contentArray.length() > 0) {
                                CallSubLogDAO mCallSubLog = new CallSubLogDAO();
                                // Each entry must hold callTime, call_id, originatingNumber and
                                // profileNumber. If one key is missing, getString throws and the
                                // whole batch is reported as 101.
                                for(int jCount=0; jCount<contentArray.length(); jCount++ ) {
                                    String mllCallTime = contentArray.getJSONObject(jCount).getString("callTime");
                                    final String mCallId = contentArray.getJSONObject(jCount).getString("call_id");
                                    String mOriginatingNumber = contentArray.getJSONObject(jCount).getString("originatingNumber");
                                    String mProfileNumber = contentArray.getJSONObject(jCount).getString("profileNumber");
                                    long misscallDate = DateUtils.convertDateIntoLongValue(mllCallTime);
                                    // Ids already in the sub-log are skipped, so a call is
                                    // reported at most once across fetches. For example, three
                                    // entries with one known id give two records. The number gets
                                    // a "+" prefix, so 15551234 becomes +15551234.
                                    boolean mCallIdAvaliable = mCallSubLog.getCallIdAvailable(mCallId);
                                    if(!mCallIdAvaliable){
                                        callRecords.add(new CallRecord("+"+mOriginatingNumber, misscallDate, mProfileNumber, mCallId));
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            if (callback != null) {
                                callback.onResult(101, null);
                            }
                            return;
                        }

                        // This runs even when the content array is empty or absent. It does not
                        // run on a JSONException, so the next fetch sends the older value again.
                        SettingsManager.getInstance().saveString("MISSED_CALL_LASTMODIFIED", fmt.format(new Date(currentTime)));

                        if (callback != null) {
                            // Because the count shares this argument with the error codes, a list
                            // of exactly 101 or 104 records yields the same first value as an
                            // error. The list is non-null only on success.
                            callback.onResult(callRecords.size(), callRecords);
                        }

                    } else {
                        if (callback != null) {
                            callback.onResult(104, null);
                        }
                    }
                } else if (callback != null) {
                    callback.onResult(104, null);
                }
            }
        }, "Get missed calls").start();
        // A return of 0 means only that the thread was started, not that the fetch succeeded.
        return 0;
    }
    
    public static boolean isVideoCall() {
        return mIsVideoCall;
    }

    public static void setIsVideoCall(boolean isVideoCall) {
        mIsVideoCall = isVideoCall;
    }

    public static void setLastCallId(String callId) {
        mLastCallId = callId;
    }

}
