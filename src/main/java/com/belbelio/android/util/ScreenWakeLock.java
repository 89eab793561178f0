package com.belbelio.android.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks of the call screen: a proximity lock that turns the display off while the phone is
 * held to the ear, and a short bright-screen lock that wakes the display once the proximity lock
 * is given up.
 */
public class ScreenWakeLock {
    private static final String TAG = ScreenWakeLock.class.getSimpleName();

    private final PowerManager mPowerManager;
    private PowerManager.WakeLock mProximityWakeLock;

    public ScreenWakeLock(Context context) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Takes the proximity lock until releaseWakeLock. It is not reference-counted, so repeated
     * calls hold it once.
     */
    public void acquireWakeLock() {
        if (mProximityWakeLock == null) {
            mProximityWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "vyke_call_proximity_lock");
            mProximityWakeLock.setReferenceCounted(false);
        }
        if (!mProximityWakeLock.isHeld()) {
            mProximityWakeLock.acquire();
            LocalLog.info(TAG, "Proximity wake lock acquired.");
        }
    }

    public void releaseWakeLock() {
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release();
            LocalLog.info(TAG, "Proximity wake lock released.");
        }
    }

    /**
     * Turns the display on and keeps it bright for timeoutMs milliseconds; the lock lapses by
     * itself.
     */
    public void acquireScreenWakeLock(long timeoutMs) {
        PowerManager.WakeLock screenWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "vyke_call_screen_lock");
        screenWakeLock.setReferenceCounted(false);
        screenWakeLock.acquire(timeoutMs);
    }
}
