/*
 * Keeps a process-wide record of the last number whose missed call should be suppressed and when
 * it was set, and answers whether a missed call falls inside a 5-second window after that.
 * resetMissedCalls stores the number and a SystemClock.elapsedRealtime timestamp. The two check
 * methods compare the current elapsed time against it, and either one clears the timestamp once
 * the window has passed, ending suppression until the next reset.
 */
package com.zalteria.sdk.android.internal.main.telephony.controller;

import android.os.SystemClock;

/**
 * Class to help suppress missed call notifications.
 */
public class MissedCallSuppressionHelper {

    private static final String TAG = "MissedCallSuppressionHelper";
    private static final boolean DBG =  false;
    private static final long SUPPRESSION_PERIOD = 5000; // 5 seconds

    private static MissedCallSuppressionHelper mInstance;
    private String mLastSuppressedNumber;
    /**
     * Zero means no suppression is active; elapsedRealtime counts from boot and does not jump when
     * the wall clock is changed.
     */
    private long mLastSuppressedAtTs = 0;

    private MissedCallSuppressionHelper() {
        // do nothing.
    }

    public static MissedCallSuppressionHelper getInstance() {

        if (mInstance == null) {
            mInstance = new MissedCallSuppressionHelper();
        }
        return mInstance;
    }

    public void resetMissedCalls(String lastSuppressedNumber) {
        // A null or empty number is ignored, so an earlier suppression keeps running.
        if (null == lastSuppressedNumber || lastSuppressedNumber.length() <= 0) {
            return;
        }

        mLastSuppressedNumber = lastSuppressedNumber;
        mLastSuppressedAtTs = SystemClock.elapsedRealtime();

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

            }
        }, "Reset missed call");
        task.start();
    }

    /**
     * Reset at 10000 ms: a check at 13000 sees 3000 elapsed and returns true; at 15000 it sees
     * 5000, not below the period, clears the timestamp and returns false.
     */
    public boolean shouldSuppressMissedCall() {
        if (mLastSuppressedAtTs == 0) {
            return false;
        }

        long elapsed = SystemClock.elapsedRealtime() - mLastSuppressedAtTs;
        if (elapsed < SUPPRESSION_PERIOD) {
            return true;
        } else {
            mLastSuppressedAtTs = 0;
            return false;
        }
    }

    /**
     * Uses the same window but also needs an exact equals match on the number; inside the window a
     * different number returns false without clearing the timestamp.
     */
    public boolean shouldSuppressThisMissedCall(String number) {
        if (mLastSuppressedAtTs == 0) {
            return false;
        }

        long elapsed = SystemClock.elapsedRealtime() - mLastSuppressedAtTs;
        if (elapsed < SUPPRESSION_PERIOD) {
            if (null != mLastSuppressedNumber && mLastSuppressedNumber.equals(number)) {
                return true;
            }
        } else {
            mLastSuppressedAtTs = 0;
            return false;
        }

        return false;
    }

}
