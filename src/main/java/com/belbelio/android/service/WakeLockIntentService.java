/*
 * Handles each wakeful intent on IntentService's worker thread by acquiring a screen-dim wake lock
 * that times out after five seconds. Then, 300 ms later on the main thread, it calls
 * completeWakefulIntent to release the lock that the starting receiver took.
 */
package com.belbelio.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.belbelio.android.util.LocalLog;

public class WakeLockIntentService extends IntentService {
    private static final String TAG = WakeLockIntentService.class.getSimpleName();

    public WakeLockIntentService() {
        super("WakeLockIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "lock");
                // Without reference counting, a single release frees the lock no matter how many
                // times it was acquired.
                wakeLock.setReferenceCounted(false);
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    LocalLog.info(TAG, "Wake Lock isHeld.");
                }
                if (!wakeLock.isHeld()) {
                    // 5 * 1000 ms means the lock ends itself after five seconds, since nothing
                    // here releases it.
                    wakeLock.acquire(5 * 1000);
                    LocalLog.info(TAG, "Wake Lock acquired.");
                }
            } catch (Exception e) {
                //no action
            }
            // Release the wakeful intent a little later
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Passing the same intent lets the receiver side find and release its own wake
                    // lock, which stays held until this runs.
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                }
            },300);

    }
}
