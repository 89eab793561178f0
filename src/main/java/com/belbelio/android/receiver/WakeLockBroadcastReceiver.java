/*
 * Forwards every received broadcast to WakeLockIntentService by setting that service as the
 * intent's target component. It starts the service through startWakefulService, which holds a wake
 * lock until the service completes the wakeful intent. An IllegalStateException from starting the
 * service is ignored.
 */
package com.belbelio.android.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.belbelio.android.service.WakeLockIntentService;
import com.belbelio.android.util.LocalLog;

public class WakeLockBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = WakeLockBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalLog.verbose(TAG, "onReceive");

        ComponentName comp = new ComponentName(context.getPackageName(), WakeLockIntentService.class.getName());
        try {
            startWakefulService(context, (intent.setComponent(comp)));
        } catch (IllegalStateException e) {
            //No action
        }
    }
}
