/*
 * Schedules and cancels a repeating broadcast alarm aimed at a given receiver class. Both methods
 * build their PendingIntent from an explicit Intent for that class with request code 0, so
 * cancelAlarm matches what scheduleRepeating registered.
 */
package com.belbelio.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmScheduler {

    private static final String TAG = "AlarmScheduler";

    public static void initialize(Context mContext) {
    }

    public static void scheduleRepeating (Context context, Class<?> receiver, long interval) {

        PendingIntent intentMilk = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), 0);

        // The first alarm fires three minutes (180,000 ms) after now, measured on the
        // elapsed-since-boot clock, not wall time.
        long firstLaunchMs = SystemClock.elapsedRealtime() + 3 * 60 * 1000L;
        AlarmManager scheduledService = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The interval is taken in seconds and converted to ms, e.g. 60 becomes 60,000;
        // ELAPSED_REALTIME_WAKEUP wakes the device to deliver.
        scheduledService.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstLaunchMs, interval * 1000L, intentMilk);
    }

    public static void cancelAlarm (Context context, Class<?> receiver) {

        Intent intent = new Intent(context, receiver);
        // The intent and request code match scheduleRepeating, so the PendingIntent is treated as
        // the same one and cancel removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(sender);
    }
}
