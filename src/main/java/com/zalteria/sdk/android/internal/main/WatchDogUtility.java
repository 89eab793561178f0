/*
 * Schedules Android alarms around ZalteriaService. One is a repeating wake-up alarm that starts
 * the service with a watchdog action and command extra; the other is a one-shot alarm that fires
 * StopXMPPBroadcastReceiver after a delay. Each start method cancels the matching alarm before
 * setting a new one. Each stop method rebuilds an equal intent so that cancel finds the alarm,
 * since PendingIntent matching compares action, component and package but ignores extras.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalteria.sdk.android.internal.service.ZalteriaService;
import com.zalteria.sdk.android.internal.service.xmpp.StopXMPPBroadcastReceiver;

public class WatchDogUtility {

    private static final String TAG = "WatchDogUtility";
    private static final boolean DBG = false;

    /**
     * 15 seconds, in milliseconds.
     */
    public static final long ZALTERIA_SERVICE_WATCH_DOG_INTERVAL = 15 * 1000L;
    /**
     * 3 minutes, in milliseconds; startWatchDogForService uses this interval.
     */
    public static final long PLINGM_SERVICE_WATCH_DOG_INTERVAL = 180000L;

    /**
     * Set when the repeating alarm is scheduled and cleared by stopWatchDogForPlingmService. As a
     * static field it starts false in every new process.
     */
    private static boolean mHasStarted = false;

    /**
     * Skips rescheduling only when the watchdog was already started and the app is in the
     * foreground; in every other case it replaces the alarm. The first run comes one interval from
     * now and then repeats about every interval. With 180000, the service is first started roughly
     * three minutes later, and inexact repeating lets the system shift each delivery.
     */
    public static boolean startWatchDogForPlingmService(Context ctx, long watchDogInterval) {
        if (ctx == null) {
            return false;
        }
        if (mHasStarted) {
            if (InnerZalteriaSDK.isAppInForeground()) {
                return true;
            }
        }
        Intent intent = new Intent(ctx, ZalteriaService.class);
        intent.setAction("com.zalteria.sdk.android.service.WATCHDOG");
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("paramCommand", "cmdWatchDog");
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        //Remove previously registered alarm
        alarmManager.cancel(pendingIntent);
        long firstTime = System.currentTimeMillis();
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime + watchDogInterval,
                watchDogInterval, pendingIntent);
        mHasStarted = true;
        return true;
    }

    /**
     * The intent must equal the one built when starting, or cancel would not match the registered
     * alarm.
     */
    public static boolean stopWatchDogForPlingmService(Context ctx) {
        if (ctx == null) {
            return false;
        }
        Intent intent = new Intent(ctx, ZalteriaService.class);
        intent.setAction("com.zalteria.sdk.android.service.WATCHDOG");
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("paramCommand", "cmdWatchDog");
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        mHasStarted = false;
        return true;
    }

    public static boolean startWatchDogForService(Context ctx) {
        return startWatchDogForPlingmService(ctx, PLINGM_SERVICE_WATCH_DOG_INTERVAL);
    }

    /**
     * Cancels any pending disconnect alarm, then sets one to fire timeToDisconnect milliseconds
     * from now by the wall clock. From API 23, setExactAndAllowWhileIdle lets it fire even in idle
     * mode; older versions use plain set.
     */
    public static boolean startAlarmToDisconnectXMPP(Context ctx, long timeToDisconnect) {
        if (ctx == null) {
            return false;
        }
        Intent intent = new Intent(ctx, StopXMPPBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        //Remove previously registered alarm
        alarmManager.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeToDisconnect, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeToDisconnect, pendingIntent);
        }
        return true;
    }

    /**
     * Builds the same broadcast intent as startAlarmToDisconnectXMPP so the pending disconnect
     * alarm is matched and cancelled.
     */
    public static boolean stopAlarmToDisconnectXMPP(Context ctx) {
        if (ctx == null) {
            return false;
        }
        Intent intent = new Intent(ctx, StopXMPPBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        return true;
    }
}
