/*
 * Handles one wakefully delivered intent by holding a partial wake lock of its own for up to 5
 * seconds. One second later, on the main thread, it completes the wakeful intent and releases that
 * lock. onHandleIntent returns right after posting, so the delayed runnable, not the worker
 * thread, ends the wake period.
 */
package com.zalteria.sdk.android.internal.main.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class PushCallIntentService extends IntentService {

    /** log tag */
    private static final String TAG = "[SDK] -" + PushCallIntentService.class.getSimpleName();

    /** in-class variables to enable/disable logging */
    private static final boolean DBG = false;

    public PushCallIntentService(){
        super("PushCallIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        PowerManager.WakeLock acquiredLock = null;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
            wakeLock.setReferenceCounted(false);
            if (!wakeLock.isHeld()) {
                // The 5-second timeout frees the lock even if the posted runnable never runs.
                wakeLock.acquire(5000);
            }
            acquiredLock = wakeLock;
        } catch (Exception e){

        }
        final PowerManager.WakeLock heldLock = acquiredLock;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // If acquiring failed, a fresh lock is built here; it is not held, so the isHeld
                // check skips the release.
                PowerManager.WakeLock wakeLock = heldLock != null ? heldLock : powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
                wakeLock.setReferenceCounted(false);
                if (wakeLock.isHeld()){
                    wakeLock.release();
                }
            }
        },1000L);

    }
}
