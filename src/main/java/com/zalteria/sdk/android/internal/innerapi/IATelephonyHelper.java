package com.zalteria.sdk.android.internal.innerapi;

import android.content.Intent;

import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

/**
 * Helper to enable and read call statistics.
 */
public class IATelephonyHelper {
    /**
     * Enable the collection of each call statistics value to be written as extras of the broadcast
     * intent PHONE_STATE_INTENT on event states STATE_OFFHOOK and STATE_IDLE.
     *
     * @see IATelephony.CallStatistics for a list of possible call statistic values that can be collected.
     */
    public static void enableCallStatistics() {
        // Only turns collection on; nothing in this class turns it off again.
        ZKTelephonyImpl.getInstance().setCallStatisticsEnable( true );
    }

    /**
     * See CallStatistics to check all possibles values that can be obtained from the {@code android.intent.action.PHONE_STATE} broadcast intent.
     *
     * @param intent
     * @param callStatistics
     * @return
     */
    public static String getCallStatisticsValue(Intent intent, IATelephony.CallStatistics callStatistics) {
        // A null intent gives "", but an absent extra gives null from getStringExtra, so callers
        // must handle both. A null callStatistics makes the switch throw NullPointerException.
        if(intent == null) return "";
        switch ( callStatistics ) {
            // These extra keys must match the keys the broadcast writer uses, or the matching
            // value reads as null.
            case USED_MODE:
                return intent.getStringExtra("used_mode");
            case WANTED_MODE:
                return intent.getStringExtra("wanted_mode");
            case CONNECT_DURATION:
                return intent.getStringExtra("connect_duration");
            case TOTAL_DURATION:
                return intent.getStringExtra("total_duration");
            case PACKETS:
                return intent.getStringExtra("packets");
            case RTT:
                return intent.getStringExtra("rtt");
            case JITTER:
                return intent.getStringExtra("jitter");
            case BYTES:
                return intent.getStringExtra("bytes");
            case LOSS:
                return intent.getStringExtra("loss");
            // Reached only by a constant that has no case above; every current constant is
            // handled.
            default:
                return "";
        }
    }
}
